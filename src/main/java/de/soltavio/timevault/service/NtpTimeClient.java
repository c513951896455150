/*
 * Estimates the true current time from the NTP pool servers. NtpSampler queries each pool hostname
 * once on a shared NTPUDPClient and averages the clock offsets. requestTime runs that work on one
 * background thread and delivers the result on the main thread through NtpCallback. Resolved
 * addresses that repeat or are not public make the whole query report cheating, and fewer than two
 * answers report notReached.
 */
package de.soltavio.timevault.service;

import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import org.apache.commons.net.ntp.NTPUDPClient;
import org.apache.commons.net.ntp.TimeInfo;

import java.io.IOException;
import java.net.InetAddress;
import java.net.SocketException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

class NtpTimeClient {

    private static final String[] ntpServers = { "0.pool.ntp.org", "1.pool.ntp.org", "2.pool.ntp.org", "3.pool.ntp.org" };

    /**
     * A single thread runs queries one after another, so two requests never open or close the
     * shared udpClient at the same time.
     */
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private final NTPUDPClient udpClient = new NTPUDPClient();


    interface NtpCallback {
        void onFailure(NtpStatus status);
        void onSuccess(long now);
    }

    public enum NtpStatus {
        none,
        notReached,
        cheating
    }

    static class NtpSampler {

        private NTPUDPClient client;

        public NtpSampler(NTPUDPClient client) {
            this.client = client;
        }

        private boolean isPublicAddress(InetAddress addr) {
            if (addr.isLoopbackAddress() || addr.isLinkLocalAddress() || addr.isSiteLocalAddress()) {
                return false;
            }
            String ip = addr.getHostAddress();

            if (ip.startsWith("10.") || ip.startsWith("192.168.")) {
                return false;
            }

            if (ip.matches("172\\.(1[6-9]|2[0-9]|3[0-1])\\..*")) {
                return false;
            }

            return true;
        }

        public NtpResult queryOffset() {
            try {
                client.open();

                Set<InetAddress> usedServers = new HashSet<>();
                List<Long> offsets = new ArrayList<>();
                NtpResult cheatingResult = null;

                // A server address seen twice or a non-public one hints at a manipulated resolver
                for (String server : ntpServers) {
                    try {
                        InetAddress host = InetAddress.getByName(server);

                        // InetAddress equality compares the resolved address, so two pool names
                        // that resolve to one server are caught here.
                        if (usedServers.contains(host)) {
                            Log.w("NtpTimeClient", "cheating? (duplicate)");
                            cheatingResult = new NtpResult(0, NtpStatus.cheating);
                            // Offsets already gathered are dropped, so a suspected manipulation
                            // never yields a time.
                            offsets.clear();
                            break;
                        }

                        if (!isPublicAddress(host)) {
                            Log.w("NtpTimeClient", "cheating? (bad address)");
                            cheatingResult = new NtpResult(0, NtpStatus.cheating);
                            offsets.clear();
                            break;
                        }

                        usedServers.add(host);

                        TimeInfo ntpResult = client.getTime(host);
                        ntpResult.computeDetails();
                        // The offset from computeDetails is in ms; a positive value means the
                        // local clock is behind the server.
                        offsets.add(ntpResult.getOffset());

                    } catch (IOException | SecurityException e) {
                        // unreachable servers are skipped
                    }
                }

                if (cheatingResult != null) {
                    return cheatingResult;
                } else if (offsets.size() < 2) {
                    return new NtpResult(0, NtpStatus.notReached);
                } else {
                    long offset = 0;
                    for (Long o : offsets) {
                        offset += o;
                    }
                    // Integer division truncates: offsets 120 and -35 sum to 85 and average to 42.
                    offset /= offsets.size();

                    return new NtpResult(offset, NtpStatus.none);
                }

            } catch (SocketException e) {
                // Reached when open fails to create the socket.
                return new NtpResult(0, NtpStatus.notReached);
            } finally {
                // Closing in finally frees the socket on every return path, so the next query can
                // open it again.
                client.close();
            }

        }
    }

    void requestTime(NtpCallback callback) {
        NtpSampler sampler = new NtpSampler(udpClient);
        executor.execute(new Runnable() {
            @Override
            public void run() {
                NtpResult result = sampler.queryOffset();
                if (result.status == NtpStatus.none) {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The offset is added at delivery on the main thread, so the time
                            // reported is for when the callback runs.
                            callback.onSuccess(System.currentTimeMillis() + result.offsetMillis);
                        }
                    });
                } else {
                    mainHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            callback.onFailure(result.status);
                        }
                    });
                }
            }
        });
    }

    static class NtpResult {
        long offsetMillis;
        NtpStatus status;

        NtpResult(long offsetMillis, NtpStatus status) {
            this.offsetMillis = offsetMillis;
            this.status = status;
        }
    }

    {
        // This instance initializer sets the 5000 ms timeout that each later open() applies to the
        // socket.
        udpClient.setDefaultTimeout(5000);
    }
}
