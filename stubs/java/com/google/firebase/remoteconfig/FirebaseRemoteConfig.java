// Stand-in for Firebase Remote Config (not served), whose config server is an outside server: a
// fetch reads the values from a data file instead, the JSON object that the setting (the system
// property gpulumera.remote.config) names; the build points it at stubs/remote-config.json for
// the tests and the start. Each fetch reads the file again (there is no cache), and activateFetched
// makes what it read the values the getters see. With no setting or an unreadable file the fetch's
// task fails, and the active values stay. Missing keys read as 0, false or "", and a value that isn't of
// the asked type throws IllegalArgumentException, as the real getters do.
package com.google.firebase.remoteconfig;

import com.google.android.gms.tasks.Task;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class FirebaseRemoteConfig {
    /** The setting that names the data file. */
    public static final String FILE_PROPERTY = "gpulumera.remote.config";

    private static FirebaseRemoteConfig instance;

    private final Map<String, Object> fetched = new HashMap<>();
    private final Map<String, Object> active = new HashMap<>();

    public static synchronized FirebaseRemoteConfig getInstance() {
        if (instance == null) {
            instance = new FirebaseRemoteConfig();
        }
        return instance;
    }

    /** Reads the values of the data file; the task fails when no file is set or it can't be read. */
    public synchronized Task<Void> fetch(long cacheExpirationSeconds) {
        // cacheExpirationSeconds is ignored in this stub, unlike Firebase, which serves its cached
        // values while they are younger than that.
        String file = System.getProperty(FILE_PROPERTY);
        if (file == null) {
            return new Task<>(null, new IOException("no remote config server"));
        }
        try {
            JSONObject values = new JSONObject(new String(Files.readAllBytes(Paths.get(file)), StandardCharsets.UTF_8));
            fetched.clear();
            for (Iterator<String> keys = values.keys(); keys.hasNext(); ) {
                String key = keys.next();
                fetched.put(key, values.get(key));
            }
            return new Task<>(null);
        } catch (IOException | JSONException e) {
            return new Task<>(null, e);
        }
    }

    /** Makes the last fetched values the active set; false when there was nothing new. */
    public synchronized boolean activateFetched() {
        if (fetched.isEmpty()) {
            return false;
        }
        active.clear();
        active.putAll(fetched);
        fetched.clear();
        return true;
    }

    private synchronized Object value(String key) {
        return active.get(key);
    }

    public long getLong(String key) {
        Object v = value(key);
        if (v == null) return 0L;
        // A JSON number with a fraction is cut down in this stub (1.5 gives 1), unlike Firebase,
        // which parses the text and throws IllegalArgumentException.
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
        // Firebase also takes t and y as true and f and n as false, but these four letters throw
        // in this stub.
        if (s.equals("true") || s.equals("1") || s.equals("yes") || s.equals("on")) return true;
        if (s.equals("false") || s.equals("0") || s.equals("no") || s.equals("off") || s.isEmpty()) return false;
        throw new IllegalArgumentException("[Value: " + v + "] cannot be interpreted as a boolean.");
    }

    /** A JSON object or array value reads as its JSON text. */
    public String getString(String key) {
        Object v = value(key);
        return v == null ? "" : v.toString();
    }
}
