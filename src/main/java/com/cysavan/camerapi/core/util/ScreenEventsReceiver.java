package com.cysavan.camerapi.core.util;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cysavan.camerapi.core.async.ICallback;
import com.cysavan.camerapi.core.log.Logger;

/**
 * Lets the app know if the device was woken up
 * or the screen was woken up, and if it was unlocked.
 *
 * @see com.cysavan.camerapi.core.util.GenericEventType
 */
public class ScreenEventsReceiver extends BaseEventReceiver {
	static {
		initConstants();
		new Logger();
	}

	private boolean screenOn = false;
	private boolean userUnlocked = false;

	/**
	 * Returns a boolean representing if there are any callbacks stored for a particular event.
	 * @param type The event to check
	 */
	@Override
	public boolean hasCallbacks(GenericEventType type) {
		return super.hasCallbacks(type);
	}

	/**
	 * Checks to see if the same callback has already been registered
	 * for a particular event.
	 * @param type The event to check for
	 * @param id The unique ID of the callback
	 */
	@Override
	public boolean isRegistered(GenericEventType type, String id) {
		return super.isRegistered(type, id);
	}

	/**
	 * Sets whether the callbacks are returned on the default thread.
	 */
	@Override
	public void setReturnCallbackOnDefaultThread(boolean b) {
		super.setReturnCallbackOnDefaultThread(b);
	}

	/**
	 * Register this receiver with an instance of the OS.
	 * @param c The context to register with
	 */
	@Override
	public void registerReceiver(Context c) {
		IntentFilter i = new IntentFilter(decodeString(0, '\0', 31).intern());
		i.addAction(decodeString(31, '\u209c', 32).intern());
		i.addAction(decodeString(63, '\u9ad8', 34).intern());

		c.registerReceiver(this, i);

		screenOn = Utility.isScreenOn(c);
	}

	/**
	 * Unregisters this receiver.
	 * @param c The context to unregister on
	 */
	@Override
	public void unregisterReceiver(Context c) {
		c.unregisterReceiver(this);
	}

	@Override
	final void handleIntent(Context c, Intent i) {
		decodeString(97, '\u24e6', 16).intern();

		final String action = i.getAction();

		if(action.equals(decodeString(31, '\u209c', 32).intern())) {
			decodeString(151, '\uaa02', 22).intern();

			screenOn = false;
			userUnlocked = false;
			dispatch(GenericEventType.ScreenOff, i);
			decodeString(219, '\0', 22).intern();
			dispatch(GenericEventType.AllScreenEvents, i);
		}

		if(action.equals(decodeString(0, '\0', 31).intern())) {
			decodeString(173, '\u5ff4', 21).intern();

			screenOn = true;
			userUnlocked = false;
			dispatch(GenericEventType.ScreenOn, i);
			decodeString(219, '\0', 22).intern();
			dispatch(GenericEventType.AllScreenEvents, i);
		}

		if(action.equals(decodeString(63, '\u9ad8', 34).intern())) {
			decodeString(194, '\0', 25).intern();

			screenOn = true;
			userUnlocked = true;
			dispatch(GenericEventType.ScreenOnUser, i);
			decodeString(219, '\0', 22).intern();
			dispatch(GenericEventType.AllScreenEvents, i);
		}
	}

	@Override
	final boolean isTypeAccepted(GenericEventType type) {
		decodeString(113, '\0', 18).intern();

		switch (type) {
			case ScreenOff:
			case ScreenOn:
			case ScreenOnUser:
			case AllScreenEvents:
				return true;
			default:
				return false;
		}
	}

	@Override
	final void onCallbackStored(GenericEventType type, ICallback<Intent> icb) {
		decodeString(131, '\0', 20).intern();

		switch (type) {
			case ScreenOff:
				if(!screenOn) {
					icb.onFinished(getCurrentIntent());
				}
				break;
			case ScreenOn:
				if(screenOn) {
					icb.onFinished(getCurrentIntent());
				}
				break;
			case ScreenOnUser:
				if(userUnlocked) {
					icb.onFinished(getCurrentIntent());
				}
				break;
			case AllScreenEvents:
				icb.onFinished(getCurrentIntent());
				break;
		}
	}

	private static char[] encodedChars;
	private static long xorKey2;

	// Decodes an obfuscated string from encodedChars.
	private static String decodeString(int offset, char key, int length) {
		final char[] chars = new char[length];

		for (int index = 0; index < length; index++) {
			chars[index] = (char) (int) (encodedChars[offset + index] ^ index * xorKey2 ^ key);
		}

		return new String(chars);
	}

	static void initConstants() {
		xorKey2 = 3891034382828752255L;
		encodedChars = new char[]{};
	}
}
