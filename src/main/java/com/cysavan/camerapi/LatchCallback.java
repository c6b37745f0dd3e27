package com.cysavan.camerapi;

import com.cysavan.camerapi.core.async.SuccessCallback;

import java.util.concurrent.CountDownLatch;

/**
 * Releases the given latch once the network manager has started.
 */
final class LatchCallback extends SuccessCallback {
	private UploadTask owner;
	private CountDownLatch doneLatch;

	LatchCallback(UploadTask delegate, CountDownLatch async) {
		this.owner = delegate;
		this.doneLatch = async;
	}

	@Override
	public final void onFinished(Object payload) {
		doneLatch.countDown();
	}
}
