/*
 * Lets the user push back the release of a locked item or lock a released one again. Once the
 * service is bound, the item is looked up by the "id" extra, its thumbnail is shown and a
 * TimeSettingsFragment is filled with the item's current options. The save button then reads the
 * fragment, writes a new show time and the chosen options into the item and saves it through the
 * service, closing the screen only when saving succeeds.
 */
package de.soltavio.timevault;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import de.soltavio.timevalut.R;
import de.soltavio.timevault.service.Item;

import java.io.IOException;
import java.util.Date;

/**
 * Extends the hide time of a locked item, or hides a released one again; opened with its "id".
 */
public class EditImageActivity extends ServiceBoundActivity {
    /**
     * The item from the service, set in onServiceReady; btnSaveClick changes this object in place
     * before saving it.
     */
    private Item item;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.edit_image);
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        item = service.getItem(getIntent().getLongExtra("id", -1));
        // When no item matches the id, the screen closes without showing anything.
        if (item == null) {
            finish();
            return;
        }
        byte[] thumb = item.getThumb();
        ((ImageView) findViewById(R.id.imgThumb)).setImageBitmap(BitmapFactory.decodeByteArray(thumb, 0, thumb.length));
        // After a recreation the fragment manager restores the fragment with the user's choices,
        // so it is only added when none exists yet.
        if (getSupportFragmentManager().findFragmentByTag("timeSettingsFragment") == null) {
            boolean useBackup = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_pref_backup_enable), false);
            // Restricted: the release time can be hidden from now on, but not shown again.
            getSupportFragmentManager().beginTransaction().replace(R.id.frameTimeSettings,
                    TimeSettingsFragment.newInstance(true, item.getShowEndTimeMode() == Item.ShowEndTimeMode.showIt,
                            true, item.isNotify(), useBackup, item.isOnlineBackupRequested()),
                    "timeSettingsFragment").commit();
        }
    }

    public void btnSaveClick(View view) {
        TimeSettingsFragment settings = (TimeSettingsFragment) getSupportFragmentManager().findFragmentByTag("timeSettingsFragment");
        // The extension counts from the release time, or from now for an item already released.
        long base = Math.max(item.getShowTime().getTime(), service.getTrueTime());
        // Example: release due at 10:00, true time 09:00, picker at two hours and a mode that is
        // none of the random ones: base is 10:00 and the new show time 12:00; the random modes add
        // only part of the two hours.
        item.setShowTime(new Date(base + service.computeUnlockTime(settings.getSettings(), settings.getReleaseTime())));
        // Marked as locked again, so an already released item goes back into hiding until the new
        // show time.
        item.setShown(false);
        item.setShowEndTimeMode(settings.isShowReleaseTimeEnabled() ? Item.ShowEndTimeMode.showIt : Item.ShowEndTimeMode.hideIt);
        item.setNotify(settings.isNotifyEnabled());
        item.setOnlineBackupRequested(settings.isOnlineBackupEnabled());
        try {
            service.save(item);
            finish();
        } catch (IOException e) {
            Toast.makeText(this, getString(R.string.error_cannotsave) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
