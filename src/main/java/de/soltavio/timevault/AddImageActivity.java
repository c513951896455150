/*
 * Lets the user take a photo or pick an existing image, shows a rotated thumbnail with a sharpness
 * estimate computed in the background, and saves the image as a time-locked Item through the
 * inherited service. The flow starts when onResume opens the get-image dialog. The picker result
 * arrives in onActivityResult, which calls showThumbnail, and that starts the sharpness task. The
 * save button builds the Item from the tagged TimeSettingsFragment and may then offer to delete
 * the picked source image. Permission answers come back in onRequestPermissionsResult. The state
 * in imageFile, thumbData and imageDialogShown survives recreation through the instance-state
 * bundle.
 */
package de.soltavio.timevault;

import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import image.analysis.sharpness.filter.SharpnessCalculator;
import de.soltavio.timevalut.R;
import de.soltavio.timevault.dialog.DeleteImageDialog;
import de.soltavio.timevault.dialog.GetImageDialog;
import de.soltavio.timevault.util.ExifRotation;
import de.soltavio.timevault.service.Item;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Date;

public class AddImageActivity extends ServiceBoundActivity implements GetImageDialog.GetImageListener, DeleteImageDialog.DeleteListener {
    private ImagePicker imagePicker = new ImagePicker(this);
    private SharpnessCalculator sharpnessCalculator = new SharpnessCalculator();
    private AsyncTask<Void, Void, Integer> sharpnessTask;
    /**
     * The single temporary image file currently shown; null until an image has been accepted, and
     * the save button is enabled only when it is set.
     */
    private File imageFile = null;
    /**
     * Content URI of an image picked from existing media, kept so its source can be offered for
     * deletion after saving; camera photos leave it null.
     */
    private Uri pendingUri;
    /**
     * Stops onResume from reopening the get-image dialog after the first time, including after
     * recreation.
     */
    private boolean imageDialogShown = false;
    /**
     * JPEG bytes of the rotated thumbnail; stored in the Item and in the saved state, so the
     * preview can be redrawn without decoding the file again.
     */
    private byte[] thumbData;

    /**
     * Failures are only reported in a toast naming the cause; callers go on, for example to
     * finish(), either way.
     */
    private void deleteSourceImage(Uri uri) {
        try {
            getContentResolver().delete(uri, null, null);
        } catch (SecurityException e) {
            Toast.makeText(AddImageActivity.this, getString(R.string.error_delete_failed, getString(R.string.error_insuficient_permissions)), Toast.LENGTH_LONG).show();
        } catch (UnsupportedOperationException e) {
            Toast.makeText(AddImageActivity.this, getString(R.string.error_delete_failed, getString(R.string.error_unsupported)), Toast.LENGTH_LONG).show();
        } catch (Exception e) {
            Toast.makeText(AddImageActivity.this, getString(R.string.error_delete_failed, e.getMessage()), Toast.LENGTH_LONG).show();
        }
    }

    private void showGetImageDialog() {
        GetImageDialog dialog = new GetImageDialog();
        dialog.show(getSupportFragmentManager(), "getImage");
        imageDialogShown = true;
    }

    private int computeSharpness(File f) {
        int sharpness = 0;
        BitmapFactory.Options bmOptions = new BitmapFactory.Options();
        bmOptions.inJustDecodeBounds = true;
        bmOptions.inScaled = false;
        BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);
        // Bounds-only decode first, then sample down by the long side divided by 1024; for example
        // a 4000x3000 image gives 4000/1024 = 3.
        bmOptions.inSampleSize = (Math.max(bmOptions.outHeight, bmOptions.outWidth) / 1024);
        bmOptions.inJustDecodeBounds = false;
        Bitmap b = BitmapFactory.decodeFile(f.getAbsolutePath(), bmOptions);

        int[] pixels = new int[b.getWidth() * b.getHeight()];
        b.getPixels(pixels, 0, b.getWidth(), 0, 0, b.getWidth(), b.getHeight());

        pixels = sharpnessCalculator.filter(pixels, b.getWidth(), b.getHeight());
        b.recycle();
        // the field may be cleared from the UI thread while this runs
        AsyncTask<Void, Void, Integer> task = sharpnessTask;
        // The result is the brightest filtered pixel, using the average of its red, green and blue
        // values. The loop stops early once the task is cancelled.
        for (int i = 0; i < pixels.length && (task == null || !task.isCancelled()); ++i) {
            int px = pixels[i];
            sharpness = Math.max(sharpness, (Color.red(px) + Color.green(px) + Color.blue(px)) / 3);
        }
        // Maps 0..255 onto 0..100; for example a maximum of 102 gives 102*100/255 = 40.
        return sharpness * 100 / 255;
    }

    private void showThumbnail(final File file) throws IOException, TimeVaultException {
        int dstWidth = getResources().getDimensionPixelSize(R.dimen.thumb_width),
                dstHeight = getResources().getDimensionPixelSize(R.dimen.thumb_height);
        // Decodes at thumbnail size; a null bitmap means the file is not an image, and the
        // exception below stops the rest of the import.
        Bitmap bmp = BitmapLoader.decodeFile(dstWidth, dstHeight, file);
        // it may happen, that a non image file is selected from the file picker. Raise an Exception to kill subsequent operations.
        if (bmp == null) {
            throw new TimeVaultException(getResources().getString(R.string.error_unsupported_image_type));
        }
        // Any running estimate belongs to the previous image, so it is stopped before the new one
        // starts.
        cancelSharpness();

        // Only one temporary image file is kept; the previous one is removed here, once the new
        // one has shown to be an image.
        if (imageFile != null) {
            //noinspection ResultOfMethodCallIgnored
            imageFile.delete();
        }
        imageFile = file;
        Matrix matrix = ExifRotation.getRotationMatrix(file);
        // Applies the EXIF rotation, so the preview and thumbData are upright.
        bmp = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false);
        ImageView imageView = findViewById(R.id.imgThumb);
        imageView.setImageBitmap(bmp);
        findViewById(R.id.tvImageViewMessage).setVisibility(View.GONE);

        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        thumbData = out.toByteArray();

        TextView tvSharpness = findViewById(R.id.tvSharpness);
        tvSharpness.setText(R.string.sharpness_calculating);
        View v = findViewById(R.id.vSharpness);
        // Clears the old bar color while the new value is computed.
        v.setBackgroundColor(getResources().getColor(android.R.color.transparent));
        sharpnessTask = new AsyncTask<Void, Void, Integer>() {

            @Override
            protected Integer doInBackground(Void... params) {
                return computeSharpness(file);
            }

            @Override
            protected void onPostExecute(Integer sharpness) {
                // The field is cleared so that cancelSharpness has nothing left to cancel.
                sharpnessTask = null;
                // A raw score of 40 or more fills the bar; for example 10 gives 10*100/40 = 25
                // percent.
                int percent = Math.min(sharpness * 100 / 40, 100);
                TextView tvSharpness = findViewById(R.id.tvSharpness);
                // The views are checked for null because the result can arrive while the layout is
                // gone.
                if (tvSharpness != null) {
                    tvSharpness.setText(getString(R.string.sharpness_percent, percent));
                }
                View v = findViewById(R.id.vSharpness);
                if (v != null) {
                    // The bar color comes from the raw score, not the percent: red below 20,
                    // yellow below 30, otherwise green.
                    int bgResource = (sharpness < 20) ? R.drawable.red : (sharpness < 30) ? R.drawable.yellow : R.drawable.green;
                    v.getLayoutParams().width = findViewById(R.id.frameSharpness).getWidth() * percent / 100;
                    v.setBackgroundResource(bgResource);
                    v.requestLayout();
                }
            }
        }.execute();
        updateSaveButton();
    }

    private void cancelSharpness() {
        if (sharpnessTask != null) {
            sharpnessCalculator.cancel();
            // Passing false does not interrupt the thread; the work stops through the calculator's
            // cancel and the isCancelled check in the loop.
            sharpnessTask.cancel(false);
            sharpnessTask = null;
        }
    }

    private void updateSaveButton() {
        boolean enabled = imageFile != null;
        findViewById(R.id.btnSaveAndHide).setEnabled(enabled);
    }

    public void btnSaveAndHideClick(View view) {
        TimeSettingsFragment timeSettingsFragment = (TimeSettingsFragment) getSupportFragmentManager().findFragmentByTag("timeSettingsFragment");
        // The fragment is looked up by the tag that onCreate gives it.
        long baseline = timeSettingsFragment.getReleaseTime();
        // The duration comes from the service using the chosen settings and the release baseline;
        // start and end times use the service's own time, not the device clock.
        long duration = service.computeUnlockTime(timeSettingsFragment.getSettings(), baseline);
        Date startTime = new Date(service.getTrueTime());
        Date endTime = new Date(service.getTrueTime() + duration);
        Item item;
        try {
            item = new Item(startTime, endTime, imageFile, thumbData, timeSettingsFragment.isShowReleaseTimeEnabled() ?
                    Item.ShowEndTimeMode.showIt : Item.ShowEndTimeMode.hideIt, timeSettingsFragment.isNotifyEnabled(), timeSettingsFragment.isOnlineBackupEnabled());
            service.addItem(item);
            // The vault now holds the image, so the temporary copy is removed; a failure only
            // shows a toast.
            if (!imageFile.delete()) {
                Toast.makeText(this, "cannot delete temporary file", Toast.LENGTH_LONG).show();
            }
            // Only for an image picked from existing media is the user asked whether to delete the
            // original; otherwise the screen closes right away.
            if (pendingUri != null) {
                DeleteImageDialog dialog = DeleteImageDialog.newInstance(pendingUri);
                dialog.show(getSupportFragmentManager(), "possiblyDelete");
            } else {
                finish();
            }
        } catch (Exception e) {
            Toast.makeText(this, getString(R.string.error_cannotsave) + e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }

    @Override
    public void onCameraSelected() {
        imagePicker.takePhoto();
    }

    @Override
    public void deleteImage(Uri uri) {
        int res = ContextCompat.checkSelfPermission(this, android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // With write permission the source is deleted and the screen closes at once. Otherwise the
        // URI is kept for the permission callback (request code 2).
        if (res == PackageManager.PERMISSION_GRANTED) {
            deleteSourceImage(uri);
            finish();
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            pendingUri = uri;
            ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.WRITE_EXTERNAL_STORAGE}, 2);
            // the finish() will be performed in the callback onRequestPermissionsResult()
        }
    }

    @Override
    public void onPickerCancelled() {
        // Cancelling the picker closes the screen only if no image was chosen before; otherwise
        // the current image stays.
        if (imageFile == null) {
            finish();
        }
    }

    @Override
    public void onMediaSelected() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
            int res = ContextCompat.checkSelfPermission(this, android.Manifest.permission.READ_EXTERNAL_STORAGE);
            if (res != PackageManager.PERMISSION_GRANTED) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) {
                    // Request code 1; when this is granted, onRequestPermissionsResult opens the
                    // picker.
                    ActivityCompat.requestPermissions(this, new String[]{android.Manifest.permission.READ_EXTERNAL_STORAGE}, 1);
                }
            } else {
                imagePicker.pickImage();
            }
        } else {
            imagePicker.pickImage();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        File f = null;
        // Reset first, so a new camera photo never keeps the URI of an earlier picked image.
        pendingUri = null;
        try {
            f = imagePicker.onActivityResult(requestCode, resultCode, intent);
            if (f!= null) {
                // If this throws, pendingUri stays null and the previous image, if any, stays in
                // place.
                showThumbnail(f);
                // an existing image was chosen; its source may be deleted after saving
                if (requestCode == ImagePicker.REQUEST_PICK_IMAGE) {
                    pendingUri = intent.getData();
                }
            }
        } catch (TimeVaultException | IOException e) {
            Toast.makeText(this, "error importing image: " + e.getMessage(), Toast.LENGTH_LONG).show();
            Log.e("AddImage", "errror importing image", e);
        }
    }

    public void onClickImage(View view) {
        showGetImageDialog();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_image);
        // Restores the state written by onSaveInstanceState with the same keys. The thumbnail is
        // redrawn from thumbData, but the sharpness estimate is not restored.
        if (savedInstanceState != null) {
            String path = savedInstanceState.getString("compressedImageFile");
            if (path != null) {
                imageFile = new File(path);
            }
            thumbData = savedInstanceState.getByteArray("thumbdata");
            imageDialogShown = savedInstanceState.getBoolean("getImageDialogShown", false);
            if (thumbData != null) {
                Bitmap bmp = BitmapFactory.decodeByteArray(thumbData, 0, thumbData.length);
                ImageView imageView = findViewById(R.id.imgThumb);
                imageView.setImageBitmap(bmp);
            }
        }

        FragmentTransaction trx = getSupportFragmentManager().beginTransaction();
        // The backup default is used only when backup is enabled at all.
        boolean useBackup = PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_pref_backup_enable), false);
        trx.replace(R.id.frameTimeSettings, TimeSettingsFragment.newInstance(false,
                true, false, true, useBackup, useBackup &&
                        PreferenceManager.getDefaultSharedPreferences(this).getBoolean(getString(R.string.key_pref_backup_default), false)), "timeSettingsFragment");
        trx.commit();

        // Called with the bundle even when it is null, as on a first start.
        imagePicker.restoreState(savedInstanceState);

        updateSaveButton();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The temporary file is deleted only when the activity is really finishing, so a
        // recreation can still use it through the saved path.
        if (isFinishing() && imageFile != null) {
            //noinspection ResultOfMethodCallIgnored
            imageFile.delete();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    imagePicker.pickImage();
                }
                break;
            case 2:
                if ((grantResults.length > 0) && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    deleteSourceImage(pendingUri);
                }
                // Request 2 closes the screen whether or not permission was granted; only the
                // deletion depends on the grant.
                finish();
                break;
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        if (imageFile == null) {
            // The dialog opens automatically only while no image is chosen, and only once.
            if (!imageDialogShown) {
                showGetImageDialog();
            }
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (imageFile != null) {
            outState.putString("compressedImageFile", imageFile.getAbsolutePath());
        }
        outState.putByteArray("thumbdata", thumbData);
        outState.putBoolean("getImageDialogShown", imageDialogShown);
        imagePicker.saveState(outState);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops background sharpness work once the screen is no longer visible.
        cancelSharpness();
    }
}
