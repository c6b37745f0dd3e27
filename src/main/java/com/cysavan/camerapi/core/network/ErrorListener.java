package com.cysavan.camerapi.core.network;

import com.android.volley.NetworkResponse;
import com.android.volley.Response;
import com.android.volley.VolleyError;

/**
 * A default implementation of the {@link IErrorListener} that uses internally the {@link Response.ErrorListener}.
 *
 */
public class ErrorListener implements IErrorListener<Response.ErrorListener> {

    private final Response.ErrorListener listener;

    public ErrorListener(Response.ErrorListener listener) {
        this.listener = listener;
    }

    /**
     * @see IErrorListener#getListener()
     */
    @Override
    public Response.ErrorListener getListener() {
        return listener;
    }

    /**
     * @see IErrorListener#onErrorResponse(INetworkError)
     */
    @Override
    public void onErrorResponse(INetworkError error) {
        // The wrapped listener gets the error's status, body, headers and time.
        listener.onErrorResponse(new VolleyError(new NetworkResponse(error.getStatusCode(), error.getResponseBody(),
                error.getResponseHeaders(), false, error.getNetworkTimeMs())));
    }
}
