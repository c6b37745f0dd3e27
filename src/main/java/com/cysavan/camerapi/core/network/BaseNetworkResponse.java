/*
 * Adapts Volley's NetworkResponse to INetworkResponse: each getter returns the matching field of
 * the wrapped response as held, without copying or converting it.
 */
package com.cysavan.camerapi.core.network;

import com.android.volley.NetworkResponse;

import java.util.Map;

/**
 * A default implementation of a {@link INetworkResponse}, simple wrapper for the {@link com.cysavan.camerapi.core.volley.NetworkResponse}.
 *
 */
public class BaseNetworkResponse implements INetworkResponse {

    /**
     * Set only by the constructor and read by every getter, so it must be non-null before any
     * getter runs.
     */
    private NetworkResponse networkResponse;

    public BaseNetworkResponse(NetworkResponse networkResponse) {
        this.networkResponse = networkResponse;
    }

    /**
     * @see INetworkResponse#getStatusCode()
     */
    @Override
    public int getStatusCode() {
        return networkResponse.statusCode;
    }

    /**
     * @see INetworkResponse#getData()
     */
    @Override
    public byte[] getData() {
        return networkResponse.data;
    }

    /**
     * @see INetworkResponse#getHeaders()
     */
    @Override
    public Map<String, String> getHeaders() {
        return networkResponse.headers;
    }

    /**
     * @see INetworkResponse#isNotModified()
     */
    @Override
    public boolean isNotModified() {
        // Mirrors Volley's flag for an HTTP 304 reply.
        return networkResponse.notModified;
    }

    /**
     * @see INetworkResponse#getNetworkResponseTimeMs()
     */
    @Override
    public long getNetworkResponseTimeMs() {
        // Round-trip time in milliseconds as Volley recorded it.
        return networkResponse.networkTimeMs;
    }
}
