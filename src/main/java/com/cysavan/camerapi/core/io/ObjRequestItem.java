/*
 * Serializable record of an outgoing request: URL, payload, creation timestamp, expiry value,
 * retry limit and retry count. Constructors chain to the five-argument form, filling in the
 * current time and a default limit of 5 retries. Callers bump the count through
 * increaseNumberOfRetries, and isValid combines the expiry and retry checks. writeObject and
 * readObject use default field serialization and rethrow any failure after the catch-block call.
 */
package com.cysavan.camerapi.core.io;

import com.cysavan.camerapi.core.log.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

public class ObjRequestItem implements IRestrictedFolderItem {
    private static long decodeKey;
    private int maxRetries;
    private long expiryTime;
	private long timestamp;
	private String url;
	private String data;
	private int retries;

    static {
		initDecodeKey();
		new Logger();
	}

	public ObjRequestItem(String url, String content, long expiryInMinutes) {
		this(url, content, System.currentTimeMillis(), expiryInMinutes);
	}

	public ObjRequestItem(String url, String content, long timestamp, long expiryInMinutes) {
		// A limit of 5 applies when none is given.
		this(url, content, timestamp, expiryInMinutes, 5);
	}
	
	public ObjRequestItem(String url, String content, long timestamp, long expiryInMinutes, int maxRetries) {
		this.url = url;
		this.data = content;
		this.retries = 0;
		this.timestamp = timestamp;
		this.expiryTime = expiryInMinutes;
		this.maxRetries = maxRetries;
	}

	public String getUrl() {
		return url;
	}
	
	public String getData() {
		return data;
	}
	
	public int getNumberOfRetries() {
		return retries;
	}
	
	/**
	 * Pre-increments, so the first call returns 1.
	 */
	public int increaseNumberOfRetries() {
		return ++retries;
	}

	private void writeObject(ObjectOutputStream oos) throws IOException {
		try {
			oos.defaultWriteObject();
		} catch (IOException e) {
            decodeString("").intern();
			throw e;
		}
	}
	
	private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
		try {
			ois.defaultReadObject();
		} catch (IOException e) {
            decodeString("").intern();
			throw e;
		} catch (ClassNotFoundException e) {
            decodeString("").intern();
			throw e;
		}
	}
	
	@Override
	public long getItemTimestamp() {
		return timestamp;
	}

	@Override
	public boolean isValid() {
		// Compares the stored expiryTime directly with the current epoch milliseconds.
		boolean isValidExpiry = (expiryTime > System.currentTimeMillis());
		// A maxRetries of 0 or less disables the limit; with 5, the item stays valid for retry
		// counts 0 through 4.
		boolean isValidRetries =
				(maxRetries > 0) ?
						(maxRetries > retries) :
						true
				;
		
		return (isValidExpiry && isValidRetries);
	}

	private static String decodeString(String encoded) {
	    char[] encodedCharArray = (encoded != null) ? encoded.toCharArray() : null;
	    char decodeKeySerial = encodedCharArray[0];
	    char[] result = new char[encodedCharArray.length - 1];
	    for (int i = 1; i < encodedCharArray.length; ++i) {
	        result[i - 1] = (char) (encodedCharArray[i] ^ (i * decodeKeySerial) ^ decodeKey);
        }
        return new String(result);
    }

    static void initDecodeKey() {
        decodeKey = -5210174544864768657L;
    }
}
