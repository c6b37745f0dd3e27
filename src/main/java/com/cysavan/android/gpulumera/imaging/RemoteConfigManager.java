/*
 * Keeps one FirebaseRemoteConfig behind a lazy singleton so that all callers share it. fetch wraps
 * the config's fetch Task in a Completable and hands the outcome to the given consumers on the
 * main thread. Fetched values take effect only after activate.
 */
package com.cysavan.android.gpulumera.imaging;

import com.google.firebase.remoteconfig.FirebaseRemoteConfig;

import io.reactivex.Completable;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

/**
 * Holds the app's remote config. fetch asks for new values off the main thread and reports back
 * on it; activate makes fetched values the ones getConfig reads.
 */
public class RemoteConfigManager {
    /** Fetched values are kept for an hour before the server is asked again. */
    private static final long CACHE_EXPIRATION_SECONDS = 3600;

    private static RemoteConfigManager instance;

    private final FirebaseRemoteConfig config = FirebaseRemoteConfig.getInstance();

    private RemoteConfigManager() {
    }

    /**
     * synchronized so that two threads can't each create an instance.
     */
    public static synchronized RemoteConfigManager getInstance() {
        if (instance == null) {
            instance = new RemoteConfigManager();
        }
        return instance;
    }

    public void fetch(Consumer<Void> onSuccess, Consumer<Exception> onFailure) {
        // The Task's listeners complete or fail the emitter. A Throwable that is not an Exception
        // is wrapped, so onFailure always receives an Exception.
        Completable.create(emitter -> config.fetch(CACHE_EXPIRATION_SECONDS)
                        .addOnSuccessListener(ignored -> emitter.onComplete())
                        .addOnFailureListener(emitter::onError))
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe(() -> onSuccess.accept(null),
                        error -> onFailure.accept(error instanceof Exception ? (Exception) error : new Exception(error)));
    }

    public boolean activate() {
        // Returns false when there are no newly fetched values to apply, for example when no fetch
        // has succeeded since the last activate.
        return config.activateFetched();
    }

    public FirebaseRemoteConfig getConfig() {
        return config;
    }
}
