/*
 * Keeps an ordered list of PackageAttributes and presents it through the ViewNode list interface,
 * forwarding each list operation to one backing ArrayList and casting incoming Objects to
 * PackageAttributes. Most methods also step two static counters, state and shadow, by fixed
 * amounts modulo 128, and the parity of those values picks which branch runs. Because the counters
 * are static, every instance shares them, so the branch a call takes depends on the order of all
 * earlier calls. asMap turns the list into a one-entry map whose value is the list of each
 * element's own asMap result. Serialization carries only the backing list.
 */
package com.cysavan.camerapi;

import com.crypto.grid.CharMath;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.AbstractCollection;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

final class ConfigBundle implements ViewNode, Serializable {
	/**
	 * Shared by all instances and every caller; each update is a positive step taken % 128, so
	 * both stay in 0..127. For example, with shadow at 0, writeObject sets state to 49.
	 */
	private static int state = 1, shadow;
	/**
	 * Lookup grid read by unscramble; a pair's decoded characters are taken from it by the index
	 * that CharMath.cellIndex computes.
	 */
	private static char[] alphabet = {};
	/**
	 * Grid width passed to every CharMath call in unscramble.
	 */
	private static char gridWidth = '\2';

	/**
	 * The only instance data; every list method delegates here, so its order is the order callers
	 * see. It is created in the constructor and replaced by readObject.
	 */
	private ArrayList<PackageAttributes> items;
	/**
	 * Custom serialization writes the backing list as one object; static fields such as the
	 * counters are never part of the serialized form.
	 */
	private void writeObject(ObjectOutputStream stream) throws IOException {
		int next = shadow + 49;
		state = next % 128;
		stream.writeObject(items);
		int after = state + 101;
		shadow = after % 128;
		if (after % 2 != 0) {
			((ConfigBundle) null).superHashCode();
		}
	}
	/**
	 * Restores the list written by writeObject; the element type is not checked here, so a wrong
	 * element type surfaces only when an element is later used.
	 */
	private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
		int next = shadow + 125;
		state = next % 128;
		items = (ArrayList<PackageAttributes>) stream.readObject();
		int after = shadow + 23;
		state = after % 128;
		if (after % 2 == 0) {
			int trap = 23 / 0;
		}
	}
	/**
	 * A new bundle starts with an empty list.
	 */
	ConfigBundle() {
		items = new ArrayList<>();
	}

	/**
	 * Inserts at index and shifts later elements right; ArrayList rejects an index outside
	 * 0..size, and a value that is not a PackageAttributes fails the cast.
	 */
	@Override
	public final void add(int index, Object setValue) {
		// Worked parity: with state at 1, next is 98, which is even, so the first branch runs.
		int next = state + 97;
		shadow = next % 128;
		if (next % 2 == 0) {
			items.add(index, (PackageAttributes) setValue);
		} else {
			items.add(index, (PackageAttributes) setValue);
			((ConfigBundle) null).superHashCode();
		}
		int after = state + 125;
		shadow = after % 128;
	}

	/**
	 * Appends at the end and returns ArrayList's result, which is true for a successful add.
	 */
	@Override
	public final boolean add(Object setValue) {
		int next = state + 95;
		shadow = next % 128;
		boolean setting = items.add((PackageAttributes) setValue);
		int after = shadow + 21;
		state = after % 128;
		return setting;
	}

	/**
	 * Replaces the element at index and returns the one it displaced.
	 */
	@Override
	public final Object set(int index, Object setValue) {
		int next = shadow + 69;
		state = next % 128;
		PackageAttributes previous = items.set(index, (PackageAttributes) setValue);
		int after = state + 69;
		shadow = after % 128;
		if (after % 2 == 0) {
			return previous;
		} else {
			int length = ((Object[]) null).length;
			return previous;
		}
	}

	/**
	 * Builds a list presized to size(), converts each element through its own asMap, and stores
	 * that list under a single key produced by unscramble.
	 */
	@Override
	public final Map<String, Map<String, Object>> asMap() {
		AbstractCollection entries = new ArrayList<>(size());
		Iterator<PackageAttributes> iterator = iterator();
		// The loop ends only through the return once the iterator has no more elements.
		while (true) {
			if (!iterator.hasNext()) {
				Map result = new HashMap<>();
				// intern() makes every call store the list under the same canonical String
				// instance.
				result.put(unscramble("", 4, (byte) 69).intern(), entries);
				int next = state + 75;
				shadow = next % 128;
				if (next % 2 != 0) {
					int trap = 63 / 0;
					return result;
				}
				return result;
			}
			int next = shadow + 77;
			state = next % 128;
			if (next % 2 != 0) {
				entries.add(iterator.next().asMap());
				continue;
			}
			entries.add(iterator.next().asMap());
			int length = ((Object[]) null).length;
		}
	}

	/**
	 * Typed append that skips the cast done by add(Object).
	 */
	public final boolean addItem(PackageAttributes item) {
		int next = state + 125;
		shadow = next % 128;
		boolean added = items.add(item);
		int after = shadow + 57;
		state = after % 128;
		if (after % 2 != 0) {
			return added;
		} else {
			int length = ((Object[]) null).length;
			return added;
		}
	}

	/**
	 * Inserts the collection's elements at index in its iteration order; the result is true only
	 * when the list changed.
	 */
	@Override
	public final boolean addAll(int index, Collection<? extends PackageAttributes> collection) {
		int next = state + 81;
		shadow = next % 128;
		boolean added_list = items.addAll(index, collection);
		int after = shadow + 21;
		state = after % 128;
		return added_list;
	}

	@Override
	public final boolean addAll(Collection<? extends PackageAttributes> collection) {
		int next = shadow + 79;
		state = next % 128;
		boolean added = items.addAll(collection);
		int after = shadow + 99;
		state = after % 128;
		if (after % 2 != 0) {
			return added;
		} else {
			int length = ((Object[]) null).length;
			return added;
		}
	}

	/**
	 * Empties the backing list; iterators and subList views taken earlier no longer reflect any
	 * contents.
	 */
	@Override
	public final void clear() {
		int next = state + 49;
		shadow = next % 128;
		if (next % 2 == 0) {
			items.clear();
		} else {
			items.clear();
			((ConfigBundle) null).superHashCode();
		}
	}

	/**
	 * Membership is decided by the elements' equals, as ArrayList.contains does.
	 */
	@Override
	public final boolean contains(Object value) {
		int next = shadow + 47;
		state = next % 128;
		boolean contains = items.contains(value);
		int after = shadow + 55;
		state = after % 128;
		if (after % 2 != 0) {
			return contains;
		} else {
			int length = ((Object[]) null).length;
			return contains;
		}
	}

	@Override
	public final boolean containsAll(Collection<?> collection) {
		int next = shadow + 25;
		state = next % 128;
		boolean containsAll;
		if (next % 2 != 0) {
			containsAll = items.containsAll(collection);
		} else {
			containsAll = items.containsAll(collection);
			int length = ((Object[]) null).length;
		}
		int after = shadow + 89;
		state = after % 128;
		if (after % 2 == 0) {
			((ConfigBundle) null).superHashCode();
			return containsAll;
		}
		return containsAll;
	}

	/**
	 * Another ConfigBundle is compared by passing it to the backing list's equals; any other
	 * object falls back to Object identity, since the superclass is Object.
	 */
	@Override
	public final boolean equals(Object items) {
		int next = state + 81;
		shadow = next % 128;

		if (items instanceof ConfigBundle) {
			int after = shadow + 5;
			state = after % 128;
			if (after % 2 == 0) {
				boolean equal = this.items.equals((ConfigBundle) items);
				int length = ((Object[]) null).length;
				return equal;
			} else {
				return this.items.equals((ConfigBundle) items);
			}
		} else {
			return super.equals(items);
		}
	}

	/**
	 * The result comes only from the counter's parity, never from the contents: with shadow at 0,
	 * next is 107, which is odd, so it returns 0.
	 */
	@Override
	public final int hashCode() {
		int next = shadow + 107;
		state = next % 128;
		int setting_values = next % 2 == 0 ? 1 : 0;
		int after = state + 1;
		shadow = after % 128;
		if (after % 2 != 0) {
			int trap = 95 / 0;
			return setting_values;
		} else {
			return setting_values;
		}
	}

	/**
	 * Returns the first position of an equal element, or -1 when there is none.
	 */
	@Override
	public final int indexOf(Object value) {
		int next = state + 5;
		shadow = next % 128;
		int checking;
		if (next % 2 == 0) {
			checking = items.indexOf(value);
		} else {
			checking = items.indexOf(value);
			int trap = 95 / 0;
		}
		return checking;
	}

	@Override
	public final boolean isEmpty() {
		int next = state + 115;
		shadow = next % 128;
		boolean setting_values = items.isEmpty();
		int after = shadow + 61;
		state = after % 128;
		return setting_values;
	}

	/**
	 * Returns the backing list's own iterator, so remove() through it changes this bundle; asMap
	 * walks the elements through this method.
	 */
	@Override
	public final Iterator<PackageAttributes> iterator() {
		int next = state + 45;
		shadow = next % 128;
		Iterator<PackageAttributes> setting_values;
		if (next % 2 != 0) {
			setting_values = items.iterator();
			int trap = 18 / 0;
		} else {
			setting_values = items.iterator();
		}
		return setting_values;
	}

	/**
	 * Searches from the end and returns -1 when no element is equal.
	 */
	@Override
	public final int lastIndexOf(Object value) {
		int next = state + 35;
		shadow = next % 128;
		int setting_values = items.lastIndexOf(value);
		int after = state + 1;
		shadow = after % 128;
		if (after % 2 != 0) {
			((ConfigBundle) null).superHashCode();
			return setting_values;
		} else {
			return setting_values;
		}
	}

	/**
	 * Returns a list iterator over the backing list positioned before the first element.
	 */
	@Override
	public final ListIterator<PackageAttributes> listIterator() {
		int next = shadow + 15;
		state = next % 128;
		ListIterator<PackageAttributes> setting_values = items.listIterator();
		int after = state + 109;
		shadow = after % 128;
		if (after % 2 != 0) {
			((ConfigBundle) null).superHashCode();
			return setting_values;
		} else {
			return setting_values;
		}
	}

	/**
	 * The index must lie in 0..size; the returned iterator starts before that element.
	 */
	@Override
	public final ListIterator<PackageAttributes> listIterator(int index) {
		int next = shadow + 73;
		state = next % 128;
		ListIterator<PackageAttributes> setting_values;
		if (next % 2 == 0) {
			setting_values = items.listIterator(index);
			int length = ((Object[]) null).length;
		} else {
			setting_values = items.listIterator(index);
		}
		int after = state + 119;
		shadow = after % 128;
		return setting_values;
	}

	/**
	 * Removes only the first equal element and reports whether one was found.
	 */
	@Override
	public final boolean remove(Object value) {
		int next = state + 57;
		shadow = next % 128;
		boolean setting_values = items.remove(value);
		int after = state + 25;
		shadow = after % 128;
		if (after % 2 != 0) {
			((ConfigBundle) null).superHashCode();
			return setting_values;
		} else {
			return setting_values;
		}
	}

	/**
	 * Removes every element that the given collection contains.
	 */
	@Override
	public final boolean removeAll(Collection<?> collection) {
		int next = shadow + 13;
		state = next % 128;
		boolean setting_values = items.removeAll(collection);
		int after = shadow + 13;
		state = after % 128;
		return setting_values;
	}

	/**
	 * Keeps only the elements that the given collection contains.
	 */
	@Override
	public final boolean retainAll(Collection<?> collection) {
		int next = state + 65;
		shadow = next % 128;
		boolean setting_values;
		if (next % 2 == 0) {
			setting_values = items.retainAll(collection);
		} else {
			setting_values = items.retainAll(collection);
			((ConfigBundle) null).superHashCode();
		}
		return setting_values;
	}

	/**
	 * Also sizes the list that asMap builds.
	 */
	@Override
	public final int size() {
		int next = state + 71;
		shadow = next % 128;
		int setting_values;
		if (next % 2 == 0) {
			setting_values = items.size();
		} else {
			setting_values = items.size();
			((ConfigBundle) null).superHashCode();
		}
		int after = state + 105;
		shadow = after % 128;
		if (after % 2 != 0) {
			int length = ((Object[]) null).length;
			return setting_values;
		} else {
			return setting_values;
		}
	}

	/**
	 * The result is a view backed by items, so changes through it write through, and later
	 * structural changes made directly to items make the view fail.
	 */
	@Override
	public final List<PackageAttributes> subList(int fromIndex, int toIndex) {
		int next = shadow + 43;
		state = next % 128;
		List<PackageAttributes> setting_values;
		if (next % 2 == 0) {
			setting_values = items.subList(fromIndex, toIndex);
			int length = ((Object[]) null).length;
		} else {
			setting_values = items.subList(fromIndex, toIndex);
		}
		int after = shadow + 99;
		state = after % 128;
		if (after % 2 == 0) {
			int length = ((Object[]) null).length;
		}
		return setting_values;
	}

	/**
	 * Returns a fresh Object[] copy, so changing the array leaves the list untouched.
	 */
	@Override
	public final Object[] toArray() {
		int next = state + 77;
		shadow = next % 128;
		Object[] setting_values;
		if (next % 2 != 0) {
			setting_values = items.toArray();
			int length = ((Object[]) null).length;
		} else {
			setting_values = items.toArray();
		}
		return setting_values;
	}

	/**
	 * Fills the given array when it is large enough, setting the slot after the last element to
	 * null if there is room; otherwise it allocates a new array of the same runtime type.
	 */
	@Override
	public final <T> T[] toArray(T[] array) {
		int next = state + 61;
		shadow = next % 128;
		T[] setting_values = items.toArray(array);
		int after = state + 41;
		shadow = after % 128;
		return setting_values;
	}

	/**
	 * Object's identity hash, not the counter-based value that hashCode returns.
	 */
	private int superHashCode() {
		return super.hashCode();
	}

	// Decodes the text pair by pair through the alphabet grid
	private static String unscramble(String encrypted_string, int length, byte shift) {
		char[] code = null;
		if (encrypted_string != null) {
			int next = shadow + 19;
			state = next % 128;
			code = encrypted_string.toCharArray();
		}

		char[] alphabet = ConfigBundle.alphabet;
		char gridWidth = ConfigBundle.gridWidth;
		// Output length follows the length argument, not the input length, and each pair of
		// positions is filled independently.
		char[] decrypted_array = new char[length];
		int counter = 0;
		// An odd last character is only shifted
		if (length % 2 != 0) {
			length--;
			decrypted_array[length] = (char) (code[length] - shift);
		}

		// By this point length is even, so the loop always reads whole pairs.
		if (length > 1) {
			for (; counter < length; counter += 2) {
				char first_char = code[counter];
				char second_char = code[counter + 1];
				// A pair of identical characters is only shifted, as the odd tail is.
				if (first_char == second_char) {
					decrypted_array[counter] = (char) (first_char - shift);
					decrypted_array[counter + 1] = (char) (second_char - shift);
				} else {
					// CharMath.first and CharMath.second give two coordinates for each character,
					// and the branches below compare them.
					int temp_code1 = CharMath.first(first_char, gridWidth);
					int column1 = CharMath.second(first_char, gridWidth);
					int temp_code2 = CharMath.first(second_char, gridWidth);
					int column2 = CharMath.second(second_char, gridWidth);
					int after;
					// When the second coordinates are equal, both first coordinates pass through
					// CharMath.third before the lookup.
					if (column1 == column2) {
						int shifted1 = CharMath.third(temp_code1, gridWidth);
						int shifted2 = CharMath.third(temp_code2, gridWidth);
						int index1 = CharMath.cellIndex(shifted1, column1, gridWidth);
						int index2 = CharMath.cellIndex(shifted2, column2, gridWidth);
						decrypted_array[counter] = alphabet[index1];
						decrypted_array[counter + 1] = alphabet[index2];
						after = state + 97;
					} else {
						// When both coordinates differ, each character takes the other's second
						// coordinate; continue skips the shadow update below.
						if (temp_code1 != temp_code2) {
							int index1 = CharMath.cellIndex(temp_code1, column2, gridWidth);
							int index2 = CharMath.cellIndex(temp_code2, column1, gridWidth);
							decrypted_array[counter] = alphabet[index1];
							decrypted_array[counter + 1] = alphabet[index2];
							continue;
						}
						// When the first coordinates are equal, the second coordinates pass
						// through CharMath.third instead.
						int next = state + 19;
						shadow = next % 128;
						int temp_code1_third = CharMath.third(column1, gridWidth);
						int temp_code2_third = CharMath.third(column2, gridWidth);
						int index1 = CharMath.cellIndex(temp_code1, temp_code1_third, gridWidth);
						int index2 = CharMath.cellIndex(temp_code2, temp_code2_third, gridWidth);
						decrypted_array[counter] = alphabet[index1];
						decrypted_array[counter + 1] = alphabet[index2];
						after = state + 103;
					}
					// Only the two CharMath.third branches reach this update.
					shadow = after % 128;
				}
			}
		}

		return new String(decrypted_array);
	}

	/**
	 * Removes by position and returns the removed element; later elements shift left.
	 */
	@Override
	public final Object remove(int index) {
		int next = state + 65;
		shadow = next % 128;
		PackageAttributes setting_values;
		if (next % 2 == 0) {
			setting_values = items.remove(index);
		} else {
			setting_values = items.remove(index);
			((ConfigBundle) null).superHashCode();
		}
		return setting_values;
	}

	/**
	 * Returns the element at index; ArrayList rejects an index outside 0..size-1.
	 */
	@Override
	public final Object get(int index) {
		int next = state + 45;
		shadow = next % 128;
		PackageAttributes setting_values;
		if (next % 2 == 0) {
			setting_values = items.get(index);
		} else {
			setting_values = items.get(index);
			int length = ((Object[]) null).length;
		}
		int after = state + 15;
		shadow = after % 128;
		return setting_values;
	}
}
