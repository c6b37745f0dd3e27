/*
 * Keeps one lazily created Volley RequestQueue behind a singleton and cancels its requests either
 * by tag or all at once.
 */
package com.cysavan.android.gpulumera.imaging;

import android.content.Context;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;

/**
 * The app's one Volley request queue, made on the first request with the application context.
 */
public class RequestQueueManager {
    private static RequestQueueManager instance;

    private RequestQueue requestQueue;

    private RequestQueueManager() {
    }

    public static synchronized RequestQueueManager getInstance() {
        if (instance == null) {
            instance = new RequestQueueManager();
        }
        return instance;
    }

    public <T> void addToRequestQueue(Context context, Request<T> request) {
        if (requestQueue == null) {
            // Built with the application context so that a queue kept for the app's life holds no
            // activity. Contexts passed on later calls are ignored.
            requestQueue = Volley.newRequestQueue(context.getApplicationContext());
        }
        requestQueue.add(request);
    }

    /** Cancels the requests tagged with tag. */
    public void cancelRequests(Object tag) {
        // Does nothing before the first request, or for a null tag.
        if (requestQueue != null && tag != null) {
            requestQueue.cancelAll(tag);
        }
    }

    /** Cancels every request in the queue. */
    public void cancelAll() {
        if (requestQueue != null) {
            // A filter that accepts every request.
            requestQueue.cancelAll(request -> true);
        }
    }
}
