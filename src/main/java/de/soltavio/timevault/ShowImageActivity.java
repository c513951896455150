/*
 * Shows the full picture of a vault item, turned upright by its EXIF orientation, in an ImageView
 * that fills the activity. Once the service is bound it looks up the item by the "id" extra,
 * unlocks it through the service and decodes the image from two streams; any failure shows its
 * message in a toast.
 */
package de.soltavio.timevault;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.os.Bundle;
import android.widget.ImageView;
import android.widget.Toast;

import de.soltavio.timevault.service.Item;
import de.soltavio.timevault.util.ExifRotation;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows the full picture of a released item, opened with its "id".
 */
public class ShowImageActivity extends ServiceBoundActivity {
    private ImageView imageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        imageView = new ImageView(this);
        setContentView(imageView);
    }

    @Override
    protected void onServiceReady() {
        super.onServiceReady();
        long id = getIntent().getLongExtra("id", -1);
        Item item = service.getItem(id);
        if (item == null) {
            finish();
            return;
        }
        try {
            // Throws TimeVaultException while the item is still locked, so nothing is decoded for
            // it.
            service.unlock(item);
            Matrix matrix;
            // Reading the orientation consumes the stream, so a second stream is opened for
            // decoding.
            InputStream in = service.openStream(id);
            try {
                matrix = ExifRotation.getRotationMatrix(in);
            } finally {
                in.close();
            }
            in = service.openStream(id);
            try {
                // Upright by the EXIF orientation, as the thumbnail is.
                Bitmap bmp = BitmapFactory.decodeStream(in);
                imageView.setImageBitmap(Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), matrix, false));
            } finally {
                in.close();
            }
        } catch (TimeVaultException | IOException e) {
            Toast.makeText(this, e.getMessage(), Toast.LENGTH_LONG).show();
        }
    }
}
