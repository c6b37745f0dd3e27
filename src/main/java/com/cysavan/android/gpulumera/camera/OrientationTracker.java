/*
 * Watches the device orientation sensor and calls a listener when the reading turns by more than a
 * threshold angle. startListening and stopListening register and unregister the sensor, while
 * enable and disable only gate whether incoming events are examined. Each event passes through an
 * inner filter that keeps a baseline reading. The first event after resetFilter silently becomes
 * the baseline. Later events notify only when one of the first three values differs from the
 * baseline by more than 25 degrees, or 20 in FACE mode, allowing for wrap at 360.
 */
package com.cysavan.android.gpulumera.camera;

import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;

import com.elvaren.base.util.Log2.Logger2;

public class OrientationTracker {
    private OrientationFilter filter = new OrientationFilter();
    private SensorManager sensorManager;
    private OrientationListener listener;
    private Sensor orientationSensor;
    /**
     * enabled gates event handling, while registered mirrors the sensor registration. disable
     * leaves the sensor registered, and its events are dropped in the listener.
     */
    private boolean enabled = false;
    private boolean registered = false;
    private DetectionMode mode = DetectionMode.NORMAL;

    public OrientationTracker(SensorManager sensorManager) {
        this.sensorManager = sensorManager;
        // Stays null when the device has no such sensor; startListening then registers nothing.
        this.orientationSensor = sensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION);
    }

    /**
     * Clears the settling flag, so the next event is stored as a new baseline without notifying
     * the listener.
     */
    public void resetFilter() {
        if (filter != null) {
            filter.reset();
        }
    }

    public boolean isRegistered() {
        return registered;
    }

    public void enable() {
        // Each enable returns to the normal threshold.
        mode = DetectionMode.NORMAL;
        enabled = true;
    }

    public void disable() {
        enabled = false;
    }

    public void startListening() {
        // Repeated calls register once. registered turns true only after registerListener returns,
        // and an exception leaves it false, so a later call tries again.
        if (!registered) {
            try {
                if (sensorManager != null && orientationSensor != null) {
                    sensorManager.registerListener(sensorListener, orientationSensor, SensorManager.SENSOR_DELAY_UI);
                    registered = true;
                }
            } catch (Exception e) {
                Logger2.d("Jack", "Exception : " + e.toString());
                e.printStackTrace();
                registered = false;
            }
        }
    }

    public void stopListening() {
        // Clears the flag and unregisters unconditionally, so it also works after a skipped or
        // failed registration.
        registered = false;
        if (sensorManager != null) {
            sensorManager.unregisterListener(sensorListener);
        }
    }

    public void setListener(OrientationListener lis) {
        listener = lis;
    }

    private SensorEventListener sensorListener = new SensorEventListener() {
        public void onSensorChanged(SensorEvent event) {
            try {
                if (enabled && filter != null) {
                    // An event notifies only once a baseline exists and the reading has moved past
                    // the threshold. The baseline moves only then, so slow drift is measured
                    // against the last reported reading.
                    if (!filter.isSettling(event.values) && filter.isSignificantChange(event.values)) {
                        filter.storeValues(event.values);
                        if (listener != null) {
                            listener.onOrientationChanged();
                        }
                    }
                }
            } catch (Exception e) {
                Logger2.d("Jack", "Exception : " + e.toString());
                e.printStackTrace();
            }
        }

        public void onAccuracyChanged(Sensor sensor, int accuracy) {
        }
    };

    private class OrientationFilter {
        private final float normalThreshold = 25;
        private final float faceThreshold = 20;
        private float[] lastValues;
        private boolean settling = false;

        public void storeValues(float[] values) {
            // Readings with fewer than three values are ignored and the previous baseline kept.
            // The array is copied because Android listeners must not hold on to the event's data.
            if (values.length > 2) {
                lastValues = values.clone();
            }
        }

        public void reset() {
            settling = false;
        }

        /**
         * Returns true only on the first call after a reset, storing that reading as the baseline.
         * Every later call returns false.
         */
        public boolean isSettling(float[] values) {
            if (!settling) {
                settling = true;
                storeValues(values);
                return true;
            } else {
                return false;
            }
        }

        /**
         * Once settled, compares against the baseline; readings with fewer than three values never
         * count as a change.
         */
        public boolean isSignificantChange(float[] values) {
            if (!settling) {
                settling = true;
                return true;
            } else {
                if (values.length > 2) {
                    return exceedsThreshold(values);
                } else {
                    return false;
                }
            }
        }

        private boolean exceedsThreshold(float[] values) {
            if (mode == null) {
                return false;
            }

            float threshold;
            if (mode == DetectionMode.FACE) {
                threshold = faceThreshold;
            } else {
                threshold = normalThreshold;
            }

            float max;
            float min;

            // Any one of the first three values past the threshold is enough.
            for (int i = 0; i < 3; i++) {
                max = Math.max(lastValues[i], values[i]);
                min = Math.min(lastValues[i], values[i]);
                float len1 = max - min;
                // angles wrap around at 360 degrees
                if (360.0f - threshold < len1) {
                    float len2 = 360.0f - max + min;
                    if (len2 > threshold) {
                        return true;
                    }
                } else {
                    if (len1 > threshold)
                        return true;
                }
            }
            return false;
        }
    }

    public interface OrientationListener {
        void onOrientationChanged();
    }

    public enum DetectionMode {
        NORMAL,
        FACE
    }
}
