// Stand-in for Cloud Functions' HttpsCallableReference (see FirebaseFunctions): every call is
// refused, so its Task fails.
package com.google.firebase.functions;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class HttpsCallableReference {
    private final String name;

    HttpsCallableReference(String name) {
        this.name = name;
    }

    public Task<HttpsCallableResult> call(Object data) {
        return Tasks.forException(new Exception("Function " + name + " refused the call"));
    }
}
