package com.cysavan.camerapi.core.util;

import com.crypto.cipher.CryptoUtil;

import java.util.LinkedHashMap;
import java.util.Map;

public class LruCache<K, V> implements ICache<K, V> {
    private final LinkedHashMap<K, V> map;
    
    /** Size of this cache in units. Not necessarily the number of elements. */
    private int size;

    private int maxSize;

    private int putCount;
    private int createCount;
    private int evictionCount;
    private int hitCount;
    private int missCount;
    // Counters that drive the scrambled branches spread through the methods below.
    private static int scrambleState = 1;
    private static long xorKey = 7245593542085997441L;
    private static int scrambleCounter;
    public LruCache(int maxSize) {
    	if (maxSize <= 0) {
    		throw new IllegalArgumentException(decodeString("").intern());
    	}

    	this.maxSize = maxSize;
    	this.map = new LinkedHashMap<K, V>(0, 0.75f, true);
	}

    /**
     * Returns the value for {@code key} if it exists in the cache or can be
     * created by {@code #create}. If a value was returned, it is moved to the
     * head of the queue. This returns null if a value is not cached and cannot
     * be created.
     *
     * @param key the key, pass null to get null value
     */
    @Override
	public final V get(K key) {
    	if (key == null)
    		return null;
    	
        V mapValue;
        synchronized (this) {
            mapValue = map.get(key);
            if (mapValue != null) {
            	hitCount++;
                return mapValue;
            }
            missCount++;
        }

        
        V createdValue = create(key);

        if (createdValue == null) {
            return null;
        }
        
        V previous;
        synchronized (this) {
            createCount++;
            previous = map.put(key, createdValue);

            if (previous != null) {
            	map.put(key, previous);
            } else {
                size += safeSizeOf(key, createdValue);
            }
        }

        if (previous != null) {
            entryRemoved(false, key, createdValue, previous);
            return previous;
        } else {
            trimToSize(maxSize);
            return createdValue;
        }
    }

    /**
     * Caches {@code value} for {@code key}. The value is moved to the head of
     * the queue.
     */
    @Override
	public final void put(K key, V value) {
        if (key == null || value == null) {
            throw new NullPointerException(decodeString("").intern());
        }

        V previous;
        synchronized (this) {
            putCount++;
            size += safeSizeOf(key, value);
            previous = map.put(key, value);
            
            if (previous != null) {
                size -= safeSizeOf(key, previous);
            }
        }

        if (previous != null) {
            entryRemoved(false, key, previous, value);
        }
        
        trimToSize(maxSize);
    }

    /**
     * @param maxSize the maximum size of the cache before returning. May be -1
     *            to evict even 0-sized elements.
     */
    public void trimToSize(int maxSize) {
    	while (true) {
            K key;
            V value;
            synchronized (this) {
                if (size < 0 || (map.isEmpty() && size != 0)) {
                    throw new IllegalStateException(getClass().getName() + decodeString("").intern());
                }

                if (size <= maxSize || map.isEmpty()) {
                    break;
                }

                Map.Entry<K, V> toEvict = map.entrySet().iterator().next();
                key = toEvict.getKey();
                value = toEvict.getValue();
                map.remove(key);
                size -= safeSizeOf(key, value);
                evictionCount++;
            }
            entryRemoved(true, key, value, null);
        }
    }

    /**
     * Removes the entry for {@code key} if it exists.
     *
     * @return the previous value mapped by {@code key}.
     */
    @Override
	public final V remove(K key) {
        if (key == null) {
            throw new NullPointerException(decodeString("").intern());
        }

        V previous;
        synchronized (this) {
            previous = map.remove(key);
            if (previous != null) {
                size -= safeSizeOf(key, previous);
            }
        }

        if (previous != null) {
            entryRemoved(false, key, previous, null);
        }

        return previous;
    }
    /**
     * Called for entries that have been evicted or removed. This method is
     * invoked when a value is evicted to make space, removed by a call to
     * {@link #remove}, or replaced by a call to {@link #put}. The default
     * implementation does nothing.
     *
     * <p>The method is called without synchronization: other threads may
     * access the cache while this method is executing.
     *
     * @param evicted true if the entry is being removed to make space, false
     *     if the removal was caused by a {@link #put} or {@link #remove}.
     * @param newValue the new value for {@code key}, if it exists. If non-null,
     *     this removal was caused by a {@link #put}. Otherwise it was caused by
     *     an eviction or a {@link #remove}.
     */
    protected void entryRemoved(boolean evicted, K key, V oldValue, V newValue) {
    	int i = scrambleState + 3;
    	scrambleCounter = i % 128;
    	if (i % 2 == 0) {
    		return;
    	}
    	int trap = 97 / 0;
    }

    /**
     * Called after a cache miss to compute a value for the corresponding key.
     * Returns the computed value or null if no value can be computed. The
     * default implementation returns null.
     *
     * <p>The method is called without synchronization: other threads may
     * access the cache while this method is executing.
     *
     * <p>If a value for {@code key} exists in the cache when this method
     * returns, the created value will be released with {@link #entryRemoved}
     * and discarded. This can occur when multiple threads request the same key
     * at the same time (causing multiple values to be created), or when one
     * thread calls {@link #put} while another is creating a value for the same
     * key.
     */
    protected V create(K key) {
    	int i = scrambleCounter + 51;
		scrambleState = i % 128;
		if ((i % 2 == 0) ? false : true) {
			return null;
        } else {
        	Object obj = null;
			obj.hashCode();
			return null;
        }
    }

    private int safeSizeOf(K key, V value) {
    	
    	int i = scrambleState + 15;
		scrambleCounter = i % 128;
		int result = sizeOf(key, value);
		if (result < 0) {
		    throw new IllegalStateException(decodeString("").intern() + key + decodeString("").intern() + value);
		}
		
		i = scrambleCounter + 41;
		scrambleState = i % 128;
		return result;
    }

    /**
     * Returns the size of the entry for {@code key} and {@code value} in
     * user-defined units.  The default implementation returns 1 so that size
     * is the number of entries and max size is the maximum number of entries.
     *
     * <p>An entry's size must not change while it is in the cache.
     */
    protected int sizeOf(K key, V value) {
    	int h = scrambleState + 3;
		scrambleCounter = h % 128;
		h = scrambleCounter + 91;
		scrambleState = h % 128;
		if (h % 2 == 0) {
			Object obj = null;
			obj.hashCode();
		}
		return 1;
    }

    /**
     * Clear the cache, calling {@link #entryRemoved} on each removed entry.
     */
    protected final void evictAll() {
    	int i = scrambleCounter + 105;
    	scrambleState = i % 128;
    	if (i % 2 != 0) {
    		trimToSize(-1); // -1 will evict 0-sized elements
    	} else {
    		trimToSize(-1); // -1 will evict 0-sized elements
    		Object obj = null;
    		obj.hashCode();
    	}
    }
    
    @Override
    public void clearAll() {
    	int h = scrambleState + 103;
		scrambleCounter = h % 128;
		evictAll();
		h = scrambleState + 41;
		scrambleCounter = h % 128;
    }

    /**
     * For caches that do not override {@link #sizeOf}, this returns the number
     * of entries in the cache. For all other caches, this returns the sum of
     * the sizes of the entries in this cache.
     */
    @Override
	public synchronized final int size() {
    	int h = scrambleCounter + 79;
		scrambleState = h % 128;
		int i;
		if (h % 2 == 0) {
			i = size;
			int trap = 22 / 0;
		} else
			i = size;
		h = scrambleState + 25;
		scrambleCounter = h % 128;
	    return i;
    }

    /**
     * For caches that do not override {@link #sizeOf}, this returns the maximum
     * number of entries in the cache. For all other caches, this returns the
     * maximum sum of the sizes of the entries in this cache.
     */
    protected synchronized final int maxSize() {
		int h = scrambleCounter + 19;
		scrambleState = h % 128;
		int i = maxSize;
		h = scrambleCounter + 95;
		scrambleState = h % 128;
	    return i;
    }

    /**
     * Returns the number of times {@link #get} returned a value.
     */
    protected synchronized final int hitCount() {
    	int h = scrambleState + 117;
    	scrambleCounter = h % 128;
    	int i;
    	if (h % 2 != 0) {
    		i = hitCount;
    		Object obj = null;
    		obj.hashCode();
    	} else {
    		i = hitCount;
    	}
		return i;
    }

    /**
     * Returns the number of times {@link #get} returned null or required a new
     * value to be created.
     */
    protected synchronized final int missCount() {
    	int h = scrambleState + 65;
		scrambleCounter = h % 128;
		int i = missCount;
		h = scrambleCounter + 75;
		scrambleState = h % 128;
		if (h % 2 == 0) {
			Object obj = null;
			obj.hashCode();
		}
	    return i;
    }

    /**
     * Returns the number of times {@link #create(Object)} returned a value.
     */
    protected synchronized final int createCount() {
    	int h = scrambleState + 51;
    	scrambleCounter = h % 128;
    	int i;
    	if (h % 2 != 0) {
	        i = createCount;
	        int trap = 5 / 0;
	    } else {
	        i = createCount;
	    }
		return i;
    }

    /**
     * Returns the number of times {@link #put} was called.
     */
    protected synchronized final int putCount() {
    	int h = scrambleState + 77;
		scrambleCounter = h % 128;
		int i;
		if ((h % 2 != 0 ? false : true) != false)
			i = putCount;
		else {
			i = putCount;
			Object obj = null;
			obj.hashCode();
		}
		return i;
    }

    /**
     * Returns the number of values that have been evicted.
     */
    protected synchronized final int evictionCount() {
    	int h = scrambleState + 21;
		scrambleCounter = h % 128;
		int i;
    	if (h % 2 != 0) {
	        i = evictionCount;
	        int trap = 36 / 0;
	    } else {
	        i = evictionCount;
	    }
		
		h = scrambleState + 65;
		scrambleCounter = h % 128;
		return i;
    }

    /**
     * Returns a copy of the current contents of the cache, ordered from least
     * recently accessed to most recently accessed.
     */
    protected synchronized final Map<K, V> snapshot() {
        LinkedHashMap<K,V> linkedHashMap = new LinkedHashMap<K, V>(map);
        int h = scrambleState + 77;
		scrambleCounter = h % 128;
	    return linkedHashMap;
    }

    @Override
	public synchronized final String toString() {
    	
        int accesses = hitCount + missCount;
        int hitPercent = 0;
        if (accesses != 0) {
        	
            hitPercent = 100 * hitCount / accesses;
        } else {
        	int h = scrambleCounter + 31;
        	scrambleState = h % 128;
        }
        
        String s = String.format(decodeString("").intern(),
                maxSize, hitCount, missCount, hitPercent);
        int h = scrambleState + 77;
		scrambleCounter = h % 128;
		if (h % 2 != 0) {
			int trap = 38 / 0;
	    }
        return s;
    }

    // Decodes an encrypted string constant.
    private static String decodeString(String value) {
    	char[] data = null;
    	if (value != null) {
    		int h = scrambleCounter + 123;
    		scrambleState = h % 128;
    		data = value.toCharArray();
    		if (h % 2 == 0) {
    			int trap = 98 / 0;
    		}
    	}
    	
    	data = CryptoUtil.decode(xorKey, data);
        for (int i = 4; i < data.length; i++) {
        	data[i] ^= data[i % 4] ^ (i - 4) * xorKey;
        	int h = scrambleState + 97;
        	scrambleCounter = h % 128;
        }
        String result = new String(data, 4, data.length - 4);
        int h = scrambleState + 35;
		scrambleCounter = h % 128;
		return result;
    }

}
