/*
 * Network callback for one queued POST, keyed by the item's timestamp. Success removes the item,
 * releases the draining flag and dispatches the next pass. An error while still connected stores
 * the item with a higher retry count and schedules a pass one second later.
 */
package com.cysavan.camerapi.core.network;

import com.cysavan.camerapi.core.io.ObjRequestItem;

import java.util.Map;
import java.util.concurrent.TimeUnit;

final class SendAndForgetManager$5 implements NetworkCallback {
	SendAndForgetManager$5(SendAndForgetManager manager, String key, ObjRequestItem item) {
		this.manager = manager;
		this.key = key;
		this.item = item;
	}

	private SendAndForgetManager manager;
	private String key;
	private ObjRequestItem item;

	@Override public void onHeaders(Map headers) { }

	@Override 
	public void onError(Object value) {
		try {
			// When disconnected, only the draining flag is released; the item stays queued until a
			// connection callback dispatches again.
			if (manager.isSending.get()) {
				SendAndForgetManager.replaceItem(manager, key, item);
				SendAndForgetManager.scheduleRetry(manager, TimeUnit.SECONDS);
			} else {
				manager.isDraining.set(false);
			}
		} catch (Throwable throwable) {
			// failures while rescheduling the request are swallowed
		}
	}

	@Override public void onFinished(Object value) {
		// Removing before releasing the flag keeps the next pass from finding this item again.
		manager.requestQueue.remove(key);
		manager.isDraining.set(false);
		manager.dispatchQueue();
	}

}
