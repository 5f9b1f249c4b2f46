/*
 * Broadcasts a periodic tick while the service is started. Each start command installs a fresh
 * Timer that runs TickTask every countDownPeriod milliseconds, with the first run after one
 * period. Each tick writes countdownEnd minus now into remainingMs on the shared
 * NavigationManager, then sends the "TimerServiceTick" broadcast. onDestroy cancels whatever Timer
 * is running.
 */
package com.telnodor.sailfreegps.Service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import app.model.NavigationManager;

import com.telnodor.sailfreegps.R;

import java.util.Timer;
import java.util.TimerTask;

public class TimerService extends Service {
    private NavigationManager timerState;

    private Timer timer;

    private long tickTime;
    private long remainingMillis;
    Intent tickIntent;

    @Override
    public void onCreate() {
        super.onCreate();
        tickIntent = new Intent("TimerServiceTick");
        // setPackage limits delivery of the tick broadcast to receivers inside this app's package.
        tickIntent.setPackage("com.telnodor.sailfreegps");
        timerState = NavigationManager.getInstance(getApplicationContext());
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // The null check covers a destroy that arrives before any start command has created a
        // Timer.
        if (timer != null){
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Each start command replaces the Timer, cancelling the previous one.
        if (timer != null) {
            timer.cancel();
        }
        timer = new Timer();
        TickTask tickTask = new TickTask();
        timer.schedule(tickTask, getApplicationContext().getResources().getInteger(R.integer.countDownPeriod),
                getApplicationContext().getResources().getInteger(R.integer.countDownPeriod));

        return START_REDELIVER_INTENT;
    }

    private class TickTask extends TimerTask{

        @Override
        public void run() {
            tickTime = System.currentTimeMillis();
            // This is countdownEnd minus now, so it is negative once countdownEnd is in the past; it
            // runs on the Timer's own thread.
            remainingMillis = timerState.countdownEnd - tickTime;
            timerState.remainingMs = remainingMillis;

            sendBroadcast(tickIntent);
        }
    }
}
