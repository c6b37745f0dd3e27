/*
 * Declares a keyed store of IRestrictedFolderItem objects: put returns a String key, and items can
 * be peeked, removed, replaced or checked by key or by item. Separate key sets and oldest-key
 * queries exist for all items and for valid ones.
 */
package com.cysavan.camerapi.core.io;

import com.cysavan.camerapi.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.util.Set;

public interface IRestrictedFolder<T extends IRestrictedFolderItem> {
	String put(T item);
	T peek() throws SerializeException;
	T peek(String key) throws SerializeException;
	T remove();
	T remove(String key);
	T remove(T item);
	String replace(T item) throws FileNotFoundException, SerializeException;
	String replace(T item, String key) throws FileNotFoundException, SerializeException;
	boolean contains(String key);
	boolean contains(T item);
	Set<String> keysSet();
	Set<String> validKeysSet();
	String getOldestKey();
	String getOldestValidKey() throws SerializeException;
	void silentRemove();
	void silentRemove(String key);
	void silentRemove(T item);
}
