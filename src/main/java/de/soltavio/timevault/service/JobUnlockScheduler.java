/*
 * Implements UnlockScheduler with the platform JobScheduler, turning each request into a JobInfo
 * aimed at TimeVaultJobService. Each kind of work has a fixed job id: unlock 3, backup 5,
 * connectivity check 1, retry 4 and immediate 6. JobScheduler replaces a pending job that has the
 * same id, so a new request of one kind takes the place of an earlier pending one. Backup jobs
 * carry the uid in their extras and wait for a network whose type follows a user preference.
 */
package de.soltavio.timevault.service;

import android.app.job.JobInfo;
import android.app.job.JobScheduler;
import android.content.ComponentName;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.PersistableBundle;
import android.preference.PreferenceManager;

import de.soltavio.timevalut.R;

public class JobUnlockScheduler implements UnlockScheduler {
    private ComponentName getJobComponent(Context context) {
        return new ComponentName(context, TimeVaultJobService.class);
    }

    private int getNetworkType(Context context) {
        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(context);
        // A missing wifi-only setting reads as false, so backups may then run on any network. The
        // unmetered constraint stands in for wifi-only.
        boolean wifiOnly = sharedPref.getBoolean(context.getString(R.string.key_pref_backup_wifi_only), false);
        return wifiOnly ? JobInfo.NETWORK_TYPE_UNMETERED : JobInfo.NETWORK_TYPE_ANY;
    }

    @Override
    public void scheduleUnlock(Context context, long delay) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(3, getJobComponent(context))
            .setMinimumLatency(delay)
            .setOverrideDeadline(delay + 1000)
            .build();
        scheduler.schedule(job);
    }

    @Override
    public void scheduleBackup(Context context, String uid) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        PersistableBundle extras = new PersistableBundle();
        extras.putString("uid", uid);
        JobInfo.Builder builder = new JobInfo.Builder(5, getJobComponent(context));
        builder.setRequiredNetworkType(getNetworkType(context))
           .setExtras(extras);
        JobInfo job = builder.build();
        scheduler.schedule(job);
    }

    @Override
    public void scheduleConnectivityCheck(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(1, getJobComponent(context))
            .setRequiredNetworkType(JobInfo.NETWORK_TYPE_ANY)
            .build();
        scheduler.schedule(job);
    }

    @Override
    public void scheduleRetry(Context context, long delay) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(4, getJobComponent(context))
            .setMinimumLatency(delay)
            .build();
        scheduler.schedule(job);
    }

    @Override
    public void scheduleImmediate(Context context) {
        JobScheduler scheduler = (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
        JobInfo job = new JobInfo.Builder(6, getJobComponent(context))
            .setMinimumLatency(50)
            .build();
        scheduler.schedule(job);
    }
}
