/*
 * Stand-in for the camerapi SDK's front class. The SDK's files hide their strings behind
 * decoders that are not written here, so they stay out of the build; this stand-in only keeps
 * the SDK's running flag: start sets it, stop clears it, isRunning reads it.
 */
package com.cysavan.camerapi;

import android.content.Context;

public final class CameraApi {

    private static volatile boolean running;

    private CameraApi() {
    }

    public static void start(Context context) {
        running = true;
    }

    public static void stop(Context context) {
        running = false;
    }

    public static boolean isRunning(Context context) {
        return running;
    }
}
