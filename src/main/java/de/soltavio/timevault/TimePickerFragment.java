/*
 * Lets the user pick a duration in days, hours and minutes. The "extendMode" argument only chooses
 * the header text. getTimeMillis reads the three pickers from the current view and adds them up as
 * milliseconds.
 */
package de.soltavio.timevault;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.NumberPicker;
import android.widget.TextView;

import de.soltavio.timevalut.R;

import java.util.concurrent.TimeUnit;

public class TimePickerFragment extends Fragment {
    public TimePickerFragment() {
        super();
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.time_settings_time, container, false);

        boolean extendMode = getArguments().getBoolean("extendMode", false);
        TextView headerTextView = view.findViewById(R.id.tvTimePickerHeader);
        headerTextView.setText(extendMode ?
                R.string.extend_hide_time :
                R.string.show_full_size_image_after);

        NumberPicker numberPicker = view.findViewById(R.id.npDays);
        // The ranges are 0 to 999 days, 0 to 23 hours and 0 to 59 minutes, so the largest duration
        // is 999 d 23 h 59 min.
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(999);
        numberPicker = view.findViewById(R.id.npHours);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(23);
        numberPicker = view.findViewById(R.id.npMinutes);
        numberPicker.setMinValue(0);
        numberPicker.setMaxValue(59);
        return view;
    }

    /**
     * Needs the fragment's view, so it throws before onCreateView or after the view is destroyed.
     * For example, 1 d 2 h 30 min gives 86400000 + 7200000 + 1800000 = 95400000 ms. The sum is a
     * long because 999 days alone is 86313600000 ms, which is past the int range.
     */
    public long getTimeMillis() {
        View view = getView();
        if (view == null) {
            throw new NullPointerException("shouldnt happen anymore");
        }
        int days = ((NumberPicker) view.findViewById(R.id.npDays)).getValue();
        int hours = ((NumberPicker) view.findViewById(R.id.npHours)).getValue();
        int minutes = ((NumberPicker) view.findViewById(R.id.npMinutes)).getValue();
        return
                TimeUnit.DAYS.toMillis(days) +
                TimeUnit.HOURS.toMillis(hours) +
                TimeUnit.MINUTES.toMillis(minutes);

    }
}
