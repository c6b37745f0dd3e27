/*
 * Wraps a VolleyError so callers can read a failed request's status code, response body, headers
 * and network time through INetworkError, getting -1 or null when the error or its networkResponse
 * is missing. createParseError builds one around a new ParseError. A static initializer fills the
 * key values and tables that decodeString reads, and getStatusCode calls decodeString only when
 * reading the status throws.
 */
package com.cysavan.camerapi.core.network;

import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.volley.ParseError;
import com.cysavan.camerapi.core.volley.VolleyError;

import java.util.Map;

/**
 * A default implementation of a {@link INetworkError}, simple wrapper for the {@link com.cysavan.camerapi.core.volley.VolleyError}.
 *
 */
public class BaseNetworkError implements INetworkError<VolleyError> {

    // region Fields
    private static int keyOffset;

    /**
     * Added to tableIndex to find where decodeString starts reading in the tables.
     */
    private static int keyIndex;

    /**
     * Added to charBase to give the first decoded character.
     */
    private static int charOffset;

    /**
     * Per-character deltas for decodeString; when non-null it is read instead of shortTable.
     */
    private static byte[] byteTable;

    /**
     * Fallback delta table, read by decodeString only when byteTable is null.
     */
    private static short[] shortTable;

    private static int sequenceA = 1;

    private static int sequenceB;

    /**
     * The wrapped error; getStatusCode, getResponseBody and getResponseHeaders check it and its
     * networkResponse for null before reading them.
     */
    private final VolleyError volleyError;
    // endregion

    static {
        // Runs first so the key values and tables are set before decodeString can be reached.
        BaseNetworkError.initTables();
        new Logger();
        int next = sequenceA + 43;
        sequenceB = next % 128;
        int parity = next % 2;
    }

    // region Methods

    /**
     * Returns a {@link INetworkError} with {@link ParseError} wrapped inside.
     *
     * @return a network error with a {@link ParseError} inside
     */
    public static INetworkError createParseError() {
        INetworkError networkError = new BaseNetworkError(new ParseError());
        int next = sequenceA + 123;
        sequenceB = next % 128;
        if (next % 2 != 0) {
            int parity = 38 / 0;
        }
        return networkError;
    }

    /**
     * Constructor that accepts a {@link VolleyError}.
     *
     * @param volleyError the instance of the {@link VolleyError}.
     */
    public BaseNetworkError(VolleyError volleyError) {
        this.volleyError = volleyError;
    }

    /**
     * @see INetworkError#getNetworkTimeMs()
     */
    @Override
    public long getNetworkTimeMs() {
        int next = sequenceA + 23;
        sequenceB = next % 128;
        int parity = next % 2;
        // Read straight from the wrapped error, unlike the other getters, which go through
        // networkResponse.
        long networkTimeMs = volleyError.getNetworkTimeMs();
        int after = sequenceA + 7;
        sequenceB = after % 128;
        parity = after % 2;
        return networkTimeMs;
    }

    /**
     * @see INetworkError#getStatusCode()
     */
    @Override
    public int getStatusCode() {
        try {
            // Both null checks fall through to the -1 fallback, so a missing error or response
            // reads as having no status.
            if (volleyError != null) {
                int next = sequenceB + 31;
                sequenceA = next % 128;
                int parity = next % 2;
                if (volleyError.networkResponse != null) {
                    return volleyError.networkResponse.statusCode;
                }
            }
        } catch (Throwable e) {
            // Anything thrown while reading the status is caught here, and the method then
            // continues to the -1 fallback.
            decodeString(-1904538728, (short) 0, -31, (byte) 0, 752718933).intern();
        }
        int next = sequenceB + 125;
        sequenceA = next % 128;
        if (next % 2 != 0) {
            return -1;
        }
        int length = ((Object[]) null).length;
        return -1;
    }

    /**
     * @see INetworkError#getResponseBody()
     */
    @Override
    public byte[] getResponseBody() {
        int next = sequenceA + 19;
        sequenceB = next % 128;
        if (next % 2 != 0) {
            int parity = 70 / 0;
        }
        // Returns the raw response bytes, which may themselves be null; with no error or response,
        // null is returned.
        if (volleyError != null && volleyError.networkResponse != null) {
            return volleyError.networkResponse.data;
        }
        int after = sequenceA + 101;
        sequenceB = after % 128;
        if (after % 2 != 0) {
            int parity = 59 / 0;
        }
        return null;
    }

    /**
     * @see INetworkError#getResponseHeaders()
     */
    @Override
    public Map<String, String> getResponseHeaders() {
        int next = sequenceB + 111;
        sequenceA = next % 128;
        int parity = next % 2;
        if (volleyError != null && volleyError.networkResponse != null) {
            int inner = sequenceB + 95;
            sequenceA = inner % 128;
            parity = inner % 2;
            // The headers map is returned as the response holds it, not copied.
            Map<String, String> localMap = volleyError.networkResponse.headers;
            int after = sequenceB + 49;
            sequenceA = after % 128;
            parity = after % 2;
            return localMap;
        }
        return null;
    }

    /**
     * Returns the wrapped error.
     */
    public Exception getException() {
        int next = sequenceB + 67;
        sequenceA = next % 128;
        // VolleyError is an Exception, so the wrapped error is returned as is.
        Exception localException = volleyError;
        if (next % 2 == 0) {
            int parity = 71 / 0;
        }
        return localException;
    }
    // endregion

    /**
     * Decodes an obfuscated string from the lookup tables.
     */
    private static String decodeString(int charBase, short shift, int lengthBase, byte mask, int tableIndex) {
        StringBuilder sb = new StringBuilder();
        // Length is lengthBase plus keyOffset; only when that sum is -1 can it instead be read
        // from a table entry at keyIndex + tableIndex.
        int length = lengthBase + keyOffset;
        boolean fromTable;
        if (length != -1) {
            fromTable = false;
        } else {
            int next = sequenceA + 7;
            sequenceB = next % 128;
            fromTable = next % 2 == 0;
        }
        if (fromTable) {
            if (byteTable == null) {
                length = (short) (shortTable[keyIndex + tableIndex] + keyOffset);
            } else {
                length = (byte) (byteTable[keyIndex + tableIndex] + keyOffset);
            }
        }
        // A length of zero or less yields an empty string.
        if (length > 0) {
            // Reading starts at the last delta and walks backward; the extra 1 skips the entry
            // that held the length. For length 3 read from a table at base b, deltas come from b+2
            // then b+1; with a computed length of 3 they come from b+1 then b.
            int position = tableIndex + length - 2 + keyIndex + (fromTable ? 1 : 0);
            // The first character comes from charBase and charOffset alone; each later one adds a
            // delta to the character before it.
            char ch = (char) (charBase + charOffset);
            sb.append(ch);
            int next = sequenceB + 113;
            sequenceA = next % 128;
            int parity = next % 2;
            for (int i = 1; i < length; i++) {
                int step = sequenceB + 7;
                sequenceA = step % 128;
                parity = step % 2;
                if (byteTable == null) {
                    // Each delta is the table entry plus shift, cast down, then XORed with mask
                    // before it is added to the running character.
                    ch += (short) (shortTable[position] + shift) ^ mask;
                    position--;
                } else {
                    int inner = sequenceA + 61;
                    sequenceB = inner % 128;
                    parity = inner % 2;
                    ch += (byte) (byteTable[position] + shift) ^ mask;
                    position--;
                }
                sb.append(ch);
            }
        }
        return sb.toString();
    }

    /**
     * Sets the key values and byte table that decodeString uses; called from the static
     * initializer.
     */
    static void initTables() {
        keyIndex = -752718933;
        keyOffset = 46;
        charOffset = 1904538831;
        byteTable = new byte[]{};
    }
}
