// Stand-in for Cloud Firestore (firebase-firestore, not served here; it needs Firebase's servers).
// It keeps the documents in memory and holds only what is written through it.
package com.google.firebase.firestore;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class FirebaseFirestore {
    private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

    // collection path -> document id -> fields
    private final Map<String, Map<String, Map<String, Object>>> collections = new HashMap<>();

    private FirebaseFirestore() {
    }

    public static FirebaseFirestore getInstance() {
        return INSTANCE;
    }

    /**
     * Any path is accepted here, unlike Firestore, which throws for an even segment count.
     */
    public CollectionReference collection(String collectionPath) {
        return new CollectionReference(this, collectionPath);
    }

    /** The documents of a collection; callers hold the lock on this FirebaseFirestore. */
    Map<String, Map<String, Object>> documents(String collectionPath) {
        return collections.computeIfAbsent(collectionPath, path -> new LinkedHashMap<>());
    }

    /** Test side only: forget every document. */
    public static void resetForTest() {
        synchronized (INSTANCE) {
            INSTANCE.collections.clear();
        }
    }
}
