/*
 * Implements UnlockScheduler by starting TimeVaultLegacyJobService directly with one Intent per
 * request. The integer "task" extra names the work: unlock 1, connectivity check 2, retry 4,
 * backup 5 and immediate 6. Any argument travels in an "ms" or "uid" extra. No delay is waited out
 * here; it is handed on unchanged in "ms".
 */
package de.soltavio.timevault.service;

import android.content.Context;
import android.content.Intent;

public class LegacyUnlockScheduler implements UnlockScheduler {
    @Override
    public void scheduleUnlock(Context context, long delay) {
        Intent intent = new Intent(context, TimeVaultLegacyJobService.class);
        intent.putExtra("task", 1);
        intent.putExtra("ms", delay);
        context.startService(intent);
    }

    @Override
    public void scheduleBackup(Context context, String uid) {
        Intent intent = new Intent(context, TimeVaultLegacyJobService.class);
        intent.putExtra("task", 5);
        intent.putExtra("uid", uid);
        context.startService(intent);
    }

    @Override
    public void scheduleConnectivityCheck(Context context) {
        Intent intent = new Intent(context, TimeVaultLegacyJobService.class);
        intent.putExtra("task", 2);
        context.startService(intent);
    }

    @Override
    public void scheduleRetry(Context context, long delay) {
        Intent intent = new Intent(context, TimeVaultLegacyJobService.class);
        intent.putExtra("task", 4);
        intent.putExtra("ms", delay);
        context.startService(intent);
    }

    @Override
    public void scheduleImmediate(Context context) {
        Intent intent = new Intent(context, TimeVaultLegacyJobService.class);
        intent.putExtra("task", 6);
        context.startService(intent);
    }
}
