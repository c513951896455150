/*
 * Base activity that binds to the TimeVaultImpl local service from onStart until onStop and
 * exposes it as a TimeVaultStore. The service field stays null until onServiceConnected runs and
 * is cleared again on disconnect, so subclasses should start using it in onServiceReady.
 */
package de.soltavio.timevault;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;

import de.soltavio.timevault.service.TimeVaultImpl;
import de.soltavio.timevault.service.TimeVaultStore;

public abstract class ServiceBoundActivity extends AppCompatActivity {
    protected TimeVaultStore service;
    protected ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The cast succeeds only because TimeVaultImpl runs in the same process and returns
            // its LocalBinder.
            TimeVaultImpl.LocalBinder binder = (TimeVaultImpl.LocalBinder) service;
            ServiceBoundActivity.this.service = binder.getService();
            onServiceReady();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            ServiceBoundActivity.this.service = null;
        }
    };

    @Override
    protected void onStart() {
        super.onStart();
        // BIND_AUTO_CREATE starts the service if it is not running. Each bind here is paired with
        // the unbind in onStop.
        bindService(new Intent(this, TimeVaultImpl.class), serviceConnection, Context.BIND_AUTO_CREATE);
    }

    @Override
    protected void onStop() {
        super.onStop();
        unbindService(serviceConnection);
    }

    // Called once the service is bound; subclasses may override.
    protected void onServiceReady() {

    }
}
