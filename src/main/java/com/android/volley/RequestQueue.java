/*
 * Runs requests through a cache-then-network pipeline on background threads. start() creates one
 * CacheDispatcher that reads cacheQueue and n NetworkDispatchers that all read networkQueue, and
 * every one of them shares the same cache and delivery. add() records a request in
 * currentRequests, stamps it with a sequence number and routes it to one of the two queues;
 * finish() removes it and notifies finishedListeners. Requests added before start() sit in the
 * queues, because no dispatcher exists yet to take them.
 */
package com.android.volley;

import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.PriorityBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

public class RequestQueue {
    public interface RequestFilter {
        boolean apply(Request<?> request);
    }

    public interface RequestFinishedListener<T> {
        void onRequestFinished(Request<T> request);
    }

    private final ResponseDelivery delivery;

    private CacheDispatcher cacheDispatcher;

    private final AtomicInteger sequenceGenerator = new AtomicInteger();

    private final Network network;

    private final NetworkDispatcher[] dispatchers;

    /**
     * n sets the number of network dispatcher threads; the array starts empty and only start()
     * fills it. A negative n throws NegativeArraySizeException.
     */
    public RequestQueue(Cache cache, Network network, int n, ResponseDelivery delivery) {
        this.cache = cache;
        this.network = network;
        this.dispatchers = new NetworkDispatcher[n];
        this.delivery = delivery;
    }

    public RequestQueue(Cache cache, Network network, int n) {
        // The default delivery wraps a Handler bound to the main thread's Looper.
        this(cache, network, n, new ExecutorDelivery(new Handler(Looper.getMainLooper())));
    }

    public RequestQueue(Cache cache, Network network) {
        // Defaults to 4 network dispatchers.
        this(cache, network, 4);
    }

    public void start() {
        // Calling stop() first means each earlier dispatcher gets a() before its replacement is
        // created, so calling start() twice does not add to the threads already there.
        stop();
        cacheDispatcher = new CacheDispatcher(cacheQueue, networkQueue, cache, delivery);
        cacheDispatcher.start();

        for (int i = 0; i < dispatchers.length; i++) {
            NetworkDispatcher networkDispatcher = new NetworkDispatcher(networkQueue, network, cache, delivery);
            dispatchers[i] = networkDispatcher;
            networkDispatcher.start();
        }
    }


    public void stop() {
        if (cacheDispatcher != null) {
            cacheDispatcher.a();
        }
        // Slots are still null before the first start(), so they are skipped.
        for (NetworkDispatcher mDispatcher : dispatchers) {
            if (mDispatcher != null) {
                mDispatcher.a();
            }
        }
    }

    /**
     * AtomicInteger gives distinct numbers to concurrent add() calls; the first number is 1.
     */
    public int getSequenceNumber() {
        return sequenceGenerator.incrementAndGet();
    }

    public Cache getCache() {
        return cache;
    }

    private final Cache cache;

    public void cancelAll(RequestFilter filter) {
        // add() and finish() change the set under this same lock, so this iteration cannot run
        // while either of them is modifying it.
        synchronized (currentRequests) {
            for (Request<?> request : currentRequests) {
                if (filter.apply(request)) {
                    request.g();
                }
            }
        }
    }

    public void cancelAll(final Object tag) {
        // Without this check, the filter below would match every request whose b() is null.
        if (tag == null) {
            throw new IllegalArgumentException("Cannot cancelAll with a null tag");
        }
        cancelAll(new RequestFilter() {
            @Override
            public boolean apply(Request<?> request) {
                // == compares identity, so a tag that is equal by equals() but is a different
                // object does not match.
                return request.b() == tag;
            }
        });
    }


    public <T> Request<T> add(Request<T> request) {
        request.a(this);
        synchronized (currentRequests) {
            currentRequests.add(request);
        }

        // Process requests in the order they are added.
        request.a(getSequenceNumber());
        request.a("add-to-queue");

        // If the request is uncacheable, skip the cache queue and go straight to the network.
        if (!request.r()) {
            networkQueue.add(request);
            return request;
        }

        cacheQueue.add(request);
        return request;
    }

    /**
     * Holds each request that has been added and not yet finished; cancelAll scans it.
     */
    private final Set<Request<?>> currentRequests = new HashSet<>();

    private final PriorityBlockingQueue<Request<?>> cacheQueue = new PriorityBlockingQueue<>();

    private final PriorityBlockingQueue<Request<?>> networkQueue = new PriorityBlockingQueue<>();


    <T> void finish(Request<T> request) {
        synchronized (currentRequests) {
            // The request leaves the set before the listeners run, so cancelAll no longer sees it
            // during the callbacks.
            currentRequests.remove(request);
        }
        synchronized (finishedListeners) {
            for (RequestFinishedListener<?> listener : finishedListeners) {
                ((RequestFinishedListener<T>) listener).onRequestFinished(request);
            }
        }
    }


    private final List<RequestFinishedListener> finishedListeners = new ArrayList<>();


}
