// Stand-in for com.google.firebase.iid.InstanceIdResult (Firebase is not served by any registry):
// the token of the FirebaseInstanceId stand-in.
package com.google.firebase.iid;

public class InstanceIdResult {
    private final String token;

    InstanceIdResult(String token) {
        this.token = token;
    }

    public String getToken() {
        return token;
    }
}
