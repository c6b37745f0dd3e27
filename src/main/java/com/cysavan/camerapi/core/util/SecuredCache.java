package com.cysavan.camerapi.core.util;

import com.cysavan.camerapi.core.Exceptions.CaughtExceptionManager;
import com.cysavan.camerapi.core.security.ISecureUtility;
import com.cysavan.camerapi.core.security.SecureUtility;

/**
 * Mixes Encryption with Serializing to create an easy way of placing
 * objects into a secure, generic cache.
 *
 * Encrypts a collection of a generic type <b>V</b> and places the result
 * in a generic cache that implements the interface {@link com.cysavan.camerapi.core.util.ICache}
 *
 * @param <V> The generic collection type to hold. Can be anything and must extend {@link com.cysavan.camerapi.core.util.ISizable}.
 */
public class SecuredCache<V extends ISizable> implements ICache {
	private final ISecureUtility cipher;
	private final ISerialize<V> serializer;

	@Override
	public Object get(Object key) {
		Object obj = get((String) key);
		return obj;
	}

	@Override
	public void put(Object key, Object collection) throws NullPointerException {
		put((String) key, (V) collection);
	}

	@Override
	public Object remove(Object key) throws NullPointerException {
		V collection = remove((String) key);
		return collection;
	}

	private ICache<String, ByteArrayWrapper> storage;

	/**
	 * Creates an instance of the cache.
	 * @param maxCacheSize The maximum size of the cache.
	 * @param key The secret key to use for encryption.
	 */
	public SecuredCache(int maxCacheSize, final String key) {
		storage = new LruCache(maxCacheSize) {
			@Override
			protected final int sizeOf(Object o0, Object o1) {
				return sizeOfWrapper((ByteArrayWrapper) o1);
			}

			// Size of an entry is the size of its decrypted collection.
			private int sizeOfWrapper(ByteArrayWrapper wrapper) {
				V arr = null;
				try {
					arr = serializer.fromBytes(cipher.decrypt(wrapper.getBytes()));
				} catch (SerializeException e) {
					CaughtExceptionManager.handleException(e);
				}
				return arr != null ? arr.sizeOf() : 0;
			}
		};

		this.cipher = new SecureUtility(key);
		this.serializer = new SerializeUtility<V>();
	}

	public V get(String key) {
		if (key == null) {
			return null;
		}

		final ByteArrayWrapper wrapper = storage.get(key);

		if (wrapper != null) {
			try {
				final byte[] bytes = cipher.decrypt(wrapper.getBytes());
				return serializer.fromBytes(bytes);
			} catch (SerializeException e) {
				CaughtExceptionManager.handleException(e);
				return null;
			}
		}

		return null;
	}

	/**
	 * Encrypts a collection and stores it using the <b>key</b>.
	 * @param key The key to obtain this entry. Cannot be null.
	 * @param collection The object to encrypt and store. Cannot be null.
	 * @throws NullPointerException If <b>key</b> or <b>collection</b> is null
	 */
	public void put(String key, V collection) {
		if (key == null || collection == null) throw new NullPointerException(decodeString(950615338, (short) (123 + 65 - 256), -118, (byte) 0, -421814446).intern());
		byte[] bytes = new byte[0];
		try {
			 bytes = serializer.toBytes(collection);
		} catch (SerializeException e) {
			CaughtExceptionManager.handleException(e);
		}

		if (bytes != null) {
			bytes = cipher.encrypt(bytes);

			ByteArrayWrapper wrapper = new ByteArrayWrapper(bytes);

			storage.put(key, wrapper);
		}
	}

	/**
	 * Removes the collection stored with the given key and returns it.
	 * @param key The key to remove. Cannot be null.
	 * @return The collection that was removed.
	 * @throws NullPointerException If <b>key</b> is null.
	 */
	public V remove(String key) {
		if (key == null) throw new NullPointerException(decodeString(950615338, (short) (123 + 65 - 256), -118, (byte) 0, -421814446).intern());

		V collection;
		byte[] bytes;

		final ByteArrayWrapper wrapper = storage.remove(key);
		if (wrapper == null) {
			return null;
		}

		try {
			bytes = cipher.decrypt(wrapper.getBytes());

			collection = serializer.fromBytes(bytes);

		} catch (SerializeException e) {
			CaughtExceptionManager.handleException(e);
			return null;
		}
		return collection;
	}

	/**
	 * The number of items in the cache.
	 * @return The amount of items stored.
	 */
	@Override
	public int size() {
		return storage.size();
	}

	/**
	 * Empties the entire cache.
	 */
	@Override
	public void clearAll() {
		storage.clearAll();
	}

	/**
	 * Decodes an obfuscated string from the lookup tables.
	 */
	private static String decodeString(int charSeed, short step, int lengthSeed, byte mask, int index) {
		StringBuilder result = new StringBuilder();
		int itemsApart = lengthSeed + kShift;
		boolean lengthFromTable = itemsApart == -1;

		if (lengthFromTable) {
			if (byteTable != null) {
				itemsApart = (byte) (byteTable[kOffset + index] + kShift);
			} else {
				itemsApart = (short) (shortTable[kOffset + index] + kShift);
			}
		}

		if (itemsApart > 0) {
			int position = index + itemsApart - 2 + kOffset + (lengthFromTable ? 1 : 0);
			char character = (char) (charSeed + charBase);
			result.append(character);

			for (int i = 1; i < itemsApart; i++) {
				if (byteTable != null) {
					character += (byte) (byteTable[position] + step) ^ mask;
				} else {
					character += (short) (shortTable[position] + step) ^ mask;
				}
				position--;
				result.append(character);
			}
		}

		return result.toString();

	}

	/** Lookup tables */
	private static int charBase = -950615231;
	private static int kShift = 117;
	private static int kOffset = 421814446;
	private static byte[] byteTable = {};
	private static short[] shortTable;
}
