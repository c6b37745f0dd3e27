package com.cysavan.android.gpulumera.util;

import java.util.Stack;

/**
 * Hands the actions that wait for the next screen to it over the event bus.
 */
public class PrepareStackNextEvent {
    private final Stack<Runnable> stack;

    public PrepareStackNextEvent(Stack<Runnable> stack) {
        this.stack = stack;
    }

    public Stack<Runnable> getStack() {
        return stack;
    }
}
