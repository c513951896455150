/*
 * Robolectric tests of the main list and the screens it opens. Each test starts the vault service,
 * adds items through TestSupport with release offsets and end-time modes, builds MainActivity and
 * waits for the expected row count. It then drives rows, popup menus, swipes and the toolbar. The
 * true time is set through TimeVaultImplTest.answerTime, and the main looper is idled by hand so
 * that timed label and title updates run. open() turns the last started intent into the matching
 * activity, so the tests can follow into the viewer, the editor, the settings, About and the
 * license screens.
 */
package de.soltavio.timevault;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.preference.PreferenceFragment;
import android.support.media.ExifInterface;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.NumberPicker;
import android.widget.PopupMenu;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import de.soltavio.timevalut.R;
import de.soltavio.timevault.service.Item;
import de.soltavio.timevault.service.TimeVaultImpl;
import de.soltavio.timevault.service.TimeVaultImplTest;

import java.io.File;
import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private TimeVaultImpl service;
    private MainActivity activity;
    private RecyclerView list;

    /**
     * Rows appear only after the activity has been built, so the adapter and the row count are
     * polled. A test passing 0 still waits until the adapter is set.
     */
    private void start(final int rows) throws Exception {
        activity = Robolectric.buildActivity(MainActivity.class).create().start().resume().visible().get();
        list = activity.findViewById(R.id.list);
        TestSupport.waitFor(() -> list.getAdapter() != null && list.getChildCount() == rows);
    }

    /** A row's delete confirmation; a rebound row may be a new view without one. */
    private boolean overlayShown(int row) {
        // Returns false when a rebound row has no overlay view, instead of throwing.
        View overlay = list.getChildAt(row).findViewById(R.id.vDeletionPendingOverlay);
        return overlay != null && overlay.getVisibility() == View.VISIBLE;
    }

    /** Delete in a row's long press menu, then Cancel on its confirmation. */
    private void deleteAndCancel(int row) throws Exception {
        list.getChildAt(row).performLongClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // For these locked items the Hide again entry must be hidden.
        assertFalse(popup.getMenu().findItem(R.id.miHideAgain).isVisible());
        // The popup's listener is called directly with Delete, as a tap on that entry would.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.miDelete));
        TestSupport.waitFor(() -> overlayShown(row));
        list.getChildAt(row).findViewById(R.id.btnCancel).performClick();
        TestSupport.waitFor(() -> !overlayShown(row));
    }

    private String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private <T extends android.app.Activity> T open(Class<T> type) {
        // Fails unless the last started intent targets the expected class. It then builds that
        // activity from the intent, so its extras, such as the item id, reach it.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private String timeTitle() {
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.miTime).getTitle().toString();
    }

    @Test
    public void rowsShowStoredItemsLatestReleaseFirst() throws Exception {
        service = TestSupport.startService(null);
        // The two-day item sorts above the three-hour one, because rows are ordered by release,
        // latest first.
        TestSupport.addItem(service, TimeUnit.HOURS.toMillis(3), Item.ShowEndTimeMode.showIt, false, true);
        Item later = TestSupport.addItem(service, TimeUnit.DAYS.toMillis(2), Item.ShowEndTimeMode.hideIt, false, false);
        start(2);

        assertEquals(later.getId(), list.getAdapter().getItemId(0));
        View hidden = list.getChildAt(0), shown = list.getChildAt(1);
        // In hideIt mode both time labels read "hidden" and the backup row is gone. The shown item
        // has requested backup, so its row is visible with "No backup".
        assertEquals("hidden", text(hidden, R.id.tvShowTime));
        assertEquals("hidden", text(hidden, R.id.tvTimeLeft));
        assertEquals(View.GONE, hidden.findViewById(R.id.trOnlineBackup).getVisibility());
        // The three-hour release is read seconds after it was added, so the label reads 2 h 59 min
        // plus some seconds.
        assertTrue(text(shown, R.id.tvTimeLeft), text(shown, R.id.tvTimeLeft).matches("2 h 59 min \\d+ s"));
        assertFalse(text(shown, R.id.tvShowTime).equals("hidden"));
        assertEquals(View.VISIBLE, shown.findViewById(R.id.imgLocked).getVisibility());
        assertEquals(View.VISIBLE, shown.findViewById(R.id.trOnlineBackup).getVisibility());
        assertEquals("No backup", text(shown, R.id.tvOnlineBackupStatus));

        // the time left counts down from the true time
        TimeVaultImplTest.answerTime(service, TimeUnit.HOURS.toMillis(1));
        // After the true time is answered an hour ahead, idling 2 s lets the countdown refresh. 2
        // h 59 min minus one hour gives the 1 h 59 min checked next.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(text(shown, R.id.tvTimeLeft), text(shown, R.id.tvTimeLeft).matches("1 h 59 min \\d+ s"));

        // the service stays up for the screen, which lists what it adds and drops what it removes
        assertFalse(shadowOf(service).isStoppedBySelf());
        Item middle = TestSupport.addItem(service, TimeUnit.DAYS.toMillis(1), Item.ShowEndTimeMode.showIt, false, false);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 3);
        // A one-day release falls between the two-day and three-hour items, so it lands at
        // position 1.
        assertEquals(middle.getId(), list.getAdapter().getItemId(1));
        service.removeItem(middle);
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 2);
    }

    @Test
    public void deleteFromPopupAsksAndRemovesFromListAndStore() throws Exception {
        service = TestSupport.startService(null);
        Item kept = TestSupport.addItem(service, 60000, Item.ShowEndTimeMode.showIt, false, false);
        TestSupport.addItem(service, 120000, Item.ShowEndTimeMode.showIt, false, false);
        start(2);

        // Cancel keeps the row, also on the other row, which reuses the first one's overlay
        deleteAndCancel(0);
        deleteAndCancel(1);
        assertEquals(2, list.getAdapter().getItemCount());

        // a swipe shows the overlay, whose Delete removes the item
        ItemTouchHelper helper = (ItemTouchHelper) list.getItemDecorationAt(0);
        // mCallback is private in ItemTouchHelper. Reflection reaches it so that onSwiped can be
        // sent without a touch gesture.
        Field field = ItemTouchHelper.class.getDeclaredField("mCallback");
        field.setAccessible(true);
        ((ItemTouchHelper.Callback) field.get(helper)).onSwiped(list.findViewHolderForAdapterPosition(0), ItemTouchHelper.LEFT);
        TestSupport.waitFor(() -> overlayShown(0));
        list.getChildAt(0).findViewById(R.id.btnDelete).performClick();
        TestSupport.waitFor(() -> list.getAdapter().getItemCount() == 1);

        // Reloading from storage shows the removal was persisted, not only dropped from the
        // adapter. The item left is the 60 s one, since row 0 held the 120 s one.
        service.load();
        assertEquals(1, service.listItems().size());
        assertEquals(kept.getId(), service.listItems().get(0).getId());
    }

    @Test
    public void timeMenuTellsUnknownVagueAndCorrectTime() throws Exception {
        service = TestSupport.startService(null);
        start(0);
        shadowOf(activity).clickMenuItem(R.id.miTime);
        // With no true time known, the menu toast says so, and after 2 s of idling the title reads
        // "??:??".
        assertEquals(activity.getString(R.string.true_time_is_unknown), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals("??:??", timeTitle());

        TimeVaultImplTest.answerTime(service, TimeUnit.HOURS.toMillis(1));
        shadowOf(activity).clickMenuItem(R.id.miTime);
        // A true time that differs from the system time by an hour counts as vague, and the title
        // then shows a time with digits.
        assertEquals(activity.getString(R.string.true_time_is_vague), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertTrue(timeTitle(), timeTitle().matches(".*\\d.*"));

        TimeVaultImplTest.answerTime(service, 0);
        shadowOf(activity).clickMenuItem(R.id.miTime);
        assertEquals(activity.getString(R.string.system_time_is_correct), ShadowToast.getTextOfLatestToast());
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        // When the true time matches the system time, the title is emptied.
        assertEquals("", timeTitle());
    }

    @Test
    public void offlineShowsNoNetworkWarning() throws Exception {
        service = TestSupport.startService(null);
        start(0);
        // The service was started with no network, so the no-network warning shows and the
        // reliability check does not.
        assertEquals(View.VISIBLE, activity.findViewById(R.id.vNoNetworkWarning).getVisibility());
        assertEquals(View.GONE, activity.findViewById(R.id.vCheckingTimeReliability).getVisibility());
    }

    @Test
    public void tapsOpenTheViewerAndTheEditor() throws Exception {
        service = TestSupport.startService(null);
        TimeVaultImplTest.answerTime(service, 0);
        TestSupport.addItem(service, TimeUnit.HOURS.toMillis(1), Item.ShowEndTimeMode.showIt, false, false);
        // a camera shot stored sideways, 400x200, with EXIF "rotate 90"
        File picture = TestSupport.file(TestSupport.jpeg(400, 200));
        ExifInterface exif = new ExifInterface(picture.getAbsolutePath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
        exif.saveAttributes();
        // This item's two dates are the true time and one second before it, so it is already due.
        // It sorts below the one-hour item and sits in row 1.
        long now = service.getTrueTime();
        Item released = new Item(new Date(now), new Date(now - 1000), picture, TestSupport.jpeg(16), Item.ShowEndTimeMode.showIt, false, false);
        service.addItem(released);
        TimeVaultImplTest.answerTime(service, 0);
        start(2);

        // Tapping the released row opens the viewer, and viewing marks the item as shown.
        list.getChildAt(1).performClick();
        ShowImageActivity viewer = open(ShowImageActivity.class);
        ImageView view = (ImageView) ((ViewGroup) viewer.findViewById(android.R.id.content)).getChildAt(0);
        TestSupport.waitFor(() -> view.getDrawable() != null);
        assertTrue(released.isShown());
        Bitmap shown = ((BitmapDrawable) view.getDrawable()).getBitmap();
        // The EXIF "rotate 90" turns the 400x200 stored picture into a 200-wide, 400-high bitmap.
        assertEquals(200, shown.getWidth());
        assertEquals(400, shown.getHeight());

        // Tapping the locked row opens the editor instead.
        list.getChildAt(0).performClick();
        EditImageActivity editor = open(EditImageActivity.class);
        TestSupport.waitFor(() -> editor.findViewById(R.id.npHours) != null);
    }

    @Test
    public void editMovesTheReleaseLaterNeverEarlier() throws Exception {
        service = TestSupport.startService(null);
        TimeVaultImplTest.answerTime(service, 0);
        Item locked = TestSupport.addItem(service, TimeUnit.HOURS.toMillis(5), Item.ShowEndTimeMode.showIt, false, false);
        TestSupport.addItem(service, TimeUnit.HOURS.toMillis(6), Item.ShowEndTimeMode.showIt, false, false);
        long release = locked.getShowTime().getTime();
        start(2);
        ActivityController<EditImageActivity> controller = Robolectric.buildActivity(EditImageActivity.class,
                new Intent(activity, EditImageActivity.class).putExtra("id", locked.getId())).setup();
        TestSupport.waitFor(() -> controller.get().findViewById(R.id.npHours) != null);
        // a turned screen keeps the backup switch off while backup is off in the settings
        EditImageActivity editor = controller.recreate().get();
        TestSupport.waitFor(() -> editor.findViewById(R.id.npHours) != null);
        assertFalse(editor.findViewById(R.id.swOnlineBackup).isEnabled());

        // nothing picked: the release stays
        editor.findViewById(R.id.btnSave).performClick();
        assertEquals(release, locked.getShowTime().getTime());
        ((NumberPicker) editor.findViewById(R.id.npHours)).setValue(2);
        editor.findViewById(R.id.btnSave).performClick();
        // Picking 2 hours moves the release from 5 h to 7 h ahead, which is past the 6 h item. The
        // editor then finishes.
        assertEquals(release + TimeUnit.HOURS.toMillis(2), locked.getShowTime().getTime());
        assertTrue(editor.isFinishing());
        // now released last, it is listed first
        assertEquals(locked.getId(), service.listItems().get(0).getId());
    }

    @Test
    public void menuOpensSettingsAboutAndLicense() throws Exception {
        service = TestSupport.startService(null);
        start(0);
        shadowOf(activity).clickMenuItem(R.id.miSettings);
        SettingsActivity settings = open(SettingsActivity.class);
        PreferenceFragment fragment = (PreferenceFragment) settings.getFragmentManager().findFragmentById(android.R.id.content);
        // The settings screen is a PreferenceFragment under android.R.id.content and must contain
        // the wifi-only preference.
        assertNotNull(fragment.findPreference(settings.getString(R.string.key_pref_backup_wifi_only)));

        shadowOf(activity).clickMenuItem(R.id.miAbout);
        AboutActivity about = open(AboutActivity.class);
        assertEquals("Time Vault 1.0", ((TextView) about.findViewById(R.id.tvTitle)).getText().toString());
        assertEquals("Build 1", ((TextView) about.findViewById(R.id.tvBuild)).getText().toString());

        shadowOf(activity).clickMenuItem(R.id.miLicenseAgreement);
        Intent intent = shadowOf(activity).peekNextStartedActivity();
        // The license menu entry starts TermsActivity with force set to true, and the screen shows
        // the license_agreement text.
        assertTrue(intent.getBooleanExtra("force", false));
        TermsActivity terms = open(TermsActivity.class);
        assertEquals(terms.getString(R.string.license_agreement), ((TextView) terms.findViewById(R.id.tvTerms)).getText().toString());
    }
}
