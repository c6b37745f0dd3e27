/*
 * Stand-in for the Crashlytics crash reporter (not served; no reporting service here): a logged
 * exception goes to the Android log instead of a server.
 */
package com.crashlytics.android;

import android.util.Log;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void logException(Throwable throwable) {
        Log.w("Crashlytics", throwable);
    }
}
