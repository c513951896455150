package de.soltavio.timevault.service;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

/**
 * Runs the tasks that LegacyUnlockScheduler starts before API 21: it waits out the "ms" delay
 * itself, then runs the store call for the "task" code through TimeVaultServiceConnector.
 */
public class TimeVaultLegacyJobService extends Service {
    /**
     * Code 5 is the backup, which flushes the cleanup items; every other code refreshes the true
     * time, which releases what is due.
     */
    static StoreTask taskFor(int code) {
        if (code == 5) {
            return new StoreTask() {
                @Override
                public void execute(TimeVaultStore store) {
                    store.flush();
                }
            };
        }
        return new StoreTask() {
            @Override
            public void execute(TimeVaultStore store) {
                store.refresh();
            }
        };
    }

    private final Handler handler = new Handler();
    private final TimeVaultServiceConnector connector = new TimeVaultServiceConnector(this);

    @Override
    public int onStartCommand(Intent intent, int flags, final int startId) {
        if (intent == null) {
            return START_NOT_STICKY;
        }
        final StoreTask task = taskFor(intent.getIntExtra("task", 0));
        handler.postDelayed(new Runnable() {
            @Override
            public void run() {
                connector.enqueueWithCallback(task, new Runnable() {
                    @Override
                    public void run() {
                        stopSelf(startId);
                    }
                });
            }
        }, intent.getLongExtra("ms", 0));
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
