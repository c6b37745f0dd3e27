/*
 * Disconnection callback: clears the manager's sending flag so queue passes stop sending until a
 * connection event sets it again.
 */
package com.cysavan.camerapi.core.network;

import com.cysavan.camerapi.core.async.SuccessCallback;

final class SendAndForgetManager$1 extends SuccessCallback {
	SendAndForgetManager$1(SendAndForgetManager manager) {
		super();
		this.manager = manager;
	}

	@Override public void onFinished(Object result) {
		manager.isSending.set(false);
	}

	private SendAndForgetManager manager;	
}
