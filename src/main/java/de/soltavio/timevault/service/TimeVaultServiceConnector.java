package de.soltavio.timevault.service;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Queues store tasks and runs them on the bound TimeVaultImpl. Binds on demand and unbinds after
 * the queue is drained.
 */
public class TimeVaultServiceConnector {

    private ConcurrentLinkedQueue<PendingTask> pendingTasks = new ConcurrentLinkedQueue<>();
    private Context context;

    public TimeVaultServiceConnector(Context context) {
        this.context = context;
    }

    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder binder) {
            TimeVaultImpl service = ((TimeVaultImpl.LocalBinder) binder).getService();

            PendingTask task;
            // Runs each task and then its callback in queue order, on the main thread where
            // connection callbacks arrive.
            while ((task = pendingTasks.poll()) != null) {
                task.getTask().execute(service);
                if (task.getCallback() != null) {
                    task.getCallback().run();
                }
            }

            // Unbinds once the queue is empty, checked under the lock that connectIfNeeded takes,
            // so a task enqueued afterwards brings the size back to 1 and binds again. A task
            // enqueued before the check, while still bound, is run here.
            synchronized (TimeVaultServiceConnector.this) {
                if (pendingTasks.isEmpty()) {
                    context.unbindService(this);
                    return;
                }
            }
            onServiceConnected(className, binder);
        }

        @Override
        public void onServiceDisconnected(ComponentName className) {

        }
    };

    // binds only for the first queued task; later ones are drained by the same connection
    private void connectIfNeeded() {
        synchronized (this) {
            if (pendingTasks.size() == 1) {
                Intent intent = new Intent(context, TimeVaultImpl.class);
                context.bindService(intent, connection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Returns this so calls can be chained.
     */
    public TimeVaultServiceConnector enqueue(StoreTask task) {
        pendingTasks.offer(new PendingTask(task, null));
        connectIfNeeded();

        return this;
    }

    public TimeVaultServiceConnector enqueueWithCallback(StoreTask task, Runnable callback) {
        pendingTasks.offer(new PendingTask(task, callback));
        connectIfNeeded();

        return this;
    }

    /**
     * Pairs a task with an optional callback; null means no callback.
     */
    private class PendingTask {
        private StoreTask task;
        private Runnable callback;

        public PendingTask(StoreTask task, Runnable callback) {
            this.task = task;
            this.callback = callback;
        }

        public Runnable getCallback() {
            return callback;
        }

        public StoreTask getTask() {
            return task;
        }
    }
}
