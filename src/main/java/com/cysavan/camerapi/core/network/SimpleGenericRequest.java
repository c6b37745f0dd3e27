package com.cysavan.camerapi.core.network;

import com.crypto.strings.CryptoUtil;
import com.cysavan.camerapi.core.async.ICallback;
import com.cysavan.camerapi.core.volley.AuthFailureError;
import com.cysavan.camerapi.core.volley.Request;
import com.cysavan.camerapi.core.volley.Response;
import com.cysavan.camerapi.core.volley.VolleyError;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A simple generic {@link Request} implementation.
 *
 * @see CryptoUtil
 *
 */
public abstract class SimpleGenericRequest<T> extends Request<T> {

    // region Fields

    private static long decodeKey = 5956919765742119066L;

    private ICallback<Exception> errorCallback;

    private final byte[] body;

    private String contentType;

    private Map<String, String> headers;

    private static int sequenceA = 1;

    private static int sequenceB = 0;
    // endregion

    // region Constructors
    SimpleGenericRequest(int method, String entity, byte[] body, NetworkCallback<T> entityCallback) {
        this(method, entity, body, entityCallback, (byte) 0);
    }

    private SimpleGenericRequest(int method, String entity, byte[] entityBody, final NetworkCallback<T> entityCallback, byte b) {
        super(method, entity, new Response.ErrorListener() {

            @Override
            public final void onErrorResponse(VolleyError error) {
                if (entityCallback != null) {
                    entityCallback.onError(new BaseNetworkError(error));
                }
            }
        });
        body = entityBody;
    }
    // endregion

    // region Methods

    protected void setErrorCallback(final ICallback<Exception> callback) {
        int next = sequenceA + 81;
        sequenceB = next % 128;
        this.errorCallback = callback;
        if (next % 2 != 0) {
            int parity = 53 / 0;
        }
    }


    /**
     * <p>Adds a header to the {@link #getHeaders()} map, which is used later to create a proper request.</p>
     *
     * @param value the requests header value
     * @param name the requests header name
     */
    public void addRequestHeader(String value, String name) {
        int next = sequenceB + 57;
        sequenceA = next % 128;
        int parity = next % 2;
        headers = getHeaders();
        headers.put(name, value);
        extractContentType();
        int after = sequenceA + 109;
        sequenceB = after % 128;
        if (after % 2 != 0) {
            int length = ((Object[]) null).length;
        }
    }

    /**
     * <p>Adds all given headers to the {@link #getHeaders()} map.</p>
     *
     * @param headers the headers to add
     */
    public void setRequestHeaders(Map<String, String> headers) {
        int next = sequenceA + 29;
        sequenceB = next % 128;
        this.headers = getHeaders();
        this.headers.putAll(headers);
        extractContentType();
        if (next % 2 != 0) {
            int parity = 76 / 0;
        }
    }

    /**
     * Moves the content type entry, if present, out of the headers map.
     */
    private void extractContentType() {
        if (headers != null) {
            int next = sequenceB + 93;
            sequenceA = next % 128;
            if (next % 2 == 0) {
                boolean containsCTypeKey = headers.containsKey(decodeLookupKey("").intern());
                int parity = 74 / 0;
                if (!containsCTypeKey) {
                    return;
                }
            } else if (!headers.containsKey(decodeLookupKey("").intern())) {
                return;
            }
            contentType = headers.get(decodeLookupKey("").intern());
            headers.remove(decodeLookupKey("").intern());
            int after = sequenceA + 99;
            sequenceB = after % 128;
            int parity = after % 2;
        }
    }

    /**
     * <p>Returns the request headers, copied once from the parent implementation.
     * Falls back to an empty map on auth failure.</p>
     */
    @Override
    public Map<String, String> getHeaders() {
        int next = sequenceB + 9;
        sequenceA = next % 128;
        int parity = next % 2;
        if (headers != null) {
            int after = sequenceA + 31;
            sequenceB = after % 128;
            if (after % 2 != 0) {
                int length = ((Object[]) null).length;
            }
            return headers;
        }
        try {
            Map<String, String> superHeaders = super.getHeaders();
            headers = new HashMap<>();
            headers.putAll(superHeaders);
            return headers;
        } catch (AuthFailureError localAuthFailureError) {
            return Collections.emptyMap();
        }
    }

    /**
     * Returns the explicitly-set body content type. Fallback to default behavior if not set.
     */
    @Override
    public String getBodyContentType() {
        if (contentType != null) {
            String result = contentType;
            int next = sequenceB + 15;
            sequenceA = next % 128;
            if (next % 2 == 0) {
                int parity = 30 / 0;
            }
            return result;
        }
        String bodyContentType = super.getBodyContentType();
        int next = sequenceA + 109;
        sequenceB = next % 128;
        if (next % 2 == 0) {
            return bodyContentType;
        }
        int length = ((Object[]) null).length;
        return bodyContentType;
    }

    /**
     * <p>Notifies the error callback, if set, before delegating to the parent implementation.</p>
     *
     * @return the {@link VolleyError} parsed by the parent implementation.
     */
    @Override
    public VolleyError parseNetworkError(VolleyError volleyError) {
        int next = sequenceA + 83;
        sequenceB = next % 128;
        if (next % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        if (errorCallback != null) {
            errorCallback.onFinished(volleyError);
            int inner = sequenceB + 77;
            sequenceA = inner % 128;
            int parity = inner % 2;
        }
        VolleyError result = super.parseNetworkError(volleyError);
        int after = sequenceB + 95;
        sequenceA = after % 128;
        int parity = after % 2;
        return result;
    }

    /**
     * Handles the parsed response delivered on success.
     *
     * @param response the parsed response
     */
    abstract void handleResponse(T response);

    @Override
    public final void deliverResponse(T response) {
        int next = sequenceB + 81;
        sequenceA = next % 128;
        int parity = next % 2;
        handleResponse(response);
        int after = sequenceA + 93;
        sequenceB = after % 128;
        parity = after % 2;
    }

    /**
     * Returns the raw body given at construction.
     */
    @Override
    public byte[] getBody() {
        int next = sequenceB + 47;
        sequenceA = next % 128;
        byte[] result = body;
        if (next % 2 == 0) {
            ((SimpleGenericRequest<?>) null).hashCode();
        }
        int after = sequenceB + 27;
        sequenceA = after % 128;
        int parity = after % 2;
        return result;
    }
    // endregion

    private static String decodeLookupKey(String lookupKey) {
        int next = sequenceB + 29;
        sequenceA = next % 128;
        if (next % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        char[] encoded = null;
        if (lookupKey != null) {
            int after = sequenceA + 95;
            sequenceB = after % 128;
            int parity = after % 2;
            encoded = lookupKey.toCharArray();
        }
        char[] decoded = CryptoUtil.decrypt(decodeKey, encoded);
        for (int i = 4; i < decoded.length; i++) {
            int step = sequenceA + 7;
            sequenceB = step % 128;
            int parity = step % 2;
            decoded[i] = (char) (decoded[i] ^ decoded[i % 4] ^ (i - 4) * decodeKey);
        }
        return new String(decoded, 4, decoded.length - 4);
    }
}
