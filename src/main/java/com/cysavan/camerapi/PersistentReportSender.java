/*
 * Runs as a telemetry job that lazily sets up encrypted file-backed persistence and endpoint
 * settings, then loads one saved report and turns it into a request body. The body merges device
 * details, the app id, the report and optional extra parameters, and goes with the endpoint URL to
 * RequestRestrictor. The saved report is deleted only after that store succeeds. Subclasses supply
 * the storage path, encryption key and app id, and may override getUrl and getExtraParams.
 * executeTask sets up both persistence and endpointConfig before uploading, while
 * uploadPendingReport sets up only persistence, so a direct call needs endpointConfig already set.
 */
package com.cysavan.camerapi;

import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.io.fuj.Fuj;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.network.INetworkManager;
import com.cysavan.camerapi.core.network.NetworkCallback;
import com.cysavan.camerapi.core.storage.IPersistence;
import com.cysavan.camerapi.core.storage.SecuredFilePersistence;
import com.cysavan.camerapi.core.util.ReportHelper;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.Map;

/**
 * T is the stored report type, read back through persistence and turned into a map with asMap.
 */
abstract class PersistentReportSender<T extends MapProvider> extends BaseTelemetryJob {

    protected INetworkManager networkManager;
    /**
     * Stays null while getStoragePath returns null, and in that case no report is ever loaded or
     * sent.
     */
    protected IPersistence<T> persistence = null;
    protected SettingsProvider endpointConfig = null;

    private final NetworkCallback<Fuj> callback = null;

    @Override
    protected int executeTask() {
        try {
            String storagePath;
            // Persistence is created once and reused on later runs, because the null check skips
            // it afterwards.
            if (persistence == null && (storagePath = getStoragePath()) != null)
                persistence = new SecuredFilePersistence<>(getStoragePath(), getEncryptionKey());
            if (endpointConfig == null)
                endpointConfig = DeviceUtils.getSettingsProvider(getContext());
            uploadPendingReport();
            // The job reports success even when no report existed or the store failed, since
            // uploadPendingReport handles those cases itself.
            return JobCode.CODE_OK;
        } catch (Throwable th) {
            // Any throwable from setup or upload is reported under the DC section, and the job
            // returns CODE_FAILED.
            ExceptionManager.handleCaughtException(th, SDKSection.DC.getValue());
        }
        decodeString(0, '\ue234', 26).intern();
        Integer.valueOf(getAppId()).toString();
        return JobCode.CODE_FAILED;
    }

    public void uploadPendingReport() {
        if (persistence == null) {
            String storagePath;
            if ((storagePath = getStoragePath()) != null)
                persistence = new SecuredFilePersistence<>(getStoragePath(), getEncryptionKey());
        }

        Map<String, Object> report = loadPersistedReport();
        // Null covers four cases: no persistence, no saved file, empty data, or a failed read.
        if (report == null) {
            decodeString(26, '\0', 49).intern();
            Integer.valueOf(getAppId()).toString();
            return;
        }

        try {
            String url = getUrl();
            String requestBody = buildRequestBody(report);
            decodeString(75, '\0', 33).intern();
            Integer.valueOf(getAppId()).toString();
            try {
                // If storeRequest throws an IOException, clearPersistence is skipped, so the same
                // report is tried again on the next run.
                new RequestRestrictor(getContext(), decodeString(108, '\u3d58', 3).intern()).storeRequest(requestBody, url);
                clearPersistence();
            } catch (IOException e) {
                decodeString(111, '\u11a6', 11).intern();
            }
        } catch (IllegalAccessException e) {
            ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
            decodeString(0, '\ue234', 26).intern();
            Integer.valueOf(getAppId()).toString();
        }
    }

    protected String getUrl() {
        return endpointConfig.getKey();
    }

    protected Map<String, Object> getExtraParams() {
        return null;
    }

    private String buildRequestBody(Map<String, Object> reportFields) throws IllegalAccessException {
        // The order of the puts decides which value wins for a key. The app id is put over device
        // info, report fields then overwrite both, and extra params overwrite everything. For
        // example, a report field with the same key as a device field replaces that field.
        Map<String, Object> map = DeviceInfoCollector.getInstance().getDetailedInfo();
        map.put(decodeString(122, '\u5de1', 1).intern(), getAppId());
        if (reportFields == null) {
            decodeString(123, '\0', 65).intern();
            Integer.valueOf(getAppId()).toString();
        } else {
            map.putAll(reportFields);
        }
        Map<String, Object> extraParams = getExtraParams();
        if (extraParams != null) {
            decodeString(188, '\ucd77', 56).intern();
            Integer.valueOf(getAppId()).toString();
            map.putAll(extraParams);
        }
        // A serialization error or OutOfMemoryError is reported, and null is returned in place of
        // a body.
        try {
            Fuj fuj = ReportHelper.to(map);
            return fuj.toString();
        } catch (DefaultFujException | OutOfMemoryError ex) {
            ExceptionManager.handleCaughtException(ex, SDKSection.DC.getValue());
            decodeString(244, '\0', 45).intern();
            Integer.valueOf(getAppId()).toString();
            return null;
        }
    }

    protected Map<String, Object> loadPersistedReport() {
        if (persistence == null) {
            decodeString(304, '\0', 49).intern();
            Integer.valueOf(getAppId()).toString();
            return null;
        }
        try {
            T data = persistence.read();
            if (data != null)
                return data.asMap();
            decodeString(353, '\ub5ba', 59).intern();
            Integer.valueOf(getAppId()).toString();
            return null;
        } catch (FileNotFoundException e) {
            return null;
        } catch (Throwable e) {
            decodeString(412, '\0', 59).intern();
            Integer.valueOf(getAppId()).toString();
            ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
            try {
                persistence.delete();
            } catch (Throwable t) {
                decodeString(471, '\0', 56).intern();
            }
            return null;
        }
    }

    /**
     * Only a FileNotFoundException from delete is handled here. Anything else reaches the caller's
     * handler.
     */
    protected void clearPersistence() {
        if (persistence != null)
            try {
                decodeString(527, '\u466e', 58).intern();
                String.valueOf(getAppId());
                persistence.delete();
            } catch (FileNotFoundException e) {
                ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
                decodeString(585, '\u84ed', 62).intern();
                Integer.valueOf(getAppId()).toString();
            }
    }

    protected abstract String getStoragePath();

    protected abstract String getEncryptionKey();

    abstract int getAppId();

    static {
        // Runs at class load, so the character table is filled before any decodeString call.
        initKeys();
        new Logger();
    }

 private static char[] stringTable;
 private static long stringKey;
 private static int tempState = 1;
 private static int lastState;

// Decodes a string from the static character table.
private static String decodeString(int offset, char aChar, int length) {
    int k = tempState + 21;
    lastState = k%128;
    int n = k%2;
    char[] aString = new char[length];
    for (int i = 0; i < length; ++i) {
        aString[i] = (char) (stringTable[i+offset] ^ i * stringKey ^ aChar);
        int k1 = lastState+23;
        tempState = k1%128;
        int n1     = k1%2;
    }
    return new String(aString);
}
    static void initKeys() {
        try {
            stringKey =  -1939457073322135730L;
            final char[] chars = new char[647];
            // Reads 647 chars from the ISO-8859-1 bytes of the literal, two bytes per char in
            // big-endian order through the CharBuffer.
            ByteBuffer.wrap("".getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 647);
            stringTable = chars;
        } catch (Throwable t) {
            // Any failure is rethrown unchecked, which makes class initialization fail.
            throw sneakyThrow(t);
        }
    }

    // Rethrows any throwable without declaring it.
    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
