/*
 * Runnable that can run on its own thread and be joined.
 */
package com.cysavan.camerapi.core.io;

public interface IStreamGobbler extends Runnable {
	void start();
	void join() throws InterruptedException;
}
