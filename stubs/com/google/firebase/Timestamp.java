// Stand-in for Firebase's Timestamp (com.google.firebase, from firebase-firestore, not served
// here): a point in time as Firestore stores it.
package com.google.firebase;

public final class Timestamp {
    private final long seconds;
    private final int nanoseconds;

    /**
     * Ranges unchecked, unlike Firebase.
     */
    public Timestamp(long seconds, int nanoseconds) {
        this.seconds = seconds;
        this.nanoseconds = nanoseconds;
    }

    public long getSeconds() {
        return seconds;
    }
}
