/*
 * Callback interface with a single no-argument onFailed method to implement.
 */
package com.cysavan.android.gpulumera.edit;

public interface ErrorListener {
    void onFailed();
}
