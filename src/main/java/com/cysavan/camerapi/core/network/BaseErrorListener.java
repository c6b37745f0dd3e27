package com.cysavan.camerapi.core.network;

import com.cysavan.camerapi.core.volley.Response;

/**
 * Base error listener for network requests.
 *
 */
public abstract class BaseErrorListener implements Response.ErrorListener {

}
