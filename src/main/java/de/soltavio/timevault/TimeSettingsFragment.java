/*
 * Wraps a time picker and an options panel as child fragments and gives the host one place to read
 * them. newInstance stores six flags in the arguments, onViewCreated hands a copy of them to each
 * child on first creation, and the getters find the children by the tags "time" and "options". The
 * getters only work once the view has been created, since before that the children don't exist.
 */
package de.soltavio.timevault;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import de.soltavio.timevalut.R;
import de.soltavio.timevault.service.UnlockDelayMode;

/**
 * Holds the time picker and the item options; both read their flags from this fragment's
 * arguments.
 */
public class TimeSettingsFragment extends Fragment {

    /**
     * extendMode and restricted are read back by isExtendMode and isRestricted; showReleaseTime,
     * notify, onlineBackupEnabled and onlineBackup are only passed on to the children.
     */
    public static TimeSettingsFragment newInstance(boolean extendMode, boolean showReleaseTime, boolean restricted,
                                                   boolean notify, boolean onlineBackupEnabled, boolean onlineBackup) {
        Bundle arguments = new Bundle();
        arguments.putBoolean("extendMode", extendMode);
        // spelled as SettingsOptionsFragment reads it
        arguments.putBoolean("shwoReleaseTime", showReleaseTime);
        arguments.putBoolean("restricted", restricted);
        arguments.putBoolean("notify", notify);
        arguments.putBoolean("onlineBackupEnabled", onlineBackupEnabled);
        arguments.putBoolean("onlineBackup", onlineBackup);
        TimeSettingsFragment fragment = new TimeSettingsFragment();
        fragment.setArguments(arguments);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.time_settings, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // A recreated fragment gets its children back from the saved state.
        if (savedInstanceState == null) {
            TimePickerFragment timePicker = new TimePickerFragment();
            // Each child gets its own copy of the arguments, so neither shares a Bundle with this
            // fragment or with the other child.
            timePicker.setArguments(new Bundle(getArguments()));
            SettingsOptionsFragment options = new SettingsOptionsFragment();
            options.setArguments(new Bundle(getArguments()));
            getChildFragmentManager().beginTransaction()
                    .replace(R.id.frameTime, timePicker, "time")
                    .replace(R.id.frameOptions, options, "options")
                    .commitNow();
        }
    }

    private TimePickerFragment getTimePicker() {
        return (TimePickerFragment) getChildFragmentManager().findFragmentByTag("time");
    }

    private SettingsOptionsFragment getOptions() {
        return (SettingsOptionsFragment) getChildFragmentManager().findFragmentByTag("options");
    }

    /**
     * Picker value in milliseconds; EditImageActivity passes it to computeUnlockTime as the
     * longest delay.
     */
    public long getReleaseTime() {
        return getTimePicker().getTimeMillis();
    }

    public UnlockDelayMode getSettings() {
        return getOptions().getRandomFactor();
    }

    public boolean isShowReleaseTimeEnabled() {
        return getOptions().isShowReleaseTimeEnabled();
    }

    public boolean isNotifyEnabled() {
        return getOptions().isNotifyEnabled();
    }

    public boolean isOnlineBackupEnabled() {
        return getOptions().isOnlineBackupEnabled();
    }

    public boolean isExtendMode() {
        return getArguments().getBoolean("extendMode");
    }

    public boolean isRestricted() {
        return getArguments().getBoolean("restricted");
    }
}
