/*
 * Event carrying the placement key whose native ad has just arrived. matches, contains and isPlace
 * all test exact, case-sensitive equality.
 */
package com.cysavan.android.gpulumera.ad;

public class PlaceEvent {

    private final String key;

    public PlaceEvent(String key) {
        this.key = key;
    }

    public boolean matches(String key) {
        return this.key.equals(key);
    }

    public boolean contains(String key) {
        return matches(key);
    }

    public boolean isPlace(String key) {
        return matches(key);
    }
}
