/*
 * Form for an item's options: show release time, random delay factor, notification and online
 * backup. The initial checked states and the enabled rules come from the fragment's argument
 * Bundle. Callers read the user's choices through the getters, which read the widgets directly, so
 * they work only after onCreateView has run.
 */
package de.soltavio.timevault;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import de.soltavio.timevalut.R;
import de.soltavio.timevault.service.UnlockDelayMode;

public class SettingsOptionsFragment extends Fragment {

    private SwitchCompat showReleaseTimeSwitch;
    private Spinner randomFactorSpinner;
    private SwitchCompat notifySwitch;
    private SwitchCompat onlineBackupSwitch;

    public SettingsOptionsFragment() {
        super();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_settings_options, container, false);
        showReleaseTimeSwitch = view.findViewById(R.id.seShowReleaseTime);
        randomFactorSpinner = view.findViewById(R.id.spRandom);
        notifySwitch = view.findViewById(R.id.swNotify);
        onlineBackupSwitch = view.findViewById(R.id.swOnlineBackup);

        // getRandomFactor turns the spinner position into a UnlockDelayMode ordinal, so the order
        // of this string array must match the order of the enum constants.
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(getContext(),
                R.array.random_factor_values, R.layout.multiline_spinner_item);
        adapter.setDropDownViewResource(R.layout.multiline_spinner_dropdown_item);

        randomFactorSpinner.setAdapter(adapter);
        // Checked states are taken from the arguments only on first creation. On recreation they
        // are not reset from the arguments.
        if (savedInstanceState == null) {
            showReleaseTimeSwitch.setChecked(getArguments().getBoolean("shwoReleaseTime", true));
            notifySwitch.setChecked(getArguments().getBoolean("notify", true));
            view.findViewById(R.id.hint_backup_switched_off).setVisibility(
                    getArguments().getBoolean("onlineBackupEnabled", false) ? View.GONE : View.VISIBLE);
            onlineBackupSwitch.setChecked(getArguments().getBoolean("onlineBackup", true));
        }
        // This runs even on recreation, so the enabled states and the hint always follow the
        // arguments. When "restricted" is true, the switch is editable only if it starts checked.
        // It can then be turned off, but an unchecked switch can't be turned on.
        showReleaseTimeSwitch.setEnabled(!getArguments().getBoolean("restricted", false) ||
                getArguments().getBoolean("shwoReleaseTime", true));
        // With the default of false, the switch is disabled but still keeps its checked state,
        // which isOnlineBackupEnabled reports anyway.
        onlineBackupSwitch.setEnabled(getArguments().getBoolean("onlineBackupEnabled", false));
        view.findViewById(R.id.hint_backup_switched_off).setVisibility(
                getArguments().getBoolean("onlineBackupEnabled", false) ? View.GONE : View.VISIBLE);
        
        return view;
    }

    public boolean isShowReleaseTimeEnabled() {
        return showReleaseTimeSwitch.isChecked();
    }

    public boolean isNotifyEnabled() {
        return notifySwitch.isChecked();
    }

    public boolean isOnlineBackupEnabled() {
        return onlineBackupSwitch.isChecked();
    }

    public UnlockDelayMode getRandomFactor() {
        // Position 0 maps to the first UnlockDelayMode constant, position 1 to the second, and so
        // on.
        return UnlockDelayMode.values()[randomFactorSpinner.getSelectedItemPosition()];
    }

}
