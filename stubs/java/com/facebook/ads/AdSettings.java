// Stand-in for Facebook Audience Network's AdSettings: the served SDK (audience-network-sdk)
// can't be loaded on the JVM (its classes fail bytecode verification), so this keeps the test
// devices that the ad facade registers; no ad network is reached.
package com.facebook.ads;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.Set;

public class AdSettings {
    private static final Set<String> testDevices = new LinkedHashSet<>();

    private AdSettings() {
    }

    public static void addTestDevices(Collection<String> deviceIds) {
        testDevices.addAll(deviceIds);
    }
}
