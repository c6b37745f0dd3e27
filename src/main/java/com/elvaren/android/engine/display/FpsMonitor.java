/*
 * Counts the frames reported through countFrame and, once per second from a background thread,
 * posts the count to the callback through a Handler and then resets it.
 */
package com.elvaren.android.engine.display;

import android.os.Handler;

/**
 * Reports frames in a second.
 */
public class FpsMonitor implements Runnable {
	/**
	 * Listener for receiving callback.
	 */
	public static interface FpsCallback {
		/**
		 * Fires each second.
		 * @param fps number of frames in a second  
		 */
		public abstract void onFps(int fps);
	}

	/**
	 * Created on the thread that builds the monitor, so onFps runs on that thread's Looper.
	 */
	private final Handler handler = new Handler();

	private final Runnable reportFps = new Runnable() {

		@Override
		public void run() {
			listener.onFps(fpsCount);
			fpsCount = 0;
		}
	};

	FpsCallback listener;

	private Thread thread;

	volatile int fpsCount;

	public FpsMonitor(FpsCallback listener) {
		if (listener == null) {
			throw new NullPointerException("Callback must not be null");
		}
		this.listener = listener;
	}

	public void start() {
		synchronized (this) {
			stop();
			fpsCount = 0;
			thread = new Thread(this);
			thread.start();
		}
	}

	public void stop() {
		synchronized (this) {
			thread = null;
		}
	}
	
	public boolean isRunning() {
		return thread != null;
	}

	public void countFrame() {
		fpsCount++;
	}

	@Override
	public void run() {
		try {
			while (true) {
				Thread.sleep(1000);
				synchronized (this) {
					// start and stop replace or clear thread, so an older loop exits after its
					// current sleep instead of reporting alongside the new one.
					if (thread == null || thread != Thread.currentThread()) {
						break;
					}
				}
				handler.post(reportFps);
			}
		} catch (InterruptedException e) {

		}
	}
}
