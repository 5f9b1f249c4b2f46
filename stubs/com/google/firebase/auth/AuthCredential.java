// Stand-in for Firebase Authentication's AuthCredential (see FirebaseAuth). Only the unreachable
// service could check it, so it carries nothing.
package com.google.firebase.auth;

public class AuthCredential {
    AuthCredential() {
    }
}
