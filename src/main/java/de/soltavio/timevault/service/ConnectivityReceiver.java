/*
 * Reports whether the device has a connected network, and whether that network is Wi-Fi, by asking
 * ConnectivityManager on each call. It also passes system connectivity-change broadcasts on to its
 * listeners. It registers itself with the Context only while at least one listener is present.
 */
package de.soltavio.timevault.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.ArrayList;
import java.util.List;

public class ConnectivityReceiver extends BroadcastReceiver {

    private final ConnectivityManager connectivityManager;
    private final List<ConnectivityListener> listeners = new ArrayList<>();
    private final Context context;

    public interface ConnectivityListener {
        void onConnectivityChanged();
    }

    public ConnectivityReceiver(Context context) {
        this.connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        this.context = context;
    }

    public boolean isOnline() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        // With no active network the result is null, which counts as offline.
        return networkInfo != null && networkInfo.isConnected();
    }

    public boolean isOnWifi() {
        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected() && networkInfo.getType() == ConnectivityManager.TYPE_WIFI;
    }

    public void addListener(ConnectivityListener listener) {
        // Only the step from zero listeners to one registers the receiver, so a second listener
        // does not register it twice.
        if (listeners.isEmpty()) {
            context.registerReceiver(this, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
        listeners.add(listener);
    }

    public void removeListener(ConnectivityListener listener) {
        listeners.remove(listener);
        // Once the last listener is gone the receiver is unregistered, and onReceive gets no more
        // broadcasts until addListener runs again.
        if (listeners.isEmpty()) {
            context.unregisterReceiver(this);
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        for (ConnectivityListener listener : listeners) {
            listener.onConnectivityChanged();
        }
    }
}
