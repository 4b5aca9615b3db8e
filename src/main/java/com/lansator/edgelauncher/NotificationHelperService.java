/*
 * A bound helper service that keeps its own binding to NotificationService. A client binding here
 * triggers bindMainService; if that connection drops, it unbinds and binds again. When the last
 * client unbinds while the connection is up, it unbinds, stops itself and kills its process. The
 * bound flag keeps bind and unbind calls paired, and disconnected records whether the link is
 * currently lost.
 */
package com.lansator.edgelauncher;

import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;

/**
 * NotificationServiceにバインドし、切断されたら再バインドする補助サービス。
 */
public class NotificationHelperService extends Service {
    private final IBinder binder = new LocalBinder();
    public class LocalBinder extends Binder {
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_STICKY asks the system to recreate the service if its process is killed after a
        // start.
        return Service.START_STICKY;
    }
    boolean disconnected = false;
    void bindMainService() {
        if (!bound) {
            bindService(new Intent(getApplicationContext(), NotificationService.class),
                    serviceConnection, Context.BIND_AUTO_CREATE);
            // bound records that bindService was called, so repeated onBind or onRebind calls do
            // not create extra bindings.
            bound = true;
            Logger.logCaller(6,"NotificationHelperService doBindMainService");
        }
    }

    void unbindMainService() {
        if (bound) {
            unbindService(serviceConnection);
            bound = false;
        }
    }

    private boolean bound = false;
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            disconnected = false;
        }
        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Unbinding first clears bound, which lets the following bindMainService pass its
            // guard and bind again.
            unbindMainService();
            disconnected = true;
            bindMainService();
        }

    };
    public NotificationHelperService() {
    }

    @Override
    public IBinder onBind(Intent intent) {
        bindMainService();
        return binder;
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Teardown happens only while the connection is up; during a lost connection the helper
        // stays alive to rebind.
        if(disconnected == false){
            unbindMainService();
            stopSelf();
            android.os.Process.killProcess(android.os.Process.myPid());
        }
        // Returning true makes the system call onRebind for later clients, which binds to
        // NotificationService again.
        return true;
    }
    @Override
    public void onRebind(Intent intent) {
        bindMainService();
    }
    @Override
    public void onDestroy(){
        unbindMainService();
        super.onDestroy();
    }
}
