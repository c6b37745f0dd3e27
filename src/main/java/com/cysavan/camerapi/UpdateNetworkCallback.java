/*
 * Processes the reply to the update request that VersionUpdater queues. A body is decrypted with
 * the updater's server version and revision, gunzipped and checked by the updater. If it is
 * accepted, the protocol version is stored, a success broadcast goes out and the result becomes
 * OK. A 304 reply also counts as OK. Every path that finishes counts down the latch that
 * executeTask waits on.
 */
package com.cysavan.camerapi;

import android.content.Intent;

import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.messaging.LocalMessagesManager;
import com.cysavan.camerapi.core.network.BaseNetworkError;
import com.cysavan.camerapi.core.network.NetworkCallback;
import com.cysavan.camerapi.core.util.ByteArrayWrapper;
import com.cysavan.camerapi.core.util.CompressionLibrary;

import java.util.Map;
import java.util.concurrent.CountDownLatch;

final class UpdateNetworkCallback implements NetworkCallback {
    /**
     * Subtracted from every character in decodeString after the shift is added.
     */
    private static int decodeOffset = 133;
    private CountDownLatch doneLatch;
    private VersionUpdater owner;

    UpdateNetworkCallback(VersionUpdater updater, CountDownLatch latch) {
        this.owner = updater;
        this.doneLatch = latch;
    }

    @Override
    public final void onFinished(Object param) {
        ByteArrayWrapper response = (ByteArrayWrapper) param;
        try {
            // getUrl set the version and revision before the request was queued; a null result
            // leaves updateResult failed.
            byte[] decryptedData = new AesDecryptor().decrypt(response.getBytes(), owner.serverVersion, owner.serverRevision);

            if (decryptedData == null) {
                return;
            }

            byte[] decompressedData = CompressionLibrary.decompressGzipToByteArray(decryptedData);

            if (decompressedData == null) {
                return;
            }

            if (!owner.isValidPayload(decompressedData)) {
                return;
            }

            // The result becomes OK only after storing and broadcasting both succeed.
            owner.storeProtocolVersion();
            Intent i = new Intent(owner.getSuccessAction());
            LocalMessagesManager.getInstance(owner.getCallbackContext()).sendBroadcast(i);
            owner.updateResult = BaseTelemetryJob.JobCode.CODE_OK;
        } catch (Throwable e) {
            // Any throwable is reported and swallowed; the finally block still counts down.
            ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
            decodeString(227, 25, 3, true,
                    "")
                    .intern();
            owner.getLogTag();
        } finally {
            // Runs on every exit, early returns included, so executeTask stops waiting at once.
            doneLatch.countDown();
            decodeString(223, 39, 20, true,
                    "")
                    .intern();
            owner.getLogTag();
        }
    }

    @Override
    public final void onHeaders(Map headers) {
        // The value is stored under the header's own name, and executeTask sends it with the next
        // request.
        if (headers.containsKey(owner.getVersionHeaderName())) {
            owner.getJobContext().getPreferences()
                    .putString(owner.getVersionHeaderName(), (String) headers.get(owner.getVersionHeaderName()));
        }
    }

    @Override
    public final void onError(Object e) {
        // A 304 means nothing newer. The version is still recorded and the job counts as OK, but
        // the error action is broadcast.
        if (((BaseNetworkError) e).getStatusCode() == 304) {
            decodeString(218, 46, 39, true,
                    "")
                    .intern();
            owner.getLogTag();
            owner.storeProtocolVersion();

            Intent i = new Intent(owner.getErrorAction());
            LocalMessagesManager.getInstance(owner.getCallbackContext()).sendBroadcast(i);
            owner.updateResult = BaseTelemetryJob.JobCode.CODE_OK;
        } else {
            decodeString(224, 54, 5, true,
                    "")
                    .intern();
            owner.getLogTag();
        }

        doneLatch.countDown();
    }

    // Decodes an encoded string: shifts each character, rotates the result and optionally reverses it.
    private static String decodeString(int shift, int length, int rotation, boolean reverse, String encoded) {
        char[] source = encoded != null ? encoded.toCharArray() : null;
        char[] decoded = new char[length];
        for (int index = 0; index < length; index++) {
            // The net change is shift minus decodeOffset, wrapped to 16 bits; a shift of 227 gives
            // +94.
            decoded[index] = (char) (source[index] + shift);
            decoded[index] -= decodeOffset;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            int split = length - rotation;
            // This is a left rotation: with length 5 and rotation 2, abcde becomes cdeab.
            System.arraycopy(copy, 0, decoded, split, rotation);
            System.arraycopy(copy, rotation, decoded, 0, split);
        }
        char[] result;
        // Reverse flips the rotated chars end to end.
        if (reverse) {
            result = new char[length];
            for (int index = 0; index < length; index++) {
                result[index] = decoded[length - index - 1];
            }
        } else {
            result = decoded;
        }
        return new String(result);
    }
}
