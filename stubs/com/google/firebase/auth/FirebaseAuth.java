// Stand-in for Firebase Authentication (firebase-auth, not served here; it needs Firebase's
// servers). No user is signed in unless a test's own call signs one in (signInForTest).
// signInWithCredential fails as a service that can't be reached; signOut clears the user.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.io.IOException;

public class FirebaseAuth {
    private static final FirebaseAuth INSTANCE = new FirebaseAuth();

    private FirebaseUser currentUser;

    private FirebaseAuth() {
    }

    public static FirebaseAuth getInstance() {
        return INSTANCE;
    }

    public synchronized FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInWithCredential(AuthCredential credential) {
        return Tasks.forException(new IOException("Firebase Authentication can't be reached"));
    }

    public synchronized void signOut() {
        currentUser = null;
    }

    synchronized void userDeleted(FirebaseUser user) {
        if (currentUser == user) {
            currentUser = null;
        }
    }

    /** Test side only: a user with this e-mail is signed in on this device. */
    public static void signInForTest(String email) {
        synchronized (INSTANCE) {
            INSTANCE.currentUser = new FirebaseUser(email);
        }
    }
}
