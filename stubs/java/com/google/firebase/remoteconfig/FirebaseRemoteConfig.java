// Stand-in for Firebase Remote Config (not served): a typed key-value store with defaults and an
// active set. There is no config server, so a fetch never brings new values: it fails, and the
// active values stay the defaults the app set. Missing keys read as 0, false or "", and a value
// that isn't of the asked type throws IllegalArgumentException, as the real getters do.
package com.google.firebase.remoteconfig;

import java.util.HashMap;
import java.util.Map;

public class FirebaseRemoteConfig {
    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> defaults = new HashMap<>();
    private final Map<String, Object> fetched = new HashMap<>();
    private final Map<String, Object> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    public void setDefaults(Map<String, Object> values) {
        defaults.clear();
        defaults.putAll(values);
    }

    /** Asks the config server for new values; with none reachable the fetch fails. */
    public void fetch(long cacheExpirationSeconds) throws java.io.IOException {
        throw new java.io.IOException("no remote config server");
    }

    /** Makes the last fetched values active; false when there was nothing new. */
    public boolean activateFetched() {
        if (fetched.isEmpty()) {
            return false;
        }
        active.putAll(fetched);
        fetched.clear();
        return true;
    }

    private Object value(String key) {
        return active.containsKey(key) ? active.get(key) : defaults.get(key);
    }

    public long getLong(String key) {
        Object v = value(key);
        if (v == null) return 0L;
        if (v instanceof Number) return ((Number) v).longValue();
        try {
            return Long.parseLong(v.toString().trim());
        } catch (NumberFormatException e) {
            throw new IllegalArgumentException("[Value: " + v + "] cannot be converted to a long.");
        }
    }

    public boolean getBoolean(String key) {
        Object v = value(key);
        if (v == null) return false;
        if (v instanceof Boolean) return (Boolean) v;
        String s = v.toString().trim().toLowerCase();
        if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on")) return true;
        if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off") || s.isEmpty()) return false;
        throw new IllegalArgumentException("[Value: " + v + "] cannot be interpreted as a boolean.");
    }

    public String getString(String key) {
        Object v = value(key);
        return v == null ? "" : v.toString();
    }
}
