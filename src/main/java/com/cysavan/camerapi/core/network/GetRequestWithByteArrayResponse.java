/*
 * Hands a CompressedByteArrayRequest, built from the entity, crypto flag and callback, to
 * RequestDelegate so the callback receives a ByteArrayWrapper. Header methods reach the underlying
 * request only when it is a SimpleGenericRequest.
 */
package com.cysavan.camerapi.core.network;

import com.cysavan.camerapi.core.util.ByteArrayWrapper;
import com.cysavan.camerapi.core.volley.Request;

import java.util.Map;

/**
 * A request delegate suitable for {@link ByteArrayWrapper} requests.
 *
 */
public class GetRequestWithByteArrayResponse extends RequestDelegate<ByteArrayWrapper> {

    public GetRequestWithByteArrayResponse(String entity, NetworkCallback<ByteArrayWrapper> entityCallback) {
        // The crypto flag defaults to false.
        this(entity, entityCallback, false);
    }

    public GetRequestWithByteArrayResponse(String entity, NetworkCallback<ByteArrayWrapper> entityCallback, boolean entityCrypto) {
        super(new CompressedByteArrayRequest(entity, entityCrypto, entityCallback));
    }

    /**
     * Value comes before name, the same order SimpleGenericRequest.addRequestHeader takes.
     */
    public void addRequestHeader(String value, String name) {
        Request<ByteArrayWrapper> localRequest = getRequest();
        // Any other request type makes this call a no-op.
        if ((localRequest instanceof SimpleGenericRequest)) {
            ((SimpleGenericRequest) localRequest).addRequestHeader(value, name);
        }
    }

    /**
     * SimpleGenericRequest merges these into its existing headers with putAll, so earlier entries
     * under other names stay.
     */
    public void setRequestHeaders(Map<String, String> headers) {
        Request<ByteArrayWrapper> localRequest = getRequest();
        if ((localRequest instanceof SimpleGenericRequest)) {
            ((SimpleGenericRequest) localRequest).setRequestHeaders(headers);
        }
    }
}
