/*
 * Drains a disk-backed queue of stored requests, sending each one as a gzip POST through the
 * network manager and deleting it only after the network callback reports success. start switches
 * the network manager on and calls processQueue, and each successful onFinished removes the sent
 * entry by its timestamp key and calls processQueue again, so sends chain one after another. The
 * started flag, cleared by stop or by a registered local message, ends the chain at the next
 * processQueue. An optional, weakly held listener gates each send through isReady and is told
 * about state changes and failures; when it is gone, empty-queue and error cases stop the sender
 * instead.
 */
package com.cysavan.camerapi;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.io.BaseRestrictedFolder;
import com.cysavan.camerapi.core.io.IRestrictedFolder;
import com.cysavan.camerapi.core.io.ObjRequestItem;
import com.cysavan.camerapi.core.io.fuj.Fuj;
import com.cysavan.camerapi.core.log.ILogger;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.messaging.LocalMessageReceiver;
import com.cysavan.camerapi.core.messaging.LocalMessagesManager;
import com.cysavan.camerapi.core.network.BaseNetworkError;
import com.cysavan.camerapi.core.network.INetworkManager;
import com.cysavan.camerapi.core.network.IRequest;
import com.cysavan.camerapi.core.network.NetworkCallback;
import com.cysavan.camerapi.core.security.SecureUtility;
import com.cysavan.camerapi.core.util.SerializeException;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.nio.ByteBuffer;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.ShortBufferException;

final class PendingRequestSender {

    private static final ILogger logger = new Logger();

    private final Context context;
    /**
     * One folder per client id, because the folder name is the MD5 of clientId; entries are keyed
     * by the string form of their item timestamp, which is the key remove(itemTimestamp) uses.
     */
    private final IRestrictedFolder<ObjRequestItem> requestQueue;
    private final INetworkManager networkManager;
    /**
     * True between start and stop; processQueue reads it before every send, so stop lets an
     * in-flight request finish but prevents the next one.
     */
    private AtomicBoolean startedFlag;
    /**
     * Weak so the sender does not keep the listener alive; every use checks for null, and a null
     * listener counts as ready in processQueue but causes stop on an empty queue or an error.
     */
    private WeakReference<SenderListener> listenerRef;

    /** Initializes a new instance of the PendingRequestSender
     * @param clientId Identifier whose hash names the queue folder
     * @param context  Target Context Object
     * @param networkManager The  NetworkManager that will be used to send the queued requests
     * @param listener  SenderListener
     * @throws IOException if the queue folder cannot be created
     */
    PendingRequestSender(String clientId, Context context
            , INetworkManager
            networkManager, SenderListener listener
    ) throws IOException
    {
        decodeString(0, '\ucbd3', 10).intern();
        this.listenerRef = new WeakReference<>(listener);
        this.startedFlag = new AtomicBoolean(false);
        this.context = context;
        // The folder sits under the device storage directory; its second argument is passed to
        // BaseRestrictedFolder unchanged.
        this.requestQueue = new BaseRestrictedFolder<>(new File(DeviceUtils.getStorageDir(context), SecureUtility.md5(clientId)), 10485760L);
        this.networkManager = networkManager;
        // messageReceiver is a field initializer, which Java runs before this constructor body, so
        // it is already non-null when registered here.
        LocalMessagesManager.getInstance(context).registerReceiver(messageReceiver, new IntentFilter(decodeString(10, '\u076f', 36).intern()));
    }

    /**
     * Stops the sender when the registered local message is received
     */
    private LocalMessageReceiver messageReceiver = new LocalMessageReceiver() {
        @Override
        public final void onReceive(Context contextObj, Intent intent) {
            // stop does nothing unless the sender is started, so repeated messages are harmless.
            PendingRequestSender.this.stop();
        }
    };
    /**
     * Start request sender
     */
    final void start() throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {

        decodeString(0, '\ucbd3', 10).intern();
        decodeString(46, '\0', 10).intern();
        // Only the first start, or the first after a stop, starts the network manager; a repeated
        // start just runs processQueue again.
        if (!startedFlag.get()) {
            this.networkManager.start(context);
            // Set before processQueue because processQueue sends nothing while the flag is false.
            startedFlag.set(true);
            processQueue();
        } else {
            decodeString(0, '\ucbd3', 10).intern();
            decodeString(56, '\ud7a5', 26).intern();
            processQueue();
        }
    }
    /**
     * Stop request sender
     */
    final void stop() {
        decodeString(0, '\ucbd3', 10).intern();
        decodeString(82, '\0', 9).intern();
        // Guarding on the flag keeps networkManager.stop and setRunning(false) from running twice
        // on repeated stops.
        if (startedFlag.get()) {
            startedFlag.set(false);
            networkManager.stop();
            SenderListener listener = listenerRef.get();
            if (listener != null) {
                listener.setRunning(false);
            }
        }
    }

    /**
     * Sends the next queued request while started and the listener, if any, is ready.
     * @throws ShortBufferException when reading the queue fails
     * @throws IllegalBlockSizeException when reading the queue fails
     * @throws BadPaddingException when reading the queue fails
     */
    private void processQueue() throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        // Not started: nothing is sent and the chain ends here.
        if (!startedFlag.get()) {
            decodeString(0, '\ucbd3', 10).intern();
            decodeString(183, '\u7648', 49).intern();
        } else {
            SenderListener listener = listenerRef.get();
            // Only a present listener that reports not ready halts the chain; the next start
            // resumes it.
            if (listener == null || listener.isReady()) {
                decodeString(0, '\ucbd3', 10).intern();
                decodeString(146, '\u79b0', 37).intern();
                sendNextRequest();
            } else {
                decodeString(0, '\ucbd3', 10).intern();
                decodeString(91, '\ub861', 55).intern();
                listener.setRunning(false);
            }
        }
    }

    /**
     * Takes the oldest queued request and dispatches it, or reports an empty queue.
     * @throws BadPaddingException when reading the queue fails
     * @throws IllegalBlockSizeException when reading the queue fails
     * @throws ShortBufferException when reading the queue fails
     */
    private void sendNextRequest() throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {

        ObjRequestItem queueItem = null;
        boolean noRequestFound = false;
        decodeString(0, '\ucbd3', 10).intern();
        decodeString(232, '\u3062', 29).intern();
        // Unreadable entries are removed and the next one is peeked
        while (queueItem == null && !noRequestFound) {
            boolean peekFailed;
            try {
                // peek reads the head without removing it and returns null on an empty queue; a
                // SerializeException or NullPointerException is treated as an unreadable head,
                // which is dropped with remove() so the loop cannot spin on it. Example: with
                // [bad, good], the first pass removes bad and loops, and the second pass returns
                // good.
                queueItem = requestQueue.peek();
                peekFailed = false;
            } catch (SerializeException se) {
                ExceptionManager.handleCaughtException(se, SDKSection.DC.getValue());
                decodeString(261, '\0', 76).intern();
                requestQueue.remove();
                peekFailed = true;
            }
            catch(NullPointerException e)
            {
                ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
                decodeString(261, '\0', 76).intern();
                requestQueue.remove();
                peekFailed = true;
            }
            // A null from a successful peek means the queue is empty, which ends the loop.
            if (!peekFailed && queueItem == null) {
                noRequestFound = true;
            }
        }
        // Empty queue: a present listener gets setRunning(true), otherwise the sender stops
        // itself.
        if (!(queueItem != null)) {
            decodeString(374, '\0', 57).intern();
            SenderListener listener = listenerRef.get();
            if (!(listener != null)) {
                stop();
            } else {
                listener.setRunning(true);
            }
        } else {
            decodeString(337, '\0', 37).intern();
            // The item stays at the head of the queue here; only onFinished removes it, so a
            // failed send leaves it for a later attempt.
            dispatchRequest(queueItem, String.valueOf(queueItem.getItemTimestamp()));
        }
    }

    /**
     * @param item queued request to send
     * @param itemTimestamp key of the item in the queue
     * @throws BadPaddingException when building the request fails
     * @throws IllegalBlockSizeException when building the request fails
     * @throws ShortBufferException when building the request fails
     */
    private void dispatchRequest(ObjRequestItem item, String itemTimestamp) throws BadPaddingException, IllegalBlockSizeException, ShortBufferException {
        decodeString(0, '\ucbd3', 10).intern();
        decodeString(431, '\uc6f5', 22).intern();
        String data = item.getData();
        // The callback is bound to this item's key so that success removes exactly this entry,
        // even if other entries were added meanwhile.
        IRequest request = RequestFactory.createGzipPostRequest(item.getUrl(), data, createCallback(itemTimestamp));
        networkManager.addToRequestQueue(request, decodeString(453, '\u7535', 21).intern());
    }

    private NetworkCallback<Fuj> createCallback(final String itemTimestamp) {

        decodeString(0, '\ucbd3', 10).intern();
        decodeString(474, '\0', 46).intern();

        return new NetworkCallback<Fuj>() {

            @Override
            public final void onFinished(Fuj data) {

                try {
                    // Removal happens before processQueue so the next peek sees the following
                    // entry; a Throwable from either call, including the crypto exceptions of the
                    // next send, lands in the catch.
                    requestQueue.remove(itemTimestamp);
                    processQueue();
                } catch (Throwable t) {
                    SenderListener senderListener = listenerRef.get();
                    if (!(senderListener != null)) {
                        stop();
                    } else {
                        senderListener.onRemoveFailed();
                    }
                }
            }

            @Override
            public final void onError(BaseNetworkError error) {

                // On error the item is not removed and processQueue is not called, so the chain
                // stops until start is called again.
                SenderListener senderListener = listenerRef.get();
                if (!(senderListener != null)) {
                    stop();
                } else {
                    senderListener.onRequestError();
                }
            }

            @Override
            public final void onHeaders(Map<String, String> headers) {
            }
        };
    }

    /**
     * isReady gates each send; setRunning(false) marks a halted chain, setRunning(true) an empty
     * queue; onRequestError and onRemoveFailed report failed sends and failed removals.
     */
    interface SenderListener {
        boolean isReady();

        void setRunning(boolean running);

        void onRequestError();

        void onRemoveFailed();
    }

    private static char[] keyTable; private static long keyMultiplier;
    static { initKeys(); }

    /**
     * Each output char is keyTable[offset + i] XOR (i * keyMultiplier) XOR seed, cut to 16 bits by
     * the cast; for i = 0 it is just keyTable[offset] XOR seed, and offset + length must not
     * exceed the 520 table entries.
     */
    private static String decodeString(int offset, char seed, int length) {
        char[] result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) (keyTable[offset + i] ^ ((long)i * keyMultiplier) ^ seed);
        }
        return new String(result);
    }

    /**
     * The bytes are read as a big-endian char buffer, two bytes per char, so 520 chars need 1040
     * bytes; any failure is rethrown unchecked through sneakyThrow and surfaces from the static
     * initializer.
     */
    static void initKeys() {
        try {
            keyMultiplier = -1582343839258200173L;
            char[] table = new char[520];
            ByteBuffer.wrap(""
                    .getBytes("")).asCharBuffer().get(table, 0, 520);
            keyTable = table;
        } catch (Throwable thrown) {
            throw sneakyThrow(thrown);
        }
    }

    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
