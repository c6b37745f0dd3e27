/*
 * Reads the current network operator code, SIM operator code and roaming flag from the device's
 * TelephonyManager and returns them together as a NetworkOperatorDetails value.
 * getPhoneOperatorDetails gets the manager through a reflective one-String-argument call on the
 * context wrapper, with the class name, method name and argument built at runtime by decodeString
 * from the static table set up in initTables. The static initializer runs initTables first, so str
 * and mask are set before any decodeString call.
 */
package com.cysavan.camerapi.core.util;

import android.content.ContextWrapper;
import android.telephony.TelephonyManager;

import com.cysavan.camerapi.core.log.Logger;

import java.lang.reflect.Method;

public class NetworkOperatorUtil {
	private static char[] str;
	private static long mask;
	private static int scrambleState;
	private static int scrambleCounter;
	static {
		scrambleState = 1;
		initTables();
		new Logger();
		int h = scrambleState + 59;
		scrambleCounter = h % 128;
		if (h % 2 != 0) {
			try {
				int i = 7 / 0;
			} catch (Throwable e) {
				throw e;
			}
		}
	}
	/**
	 * Holds the three values read together from TelephonyManager; its fields are public and can be
	 * changed after construction.
	 */
	public static final class NetworkOperatorDetails {
		public String phoneOperatorDetails;
		public String simOperatorDetails;
		public boolean isRoaming;
		
		NetworkOperatorDetails(String phoneOperatorDetails, String simOperatorDetails, boolean isRoaming) {
			this.phoneOperatorDetails = phoneOperatorDetails;
			this.simOperatorDetails = simOperatorDetails;
			this.isRoaming = isRoaming;
		}
	}

	/**
	 * Returns null when the reflective call gives no manager or when anything in the lookup
	 * throws, since every Throwable is caught; a result that is not a TelephonyManager fails the
	 * cast and is caught the same way.
	 */
	public static NetworkOperatorDetails getPhoneOperatorDetails(IContext context) {
		int h = scrambleState + 19;
		scrambleCounter = h % 128;
		try {
			ContextWrapper contextWrapper = context.getContext();
			
			String methodArgument = decodeString(0, '\0', 5).intern();
			h = scrambleState + 103;
			scrambleCounter = h % 128;
			Object telephoneService = null;
			
			// The service is obtained through a reflective call on the context.
			Class<?> parameterTypes[] = new Class[1];
			parameterTypes[0] = String.class;
			Class<?> targetClass = Class.forName(decodeString(5, '\0', 30).intern());
			Method lookupMethod = targetClass.getMethod(
								decodeString(35, '\u1e5f', 16).intern(), parameterTypes);
			Object[] params = new Object[1];
			params[0] = methodArgument;
			// The context wrapper is the receiver and the decoded string is the only argument.
			telephoneService = lookupMethod.invoke(contextWrapper, params);
			
			TelephonyManager telephonyManager = (TelephonyManager) telephoneService;
			if (telephonyManager != null) {
				String phoneOperatorDetails = telephonyManager.getNetworkOperator();
				String simOperatorDetails = telephonyManager.getSimOperator();
				boolean isRoaming = telephonyManager.isNetworkRoaming();
				
				NetworkOperatorDetails cNetworkOperatorDetails = new NetworkOperatorDetails(phoneOperatorDetails,
						simOperatorDetails, isRoaming);
				return cNetworkOperatorDetails;
			}
			
			h = scrambleState + 37;
			scrambleCounter = h % 128;
			if (h % 2 != 0) {
				decodeString(92, '\uab6e', 61).intern();
			} else {
				decodeString(51, '\uab6e', 34).intern();
			}
			return null;
    			
		} catch (Throwable e) {
			decodeString(85, '\ua23d', 46).intern();
			return null;
		}
	}
	
	// Decodes a string from the character table.
	private static String decodeString(int offset, char key, int length) {
    	
		int h = scrambleCounter + 75;
		scrambleState = h % 128;
		int i = 0;
        char[] out;
        
        if (h % 2 == 0) {
        	out = new char[length];
        	i = 1;
        } else {
        	out = new char[length];
        }
        
        for (; i < length; i++) {
        	h = scrambleCounter + 45;
		    scrambleState = h % 128;
        	// The cast keeps only the low 16 bits of i times mask; for i = 0 that term is zero, so
        	// only key is XORed in.
        	out[i] = (char) (str[offset + i] ^ (long) i * mask ^ key);
        }
        return new String(out);
    }
	
	/**
	 * This must run before decodeString, which reads both fields.
	 */
	static void initTables() {
        mask = -6933663366969942643L;
        str = "".toCharArray();
    }
}
