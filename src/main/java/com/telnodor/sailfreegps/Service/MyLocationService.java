/*
 * Runs location tracking as a started foreground service. onCreate promotes the service to the
 * foreground with the tracker's notification, each start command posts startLocationUpdates to the
 * main thread, and onDestroy stops the updates; all three callbacks share the one LocationTracker.
 */
package com.telnodor.sailfreegps.Service;

import android.app.Service;
import android.content.Intent;
import android.content.pm.ServiceInfo;
import android.os.Build;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import location.LocationTracker;

public class MyLocationService extends Service {

    private final LocationTracker locationTracker = new LocationTracker();

    @Override
    public void onCreate() {
        super.onCreate();

        int currentApiVersion = Build.VERSION.SDK_INT;

        // From Q on, the location foreground-service type is passed; below O, startForeground is
        // not called at all.
        if (currentApiVersion >= Build.VERSION_CODES.Q) {
            startForeground(
                    1,
                    locationTracker.buildNotification(this),
                    ServiceInfo.FOREGROUND_SERVICE_TYPE_LOCATION
            );
        } else if (currentApiVersion >= Build.VERSION_CODES.O) {
            startForeground(1, locationTracker.buildNotification(this));
        }
    }

    @Override
    public void onDestroy() {
        locationTracker.stopLocationUpdates();
        super.onDestroy();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        new Handler(Looper.getMainLooper()).post(() -> {
            locationTracker.startLocationUpdates(MyLocationService.this);
        });
        // START_REDELIVER_INTENT makes the system restart the service after it is killed and hand
        // it the last intent again.
        return START_REDELIVER_INTENT;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
