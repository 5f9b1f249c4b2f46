package app.ads;

/**
 * Helper offering a method that does nothing, for places needing a call without effect.
 */
public abstract class Noop {

    public static void noop() {
        // intentionnally empty method
    }
}
