/*
 * Robolectric tests of the online backup, each run against a server on a fixed port. Some tests
 * use the local BackupServer; one uses an HttpServer that answers every request with 500. Each
 * test starts the vault service on a given network type, adds an item that asks for backup, and
 * then watches the server and the item. Backup is enabled before each test, and the servers are
 * stopped after it so the next test can bind the port again. Several steps idle the main looper by
 * hand, since the backup manager's delays and its news of finished runs pass through it.
 */
package de.soltavio.timevault;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import backupserver.BackupServer;
import de.soltavio.timevalut.R;
import de.soltavio.timevault.service.Item;
import de.soltavio.timevault.service.TimeVaultImpl;
import de.soltavio.timevault.service.backup.BackupThread;
import de.soltavio.timevault.service.database.SqliteItemStore;

import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The online backup against the server stand-in on the port that backup_rest_base_url names. */
@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    /**
     * Must agree with the port in backup_rest_base_url. Every test binds it, so a server left
     * running would make the next bind fail.
     */
    private static final int PORT = 18765;
    private final Context context = RuntimeEnvironment.getApplication();
    private BackupServer server;
    private HttpServer failingServer;

    @Before
    public void enableBackup() {
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_pref_backup_enable), true).commit();
    }

    @After
    public void stopServers() {
        // JUnit makes a fresh instance for each test, so only the server that this test created is
        // non-null here.
        if (server != null) {
            server.stop();
        }
        if (failingServer != null) {
            // A delay of 0 stops the server without waiting for open exchanges.
            failingServer.stop(0);
        }
    }

    private Item addBackedUpItem(TimeVaultImpl service) throws Exception {
        // The item is due one hour ahead with its end time shown. The last argument true requests
        // online backup, as the server's copy of the item confirms in the first test.
        return TestSupport.addItem(service, TimeUnit.HOURS.toMillis(1), Item.ShowEndTimeMode.showIt, false, true);
    }

    @Test
    public void itemIsBackedUpShownOnlineAndDeletedFromTheServer() throws Exception {
        server = new BackupServer(PORT);
        server.start();
        TimeVaultImpl service = TestSupport.startService(ConnectivityManager.TYPE_WIFI);
        Item item = addBackedUpItem(service);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView list = activity.findViewById(R.id.list);
        // The test waits until the single row reports the backup as done online.
        TestSupport.waitFor(() -> list.getChildCount() == 1 && ((TextView) list.getChildAt(0)
                .findViewById(R.id.tvOnlineBackupStatus)).getText().toString().equals("Backed up online"));

        // with backup on, the Share menu item offers the backup id
        assertTrue(((Toolbar) activity.findViewById(R.id.toolbar)).getMenu().findItem(R.id.miShare).isVisible());
        String uid = service.getUid();
        // The server keeps the item data under the service uid and item id. The flag check shows
        // the item record arrived, not only the image.
        assertTrue(new String(server.getItem(uid, item.getId())).contains("\"onlineBackupRequested\":true"));
        try (InputStream in = service.openStream(item.getId())) {
            byte[] image = server.getImage(uid, item.getId());
            // skip(Long.MAX_VALUE) counts the bytes left in the local stream, so the server's
            // image must have the same length.
            assertEquals(image.length, in.skip(Long.MAX_VALUE));
        }

        // a backup that follows a finished one may wait out the manager's 5 s delay
        service.removeItem(item);
        // Each poll advances the main looper by one second, so the manager's 5 s delay can run
        // out. Without these idles the deletion would not be sent.
        TestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return server.getItem(uid, item.getId()) == null;
        });
        // A second store on the same context reads the database the service writes. The image is
        // checked gone only after its cleanup entry has disappeared.
        SqliteItemStore store = new SqliteItemStore(context);
        TestSupport.waitFor(() -> store.getCleanupItems().isEmpty());
        assertNull(server.getImage(uid, item.getId()));
    }

    @Test
    public void anItemScheduledAsARunEndsGetsARunOfItsOwn() throws Exception {
        server = new BackupServer(PORT);
        server.start();
        TimeVaultImpl service = TestSupport.startService(ConnectivityManager.TYPE_WIFI);
        addBackedUpItem(service);
        // the run ends, and the manager hears of it only when the main looper runs
        long end = System.currentTimeMillis() + 20000;
        // The test polls for up to 20 s until no BackupThread is alive. That way the next item is
        // added after the run has ended but before the main looper has told the manager.
        while (Thread.getAllStackTraces().keySet().stream().anyMatch(t -> t instanceof BackupThread)) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        Item late = addBackedUpItem(service);
        TestSupport.waitFor(() -> {
            // Called on every poll before idling. The idle delivers the end of the run, after
            // which the late item must get a run of its own and reach the server.
            service.shutdown();
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return server.getItem(service.getUid(), late.getId()) != null;
        });
    }

    @Test
    public void aServerErrorRestartsTheBackupAfterTheDelay() throws Exception {
        final AtomicInteger requests = new AtomicInteger();
        // Binds the same address and port the app uses, counts each request, and answers 500 with
        // no body (length -1).
        failingServer = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        failingServer.createContext("/", exchange -> {
            requests.incrementAndGet();
            exchange.sendResponseHeaders(500, -1);
            exchange.close();
        });
        failingServer.start();
        TimeVaultImpl service = TestSupport.startService(ConnectivityManager.TYPE_WIFI);
        addBackedUpItem(service);
        // The first backup attempt hits the failing server exactly once.
        TestSupport.waitFor(() -> requests.get() == 1);

        // the failed thread is replaced, and the new one starts only once the 5 s delay is over
        for (int i = 0; i < 20; i++) {
            service.shutdown();
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            Thread.sleep(10);
        }
        assertEquals(1, requests.get());
        // Steps of one second let the delay pass, and the replacement thread then sends the second
        // request.
        TestSupport.waitFor(() -> {
            ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return requests.get() == 2;
        });
    }

    @Test
    public void wifiOnlyWaitsForWifi() throws Exception {
        // With wifi-only on and the service started on a mobile network, the backup must hold
        // back.
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putBoolean(context.getString(R.string.key_pref_backup_wifi_only), true).commit();
        server = new BackupServer(PORT);
        server.start();
        TimeVaultImpl service = TestSupport.startService(ConnectivityManager.TYPE_MOBILE);
        Item item = addBackedUpItem(service);
        // A real 300 ms pause plus one looper idle give the backup time to run if it were going
        // to. An empty server and the status waitingForSend show that it did not.
        Thread.sleep(300);
        ShadowLooper.idleMainLooper();
        assertNull(server.getItem(service.getUid(), item.getId()));
        assertEquals(Item.OnlineBackupStatus.waitingForSend, item.getOnlineBackup());

        TestSupport.setNetwork(ConnectivityManager.TYPE_WIFI);
        // Switching the network to wifi is not enough by itself; the connectivity broadcast is
        // what lets the service notice and send the waiting item.
        context.sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
        TestSupport.waitFor(() -> item.getOnlineBackup() == Item.OnlineBackupStatus.online);
        assertTrue(server.getImage(service.getUid(), item.getId()).length > 0);
    }
}
