package com.cysavan.camerapi.core.network;

import java.util.Map;

/**
 * A representation of a response that will be received when sending request.
 * Encapsulates all data needed to construct resulting response object by this framework.
 *
 */
public interface INetworkResponse {

    /**
     * Returns raw HTTP status code from the server.
     */
    int getStatusCode();

    /**
     * Returns raw data body returned from the server.
     */
    byte[] getData();

    /**
     * Returns HTTP response headers returned from the server.
     */
    Map<String, String> getHeaders();

    /**
     * Returns true if server returned HTTP response Status-Code Not Modified (304).
     */
    boolean isNotModified();

    /**
     * Returns the roundtrip network time in milliseconds.
     */
    long getNetworkResponseTimeMs();
}
