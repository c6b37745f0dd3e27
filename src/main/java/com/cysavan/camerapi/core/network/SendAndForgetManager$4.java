/*
 * Delayed retry task that releases the draining flag and then runs a queue pass, which sends the
 * head item again.
 */
package com.cysavan.camerapi.core.network;

final class SendAndForgetManager$4 implements Runnable {
	SendAndForgetManager$4(SendAndForgetManager manager) {
		this.manager = manager;
	}
	private SendAndForgetManager manager;

	@Override
	public void run() {
		manager.isDraining.set(false);
		SendAndForgetManager.processQueue(manager);
	}
}
