package de.soltavio.timevault;

import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.soltavio.timevalut.R;
import de.soltavio.timevault.service.Item;
import de.soltavio.timevault.service.TimeVaultImpl;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void listsStoredItemsLatestReleaseFirst() throws Exception {
        TimeVaultImpl service = TestSupport.startService(null);
        TestSupport.addItem(service, TimeUnit.HOURS.toMillis(1), Item.ShowEndTimeMode.showIt, false, false);
        Item later = TestSupport.addItem(service, TimeUnit.DAYS.toMillis(2), Item.ShowEndTimeMode.hideIt, false, false);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        final RecyclerView list = activity.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == 2);

        assertEquals(later.getId(), list.getAdapter().getItemId(0));
        assertEquals("hidden", ((TextView) list.getChildAt(0).findViewById(R.id.tvShowTime)).getText().toString());
    }
}
