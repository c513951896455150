/*
 * Runs as a bound service that owns the item list and decides when locked pictures may be shown.
 * onCreate opens the SQLite store, starts the backup manager and loads all items. Loading ends in
 * refresh, which either waits for the network or asks NTP for the time, and a successful answer
 * sets the clock offset, releases every due item and schedules the next unlock. Saves, additions
 * and removals go to the store first, then to the backup and the sorted list, and are passed on to
 * the registered listeners.
 */
package de.soltavio.timevault.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Binder;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.soltavio.timevalut.R;
import de.soltavio.timevault.MainActivity;
import de.soltavio.timevault.TimeVaultException;
import de.soltavio.timevault.service.backup.BackupListener;
import de.soltavio.timevault.service.backup.BackupManager;
import de.soltavio.timevault.service.database.SqliteItemStore;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.TimeUnit;

/**
 * The vault service: keeps the items of the store in showTime order, checks the true time against
 * NTP, releases due items and hands items to the online backup.
 */
public class TimeVaultImpl extends Service implements TimeVaultStore, ConnectivityReceiver.ConnectivityListener {
    /**
     * One id for every release notification, so a new one replaces the one still shown.
     */
    public static final int NOTIFICATION_ID = 1;
    private static final String CHANNEL_ID = "release";
    private static final long RETRY_DELAY = TimeUnit.MINUTES.toMillis(1);

    public class LocalBinder extends Binder {
        public TimeVaultImpl getService() {
            return TimeVaultImpl.this;
        }
    }

    private final IBinder binder = new LocalBinder();
    /**
     * Copy-on-write, so listeners and items can be iterated while entries are added or removed;
     * each change copies the whole array.
     */
    private final Set<TimeVaultListener> listeners = new CopyOnWriteArraySet<>();
    private final List<Item> items = new CopyOnWriteArrayList<>();
    /**
     * Bound to the thread that runs onCreate, the main thread; the backup listener posts list
     * updates to it.
     */
    private final Handler handler = new Handler();
    private final Random random = new Random();
    private SqliteItemStore store;
    /**
     * Set when the last load failed; listItems throws it until a load succeeds.
     */
    private ParseException loadError;
    private ConnectivityReceiver connectivity;
    private UnlockScheduler scheduler;
    private BackupManager backupManager;
    NtpTimeClient ntpClient;
    private UnlockAvailability availability = UnlockAvailability.notSure;
    /**
     * Difference of the true time to the system clock, in milliseconds.
     */
    private long offset = 0;

    final NtpTimeClient.NtpCallback ntpCallback = new NtpTimeClient.NtpCallback() {
        @Override
        public void onFailure(NtpTimeClient.NtpStatus status) {
            // A cheating status blocks unlocks for possible cheating, any other failure counts as
            // no internet; either way a retry is scheduled after RETRY_DELAY.
            availability = status == NtpTimeClient.NtpStatus.cheating ?
                    UnlockAvailability.noBecauseOfPossibleCheating : UnlockAvailability.noBecauseOfNoInternet;
            scheduler.scheduleRetry(TimeVaultImpl.this, RETRY_DELAY);
        }

        @Override
        public void onSuccess(long now) {
            // Example: NTP says 12:00:05 while the system clock shows 12:00:00, so offset is +5000
            // and getTrueTime adds it to every later clock reading.
            offset = now - System.currentTimeMillis();
            availability = UnlockAvailability.yes;
            releaseDueItems();
        }
    };

    /**
     * Called on the backup thread once BackupThread has stored the item's new status.
     */
    private final BackupListener backupListener = new BackupListener() {
        @Override
        public void onItemChanged(final Item item) {
            // The store write runs on the calling backup thread; only the list update is posted to
            // the handler.
            store.updateOnlineBackup(item);
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Looked up by id, as the item handed in may be another object than the one in
                    // the list; an item removed in the meantime is skipped.
                    int index = indexOf(item.getId());
                    if (index >= 0) {
                        items.get(index).setOnlineBackup(item.getOnlineBackup());
                        notifyChanged(items.get(index), index);
                    }
                }
            });
        }
    };

    @Override
    public void onCreate() {
        super.onCreate();
        connectivity = new ConnectivityReceiver(this);
        ntpClient = new NtpTimeClient();
        scheduler = Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP ?
                new JobUnlockScheduler() : new LegacyUnlockScheduler();
        // The store must exist before the backup manager, which receives it in its constructor.
        open();
        backupManager = new BackupManager(this, store, connectivity);
        backupManager.setUserId(getUid());
        backupManager.addListener(backupListener);
        connectivity.addListener(this);
        // Loading comes last, since it ends in refresh, which needs the connectivity receiver,
        // scheduler and NTP client set up above.
        load();
    }

    @Override
    public void onDestroy() {
        // Backup work left over resumes in a job once the network allows.
        if (!backupManager.isIdle()) {
            scheduler.scheduleBackup(this, getUid());
        }
        connectivity.removeListener(this);
        backupManager.shutdown();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return binder;
    }

    private boolean isBackupEnabled() {
        return PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean(getString(R.string.key_pref_backup_enable), false);
    }

    private int indexOf(long id) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the item at its place in the store's order, latest release first, and returns its index.
     */
    private int place(Item item) {
        int index = 0;
        // Skips every item whose show time is not earlier, so ties go after the items already
        // there. Example: show times 10, 8, 5 and a new 8 give index 2 and the list 10, 8, 8, 5.
        while (index < items.size() && !items.get(index).getShowTime().before(item.getShowTime())) {
            index++;
        }
        items.add(index, item);
        return index;
    }

    private void notifyChanged(Item item, int index) {
        for (TimeVaultListener listener : listeners) {
            listener.onItemChanged(item, index);
        }
    }

    private void scheduleBackup(Item item) {
        try {
            backupManager.scheduleItem(item);
        } catch (ParseException e) {
            Log.w("TimeVaultImpl", "cannot schedule backup", e);
        }
    }

    /**
     * An item that requests backup waits for its turn while backup is on in the settings.
     */
    private void requestBackup(Item item) {
        if (isBackupEnabled() && item.isOnlineBackupRequested()) {
            item.setOnlineBackup(Item.OnlineBackupStatus.waitingForSend);
            store.updateOnlineBackup(item);
            scheduleBackup(item);
        }
    }

    /**
     * Schedules the unlock of the locked item that is due first: at once when it is due now.
     */
    private void scheduleNextUnlock() {
        long next = Long.MAX_VALUE;
        for (Item item : items) {
            if (!item.isShown()) {
                // Example: locked items due in 5000 ms and overdue by 200 ms give next = -200, so
                // the scheduler runs at once.
                next = Math.min(next, getUnlockTime(item));
            }
        }
        if (next <= 0) {
            scheduler.scheduleImmediate(this);
        } else if (next != Long.MAX_VALUE) {
            scheduler.scheduleUnlock(this, next);
        }
    }

    private void releaseDueItems() {
        for (int i = 0; i < items.size(); i++) {
            Item item = items.get(i);
            // Only the time is checked here, as this runs right after an NTP success has set the
            // offset.
            if (!item.isShown() && getUnlockTime(item) <= 0) {
                item.setShown(true);
                item.setNewlyReleased(true);
                store.update(item);
                notifyChanged(item, i);
                if (item.isNotify()) {
                    notifyRelease();
                }
            }
        }
        scheduleNextUnlock();
    }

    private void notifyRelease() {
        NotificationManager manager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    getString(R.string.notification_channel), NotificationManager.IMPORTANCE_DEFAULT));
        }
        PendingIntent intent = PendingIntent.getActivity(this, 0, new Intent(this, MainActivity.class),
                PendingIntent.FLAG_IMMUTABLE);
        manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(this, CHANNEL_ID)
                .setSmallIcon(R.drawable.lock_open)
                .setContentTitle(getString(R.string.notification_released))
                .setContentIntent(intent)
                .setAutoCancel(true)
                .build());
    }

    @Override
    public String getUid() {
        SharedPreferences prefs = getSharedPreferences("service", MODE_PRIVATE);
        // The user id is made once as a random UUID and kept in the "service" preferences, so
        // later calls return the same value.
        String uid = prefs.getString("uid", null);
        if (uid == null) {
            uid = UUID.randomUUID().toString();
            prefs.edit().putString("uid", uid).apply();
        }
        return uid;
    }

    @Override
    public void open() {
        store = new SqliteItemStore(this);
    }

    @Override
    public void load() {
        try {
            // The list is cleared first, so a failed load leaves it empty rather than stale;
            // refresh runs in both cases.
            items.clear();
            items.addAll(store.getAllItems());
            loadError = null;
        } catch (ParseException e) {
            loadError = e;
        }
        refresh();
    }

    @Override
    public void save(Item item) throws IOException {
        store.update(item);
        requestBackup(item);
        // A listed item is taken out and placed again, as its show time may have changed; an
        // unlisted one is announced with index -1.
        int index = indexOf(item.getId());
        if (index >= 0) {
            items.remove(index);
            index = place(item);
        }
        notifyChanged(item, index);
        scheduleNextUnlock();
    }

    @Override
    public void shutdown() {
        // Stops the service only when the backup manager reports idle; otherwise it keeps running.
        if (backupManager.isIdle()) {
            stopSelf();
        }
    }

    @Override
    public Item getItem(long id) {
        int index = indexOf(id);
        // Returns the listed object itself, so changes a caller makes to it show in the list even
        // before save is called.
        return index < 0 ? null : items.get(index);
    }

    @Override
    public List<Item> listItems() throws ParseException {
        if (loadError != null) {
            throw loadError;
        }
        return new ArrayList<>(items);
    }

    @Override
    public void addItem(Item item) {
        try {
            store.save(item);
        } catch (TimeVaultException | IOException e) {
            // Store failures, including TimeVaultException, which is no Exception, leave as an
            // unchecked RuntimeException; the item is then neither listed nor announced.
            throw new RuntimeException(e.getMessage(), e);
        }
        requestBackup(item);
        place(item);
        for (TimeVaultListener listener : listeners) {
            listener.onItemAdded(item);
        }
        scheduleNextUnlock();
    }

    @Override
    public void removeItem(Item item) {
        // A server copy is deleted by the backup, which then removes the item for good.
        boolean serverCopy = isBackupEnabled() && item.getOnlineBackup() != Item.OnlineBackupStatus.noBackupRequested;
        if (serverCopy) {
            // The backup request is dropped before markDeleted and the backup is scheduled after
            // it, so the backup sees the item already marked.
            item.setOnlineBackupRequested(false);
        }
        store.markDeleted(item);
        if (serverCopy) {
            scheduleBackup(item);
        }
        int index = indexOf(item.getId());
        if (index >= 0) {
            items.remove(index);
        }
        for (TimeVaultListener listener : listeners) {
            listener.onItemRemoved(item);
        }
    }

    @Override
    public long getUnlockTime(Item item) {
        // Milliseconds left until release by the true time, negative once due. Example: show time
        // 10:00:00 and true time 09:59:30 give 30000.
        return item.getShowTime().getTime() - getTrueTime();
    }

    @Override
    public long computeUnlockTime(UnlockDelayMode mode, long randomMax) {
        // u lies in [0, 1). random spreads the delay evenly over [0, randomMax); the square root
        // pulls values up, so random_tend_late averages two thirds of randomMax and
        // random_tend_soon one third. Example: randomMax 3600000 and u 0.25 give 900000 for random
        // and 1800000 for both others; any other mode returns randomMax itself.
        double u = random.nextDouble();
        switch (mode) {
            case random:
                return (long) (u * randomMax);
            case random_tend_late:
                return (long) (Math.sqrt(u) * randomMax);
            case random_tend_soon:
                return (long) ((1 - Math.sqrt(u)) * randomMax);
            default:
                return randomMax;
        }
    }

    @Override
    public boolean canUnlock(Item item) {
        // A shown item always opens; a locked one needs a confirmed NTP time and a show time
        // already reached.
        return item.isShown() || (availability == UnlockAvailability.yes && getUnlockTime(item) <= 0);
    }

    @Override
    public void unlock(Item item) throws TimeVaultException {
        if (!canUnlock(item)) {
            throw new TimeVaultException("the item is still locked");
        }
        item.setShown(true);
        store.update(item);
    }

    @Override
    public InputStream openStream(long id) throws IOException {
        return store.openImage(id);
    }

    @Override
    public long getTrueTime() {
        // Before the first NTP success the offset is 0, so this is the plain system clock.
        return System.currentTimeMillis() + offset;
    }

    @Override
    public UnlockAvailability getAvailability() {
        return availability;
    }

    @Override
    public void addListener(TimeVaultListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(TimeVaultListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void refresh() {
        // Offline, unlocks are refused and the scheduler waits for the network; online, the answer
        // arrives later through ntpCallback, and availability keeps its old value until then.
        if (!connectivity.isOnline()) {
            availability = UnlockAvailability.noBecauseOfNoNetwork;
            scheduler.scheduleConnectivityCheck(this);
        } else {
            ntpClient.requestTime(ntpCallback);
        }
    }

    @Override
    public void flush() {
        if (isBackupEnabled()) {
            // Only while backup is on in the settings are the store's cleanup items handed to the
            // backup again.
            for (Item item : store.getCleanupItems()) {
                scheduleBackup(item);
            }
        }
    }

    @Override
    public void onConnectivityChanged() {
        // Every change, to online or to offline, runs refresh again.
        refresh();
    }

}
