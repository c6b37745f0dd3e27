package com.cysavan.camerapi.core.network;

import com.android.volley.Response;

/**
 * Base error listener for network requests.
 *
 */
public abstract class BaseErrorListener implements Response.ErrorListener {

}
