// Stand-in for com.google.firebase.auth.FirebaseAuth (Firebase is not served by any registry, and a
// sign-in service is not rebuilt). No user is signed in until signInAnonymously, which makes a
// local account with a new random uid and no email or name, as Firebase's anonymous sign-in does.
// Nothing leaves the process and the account lasts as long as the process.
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseAuth {
    private static final FirebaseAuth instance = new FirebaseAuth();

    private FirebaseUser currentUser;

    public static FirebaseAuth getInstance() {
        return instance;
    }

    public FirebaseUser getCurrentUser() {
        return currentUser;
    }

    public Task<AuthResult> signInAnonymously() {
        currentUser = new FirebaseUser(UUID.randomUUID().toString().replace("-", ""), null, null);
        return new Task<>(new AuthResult(currentUser));
    }
}
