/*
 * Binds to the main looper whatever thread builds it, and hands each message to the Callback if
 * one was given.
 */
package com.elvaren.base.util;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * A Handler on the main thread; messages go to handleMessage, which subclasses override, or to
 * the Callback it was made with.
 */
public class MessageHandler extends Handler {
    public interface Callback {
        void handleMessage(Message msg);
    }

    private final Callback callback;

    public MessageHandler() {
        this(null);
    }

    public MessageHandler(Callback callback) {
        super(Looper.getMainLooper());
        this.callback = callback;
    }

    @Override
    public void handleMessage(Message msg) {
        // With no Callback and no subclass override, messages are dropped.
        if (callback != null) {
            callback.handleMessage(msg);
        }
    }
}
