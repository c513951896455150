/*
 * Robolectric tests of the add-picture screen. Each test starts the vault service and the
 * activity, then feeds picture bytes through the gallery choice of the get-image dialog. It checks
 * what the service stores, the toast shown for a refused file, and the sharpness score the screen
 * prints. The helpers need an order: start comes before pick, because pick looks up the dialog
 * that start waits for, and sharpness makes sense only after a pick.
 */
package de.soltavio.timevault;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SwitchCompat;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import de.soltavio.timevalut.R;
import de.soltavio.timevault.service.Item;
import de.soltavio.timevault.service.TimeVaultImpl;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner.class)
public class AddImageActivityTest {
    private TimeVaultImpl service;
    private AddImageActivity activity;

    /**
     * Read storage is granted after setup, and the test then waits until the getImage dialog is
     * attached. Without that wait, pick would find no fragment under that tag and fail on a null
     * dialog.
     */
    private void start() throws Exception {
        service = TestSupport.startService(null);
        activity = Robolectric.buildActivity(AddImageActivity.class).setup().get();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("getImage") != null);
    }

    /** Chooses the gallery in the get-image dialog and hands back the given content. */
    private Uri pick(byte[] content, int number) {
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("getImage");
        dialog.getDialog().findViewById(R.id.btnMedia).performClick();
        // The btnMedia click must have started an activity for result. Its request is answered
        // here with a content URI, so no gallery app is involved.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        // Each pick passes its own number, so later picks in one test get a new URI with its own
        // registered stream. The content resolver serves these bytes when the activity opens that
        // URI.
        Uri uri = Uri.parse("content://media/external/images/media/" + number);
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(content));
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        return uri;
    }

    private int sharpness() throws Exception {
        TextView tv = activity.findViewById(R.id.tvSharpness);
        // The test waits for text such as "Sharpness: 42%". It then drops the 11-character prefix
        // and the trailing percent sign: for that text, substring(11, 13) gives 42.
        TestSupport.waitFor(() -> tv.getText().toString().matches("Sharpness: \\d+%"));
        String text = tv.getText().toString();
        return Integer.parseInt(text.substring(11, text.length() - 1));
    }

    @Test
    public void saveAndHideStoresThePickedPictureWithTheSwitches() throws Throwable {
        // Backup is switched on in the default preferences before the activity starts, so the
        // swOnlineBackup switch set below can take effect.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication())
                .edit().putBoolean("pref_backup_enable", true).commit();
        start();
        byte[] jpeg = TestSupport.jpeg(200);
        Uri uri = pick(jpeg, 7);
        // Save & hide is not enabled right after the pick, so the test polls until the picture has
        // loaded.
        TestSupport.waitFor(() -> activity.findViewById(R.id.btnSaveAndHide).isEnabled());

        ((SwitchCompat) activity.findViewById(R.id.seShowReleaseTime)).setChecked(false);
        ((SwitchCompat) activity.findViewById(R.id.swNotify)).setChecked(true);
        ((SwitchCompat) activity.findViewById(R.id.swOnlineBackup)).setChecked(true);
        ((NumberPicker) activity.findViewById(R.id.npHours)).setValue(1);
        // With npHours at 1, the release falls one hour after submission. The check below allows
        // 100 ms of slack between the two stored dates.
        activity.findViewById(R.id.btnSaveAndHide).performClick();

        Item item = service.listItems().get(0);
        assertEquals(Item.ShowEndTimeMode.hideIt, item.getShowEndTimeMode());
        assertTrue(item.isNotify());
        assertTrue(item.isOnlineBackupRequested());
        assertEquals(TimeUnit.HOURS.toMillis(1), item.getShowTime().getTime() - item.getSubmitTime().getTime(), 100);
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        // The stream is read back byte by byte and must equal the picked JPEG. This shows the
        // picture is stored as picked, not re-encoded.
        try (InputStream in = service.openStream(item.getId())) {
            int b;
            while ((b = in.read()) >= 0) {
                read.write(b);
            }
        }
        assertArrayEquals(jpeg, read.toByteArray());

        // the gallery original: Delete asks for the write permission, then deletes and closes
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("possiblyDelete") != null);
        DialogFragment delete = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag("possiblyDelete");
        ((AlertDialog) delete.getDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The first Delete tap only asks for the write permission: nothing is deleted and the
        // screen stays open. The result for request code 2 with WRITE_EXTERNAL_STORAGE granted
        // then deletes the picked URI and finishes the activity.
        assertFalse(activity.isFinishing());
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().isEmpty());
        activity.onRequestPermissionsResult(2, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                new int[]{PackageManager.PERMISSION_GRANTED});
        assertTrue(shadowOf(activity.getContentResolver()).getDeletedUris().contains(uri));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void aFileThatIsNoPictureIsRefused() throws Exception {
        start();
        // Plain text bytes must be refused with a toast that starts with "error importing image:
        // ", and Save & hide must stay disabled.
        pick("no picture at all".getBytes(), 8);
        TestSupport.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);
        assertEquals("error importing image: " + activity.getString(R.string.error_unsupported_image_type),
                ShadowToast.getTextOfLatestToast());
        assertFalse(activity.findViewById(R.id.btnSaveAndHide).isEnabled());

        // after a picture, a refused file leaves the picture to be saved
        activity.onClickImage(null);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("getImage") != null);
        pick(TestSupport.jpeg(100), 11);
        TestSupport.waitFor(() -> activity.findViewById(R.id.btnSaveAndHide).isEnabled());
        activity.onClickImage(null);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("getImage") != null);
        // This third file is refused after a good picture was loaded. Saving then still stores the
        // second picture, so decodeStream returns a bitmap rather than null.
        pick("no picture at all".getBytes(), 12);
        activity.findViewById(R.id.btnSaveAndHide).performClick();
        assertNotNull(BitmapFactory.decodeStream(service.openStream(service.listItems().get(0).getId())));
    }

    @Test
    public void aSharpPictureScoresAboveItsBlurredCopy() throws Exception {
        start();
        byte[] sharp = TestSupport.jpeg(200);
        pick(sharp, 9);
        int sharpScore = sharpness();

        Bitmap bitmap = BitmapFactory.decodeByteArray(sharp, 0, sharp.length);
        // Shrinking to 10x10 and scaling back to 200x200 blurs the picture at its original size.
        // PNG is lossless, so the blurred pixels reach the activity unchanged.
        Bitmap blurred = Bitmap.createScaledBitmap(Bitmap.createScaledBitmap(bitmap, 10, 10, true), 200, 200, true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        blurred.compress(Bitmap.CompressFormat.PNG, 100, out);
        activity.onClickImage(null);
        TestSupport.waitFor(() -> activity.getSupportFragmentManager().findFragmentByTag("getImage") != null);
        pick(out.toByteArray(), 10);
        int blurredScore = sharpness();
        // The message carries both scores, so a failure shows how close they were.
        assertTrue(sharpScore + " > " + blurredScore, sharpScore > blurredScore);
    }
}
