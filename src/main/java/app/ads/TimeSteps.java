package app.ads;

/**
 * Grid steps of the time graphs, in seconds, tried from the smallest. For every history depth of
 * the graph page (10 to 21600 points) one of them gives 4 to 8 grid lines.
 */
public abstract class TimeSteps {
    /**
     * Keep this list ascending. The largest step, 3600, is one hour.
     */
    public static final float[] STEP_SECONDS = {1, 2, 5, 10, 15, 30, 60, 120, 300, 600, 900, 1800, 3600};
}
