/*
 * Starts the camera or the gallery for the host activity and turns the result into a file in the
 * "images" folder of the cache directory. takePhoto creates the target file first and hands the
 * camera a FileProvider URI to it, while a picked picture is copied from its content URI
 * afterwards. The host must pass its onActivityResult calls through, and saveState and
 * restoreState carry the pending camera file across a recreation.
 */
package de.soltavio.timevault;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.support.v4.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Brings a picture from the camera (request code 1001) or from the gallery (request code 1002)
 * back as a file of the app's own.
 */
public class ImagePicker {
    private static final int REQUEST_TAKE_PHOTO = 1001;
    static final int REQUEST_PICK_IMAGE = 1002;

    private final Activity activity;
    /**
     * The file the camera writes into; kept in the saved state, as the activity may be recreated
     * while the camera runs.
     */
    private File photoFile;

    public ImagePicker(Activity activity) {
        this.activity = activity;
    }

    /**
     * Makes an empty, uniquely named .jpg file under cache/images, creating the folder when
     * missing; fails with IOException when the folder can't be made.
     */
    private File createFile() throws IOException {
        File dir = new File(activity.getCacheDir(), "images");
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("cannot create directory " + dir.getAbsolutePath());
        }
        return File.createTempFile("img", ".jpg", dir);
    }

    public void takePhoto() {
        try {
            photoFile = createFile();
        } catch (IOException e) {
            // Without a target file the camera is not started and the call does nothing more.
            return;
        }
        // The authority is the package name plus ".files" and must match a FileProvider declared
        // for the app, or getUriForFile fails.
        Uri uri = FileProvider.getUriForFile(activity, activity.getPackageName() + ".files", photoFile);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
        // Lets the camera app write into the file behind the URI.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        activity.startActivityForResult(intent, REQUEST_TAKE_PHOTO);
    }

    public void pickImage() {
        Intent intent = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        intent.setType("image/*");
        activity.startActivityForResult(intent, REQUEST_PICK_IMAGE);
    }

    /**
     * Returns the shot or picked picture, or null when the request was cancelled or is not this
     * picker's.
     */
    public File onActivityResult(int requestCode, int resultCode, Intent intent) throws IOException {
        if (requestCode == REQUEST_TAKE_PHOTO) {
            // The pending file is taken and forgotten in one step, so a second result for the same
            // request can't hand out the same file again.
            File file = photoFile;
            photoFile = null;
            // A cancelled shot leaves an empty file behind, so it is removed; with no pending file
            // the result is null either way.
            if (resultCode != Activity.RESULT_OK && file != null) {
                //noinspection ResultOfMethodCallIgnored
                file.delete();
                return null;
            }
            return file;
        }
        if (requestCode == REQUEST_PICK_IMAGE && resultCode == Activity.RESULT_OK && intent != null && intent.getData() != null) {
            File file = createFile();
            InputStream in = activity.getContentResolver().openInputStream(intent.getData());
            // openInputStream may return null, which is turned into an IOException.
            if (in == null) {
                throw new IOException("cannot open " + intent.getData());
            }
            // Both streams get closed, the output by try-with-resources and the input in the
            // finally block, even when a read or write fails.
            try (OutputStream out = new FileOutputStream(file)) {
                byte[] buffer = new byte[4096];
                int r;
                while ((r = in.read(buffer)) > 0) {
                    out.write(buffer, 0, r);
                }
            } finally {
                in.close();
            }
            return file;
        }
        return null;
    }

    public void saveState(Bundle outState) {
        if (photoFile != null) {
            outState.putString("photoFile", photoFile.getAbsolutePath());
        }
    }

    public void restoreState(Bundle savedInstanceState) {
        if (savedInstanceState != null && savedInstanceState.getString("photoFile") != null) {
            photoFile = new File(savedInstanceState.getString("photoFile"));
        }
    }
}
