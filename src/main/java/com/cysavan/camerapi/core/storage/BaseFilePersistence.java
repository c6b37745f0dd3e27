/*
 * Saves and reads one T value as the entire content of a file, using a serializer to convert
 * between the value and bytes. save serializes the value and writes all of its bytes, read checks
 * that the file exists and deserializes everything it holds, and delete removes the file if
 * present. A shared static character table is filled before the logger is created, because the
 * private helper unscrambleChars builds message text from slices of it.
 */
package com.cysavan.camerapi.core.storage;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.io.IFile;
import com.cysavan.camerapi.core.log.ILogger;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.util.ISerialize;
import com.cysavan.camerapi.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.UnsupportedEncodingException;

/**
 * 파일 로컬 저장소.
 */
class BaseFilePersistence<T> implements IPersistence<T> {
    /**
     * This table is filled by initScrambleTable; unscrambleChars copies slices of it and never
     * writes to it.
     */
    private static char[] scrambleTable;
    protected static final ILogger logger;

    // builds text from a slice of the table; layout holds start, length, shift and rotation
    private static String unscrambleChars(int[] layout, String keyText, boolean reversed) {
        byte[] keys;
        try {
            keys = keyText == null ? null : keyText.getBytes("");
        } catch (UnsupportedEncodingException e) {
            throw rethrowUnchecked(e);
        }
        // layout needs at least four entries, and the range start to start+length must lie inside
        // the table.
        int start = layout[0];
        int length = layout[1];
        int shift = layout[2];
        int rotation = layout[3];
        char[] sourceChars = scrambleTable;
        char[] tableChars = new char[length];
        System.arraycopy(sourceChars, start, tableChars, 0, length);
        char[] decoded = null;
        // With keys present, each output char is twice the table char minus the previous output
        // char, plus one where the key byte is 1. For table chars 5 and 7 with keys 1 and 0, the
        // output is 10+1-0=11 and then 14-11=3. keys must have at least length entries.
        if (keys != null) {
            decoded = new char[length];
            int prevX = 0;
            for (int jj = 0; jj < length; ++jj) {
                if (keys[jj] == 1) {
                    decoded[jj] = (char)((tableChars[jj] << 1) + 1 - prevX);
                    prevX = decoded[jj];
                    continue;
                }
                decoded[jj] = (char)((tableChars[jj] << 1) - prevX);
                prevX = decoded[jj];
            }
        } else {
            decoded = tableChars;
        }
        // Rotation moves the first rotation chars to the end, so "abcde" with rotation 2 becomes
        // "cdeab". rotation must not exceed length.
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            System.arraycopy(copy, 0, decoded, length - rotation, rotation);
            System.arraycopy(copy, rotation, decoded, 0, length - rotation);
        }
        char[] result = null;
        if (reversed) {
            result = new char[length];
            int pos = 0;
            while (pos < length) {
                result[pos] = decoded[length - pos - 1];
                ++pos;
            }
        } else {
            result = decoded;
        }
        // A positive shift is subtracted from every char, so 'b' with shift 1 becomes 'a'.
        if (shift > 0) {
            for (int ii = 0; ii < length; ++ii) {
                result[ii] = (char)(result[ii] - shift);
            }
        }
        return new String(result);
    }

    static {
        initScrambleTable();
        logger = new Logger();
    }

    protected IFile file;
    protected ISerialize<T> serializer;

    /**
     * 생성자.
     *
     * @param file 로컬 파일
     * @param serializer 시리얼라이저
     */
    BaseFilePersistence(IFile file, ISerialize<T> serializer) {
        // Neither argument is checked here, so a null file or serializer fails only on first use.
        this.file = file;
        this.serializer = serializer;
    }

    @Override
    public void save(T data) throws NullPointerException, SerializeException, IOException {
        // message and path are evaluated without being logged
        unscrambleChars(new int[]{}, "", false).intern();
        file.filePath();
        if (data == null) {
            throw new NullPointerException(unscrambleChars(new int[]{}, "", false).intern());
        }
        byte[] bytes = serializer.toBytes(data);
        // When the serializer returns null, the file is not written at all.
        if (bytes != null) {
            file.save(bytes, 0, bytes.length);
        }
    }

    @Override
    public T read() throws FileNotFoundException, SerializeException {
        // message and path are evaluated without being logged
        unscrambleChars(new int[]{}, "", true).intern();
        file.filePath();
        if (!file.exists()) {
            throw new FileNotFoundException(unscrambleChars(new int[]{}, "", true).intern() + file.filePath());
        }
        byte[] bytes = file.readBytes();
        // A null read is returned as null rather than passed to the serializer.
        if (bytes != null) {
            return serializer.fromBytes(bytes);
        } else {
            unscrambleChars(new int[]{}, "", false).intern();
            file.filePath();
            return null;
        }
    }

    @Override
    public void delete() {
        // Deleting is a no-op when the file is absent. An IOException goes to
        // CaughtExceptionManager and is not rethrown.
        if (file.exists()) {
            try {
                // message and path are evaluated without being logged
                unscrambleChars(new int[]{}, "", true).intern();
                file.filePath();
                file.deleteFile();
            } catch (IOException e) {
                CaughtExceptionManager.handleException(e);
                unscrambleChars(new int[]{}, "", false).intern();
                file.filePath();
            }
        }
    }

    @Override
    public long lastSavedTimestamp() {
        long lastModified = file.lastModified();
        return lastModified;
    }

    /**
     * This runs from the static initializer before the logger is created.
     */
    static void initScrambleTable() {
        scrambleTable = new char[]{};
    }

    @SuppressWarnings("unchecked")
    private static <E extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws E {
        throw (E) thrown;
    }
}
