/*
 * Posts go into one serialized PublishSubject owned by the singleton, and subscribe filters that
 * stream by class, so a subscriber sees only events posted after it subscribed.
 */
package com.elvaren.base.util;

import io.reactivex.disposables.Disposable;
import io.reactivex.functions.Consumer;
import io.reactivex.subjects.PublishSubject;
import io.reactivex.subjects.Subject;

/**
 * The app's one event bus over an Rx subject: a posted event reaches, on the posting thread, every
 * subscriber of its class. RxEventBus and EventDispatcher are other names for it.
 */
public class EventBus {
    private static final EventBus instance = new EventBus();

    /**
     * toSerialized keeps onNext calls from different threads from overlapping.
     */
    private final Subject<Object> bus = PublishSubject.create().toSerialized();

    /**
     * The inherited static getInstance and getDefault return the same single instance, not an
     * object of this subclass.
     */
    public static class RxEventBus extends EventBus {}

    public static class EventDispatcher extends EventBus {}

    protected EventBus() {
    }

    public static EventBus getInstance() {
        return instance;
    }

    public static EventBus getDefault() {
        return instance;
    }

    public void post(Object event) {
        bus.onNext(event);
    }

    public <T> Disposable subscribe(Class<T> eventClass, Consumer<? super T> consumer) {
        // ofType also passes subclasses of eventClass; disposing the returned Disposable stops
        // delivery.
        return bus.ofType(eventClass).subscribe(consumer);
    }

    public <T> Disposable register(Class<T> eventClass, Consumer<? super T> consumer) {
        return subscribe(eventClass, consumer);
    }
}
