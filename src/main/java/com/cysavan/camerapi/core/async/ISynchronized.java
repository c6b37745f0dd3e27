package com.cysavan.camerapi.core.async;

/**
 * Helper interface for wait/notify calls.
 */
public interface ISynchronized
{
	/**
	 * Stop processing until notified or timeout after given milliseconds.
	 * @param milliseconds Milliseconds to wait.
	 */
	void doWait( long milliseconds );
	
	/**
	 * Stop processing until notified.
	 */
	void doWait( );
	
	/**
	 * Notify process to wake, if asleep.
	 */
	void doNotify( );
}
