/*
 * Runs as a telemetry job that asks the subclass for a value and writes it to encrypted file
 * storage. executeTask lazily builds a SecuredFilePersistence from getStorageName and
 * getEncryptionKey, then loadData calls createValue and, when that returns non-null, hands the
 * value to saveData, which passes it to persistence.save. Failures are reported to
 * ExceptionManager under the DC section, and only a Throwable escaping loadData turns the job
 * result into CODE_FAILED.
 */
package com.cysavan.camerapi;

import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.storage.IPersistence;
import com.cysavan.camerapi.core.storage.SecuredFilePersistence;
import com.cysavan.camerapi.core.util.SerializeException;

import java.io.IOException;

abstract class SecuredFileStore<T> extends BaseTelemetryJob {

    /**
     * Subtracted from every char in decodeString; the static block sets it through initKeys when
     * the class is initialized.
     */
    private static int charOffset;

    /**
     * Created on first use and then reused by later runs of the same instance.
     */
    protected IPersistence<T> persistence;
    // Control-flow counters; flowState stays odd and flowCounter stays even.
    private static int flowCounter;
    private static int flowState;

    static {

        flowState = 1;
        initKeys();
        new Logger();
        flowState = ((flowCounter + 85) % 128);
    }

    @Override
    protected final int executeTask() {
        flowState = (flowCounter + 21) % 128;

        try {
            boolean hasNoStore = (persistence == null);

            if (hasNoStore) {
                persistence = new SecuredFilePersistence<>(getStorageName(), getEncryptionKey());
                flowState = (flowCounter + 61) % 128;
            }

            // A null from loadData, because there was no value or the save failed, still counts as
            // CODE_OK here.
            loadData();
            return JobCode.CODE_OK;
        } catch (Throwable ex) {
            ExceptionManager.handleCaughtException(ex, SDKSection.DC.getValue());
            decodeString(155, 22, 20, true,
                    "").intern();
            return JobCode.CODE_FAILED;
        }
    }

    private T loadData() {
        flowCounter = (flowState + 59) % 128;

        if (persistence == null) {
            persistence = new SecuredFilePersistence<>(getStorageName(), getEncryptionKey());
        }

        T newItem = createValue();
        boolean isDataAvailable = (newItem != null);

        if (isDataAvailable) {
            try {

                boolean isDirty = (persistence != null);

                if (isDirty) {
                    flowCounter = (flowState + 73) % 128;
                    saveData(newItem);
                }

                return newItem;

            } catch (SerializeException | IOException ex) {
                // Serialization and I/O errors from the save stop here, so the caller gets null
                // instead of an exception.
                ExceptionManager.handleCaughtException(ex, SDKSection.DC.getValue());
                decodeString(155, 22, 20, true,
                        "").intern();
            }
        } else {
            flowCounter = (flowState + 97) % 128;
        }

        return null;
    }

    /**
     * Subclasses may override this; the default passes the item straight to persistence.save, so
     * persistence must already be set.
     */
    protected void saveData(T newItem) throws IOException, SerializeException {

        flowCounter = (flowState + 97) % 128;
        decodeString(158, 10, 1, false, "").intern();

        persistence.save(newItem);

        flowCounter = (flowState + 23) % 128;

    }

    // Decodes an obfuscated string: shifts each char, rotates the result and optionally reverses it.
    private static String decodeString(int offset, int length, int shift, boolean reversePosition, String data) {
        char[] input = null;
        if (data != null) {
            flowState = (flowCounter + 63) % 128;
            input = data.toCharArray();
        }

        char[] decodedBuffer = new char[length];
        for (int i = 0; i < length; i++) {

            // Each char is moved by offset minus charOffset, e.g. 100 with offset 155 becomes 100
            // + 155 - 69 = 186.
            decodedBuffer[i] = (char) (input[i] + offset);
            decodedBuffer[i] = (char) (decodedBuffer[i] - charOffset);
        }

        if (shift > 0) {

            flowCounter = (flowState + 31) % 128;

            char[] tempArray = new char[length];
            System.arraycopy(decodedBuffer, 0, tempArray, 0, length);
            // Rotates left by shift: with length 5 and shift 2, abcde becomes cdeab.
            System.arraycopy(tempArray, 0, decodedBuffer, length - shift, shift);
            System.arraycopy(tempArray, shift, decodedBuffer, 0, length - shift);
        }

        char[] result = decodedBuffer;
        if (reversePosition) {
            result = new char[length];
            int i = 0;
            while ((i < length ? 5 : 60) != 60) {
                flowCounter = (flowState + 49) % 128;
                // flowState is odd, so flowCounter is even here and each pass takes the plain
                // reversal below.
                if (!((flowCounter % 2) == 0)) {
                    result[i] = decodedBuffer[length % i << 0];
                    i += 66;
                    continue;
                }
                // Copies the chars back to front, so cdeab becomes baedc.
                result[i] = decodedBuffer[length - i - 1];
                i++;
            }

        }

        return new String(result);
    }

    static void initKeys() {
        charOffset = 69;
    }

    protected abstract String getStorageName();

    abstract T createValue();

    protected abstract String getEncryptionKey();
}
