package com.cysavan.camerapi.core.network;

import com.android.volley.Response;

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
        listener.onErrorResponse(null);
    }
}
