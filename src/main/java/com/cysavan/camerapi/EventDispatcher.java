/*
 * Finds the NodeMatch for a package, version and orientation, and caches the per-package result.
 * On a cache miss, findEntry asks the EventState provider for the package's matches and keeps
 * those that pass the version check. It indexes them by orientation and stores that map in a
 * 20-entry LRU cache, and setProvider swaps the provider and clears the cache. Lookups prefer the
 * exact orientation and fall back to the entry stored under -1. The static decode builds strings
 * from encodedChars, which is loaded once at class initialization, and like findEntry it advances
 * the shared static counters.
 */
package com.cysavan.camerapi;

import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.log.ILogger;
import com.cysavan.camerapi.core.util.LruCache;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

final class EventDispatcher {
	private static long cipherKey = -1700594261017044141L;
	private static int cycleCounter = 1;
	private static int cycleIndex;
	private static char[] encodedChars;
	/**
	 * Maps a package name to an orientation-keyed map. findEntry stores only maps that hold at
	 * least one entry.
	 */
	private LruCache<String, Map<Integer, NodeMatch>> cache = null;
	private final ILogger logger = new LogcatLogger(getClass().getSimpleName());
	private EventState provider = null;

	static {
		try {
			// Reads 836 chars from the bytes, two bytes per char in the buffer's default
			// big-endian order.
			char[] chars = new char[836];
			ByteBuffer.wrap(""
					.getBytes("ISO-8859-1")).asCharBuffer().get(chars, 0, 836);
			encodedChars = chars;
		} catch (Throwable undeclared) {
			throw rethrow(undeclared);
		}
	}

	EventDispatcher(EventState provider)
	{
		this.provider = provider;
		this.cache = new LruCache<>(20);
	}

	final void setProvider(EventState provider)
	{
		int step = cycleCounter + 105;
		cycleIndex = step % 128;
		int parity = step % 2;
		decode(0, '\0', 46).intern();
		this.provider = provider;
		// Clearing is needed because the cached maps came from the old provider and would
		// otherwise still be returned by later lookups.
		if ((this.cache != null ? 74 : 91) != 91) {
			int next = cycleCounter + 49;
			cycleIndex = next % 128;
			if (next % 2 == 0) {
				this.cache.clearAll();
			} else {
				this.cache.clearAll();
				int length = ((Object[]) null).length;
			}
		}
		int last = cycleCounter + 115;
		cycleIndex = last % 128;
		int lastParity = last % 2;
	}

	final NodeMatch findEntry(String packageName, String version, int orientation)
	{
		try
		{
			// decoded messages are discarded
			Map<Integer, NodeMatch> entries = this.cache.get(packageName);
			if (entries != null) {
				decode(46, '\ued0f', 36).intern();
			} else {
				decode(82, '\u09ad', 56).intern();
			}
			// A cached non-empty map is reused. A miss or an empty map is rebuilt from the
			// provider.
			if ((entries != null ? 21 : 42) != 42 && entries.size() != 0)
			{
				decode(301, '\u5cfa', 82).intern();
			}
			else
			{
				entries = new HashMap<>();
				List<NodeMatch> matchingEntries = this.provider.findByPackage(packageName);
				int present = 1;
				// A null provider result makes the method return null without caching, so the
				// provider is asked again on the next call.
				if (matchingEntries == null)
				{
					decode(775, '\0', 61).intern();
					entries = null;
				}
				else
				{
					decode(524, '\0', 47).intern();
					List<NodeMatch> eligibleEntries = new ArrayList<>();
					Iterator<NodeMatch> iterator = matchingEntries.iterator();
					while (true)
					{
						if ((iterator.hasNext() ? 44 : 24) != 44)
						{
							decode(571, '\0', 50).intern();
							if ((eligibleEntries.size() > 0 ? 1 : 0) != 0)
							{
								for (NodeMatch entry : eligibleEntries)
								{
									decode(621, '\u26c9', 35).intern();
									// Keyed by orientation, so when two eligible entries share an
									// orientation, the later one stays in the map.
									entries.put(entry.getOrientation(), entry);
								}
								decode(656, '\ufb83', 46).intern();
								break;
							}
							decode(702, '\uf384', 73).intern();
							entries = null;
							break;
						}
						int step = cycleCounter + 27;
						cycleIndex = step % 128;
						int parity = step % 2;
						NodeMatch entry = iterator.next();
						// Only entries for which isVersionAtLeast(version) returns true are kept.
						if (entry.isVersionAtLeast(version))
						{
							int addStep = cycleIndex + 15;
							cycleCounter = addStep % 128;
							if (addStep % 2 != 0) {
								eligibleEntries.add(entry);
							} else {
								eligibleEntries.add(entry);
								int trap = 14 / 0;
							}
						}
						int nextStep = cycleCounter + 43;
						cycleIndex = nextStep % 128;
						int nextParity = nextStep % 2;
					}
				}
				if ((entries != null ? 0 : 1) != 1) {
					decode(138, '\0', 36).intern();
				} else {
					decode(174, '\u5a50', 59).intern();
				}
				if ((entries == null ? 0 : present) == 0)
				{
					decode(233, '\0', 68).intern();
					return null;
				}
				// Reached only when at least one entry passed the version check.
				this.cache.put(packageName, entries);
			}
			decode(383, '\u62d9', 36).intern();
			decode(419, '\uee5f', 35).intern();
			boolean hasOrientation = false;
			// An orientation of -1 skips the exact lookup and goes straight to the fallback. A
			// value such as 90 with no key 90 also ends up at key -1.
			if (orientation != -1)
			{
				int step = cycleIndex + 43;
				cycleCounter = step % 128;
				if (step % 2 != 0) {
					hasOrientation = (entries.containsKey(Integer.valueOf(orientation)) ? 26 : 29) == 26;
				} else {
					boolean containsKey = entries.containsKey(orientation);
					((EventDispatcher) null).superHashCode();
					hasOrientation = (containsKey ? 34 : 65) == 34;
				}
			}
			NodeMatch entry;
			if (hasOrientation) {
				entry = entries.get(orientation);
			} else {
				// fall back to the entry registered for any orientation
				entry = entries.get(-1);
			}
			if (entry != null) {
				decode(454, '\ua4d3', 37).intern();
			} else {
				decode(491, '\u61b0', 33).intern();
			}
			// Null when neither the requested orientation nor -1 is in the map.
			return entry;
		}
		catch (Exception e)
		{
			// Exceptions are reported through ExceptionManager, and the caller then gets null,
			// just as on a miss.
			ExceptionManager.handleCaughtException(e, SDKSection.A
					.getValue());
		}
		return null;
	}

	// decodes a slice of the encoded character table
	private static String decode(int offset, char key, int length) {
		char[] result = new char[length];
		int step = cycleIndex + 95;
		cycleCounter = step % 128;
		int index = 0;
		while ((index < length ? 20 : 66) != 66) {
			int next = cycleCounter + 47;
			cycleIndex = next % 128;
			if ((next % 2 != 0 ? 0 : 1) != 1) {
				result[index] = (char) (int) (encodedChars[offset >>> index] % (index / cipherKey) * key);
				index += 66;
				continue;
			}
			// Each output char is the char at offset + index XORed with index * cipherKey and with
			// key, then cut to 16 bits. At index 0 only key changes it.
			result[index] = (char) (int) (encodedChars[offset + index] ^ index * cipherKey ^ key);
			index++;
		}
		return new String(result);
	}

	/**
	 * Rethrows the Throwable unchanged, which lets the static initializer pass on checked
	 * exceptions that it cannot declare.
	 */
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
		throw (T) thrown;
	}

	private int superHashCode() {
		return super.hashCode();
	}
}
