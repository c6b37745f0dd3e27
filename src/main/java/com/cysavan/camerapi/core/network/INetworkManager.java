package com.cysavan.camerapi.core.network;

import android.content.Context;

import com.cysavan.camerapi.core.async.SuccessCallback;
import com.android.volley.Request;

/**
 * An interface representation of the networking layer.
 *
 */
public interface INetworkManager {

    /**
     * Initializes the networking layer with the application context.
     *
     * @param applicationContext The application context required for the networking layer initialization
     */
    void start(Context applicationContext) throws NullPointerException;

    void start(Context applicationContext, SuccessCallback<Boolean> callback) throws NullPointerException;

    /**
     * @return true if networking layer has been started, false otherwise
     */
    boolean isStarted();

    /**
     * Stops the networking layer.
     */
    void stop();

    /**
     * Pushes a new {@link IRequest} into the requests queue.
     *
     * @see #start(Context)
     *
     * @param request the request to be processed.
     * @param <T> the type of the request.
     */
    <T, P extends Request<T>> void addToRequestQueue(final IRequest<T, P> request);

    /**
     * Pushes a new {@link IRequest} having a {@code requestTag} into the requests queue.
     *
     * @see #start(Context)
     *
     * @param request the request to be processed.
     * @param requestTag The request tag identifier, used to cancel pending requests at once.
     * @param <T> the type of the request.
     */
    <T, P extends Request<T>> void addToRequestQueue(final IRequest<T, P> request, final String requestTag);

    /**
     * Cancels all pending requests that match the given {@code requestTag}.
     *
     * @param requestTag the cancelling filter
     */
    void cancelPendingRequests(String requestTag);
}
