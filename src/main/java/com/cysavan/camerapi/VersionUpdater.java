/*
 * Base for jobs that fetch an encrypted, versioned payload. executeTask prepares persistence and
 * the endpoint config and builds the URL through getUrl, which also records the server version and
 * revision used to decrypt the reply. It then sends any stored version header, starts the network
 * manager if needed, queues the request and waits up to 30 seconds on a latch that
 * UpdateNetworkCallback releases. The callback writes updateResult, which executeTask returns.
 * Subclasses supply keys, actions, tags and the payload check.
 */
package com.cysavan.camerapi;

import android.content.Context;

import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.log.ILogger;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.network.GetRequestWithByteArrayResponse;
import com.cysavan.camerapi.core.network.NetworkManager;
import com.cysavan.camerapi.core.storage.SecuredFilePersistence;

import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

abstract class VersionUpdater extends PersistentReportSender {
    private static char[] encodedChars = new char[]{};
    private static long decodeKey = 1180536356967631794L;

    /**
     * Written by UpdateNetworkCallback on another thread and read once executeTask's wait ends;
     * reset to failed on each run.
     */
    int updateResult = BaseTelemetryJob.JobCode.CODE_FAILED;

    /**
     * Defaults used until getUrl reads both values from the endpoint config; they feed the reply's
     * decryption.
     */
    int serverVersion = 1;
    int serverRevision = 1;

    protected static final ILogger logger = new Logger();

    abstract String getRequestKey();

    abstract String getSuccessAction();

    abstract String getErrorAction();

    abstract String getProtocolVersion();

    abstract String getVersionStoreKey();

    abstract String getVersionHeaderName();

    abstract String getClientId();

    @Override
    protected abstract String getEncryptionKey();

    abstract String getLogTag();

    abstract boolean isValidPayload(byte[] payload);

    @Override
    final int getAppId() {
        // Parses the log tag as an integer; a non-numeric tag throws NumberFormatException.
        return Integer.valueOf(getLogTag());
    }

    // Gives the network callbacks access to the job's context.
    final Context getCallbackContext() {
        return getContext();
    }

    // Remembers the protocol version that is now current.
    final void storeProtocolVersion() {
        getJobContext().getPreferences()
                .putString(getVersionStoreKey(), getProtocolVersion());
        decodeString(315, '\0', 52).intern();
        getLogTag();
        getProtocolVersion();
    }

    @Override
    final protected int executeTask() {

        try {

            // Persistence and config are created on the first run and reused afterwards.
            if (persistence == null && getStoragePath() != null) {
                persistence = new SecuredFilePersistence<>(getStoragePath(), getEncryptionKey());
            }

            if (endpointConfig == null) {
                endpointConfig = DeviceUtils.loadEndpointConfig(getContext());
            }

            decodeString(103, '\0', 33).intern();
            getLogTag();
            updateResult = BaseTelemetryJob.JobCode.CODE_FAILED;

            // Counted down once by UpdateNetworkCallback, however the request ends.
            CountDownLatch latch = new CountDownLatch(1);
            decodeString(136, '\u1707', 42).intern();
            getLogTag();
            // getUrl runs before the callback can fire, so serverVersion and serverRevision are
            // set before decryption uses them.
            String url = getUrl();
            GetRequestWithByteArrayResponse request = new GetRequestWithByteArrayResponse(url, new UpdateNetworkCallback(this, latch), false);

            String existingVersionTag = getJobContext().getPreferences().getString(getVersionHeaderName(), null);

            // Sends back the value onHeaders stored from an earlier reply, used here as the header
            // name.
            if (existingVersionTag != null) {
                request.addRequestHeader(existingVersionTag, decodeString(178, '\0', 17).intern());
            }

            decodeString(195, '\0', 45).intern();
            getLogTag();

            if (networkManager == null) {
                networkManager = NetworkManager.createInstance(getClientId());
            }

            // Waits at most 10 seconds for start to finish; on timeout the request is still
            // queued.
            if (networkManager != null && !networkManager.isStarted()) {
                final CountDownLatch networkLatch = new CountDownLatch(1);
                networkManager.start(getContext(), new UpdateSuccessCallback(this, networkLatch));
                networkLatch.await(10, TimeUnit.SECONDS);
            }

            if (networkManager != null) {
                networkManager.addToRequestQueue(request);

                decodeString(240, '\u8ca0', 35).intern();
                getLogTag();
                // On timeout, updateResult keeps whatever the callback has set, or failed if the
                // callback has not run.
                latch.await(30, TimeUnit.SECONDS);
                decodeString(275, '\ucd75', 40).intern();
                getLogTag();
            }
        } catch (Throwable e) {
            ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
            decodeString(0, '\0', 26).intern();
            Integer.valueOf(getLogTag()).toString();
        }

        return updateResult;
    }

    @Override
    protected final String getStoragePath() {
        return DeviceUtils.getStorageDirectory(getContext()) + decodeString(26, '\ua523', 1).intern() + getLogTag() + decodeString(27, '\0', 4).intern();
    }

    @Override
    protected final String getUrl() {
        if (endpointConfig == null) {
            return null;
        }

        List<JsonAccessor> response = endpointConfig.getRoot().getChildList(decodeString(31, '\0', 5).intern());

        if (response == null || response.size() <= 0) {
            return null;
        }

        // Uses the first list entry, read under the subclass's request key.
        JsonAccessor childJson = response.get(0).getChild(getRequestKey());
        serverVersion = childJson.getInteger(decodeString(36, '\ued6b', 2).intern());

        decodeString(38, '\0', 28).intern();
        String.valueOf(serverVersion);
        serverRevision = childJson.getInteger(decodeString(66, '\u8177', 3).intern());

        decodeString(69, '\0', 27).intern();
        String.valueOf(serverRevision);

        String firstComponent = childJson.getString(decodeString(96, '\ub724', 3).intern());
        String lastComponent = childJson.getString(decodeString(99, '\0', 4).intern());

        // The URL is the first field, the protocol version and the last field, joined with
        // slashes.
        return firstComponent + "/" + getProtocolVersion() + "/" + lastComponent;
    }

    // Decodes a string from the encoded character table.
    private static String decodeString(int offset, char key, int length) {
        char[] decoded = new char[length];
        for (int index = 0; index < length; index++) {
            // Each char is the table entry XOR (index times decodeKey) XOR key, cut to 16 bits; at
            // index 0 it is just entry XOR key.
            decoded[index] = (char) (int) (encodedChars[offset + index] ^ index * decodeKey ^ key);
        }
        return new String(decoded);
    }
}
