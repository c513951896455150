package apprater;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.support.v7.app.AlertDialog;

import java.util.concurrent.TimeUnit;

/**
 * Stand-in for the copy-in rating prompt library that no registry serves: it counts launches and
 * the days since the first one, and once both are reached asks the user to rate the app.
 */
public class AppRater {
    private final Activity activity;
    private int daysUntilPrompt;
    private int launchesUntilPrompt;
    private int title, explanation, buttonNow, buttonLater, buttonNever;

    public AppRater(Activity activity) {
        this.activity = activity;
    }

    public void setDaysUntilPrompt(int days) {
        daysUntilPrompt = days;
    }

    public void setLaunchesUntilPrompt(int launches) {
        launchesUntilPrompt = launches;
    }

    public void setPhrases(int title, int explanation, int buttonNow, int buttonLater, int buttonNever) {
        this.title = title;
        this.explanation = explanation;
        this.buttonNow = buttonNow;
        this.buttonLater = buttonLater;
        this.buttonNever = buttonNever;
    }

    /**
     * Counts this launch and shows the prompt once enough launches and days have passed.
     */
    public void show() {
        final SharedPreferences prefs = activity.getSharedPreferences("apprater", 0);
        if (prefs.getBoolean("never", false)) {
            return;
        }
        long now = System.currentTimeMillis();
        long launches = prefs.getLong("launches", 0) + 1;
        long first = prefs.getLong("first", now);
        prefs.edit().putLong("launches", launches).putLong("first", first).apply();
        if (launches < launchesUntilPrompt || now - first < TimeUnit.DAYS.toMillis(daysUntilPrompt)) {
            return;
        }
        new AlertDialog.Builder(activity)
                .setTitle(title)
                .setMessage(explanation)
                .setPositiveButton(buttonNow, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        try {
                            activity.startActivity(new Intent(Intent.ACTION_VIEW,
                                    Uri.parse("market://details?id=" + activity.getPackageName())));
                        } catch (ActivityNotFoundException e) {
                            // no store on this device
                        }
                    }
                })
                .setNeutralButton(buttonLater, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().remove("launches").remove("first").apply();
                    }
                })
                .setNegativeButton(buttonNever, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        prefs.edit().putBoolean("never", true).apply();
                    }
                })
                .show();
    }
}
