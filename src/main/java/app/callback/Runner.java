/*
 * Declares a Runner whose run takes a Job and returns an Object.
 */
package app.callback;

public interface Runner {
    public static interface Job {
        Object execute();
    }
    Object run(Job job);
}
