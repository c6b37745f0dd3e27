/*
 * Builds a GET DataObjectRequest with no body and hands it to RequestDelegate, so the callback
 * receives a DataObject; header methods forward to it only when it is a SimpleGenericRequest.
 */
package com.cysavan.camerapi.core.network;

import com.cysavan.camerapi.core.io.data.DataObject;
import com.cysavan.camerapi.core.volley.Request;

import java.util.Map;

public class GetRequestWithNonStringResponse extends RequestDelegate<DataObject> {

    public GetRequestWithNonStringResponse(String entity, NetworkCallback<DataObject> entityCallback) {
        // The crypto flag defaults to false.
        this(entity, entityCallback, false);
    }

    public GetRequestWithNonStringResponse(String entity, NetworkCallback<DataObject> entityCallback, boolean entityCrypto) {
        // The body is null and the plain-text flag false, since this GET sends no body.
        super(new DataObjectRequest(RequestMethod.GET, entity, null, entityCrypto, false, entityCallback));
    }

    public void addRequestHeader(String value, String name) {
        Request<DataObject> localRequest = getRequest();
        // A request of another type leaves the headers unchanged.
        if ((localRequest instanceof SimpleGenericRequest)) {
            ((SimpleGenericRequest) localRequest).addRequestHeader(value, name);
        }
    }

    public void setRequestHeaders(Map<String, String> headers) {
        Request<DataObject> localRequest = getRequest();
        if ((localRequest instanceof SimpleGenericRequest)) {
            ((SimpleGenericRequest) localRequest).setRequestHeaders(headers);
        }
    }
}
