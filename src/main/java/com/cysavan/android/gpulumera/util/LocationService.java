package com.cysavan.android.gpulumera.util;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.provider.Settings;

import com.cysavan.android.gpulumera.common.CameraAppState;

/**
 * Keeps CameraAppState.lastLocation up to date from the network provider for geotagging, and asks
 * the user to turn location on when it is off. Also reads EXIF GPS values.
 */
public class LocationService implements LocationListener {
    private static final long MIN_TIME_MS = 60000;
    private static final float MIN_DISTANCE_M = 50f;

    private final Activity activity;
    private LocationManager locationManager;

    public LocationService(Activity activity) {
        this.activity = activity;
    }

    /** Starts listening for the device's location; without the permission nothing is heard. */
    @SuppressLint("MissingPermission")
    public void init() {
        locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        if (locationManager == null) {
            return;
        }
        try {
            Location last = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            if (last != null) {
                CameraAppState.lastLocation = last;
            }
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, MIN_TIME_MS, MIN_DISTANCE_M, this);
        } catch (SecurityException | IllegalArgumentException e) {
            e.printStackTrace();
        }
    }

    /** Opens the system's location settings when network location is off. */
    public void checkLocationSettings() {
        if (locationManager != null && !locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            activity.startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
        }
    }

    public void destory() {
        if (locationManager != null) {
            locationManager.removeUpdates(this);
            locationManager = null;
        }
    }

    @Override
    public void onLocationChanged(Location location) {
        CameraAppState.lastLocation = location;
    }

    @Override
    public void onStatusChanged(String provider, int status, Bundle extras) {
    }

    @Override
    public void onProviderEnabled(String provider) {
    }

    @Override
    public void onProviderDisabled(String provider) {
    }

    /**
     * Degrees from an EXIF GPS value "deg/1,min/1,sec/100" (three rationals); null when it isn't
     * one.
     */
    public static Double convertToDegree(String value) {
        if (value == null) {
            return null;
        }
        String[] parts = value.split(",", 3);
        if (parts.length < 3) {
            return null;
        }
        try {
            return rational(parts[0]) + rational(parts[1]) / 60.0 + rational(parts[2]) / 3600.0;
        } catch (NumberFormatException | ArithmeticException e) {
            return null;
        }
    }

    private static double rational(String value) {
        String[] pair = value.trim().split("/", 2);
        double num = Double.parseDouble(pair[0]);
        return pair.length < 2 ? num : num / Double.parseDouble(pair[1]);
    }
}
