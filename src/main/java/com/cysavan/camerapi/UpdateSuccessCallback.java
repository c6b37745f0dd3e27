/*
 * Signals a waiting thread when NetworkManager.start completes. executeTask passes one in with a
 * fresh latch and waits up to 10 seconds for this countdown.
 */
package com.cysavan.camerapi;

import com.cysavan.camerapi.core.async.SuccessCallback;

import java.util.concurrent.CountDownLatch;

final class UpdateSuccessCallback extends SuccessCallback {
    private CountDownLatch doneLatch;
    private VersionUpdater owner;

    UpdateSuccessCallback(VersionUpdater updater, CountDownLatch latch) {
        this.owner = updater;
        this.doneLatch = latch;
    }

    @Override
    public final void onFinished(Object result) {
        this.doneLatch.countDown();
    }
}
