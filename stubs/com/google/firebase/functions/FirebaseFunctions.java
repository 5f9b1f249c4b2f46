// Stand-in for Cloud Functions for Firebase (firebase-functions, not served here; the functions
// run on Firebase's servers). The app's only callable function verifies subscriptions, a licence
// server: here every call is refused (see HttpsCallableReference).
package com.google.firebase.functions;

public class FirebaseFunctions {
    private static final FirebaseFunctions INSTANCE = new FirebaseFunctions();

    private FirebaseFunctions() {
    }

    public static FirebaseFunctions getInstance() {
        return INSTANCE;
    }

    public HttpsCallableReference getHttpsCallable(String name) {
        return new HttpsCallableReference(name);
    }
}
