// Stand-in for Firebase Authentication's FirebaseUser (see FirebaseAuth): the signed-in account.
// delete() removes it and so signs it out, as Firebase does.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseUser {
    private final String email;

    FirebaseUser(String email) {
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    public Task<Void> delete() {
        // Never fails, unlike Firebase's.
        FirebaseAuth.getInstance().userDeleted(this);
        return Tasks.forResult(null);
    }
}
