package de.soltavio.timevault;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;

import de.soltavio.timevault.service.Item;
import de.soltavio.timevault.service.TimeVaultImpl;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The host's part, as the app runs under Robolectric: the bound service, the network, waiting.
 */
public class TestSupport {

    /**
     * Creates the vault service offline (so no NTP request leaves), registers its binder for
     * bindService and sets the network as asked.
     */
    public static TimeVaultImpl startService(Integer networkType) {
        setNetwork(null);
        TimeVaultImpl service = Robolectric.buildService(TimeVaultImpl.class).create().get();
        Application application = RuntimeEnvironment.getApplication();
        shadowOf(application).setComponentNameAndServiceForBindService(
                new ComponentName(application, TimeVaultImpl.class), service.onBind(new Intent()));
        setNetwork(networkType);
        return service;
    }

    /** Connects the given network type (ConnectivityManager.TYPE_*), or none for null. */
    public static void setNetwork(Integer type) {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        shadowOf(cm).setActiveNetworkInfo(type == null ? null : ShadowNetworkInfo.newInstance(
                NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Runs the main looper until the condition holds, for at most 20 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
    }

    /** A real JPEG: a black square on white. */
    public static byte[] jpeg(int size) {
        return jpeg(size, size);
    }

    /** A real JPEG: a black rectangle on white. */
    public static byte[] jpeg(int width, int height) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        canvas.drawColor(Color.WHITE);
        Paint paint = new Paint();
        paint.setColor(Color.BLACK);
        canvas.drawRect(width / 4f, height / 4f, width * 3 / 4f, height * 3 / 4f, paint);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    public static File file(byte[] data) throws IOException {
        File file = File.createTempFile("img", ".jpg", RuntimeEnvironment.getApplication().getCacheDir());
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
        return file;
    }

    /** Adds an item through the service that releases the given ms from now. */
    public static Item addItem(TimeVaultImpl service, long releaseIn, Item.ShowEndTimeMode mode, boolean notify,
                               boolean backup) throws IOException {
        long now = service.getTrueTime();
        Item item = new Item(new Date(now), new Date(now + releaseIn), file(jpeg(64)), jpeg(16), mode, notify, backup);
        service.addItem(item);
        return item;
    }
}
