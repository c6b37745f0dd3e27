/*
 * Builds a POST DataObjectRequest carrying the given body bytes and hands it to RequestDelegate,
 * so the callback receives a DataObject. Header changes forward to the request only when it is a
 * SimpleGenericRequest.
 */
package com.cysavan.camerapi.core.network;

import com.cysavan.camerapi.core.io.data.DataObject;
import com.cysavan.camerapi.core.volley.Request;

import java.util.Map;

public class PostRequestWithObjResponse extends RequestDelegate<DataObject> {

    public PostRequestWithObjResponse(String entity, byte[] entityBody, NetworkCallback<DataObject> entityCallback) {
        // Both the crypto and plain-text flags default to false.
        this(entity, entityBody, false, false, entityCallback);
    }

    public PostRequestWithObjResponse(String entity, byte[] entityBody, boolean entityCrypto, boolean entityIsPlainText, NetworkCallback<DataObject> entityCallback) {
        super(new DataObjectRequest(RequestMethod.POST, entity, entityBody, entityCrypto, entityIsPlainText, entityCallback));
    }

    /**
     * Value first, then name; swapping them would store the header under its value.
     */
    public void addRequestHeader(String value, String name) {
        Request<DataObject> localRequest = getRequest();
        if ((localRequest instanceof SimpleGenericRequest)) {
            ((SimpleGenericRequest) localRequest).addRequestHeader(value, name);
        }
    }

    /**
     * Headers are merged into the existing ones rather than replacing them.
     */
    public void setRequestHeaders(Map<String, String> headers) {
        Request<DataObject> localRequest = getRequest();
        if ((localRequest instanceof SimpleGenericRequest)) {
            ((SimpleGenericRequest) localRequest).setRequestHeaders(headers);
        }
    }
}
