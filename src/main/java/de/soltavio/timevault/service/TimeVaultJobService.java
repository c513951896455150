package de.soltavio.timevault.service;

import android.app.job.JobParameters;
import android.app.job.JobService;

/**
 * Runs the jobs that JobUnlockScheduler sets (ids 1, 3, 4, 5 and 6) as store tasks and ends each
 * job once its task has run.
 */
public class TimeVaultJobService extends JobService {
    @Override
    public boolean onStartJob(final JobParameters params) {
        new TimeVaultServiceConnector(this).enqueueWithCallback(
                TimeVaultLegacyJobService.taskFor(params.getJobId()), new Runnable() {
                    @Override
                    public void run() {
                        jobFinished(params, false);
                    }
                });
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters params) {
        return true;
    }
}
