/*
 * Defines the order a GL thread drives a worker in: glPrepare once with its context, runLoop for
 * as long as it returns true, then glRelease.
 */
package com.elvaren.android.engine.base.ogles.util;

/**
 * Work done on a thread that holds a GL context: set up, one or more passes, tear down.
 */
public interface GLWorker {
    void glPrepare();

    /**
     * Runs one pass, or passes until done when repeat is set; returns whether the worker should
     * be run again.
     */
    boolean runLoop(boolean repeat);

    void glRelease();
}
