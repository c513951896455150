/*
 * Decides when backups run. scheduleItem queues items on a BackupThread that is created on first
 * use, and updateState starts that thread only once the network is usable; connectivity and
 * preference changes also run updateState. When a run ends, finishedCallback either drops a
 * healthy, empty thread or builds a replacement that holds the leftover and cleanup items, which
 * updateState starts after a 5000 ms pause. Listeners are kept by the manager and copied onto each
 * new thread. After shutdown the state stays terminating, so no thread is started again.
 */
package de.soltavio.timevault.service.backup;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.preference.PreferenceManager;

import de.soltavio.timevalut.R;
import de.soltavio.timevault.service.ConnectivityReceiver;
import de.soltavio.timevault.service.Item;
import de.soltavio.timevault.service.database.ItemStore;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class BackupManager implements ConnectivityReceiver.ConnectivityListener, SharedPreferences.OnSharedPreferenceChangeListener {
    private final ConnectivityReceiver networkMonitor;
    private final String wifiOnlyKey;
    private final SharedPreferences prefs;
    /**
     * Copied onto each thread in createThread, so a listener added later reaches only threads
     * created after that.
     */
    private final List<BackupListener> listeners = new ArrayList<>();
    private Context context;
    private String userId;
    private ItemStore itemStore;
    private ManagerState state;
    private BackupThread thread;
    /**
     * new Handler() binds to the looper of the thread that builds the manager, so the thread swap
     * and the 5000 ms delay run there.
     */
    private Handler handler = new Handler();

    private Runnable finishedCallback = new Runnable() {
        @Override
        public void run() {
            // Runs on the backup thread at the end of run(); the swap below is posted so the
            // thread and state fields change on the handler's thread.
            final List<Item> pending = itemStore.getCleanupItems();

            handler.post(new Runnable() {
                @Override
                public void run() {
                    // The ended thread gives up the listeners; any replacement gets them again
                    // from createThread.
                    for (BackupListener listener : listeners) {
                        thread.removeListener(listener);
                    }

                    // A terminating state set by shutdown is kept, and updateState never leaves
                    // terminating.
                    if(state == ManagerState.running) {
                        state = ManagerState.threadTerminated;
                    }

                    // Items scheduled after the run's last action are still in the ended thread.
                    if (thread.isHealthy() && !thread.hasPendingActions()) {
                        thread = null;
                    } else {
                        //backup failed or items came late -> create a new instance to restart the backup
                        BackupThread finished = thread;
                        // A Java Thread can be started only once, so leftover work needs a fresh
                        // instance.
                        createThread();
                        finished.handOverTo(thread);
                        // queueItem drops an earlier action for the same item id, so an item that
                        // is both left over and pending is queued once.
                        for (Item item : pending) {
                            thread.queueItem(item);
                        }
                    }
                }
            });
        }
    };

    public BackupManager(Context context, ItemStore itemStore, ConnectivityReceiver networkMonitor) {
        this.context = context;
        this.itemStore = itemStore;
        this.networkMonitor = networkMonitor;
        networkMonitor.addListener(this);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.registerOnSharedPreferenceChangeListener(this);
        wifiOnlyKey = context.getString(R.string.key_pref_backup_wifi_only);
        state = ManagerState.nothingToDo;
    }

    private void createThread() {
        thread = new BackupThread(context, itemStore, userId);
        for (BackupListener listener : listeners) {
            thread.addListener(listener);
        }
        // The thread keeps the userId it gets here; a later setUserId reaches only threads created
        // after it.
        thread.setOnFinished(finishedCallback);
    }

    private boolean isNetworkUsable() {
        // The Wi-Fi-only preference defaults to false, so mobile data counts unless it is set; for
        // example, online, not on Wi-Fi, with the preference true gives false.
        return networkMonitor.isOnline()
                && (networkMonitor.isOnWifi() || !prefs.getBoolean(wifiOnlyKey, false));
    }

    @Override
    public void onConnectivityChanged() {
        updateState();
    }

    public void addListener(BackupListener listener) {
        listeners.add(listener);
    }

    public void scheduleItem(Item item) throws ParseException {

        // Synchronized so two concurrent callers cannot both see a null thread and create two.
        synchronized (this) {
            if (thread == null) {
                createThread();
            }

            thread.queueItem(item);
            updateState();
        }
    }

    public boolean isIdle() {
        // The state is advanced first, so a thread with queued actions turns nothingToDo into
        // itemsPending or running before the check.
        updateState();
        return state == ManagerState.nothingToDo;
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        updateState();
    }

    public void removeListener(BackupListener listener) {
        listeners.remove(listener);
    }

    public void setUserId(String userId) {
        this.userId = userId;
    }

    public void shutdown() {
        networkMonitor.removeListener(this);
        prefs.unregisterOnSharedPreferenceChangeListener(this);
        // Only a running thread is stopped; it still calls finishedCallback on exit, and that
        // callback leaves terminating in place.
        if (state == ManagerState.running) {
            thread.requestStop();
        }
        state = ManagerState.terminating;
    }

    private void updateState() {
        // Transitions recurse, so one call can pass through several states: nothingToDo with
        // queued actions becomes itemsPending, then running on a usable network or
        // waitingForNetwork otherwise. running ends only through the finish callback, and
        // waitingForFailureDelayEnd only through the delayed runnable.
        switch (state) {
            case terminating:
                break;
            case nothingToDo:
                if (thread != null && thread.hasPendingActions()) {
                    state = ManagerState.itemsPending;
                    updateState();
                }
                break;
            case waitingForFailureDelayEnd:
                break;
            case itemsPending:
                if (!isNetworkUsable()) {
                    state = ManagerState.waitingForNetwork;
                } else {
                    //start service thread
                    thread.start();
                    state = ManagerState.running;
                }
                break;
            case running:
                break;
            case waitingForNetwork:
                if (isNetworkUsable()) {
                    state = ManagerState.itemsPending;
                    updateState();
                }
                break;
            case threadTerminated:
                // A null thread means the last run was healthy and left nothing; otherwise the
                // replacement thread starts after 5000 ms, unless shutdown comes first.
                if (thread == null) {
                    state = ManagerState.nothingToDo;
                } else {
                    state = ManagerState.waitingForFailureDelayEnd;
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // The state check turns the delayed restart into a no-op once any
                            // other transition has happened.
                            if (state == ManagerState.waitingForFailureDelayEnd) {
                                state = ManagerState.itemsPending;
                                updateState();
                            }
                        }
                    }, 5000);
                }
                break;

        }
    }

    /**
     * Nothing in the manager moves the state out of terminating.
     */
    private enum ManagerState {nothingToDo, itemsPending, waitingForFailureDelayEnd, waitingForNetwork, running, threadTerminated, terminating}
}
