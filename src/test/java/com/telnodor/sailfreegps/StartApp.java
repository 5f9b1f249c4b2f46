package com.telnodor.sailfreegps;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The README's start command (not part of the test run): starts the app as a phone's launcher
 * would, allows what it asks for, gives the GPS one fix when -Dfix=latitude,longitude,speed,course
 * is set (speed in m/s, course in degrees), and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
    @Test
    public void start() {
        AppRun run = AppRun.start();
        String fix = System.getProperty("fix", "");
        if (!fix.isEmpty()) {
            // Expects exactly four comma-separated numbers. Fewer throws
            // ArrayIndexOutOfBoundsException, and a value that is not a number throws
            // NumberFormatException.
            String[] values = fix.split(",");
            run.fix(Double.parseDouble(values[0]), Double.parseDouble(values[1]),
                    Float.parseFloat(values[2]), Float.parseFloat(values[3]));
        }
        System.out.println(run.screen());
    }
}
