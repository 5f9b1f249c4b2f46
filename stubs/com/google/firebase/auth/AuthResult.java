// Stand-in for Firebase Authentication's AuthResult (see FirebaseAuth): the result type of a
// sign-in, which never succeeds here.
package com.google.firebase.auth;

public interface AuthResult {
}
