// Stand-in for com.google.firebase.iid.FirebaseInstanceId (Firebase is not served by any
// registry). There is no messaging service here: the instance id is a random token made once per
// process, which is what the app stores and registers as its push token.
package com.google.firebase.iid;

import com.google.android.gms.tasks.Task;

import java.util.UUID;

public class FirebaseInstanceId {
    private static final FirebaseInstanceId instance = new FirebaseInstanceId();

    private final String token = UUID.randomUUID().toString();

    public static FirebaseInstanceId getInstance() {
        return instance;
    }

    public Task<InstanceIdResult> getInstanceId() {
        return new Task<>(new InstanceIdResult(token));
    }
}
