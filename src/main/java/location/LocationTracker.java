package location;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Looper;

import androidx.core.app.NotificationCompat;

import com.telnodor.sailfreegps.R;

import app.model.NavigationManager;

/**
 * Feeds the GPS fixes of the platform location provider into NavigationManager and announces each
 * one to the app with the "SailFreeGPSLocationNotification" broadcast.
 */
public class LocationTracker {

    private static final String CHANNEL_ID = "location";
    /**
     * Minimum time between fixes. The distance argument of 0 means a fix is delivered even when
     * the boat has not moved.
     */
    private static final long FIX_INTERVAL_MS = 1000;

    private LocationManager locationManager;
    private LocationListener listener;

    /**
     * The ongoing notification of the foreground service, on its own channel from API 26.
     */
    public Notification buildNotification(Service service) {
        // Channels exist only from API 26; NotificationCompat ignores the channel id on older
        // versions. Creating the same id again keeps the single channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            service.getSystemService(NotificationManager.class).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, service.getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
        }
        return new NotificationCompat.Builder(service, CHANNEL_ID)
                .setSmallIcon(android.R.drawable.ic_menu_mylocation)
                .setContentTitle(service.getString(R.string.app_name))
                .setContentText(service.getString(R.string.location_notificationText))
                .setOngoing(true)
                .build();
    }

    /**
     * Asks the GPS provider for a fix every second; the caller holds the location permission.
     */
    public void startLocationUpdates(Service service) {
        NavigationManager model = NavigationManager.getInstance(service);
        locationManager = (LocationManager) service.getSystemService(Context.LOCATION_SERVICE);
        // Called on the main looper, so the model update and the broadcast both run on the main
        // thread.
        listener = location -> {
            model.updatePosition(location);
            // setPackage delivers the broadcast only to receivers in this app.
            service.sendBroadcast(new Intent("SailFreeGPSLocationNotification").setPackage(service.getPackageName()));
        };
        // Throws SecurityException if the location permission has not been granted.
        locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, FIX_INTERVAL_MS, 0, listener, Looper.getMainLooper());
    }

    public void stopLocationUpdates() {
        // Does nothing if updates were never started.
        if (locationManager != null && listener != null) {
            locationManager.removeUpdates(listener);
        }
    }
}
