/*
 * Runs the main screen under Robolectric, offline, with one stored picture, and prints what it
 * shows. The output lists the title, each visible warning, each row's lock state and times, and
 * each visible toolbar entry with a title. It asserts nothing, so it passes as long as the screen
 * comes up.
 */
package de.soltavio.timevault;

import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.soltavio.timevalut.R;
import de.soltavio.timevault.service.Item;
import de.soltavio.timevault.service.TimeVaultImpl;

import java.util.concurrent.TimeUnit;

/**
 * The start: runs the app as its host, Robolectric, does (README), and prints the main screen.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    @Test
    public void run() throws Exception {
        // the host's part: the vault service and its binder for bindService, offline here
        TimeVaultImpl service = TestSupport.startService(null);
        // one picture stored, as Save & hide stores it
        TestSupport.addItem(service, TimeUnit.DAYS.toMillis(1), Item.ShowEndTimeMode.showIt, true, false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // The test waits until every adapter item has a laid-out row, so the loop below prints all
        // of them.
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == list.getAdapter().getItemCount());

        System.out.println("== " + activity.getTitle());
        // Only warnings that are visible are printed, with their text read from the window's decor
        // view.
        for (int id : new int[]{R.id.vNoNetworkWarning, R.id.vNoInternetWarning, R.id.vCheatWarning, R.id.vCheckingTimeReliability}) {
            if (activity.findViewById(id).getVisibility() == View.VISIBLE) {
                System.out.println("warning: " + text(activity.getWindow().getDecorView(), id));
            }
        }
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts as locked when its lock icon is visible, and as released otherwise.
            System.out.println("row " + i + ": " + (row.findViewById(R.id.imgLocked).getVisibility() == View.VISIBLE ? "locked" : "released")
                    + ", time left " + text(row, R.id.tvTimeLeft) + ", release " + text(row, R.id.tvShowTime)
                    + ", submitted " + text(row, R.id.tvSubmittedTime));
        }
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        for (int i = 0; i < menu.size(); i++) {
            // Hidden entries, and entries with an empty title such as the time entry when it has
            // nothing to show, are skipped.
            if (menu.getItem(i).isVisible() && menu.getItem(i).getTitle().length() > 0) {
                System.out.println("menu: " + menu.getItem(i).getTitle());
            }
        }
    }
}
