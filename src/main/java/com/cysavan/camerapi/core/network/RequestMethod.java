/*
 * HTTP method codes, equal to Volley's Request.Method values, passed as the method argument of
 * DataObjectRequest.
 */
package com.cysavan.camerapi.core.network;

import com.android.volley.Request;

public interface RequestMethod extends Request.Method {

    int DELETE = 3;

    int GET = 0;

    int HEAD = 4;

    int OPTIONS = 5;

    int PATCH = 7;

    int POST = 1;

    int PUT = 2;

    int TRACE = 6;

}
