/*
 * Counts started activities through lifecycle callbacks registered in onCreate, and reports
 * FOREGROUND while at least one is started and BACKGROUND otherwise; getLifecycleState reads the
 * result.
 */
package com.elvaren.base;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

/**
 * The application: starts Universal Image Loader, and tracks whether any activity is started, so
 * screens can tell that the app went to the background.
 */
public class JPApplication extends Application {
    public enum AppState {
        FOREGROUND,
        BACKGROUND
    }

    /**
     * Counting starts and stops rather than resumes keeps the state steady across screen changes:
     * when A opens B, B starts before A stops, so the count goes 1, 2, 1 and never reaches 0.
     */
    private int startedActivities = 0;
    /**
     * BACKGROUND until the first activity starts.
     */
    private AppState lifecycleState = AppState.BACKGROUND;

    @Override
    public void onCreate() {
        super.onCreate();
        // Universal Image Loader backs the album's photo pages, which load only once it is inited.
        ImageLoader.getInstance().init(ImageLoaderConfiguration.createDefault(this));
        registerActivityLifecycleCallbacks(new ActivityLifecycleCallbacks() {
            @Override
            public void onActivityStarted(Activity activity) {
                startedActivities++;
                lifecycleState = AppState.FOREGROUND;
            }

            @Override
            public void onActivityStopped(Activity activity) {
                startedActivities--;
                // The count is clamped at 0, so a stop without a matching start cannot push it
                // negative; only reaching 0 switches to BACKGROUND.
                if (startedActivities <= 0) {
                    startedActivities = 0;
                    lifecycleState = AppState.BACKGROUND;
                }
            }

            @Override
            public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
            }

            @Override
            public void onActivityResumed(Activity activity) {
            }

            @Override
            public void onActivityPaused(Activity activity) {
            }

            @Override
            public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
            }

            @Override
            public void onActivityDestroyed(Activity activity) {
            }
        });
    }

    public AppState getLifecycleState() {
        return lifecycleState;
    }
}
