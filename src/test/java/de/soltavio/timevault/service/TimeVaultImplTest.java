package de.soltavio.timevault.service;

import android.app.NotificationManager;
import android.app.job.JobParameters;
import android.app.job.JobScheduler;
import android.content.Context;
import android.net.ConnectivityManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import de.soltavio.timevault.TestSupport;
import de.soltavio.timevault.TimeVaultException;
import de.soltavio.timevault.service.TimeVaultStore.UnlockAvailability;

import java.lang.reflect.Constructor;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class TimeVaultImplTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private JobScheduler jobs() {
        return (JobScheduler) context.getSystemService(Context.JOB_SCHEDULER_SERVICE);
    }

    /** Answers every time request with the given offset of the true time to the system clock. */
    static class FixedNtpClient extends NtpTimeClient {
        final long offset;

        FixedNtpClient(long offset) {
            this.offset = offset;
        }

        @Override
        void requestTime(NtpCallback callback) {
            callback.onSuccess(System.currentTimeMillis() + offset);
        }
    }

    /** The NTP answer the service gets: the true time is the system clock plus the offset. */
    public static void answerTime(TimeVaultImpl service, long offset) {
        service.ntpCallback.onSuccess(System.currentTimeMillis() + offset);
    }

    @Test
    public void dueItemIsReleasedAndNotifiesWhileAnotherStaysLocked() throws Exception {
        TimeVaultImpl service = TestSupport.startService(null);
        Item due = TestSupport.addItem(service, -1000, Item.ShowEndTimeMode.showIt, true, false);
        Item locked = TestSupport.addItem(service, TimeUnit.HOURS.toMillis(1), Item.ShowEndTimeMode.showIt, true, false);
        assertFalse(service.canUnlock(due));

        service.ntpCallback.onSuccess(System.currentTimeMillis());

        assertTrue(due.isShown());
        assertTrue(due.isNewlyReleased());
        assertFalse(locked.isShown());
        assertFalse(service.canUnlock(locked));
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        assertNotNull(shadowOf(notifications).getNotification(1));
        // the next release is scheduled for the locked item
        assertNotNull(shadowOf(jobs()).getPendingJob(3));
        try {
            service.unlock(locked);
            fail("a locked item opened");
        } catch (TimeVaultException expected) {
            assertFalse(locked.isShown());
        }
    }

    @Test
    public void availabilityFollowsNetworkAndNtpOutcome() throws Exception {
        TimeVaultImpl service = TestSupport.startService(null);
        assertEquals(UnlockAvailability.noBecauseOfNoNetwork, service.getAvailability());
        assertNotNull(shadowOf(jobs()).getPendingJob(1));

        service.ntpCallback.onFailure(NtpTimeClient.NtpStatus.notReached);
        assertEquals(UnlockAvailability.noBecauseOfNoInternet, service.getAvailability());
        assertNotNull(shadowOf(jobs()).getPendingJob(4));

        service.ntpCallback.onFailure(NtpTimeClient.NtpStatus.cheating);
        assertEquals(UnlockAvailability.noBecauseOfPossibleCheating, service.getAvailability());

        long trueNow = System.currentTimeMillis() + TimeUnit.HOURS.toMillis(1);
        service.ntpCallback.onSuccess(trueNow);
        assertEquals(UnlockAvailability.yes, service.getAvailability());
        assertTrue(Math.abs(service.getTrueTime() - trueNow) < 1000);
    }

    @Test
    public void computeUnlockTimeStaysInBoundsAndLeansAsNamed() {
        TimeVaultImpl service = TestSupport.startService(null);
        long max = 1000000;
        assertEquals(max, service.computeUnlockTime(UnlockDelayMode.none, max));
        double[] mean = new double[UnlockDelayMode.values().length];
        int n = 2000;
        for (UnlockDelayMode mode : UnlockDelayMode.values()) {
            for (int i = 0; i < n; i++) {
                long t = service.computeUnlockTime(mode, max);
                assertTrue(mode + " " + t, t >= 0 && t <= max);
                mean[mode.ordinal()] += t / (double) n / max;
            }
        }
        assertEquals(0.5, mean[UnlockDelayMode.random.ordinal()], 0.05);
        assertTrue(mean[UnlockDelayMode.random_tend_late.ordinal()] > 0.6);
        assertTrue(mean[UnlockDelayMode.random_tend_soon.ordinal()] < 0.4);
    }

    @Test
    public void jobServiceRunsItsTaskOnTheStore() throws Exception {
        TimeVaultImpl service = TestSupport.startService(ConnectivityManager.TYPE_WIFI);
        service.ntpClient = new FixedNtpClient(0);
        Item due = TestSupport.addItem(service, 0, Item.ShowEndTimeMode.showIt, false, false);
        assertNotNull(shadowOf(jobs()).getPendingJob(6));

        TimeVaultJobService jobService = Robolectric.buildService(TimeVaultJobService.class).create().get();
        assertTrue(jobService.onStartJob(jobParameters(6)));
        TestSupport.waitFor(() -> shadowOf(jobService).getIsJobFinished());

        assertTrue(due.isShown());
        assertEquals(UnlockAvailability.yes, service.getAvailability());
    }

    /** JobParameters has no public constructor: the first int of the hidden one is the job id. */
    static JobParameters jobParameters(int jobId) throws Exception {
        Constructor<?> constructor = JobParameters.class.getDeclaredConstructors()[0];
        for (Constructor<?> c : JobParameters.class.getDeclaredConstructors()) {
            if (c.getParameterCount() > constructor.getParameterCount()) {
                constructor = c;
            }
        }
        Class<?>[] types = constructor.getParameterTypes();
        Object[] args = new Object[types.length];
        boolean idSet = false;
        for (int i = 0; i < types.length; i++) {
            if (types[i] == int.class) {
                args[i] = idSet ? 0 : jobId;
                idSet = true;
            } else if (types[i] == boolean.class) {
                args[i] = false;
            }
        }
        constructor.setAccessible(true);
        return (JobParameters) constructor.newInstance(args);
    }
}
