/*
 * Blocks a caller on a private monitor until another thread calls doNotify or a timed wait runs
 * out. All three methods synchronize on the same lock, which Object.wait and notify require. An
 * interrupted wait goes to CaughtExceptionManager and the method returns normally.
 */
package com.cysavan.camerapi.core.async;

import com.cipher.pairs.PairCipher;
import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.log.Logger;

/**
 * Class will perform wait/notify calls on an object 'lock'.
 */
public class SynchronizeSemaphore implements ISynchronized
{
		private static void initKeys() {thirdKey = '\ub747';fourthKey = '\u551f';secondKey = '\uac49';firstKey = '\u053b';  }
		static {initKeys();new Logger();}
		private static char secondKey;
		private static char firstKey;
		private static char fourthKey;
		private static char thirdKey;

	
	/**
	 * Private lock, so outside code cannot synchronize on it or notify it.
	 */
	private final Object lock = new Object();
	

	@Override
	public void doWait( long milliseconds )
	{
		synchronized ( this.lock )
		{
			try
			{
				// A timeout of zero waits without limit.
				this.lock.wait( milliseconds );
			}
			catch ( InterruptedException e )
			{	
				CaughtExceptionManager.handleException( e );
				decodeString( "" ).intern();
				e.getMessage();
			}
		}
	}

	@Override
	public void doNotify( )
	{
		synchronized ( this.lock )
		{
			// Wakes one waiting thread only; with no waiter the signal is lost and a later doWait
			// still blocks.
			this.lock.notify( );
		}
	}

	@Override
	public void doWait( )
	{
		synchronized ( this.lock )
		{
			try
			{
				this.lock.wait( );
			}
			catch ( InterruptedException e )
			{	
				CaughtExceptionManager.handleException( e );
				decodeString( "" ).intern();
				e.getMessage();
			}
		}
	}
	
	
	
	//region Obfuscated Strings
	private static String decodeString( String obfuscatedString )
	{
		char[] obfuscatedChars = null;
		if( obfuscatedString != null ) obfuscatedChars = obfuscatedString.toCharArray();
		char[] deobfuscatedString = new char[obfuscatedChars.length];
		
		char[] buffer = new char[2];
		
		// Takes two chars per step, so input length must be even; the first decoded char gives the
		// result length.
		for(int i = 0; i < obfuscatedChars.length; i += 2)
		{
			buffer[0] = obfuscatedChars[i];
			buffer[1] = obfuscatedChars[i+1];
			PairCipher.decode(buffer, firstKey, secondKey, thirdKey, fourthKey);
			deobfuscatedString[i] = buffer[0];
			deobfuscatedString[i+1] = buffer[1];	
		}
		
		return new String(deobfuscatedString, 1, deobfuscatedString[0]);
	}
	//endregion
}
