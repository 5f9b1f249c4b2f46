// Stand-in for Cloud Firestore's DocumentReference (see FirebaseFirestore).
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.Map;

public class DocumentReference {
    private final FirebaseFirestore firestore;
    private final String collectionPath;
    private final String id;

    DocumentReference(FirebaseFirestore firestore, String collectionPath, String id) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.id = id;
    }

    /** SetOptions.merge() is the only option: the fields given replace theirs, the others stay. */
    public Task<Void> set(Map<String, Object> data, SetOptions options) {
        // The options argument is ignored, and putAll replaces nested maps whole, unlike
        // Firestore's merge, which merges fields inside nested maps.
        synchronized (firestore) {
            firestore.documents(collectionPath).computeIfAbsent(id, key -> new LinkedHashMap<>()).putAll(data);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> delete() {
        synchronized (firestore) {
            firestore.documents(collectionPath).remove(id);
        }
        return Tasks.forResult(null);
    }
}
