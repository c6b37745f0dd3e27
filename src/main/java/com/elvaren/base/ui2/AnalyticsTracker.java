/*
 * Wraps Firebase Analytics in a process-wide singleton that holds the application context.
 * setUserProperties must be called first: it creates the FirebaseAnalytics handle and records
 * country and language from the current locale. Until then, and after clear, every log call
 * returns without sending. logEvent maps an optional content type, category and name to standard
 * Firebase parameters and appends key/value pairs from its varargs. logTypedEvent uses the
 * lower-cased enum name as the content type instead.
 */
package com.elvaren.base.ui2;

import android.content.Context;
import android.os.Bundle;
import android.support.annotation.NonNull;

import com.google.firebase.analytics.FirebaseAnalytics;

import java.util.Locale;

public class AnalyticsTracker {

    /**
     * Created on the first getInstance call; later calls return it and ignore the context they
     * pass.
     */
    private static AnalyticsTracker instance;
    private FirebaseAnalytics firebaseAnalytics;
    private Context appContext;

    public static AnalyticsTracker getInstance(Context appContext) {
        if (instance == null) {
            instance = new AnalyticsTracker(appContext);
        }
        return instance;
    }

    public AnalyticsTracker(Context appContext) {
        // Holds the application context so the singleton keeps no activity alive.
        this.appContext = appContext.getApplicationContext();
    }

    public void setUserProperties() {
        firebaseAnalytics = FirebaseAnalytics.getInstance(this.appContext);
        // Any failure reading the locale is printed, and the handle stays set so events can still
        // be logged.
        try {
            firebaseAnalytics.setUserProperty("country", appContext.getResources().getConfiguration().locale.getCountry());
            firebaseAnalytics.setUserProperty("language", appContext.getResources().getConfiguration().locale.getLanguage());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Logs an event; {@code properties} are key/value pairs, incomplete or empty-key pairs are skipped.
     */
    public void logEvent(String eventName, String contentType, String category, String name, String... properties) {
        if (firebaseAnalytics == null) return;
        // Null or empty event names are dropped silently.
        if (eventName == null || eventName.isEmpty()) return;

        Bundle params = new Bundle();
        if (contentType != null && !contentType.isEmpty()) {
            params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, contentType);
        }
        if (category != null && !category.isEmpty()) {
            params.putString(FirebaseAnalytics.Param.ITEM_CATEGORY, category);
        }
        if (name != null && !name.isEmpty()) {
            params.putString(FirebaseAnalytics.Param.ITEM_NAME, name);
        }

        if (properties != null) {
            // Walks pairs: for ("screen", "home", "extra"), screen=home is stored, then at i=2 the
            // key "extra" has no partner because length 3 is not greater than 3, so it is skipped.
            for (int i = 0; i < properties.length; i += 2) {
                if (properties[i] != null && !properties[i].isEmpty() && properties.length > i + 1 && properties[i + 1] != null) {
                    params.putString(properties[i], properties[i + 1]);
                }
            }
        }
        firebaseAnalytics.logEvent(eventName, params);
    }

    public void sendEvent(String eventName, String contentType, String category, String name) {
        // Passes no properties, so the varargs array is empty.
        logEvent(eventName, contentType, category, name);
    }

    public void logTypedEvent(@NonNull String eventName, @NonNull EventType eventType, String... properties) {
        if (firebaseAnalytics == null) return;
        if (eventName.isEmpty()) return;
        Bundle params = new Bundle();
        // IMPRESSION becomes "impression"; Locale.ROOT keeps the lower-casing the same on every
        // device locale.
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, eventType.toString().toLowerCase(Locale.ROOT));
        if (properties != null) {
            for (int i = 0; i < properties.length; i += 2) {
                if (properties[i] != null && !properties[i].isEmpty() && properties.length > i + 1 && properties[i + 1] != null) {
                    params.putString(properties[i], properties[i + 1]);
                }
            }
        }
        firebaseAnalytics.logEvent(eventName, params);
    }

    public void clear() {
        // Disables logging until setUserProperties runs again.
        firebaseAnalytics = null;
    }

    public enum EventType {
        ACTION, IMPRESSION
    }
}
