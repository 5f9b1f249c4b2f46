// Stand-in for Cloud Firestore's Query (see FirebaseFirestore): equality filters on one collection.
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class Query {
    final FirebaseFirestore firestore;
    final String collectionPath;
    private final Map<String, Object> filters;

    Query(FirebaseFirestore firestore, String collectionPath, Map<String, Object> filters) {
        this.firestore = firestore;
        this.collectionPath = collectionPath;
        this.filters = filters;
    }

    public Query whereEqualTo(String field, Object value) {
        Map<String, Object> more = new HashMap<>(filters);
        more.put(field, value);
        return new Query(firestore, collectionPath, more);
    }

    public Task<QuerySnapshot> get() {
        List<QueryDocumentSnapshot> found = new ArrayList<>();
        synchronized (firestore) {
            for (Map<String, Object> fields : firestore.documents(collectionPath).values()) {
                boolean matches = true;
                for (Map.Entry<String, Object> filter : filters.entrySet()) {
                    // Objects.equals treats 1L and 1.0 as different, while Firestore's equality
                    // filters treat them as equal.
                    matches &= fields.containsKey(filter.getKey())
                            && Objects.equals(fields.get(filter.getKey()), filter.getValue());
                }
                if (matches) {
                    found.add(new QueryDocumentSnapshot(new HashMap<>(fields)));
                }
            }
        }
        // The Task is already complete here, unlike Firestore's, which completes only after the
        // read.
        return Tasks.forResult(new QuerySnapshot(found));
    }
}
