package de.soltavio.timevault;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import de.soltavio.timevalut.R;

import java.util.Locale;

public class AboutActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about);

        try {
            // Version name and code from the package info fill the title and build format strings;
            // if the lookup fails, both views keep their layout text.
            PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
            ((TextView) findViewById(R.id.tvTitle)).setText(String.format(Locale.getDefault(),getString(R.string.time_vault_1_0), info.versionName));
            ((TextView) findViewById(R.id.tvBuild)).setText(String.format(Locale.getDefault(),getString(R.string.build_d), info.versionCode));
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }

        ((TextView)findViewById(R.id.tvLink)).setMovementMethod(LinkMovementMethod.getInstance());
        ((TextView)findViewById(R.id.tvCopyrights)).setMovementMethod(LinkMovementMethod.getInstance());
    }
}
