/*
 * Builds a Volley request whose response body may be decompressed, is turned into text using the
 * charset from the headers, and is wrapped in a Fuj that goes to a NetworkCallback. The callback
 * first receives the headers in parseNetworkResponse, then the parsed result in deliverResult.
 * Header names and values come from decode, which reads the static character table set up by
 * initStringTable in the static initializer. That table must therefore exist before any instance
 * is built. Two static counters, flowState and flowCounter, are rewritten on almost every call and
 * are shared by all instances.
 */
package com.cysavan.camerapi.core.network;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.io.fuj.Fuj;
import com.cysavan.camerapi.core.io.fuj.FujException;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.util.CompressionLibrary;
import com.cysavan.camerapi.core.volley.Cache;
import com.cysavan.camerapi.core.volley.NetworkResponse;
import com.cysavan.camerapi.core.volley.ParseError;
import com.cysavan.camerapi.core.volley.Response;
import com.cysavan.camerapi.core.volley.toolbox.HttpHeaderParser;

import java.io.UnsupportedEncodingException;

final class FujRequest extends SimpleGenericRequest {
    /**
     * May be null, and every use checks for that. With no callback, parsing yields a null result
     * and deliverResult does nothing.
     */
    private final NetworkCallback<Fuj> callback;
    private byte[] postBody = null;
    /**
     * When true, parseNetworkResponse returns a success with a null result without reading or
     * decompressing the body.
     */
    private boolean skipDecode;
    private static int flowCounter = 1;
    /**
     * Both counters are static, so all instances and threads share them. Each update stores a
     * value mod 128, which keeps them in the range 0 to 127.
     */
    private static int flowState;
    private static long stringKey;
    private static char[] encodedChars;

    static {
        // Must run first, because decode, which every constructor calls, reads the encodedChars
        // and stringKey values set here.
        initStringTable();
        new Logger();
        int i = flowCounter + 97;
        flowState = i % 128;
        int i1 = i % 2;
    }

    /**
     * Casts the parsed object to Fuj and passes it to the callback. Any Throwable thrown by
     * onFinished is reported to CaughtExceptionManager instead of propagating to the caller.
     */
    @Override
    final void deliverResult(Object o) {
        int i = flowState + 125;
        flowCounter = i % 128;
        Fuj result = (Fuj) o;
        if (i % 2 == 0) {
            // opaque branch: always throws ArithmeticException
            int unused = 33 / 0;
        }
        if (callback == null) {
            return;
        }
        int i3 = flowCounter + 69;
        flowState = i3 % 128;
        try {
            callback.onFinished(result);
            return;
        } catch (Throwable localThrowable) {
            CaughtExceptionManager.handleException(localThrowable);
        }
    }

    /**
     * Passes method, url, body and callback to SimpleGenericRequest. The extra headers are added
     * only when addExtraHeaders is true, and both use the same decoded header name.
     */
    FujRequest(int method, String url, byte[] body, boolean skipDecode, boolean addExtraHeaders, NetworkCallback<Fuj> callback) {
        super(method, url, body, callback);
        decode(0, '\0', 27).intern();
        (new Object[1])[0] = url;

        this.callback = callback;
        this.skipDecode = skipDecode;
        if (addExtraHeaders) {
            // This first value is the same decoded string that parseNetworkResponse later looks up
            // as a response header name.
            addRequestHeader(decode(27, '\0', 4).intern(), decode(31, '\ub16c', 16).intern());
            addRequestHeader(decode(27, '\0', 4).intern(), decode(47, '\uf8c4', 15).intern());
        }
    }

    /**
     * Headers reach the callback before any early return. So, when a callback exists, onHeaders
     * runs even for skipped, not-modified or empty responses.
     */
    @Override
    public final Response<Fuj> parseNetworkResponse(NetworkResponse response) {
        int i = flowCounter + 83;
        flowState = i % 128;
        int i1 = i % 2;

        if (callback != null) {
            callback.onHeaders(response.headers);
            int i2 = flowState + 125;
            flowCounter = i2 % 128;
        }
        String charset = null;
        String text = null;
        try {
            decode(62, '\u8138', 30).intern();
            if (callback == null) {
                int i2 = flowCounter + 43;
                flowState = i2 % 128;
                if (i2 % 2 != 0) {
                    decode(67, '\0', 20).intern();
                    return Response.success(null, null);
                }
                decode(92, '\0', 36).intern();
                return Response.success(null, null);
            }
            if (skipDecode) {
                int i2 = flowState + 35;
                flowCounter = i2 % 128;
                if (i2 % 2 == 0) {
                    decode(12466, '\u6c2c', 39).intern();
                    return Response.success(null, null);
                }
                decode(128, '\u6c2c', 47).intern();
                return Response.success(null, null);
            }
            // A not-modified response has no new body to parse, so it becomes a ParseError rather
            // than an empty Fuj.
            if (response.notModified) {
                decode(175, '\u6346', 58).intern();
                return Response.error(new ParseError(response));
            }
            byte[] data = response.data;
            // Only two header values trigger decompression: one through decompressGzipToByteArray
            // and one through decompressToByteArray. Any other value, or a missing header, leaves
            // data as received.
            if (response.headers.containsKey(decode(31, '\ub16c', 16).intern())) {
                String encoding = response.headers.get(decode(31, '\ub16c', 16).intern());
                if (encoding.equals(decode(27, '\0', 4).intern())) {
                    int i2 = flowCounter + 5;
                    flowState = i2 % 128;
                    data = CompressionLibrary.decompressGzipToByteArray(data);
                    if (i2 % 2 != 0) {
                        // opaque branch: always throws NullPointerException
                        ((FujRequest) null).superHashCode();
                    }
                } else if (encoding.equals(decode(233, '\u3a4c', 7).intern())) {
                    int i2 = flowCounter + 121;
                    flowState = i2 % 128;
                    data = CompressionLibrary.decompressToByteArray(data);
                    if (i2 % 2 != 0) {
                        // opaque branch: always throws NullPointerException
                        ((FujRequest) null).superHashCode();
                    }
                }
            }
            // If the charset name is unsupported, the String constructor throws
            // UnsupportedEncodingException, which is caught below.
            charset = HttpHeaderParser.parseCharset(response.headers);
            text = new String(data, charset);
            // Non-empty text becomes a Fuj, stored with the cache entry parsed from the response
            // headers. An empty body falls through to a success with a null result.
            if (!text.equals("")) {
                decode(240, '\0', 32).intern();
                (new Object[1])[0] = text;
                Cache.Entry localEntry = HttpHeaderParser.parseCacheHeaders(response);
                return Response.success(new Fuj(text), localEntry);
            }

            int i2 = flowCounter + 71;
            flowState = i2 % 128;
            if (i2 % 2 == 0) {
                decode(62, '\u8138', 30).intern();
                return Response.success(null, null);
            }
            decode(47, '\u8138', 95).intern();
            return Response.success(null, null);
        } catch (UnsupportedEncodingException localUnsupportedEncodingException) {
            CaughtExceptionManager.handleException(localUnsupportedEncodingException);
            decode(272, '\u1f1c', 64).intern();
            (new Object[1])[0] = charset;
            return Response.error(new ParseError(response));
        } catch (FujException localFujException) {
            CaughtExceptionManager.handleException(localFujException);
            decode(336, '\0', 62).intern();
            Object[] logArgs = {charset, text};
            return Response.error(new ParseError(response));
        }
    }

    @Override
    public final byte[] getBody()
    {
        // Returns the parent's body unchanged; only the shared counters are updated.
        int i = flowState + 23;
        flowCounter = i % 128;
        byte[] body = super.getBody();
        int i2 = flowCounter + 43;
        flowState = i2 % 128;
        return body;
    }

    // Decodes a string from the encoded character table.
    private static String decode(int offset, char key, int length)
    {
        // On the odd-counter path, each char is the table char at offset + index, XORed with index
        // * stringKey and with key, then cut to its low 16 bits. For example, length 4 reads table
        // positions offset through offset + 3.
        int i2 = flowCounter + 103;
        flowState = i2 % 128;
        char[] arrayOfChar = new char[length];
        int index = 0;
        while (index < length) {
            int i5 = flowState + 15;
            flowCounter = i5 % 128;
            if (i5 % 2 == 0) {
                arrayOfChar[index] = (char) (int) ((encodedChars[offset / index] + index / stringKey) * key);
                index += 30;
                continue;
            }
            arrayOfChar[index] = (char) (int) (encodedChars[offset + index] ^ index * stringKey ^ key);
            index++;
        }
        return new String(arrayOfChar);
    }

    static void initStringTable() {
        // decode depends on both the key and the table, so changing either one changes every
        // header name and value that decode produces.
        stringKey = 1599512544255452502L;
        encodedChars = new char[]{};
    }

    /**
     * Returns the parent class's hashCode for this instance.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
