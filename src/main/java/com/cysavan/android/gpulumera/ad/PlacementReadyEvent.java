/*
 * Empty marker event that AdManager.initialize posts on the EventBus after SDK setup.
 */
package com.cysavan.android.gpulumera.ad;

public class PlacementReadyEvent {
}
