/*
 * Schedules deferred vault work on a Context: unlock, backup for a uid, connectivity check, retry
 * and an immediate run, with delays in milliseconds.
 */
package de.soltavio.timevault.service;

import android.content.Context;

public interface UnlockScheduler {
    void scheduleUnlock(Context context, long delay);
    void scheduleBackup(Context context, String uid);
    void scheduleConnectivityCheck(Context context);
    void scheduleRetry(Context context, long delay);
    void scheduleImmediate(Context context);
}
