/*
 * Wraps an ArrayList of ExportableItem and forwards most list operations to it, casting incoming
 * Objects to ExportableItem in add and set, so a value of another type fails with
 * ClassCastException before the list changes. Around each forwarded call, a method updates two
 * static counters, stateA and stateB, which every instance shares: it stores one counter plus a
 * constant, reduced modulo 128, into the other, and the parity of that sum picks a switch branch.
 * asMap turns each element into its own map and files the resulting list under one key produced by
 * decryptString. Serialization writes and reads only the backing list, through writeObject and
 * readObject.
 */
package com.cysavan.camerapi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.Map;

final class ItemList2 implements ViewNode, Serializable {
    
    /**
     * Backing store for every element operation; it is not final because readObject replaces it
     * with the deserialized list.
     */
    private ArrayList<ExportableItem> items = new ArrayList<>();
    
    /**
     * Inserts at index after the cast. ArrayList.add(index, ...) throws IndexOutOfBoundsException
     * when index is negative or greater than size(), so inserting at index == size() appends.
     */
    @Override public final void add(int index, Object ex) {
        // With the initial stateB of 0 this is 15, so stateA becomes 15. Both switch arms are
        // empty, so here the parity matters only through the counter update.
        int value0 = stateB+15;
        stateA = value0 % 128;
        switch (value0 % 2)
        {
            case 0:
                
            default:
        }
        ExportableItem item = (ExportableItem)ex;
        items.add(index, item);
        // With stateB at 0 the sum 91 is odd, so 78 is chosen and the method returns normally.
        int value = stateB+91;
        stateA = value % 128;
        switch (value % 2 == 0 ? 30 : 78)
        {
            case 78:
                return;
            default:
                // dead code
                int num = 37 / 0;
        }
    }
    /**
     * Appends after the cast. The flag returned is whatever ArrayList.add reports.
     */
    @Override public final boolean add(Object ex) {
        ExportableItem item;
        boolean result;
        // From the initial stateA of 1, 1 + 93 = 94 is even, so the selector is 1 and the plain
        // append arm runs.
        int value = stateA+93;
        stateB = value % 128;
        switch (value % 2 != 0 ? 0 : 1) {
            case 1:
                item =  (ExportableItem)ex;
                result = items.add(item);
                break;
            default:
                // dead code
                item = (ExportableItem)ex;
                result = items.add(item);
                try {
                    ((ItemList2) null).superHashCode();
                } catch (Throwable th) {
                    throw th;
                }
        }
        // Continuing that example, stateB is 94, so 94 + 43 = 137, which is odd; 85 is chosen and
        // the result returned, and stateA becomes 137 % 128 = 9.
        value = stateB+43;
        stateA = value % 128;
        switch (value % 2 == 0 ? 78 : 85)
        {
            case 85:
                return result;
            default:
                // dead code
                value = 69 / 0;
                return result;
        }
    }
    /**
     * Replaces the element at index and returns the displaced one as Object. The cast happens
     * before items.set, so a value of the wrong type leaves the list untouched.
     */
    @Override public final Object set(int index, Object ex) {
        int value0 = stateB+15;
        stateA = value0 % 128;
        switch (value0 % 2)
        {
            case 0:
                
            default:
        }
        ExportableItem val0 = (ExportableItem)ex;
        ExportableItem val = items.set(index, val0);
        value0 = stateA+17;
        stateB = value0 % 128;
        switch (value0 % 2)
        {
            case 0:
                
            default:
        }
        return val;
    }
    
    /**
     * Builds a one-entry map whose value is a list of each element's own asMap result, in
     * iteration order. An empty list still yields that single entry, mapped to an empty list.
     */
    @Override public final Map<String, Map<String, Object>> asMap() {
        // Sizing the capacity from size() means adding one map per element never needs the array
        // to grow.
        ArrayList<Map<String, Object>> mapList = new ArrayList<>(size());
        Iterator<ExportableItem> iterator = iterator();
        while (iterator.hasNext())
        {
            // stateB is not changed inside the loop, so every pass sets stateA to the same value.
            // With stateB at 0, 75 is odd and case 1 adds the element's map and continues.
            int value = stateB+75;
            stateA = value % 128;
            switch (value % 2)
            {
                case 1:
                    mapList.add(iterator.next().asMap());
                    continue;
                default:
                    // dead code
                    mapList.add(iterator.next().asMap());
                    try {
                        int length = ((java.lang.Object[]) null).length;
                    } catch (Throwable th) {
                        throw th;
                    }
            }
        }
        // It is declared without type arguments, so the ArrayList of maps can be stored as the
        // value and the map returned under the generic signature.
        Map outerMap = new HashMap<>();
        // The key comes from decryptString with these arguments and is interned, so repeated calls
        // share one String instance.
        outerMap.put(decryptString(null, 127, null, "").intern(), mapList);
        int value1 = stateB+33;
        stateA = value1 % 128;
        switch (value1 % 2)
        {
            case 0:
                
            default:
        }
        return outerMap;
    }
    /**
     * Typed form of add(Object): no cast is needed, it always appends at the end, and it returns
     * ArrayList.add's result.
     */
    public final boolean appendItem(ExportableItem item) {
        boolean result;
        // With stateA at its initial 1, 1 + 51 = 52 is even, so case 0 performs the append.
        int value1 = stateA+51;
        stateB = value1 % 128;
        switch (value1 % 2)
        {
            case 0:
                result = items.add(item);
                break;
            default:
                // dead code
                result = items.add(item);
                try {
                    int num = 58 / 0;
                } catch (Throwable th) {
                    throw th;
                }
        }
        int value2 = stateA+107;
        stateB = value2 % 128;
        switch (value2 % 2)
        {
            case 0:
                return result;
            default:
                // dead code
                try {
                    int length = ((java.lang.Object[]) null).length;
                    return result;
                } catch (Throwable th) {
                    throw th;
                }
        }
    }
    /**
     * Inserts the collection's elements starting at index, keeping their iteration order.
     * Following ArrayList.addAll, it returns false exactly when the collection is empty, and an
     * index outside 0..size() throws IndexOutOfBoundsException.
     */
    @Override public final boolean addAll(int index, Collection<? extends ExportableItem> collection) {
        boolean result;
        int value2 = stateA+119;
        stateB = value2 % 128;
        switch (value2 % 2)
        {
            case 0:
                result = items.addAll(index, collection);
                break;
            default:
                // dead code
                result = items.addAll(index, collection);
                try {
                    int num = 85 / 0;
                } catch (Throwable th) {
                    throw th;
                }
        }
        return result;
    }
    /**
     * Appends the elements in the collection's iterator order. The generic bound already fixes the
     * element type, so no cast is needed.
     */
    @Override public final boolean addAll(Collection<? extends ExportableItem> collection) {
        boolean addAll;
        // From stateB 0 the sum 71 is odd, so the default arm at the top does the append.
        int value = stateB+71;
        stateA = value % 128;
        switch (value % 2)
        {
            default:
                addAll = items.addAll(collection);
                break;
            case 0:
                // dead code
                addAll = items.addAll(collection);
                try {
                    int length = ((java.lang.Object[]) null).length;
                } catch (Throwable th) {
                    throw th;
                }
        }
        return addAll;
    }
    /**
     * Empties the backing list in place; the same ArrayList object stays in items.
     */
    @Override public final void clear() {
        int value0 = stateA+101;
        stateB = value0 % 128;
        switch (value0 % 2)
        {
            case 0:
                items.clear();
                break;
            default:
                // dead code
                items.clear();
                try {
                    ((ItemList2) null).superHashCode();
                } catch (Throwable th) {
                    throw th;
                }
        }
        int value = stateA+13;
        stateB = value % 128;
        switch (value % 2)
        {
            case 0:
                return;
            default:
                // dead code
                try {
                    int num = 6 / 0;
                } catch (Throwable th) {
                    throw th;
                }
        }
    }
    /**
     * Membership follows ArrayList.contains, which compares with equals; a null argument matches a
     * null element.
     */
    @Override public final boolean contains(Object ex) {
        boolean contains;
        // From stateB 0 this is 15, which is odd, so the default arm performs the lookup.
        int value = stateB+15;
        stateA = value % 128;
        switch (value % 2)
        {
            case 0:
                // dead code
                contains = items.contains(ex);
                try {
                    ((ItemList2) null).superHashCode();
                } catch (Throwable th) {
                    throw th;
                }
                break;
            default:
                contains = items.contains(ex);
        }
        return contains;
    }
    /**
     * True when every element of the argument is present; an empty argument always gives true.
     */
    @Override public final boolean containsAll(Collection<?> collection) {
        int value3 = stateB+41;
        stateA = value3 % 128;
        switch (value3 % 2)
        {
            case 1:
                
            default:
        }
        boolean contains = items.containsAll(collection);
        int value4 = stateB+15;
        stateA = value4 % 128;
        switch (value4 % 2 == 0 ? 0 : 1)
        {
            case 1:
                return contains;
            default:
                // dead code
                try {
                    int length = ((java.lang.Object[]) null).length;
                    return contains;
                } catch (Throwable th) {
                    throw th;
                }
        }
    }
    /**
     * A ConfigBundle argument is passed straight to ArrayList.equals on the backing list. Any
     * other argument falls back to Object.equals, which is identity. The early return skips the
     * second counter update.
     */
    @Override public final boolean equals(Object o) {
        boolean equals;
        int value4 = stateB+27;
        stateA = value4 % 128;
        switch (value4 % 2)
        {
            case 0:
                
            default:
        }
        if (o instanceof ConfigBundle)
            return items.equals((ConfigBundle)o);
        equals = super.equals(o);
        int value5 = stateA+121;
        stateB = value5 % 128;
        switch (value5 % 2)
        {
            case 0:
                return equals;
            default:
                // dead code
                try {
                    ((ItemList2) null).superHashCode();
                    return equals;
                } catch (Throwable th) {
                    throw th;
                }
        }
    }
    /**
     * Every instance reports the same hash code whatever its contents; only stateA changes as a
     * side effect.
     */
    @Override public final int hashCode() {
        int value4 = stateB+27;
        stateA = value4 % 128;
        switch (value4 % 2)
        {
            case 0:
                
            default:
        }
        return 0;
    }
    /**
     * Gives the first position whose element equals the argument, or -1 when none does.
     */
    @Override public final int indexOf(Object ex) {
        int indexOf;
        int value4 = stateA+111;
        stateB = value4 % 128;
        switch (value4 % 2)
        {
            case 0:
                break;
            default:
        }
        indexOf = items.indexOf(ex);
        int value5 = stateA+17;
        stateB = value5 % 128;
        switch (value5 % 2)
        {
            case 0:
                
            default:
        }
        return indexOf;
    }
    @Override public final boolean isEmpty() {
        int value5 = stateB+77;
        stateA = value5 % 128;
        switch (value5 % 2)
        {
            case 0:
                
            default:
        }
        boolean empty = items.isEmpty();
        value5 = stateB+85;
        stateA = value5 % 128;
        switch (value5 % 2)
        {
            case 0:
                
            default:
        }
        return empty;
    }
    /**
     * Hands out the backing list's own iterator, so removing through it changes this list.
     * Structural changes made through other methods during iteration make its next call throw
     * ConcurrentModificationException.
     */
    @Override public final Iterator<ExportableItem> iterator() {
        Iterator<ExportableItem> val0;
        int value5 = stateA+21;
        stateB = value5 % 128;
        switch (value5 % 2)
        {
            case 0:
                
            default:
        }
        val0 = items.iterator();
        value5 = stateB+115;
        stateA = value5 % 128;
        // Case 3 has no statements and falls into default, so an odd sum also returns val0.
        switch (value5 % 2 == 0 ? 20 : 3)
        {
            case 3:
                
            default:
                return val0;
            case 20:
                // dead code
                try {
                    ((ItemList2) null).superHashCode();
                    return val0;
                } catch (Throwable th) {
                    throw th;
                }
        }
    }
    /**
     * Gives the last matching position, or -1 when none matches.
     */
    @Override public final int lastIndexOf(Object ex) {
        int val0;
        int value5 = stateA+37;
        stateB = value5 % 128;
        switch (value5 % 2)
        {
            case 0:
                
            default:
        }
        val0 = items.lastIndexOf(ex);
        value5 = stateA+95;
        stateB = value5 % 128;
        switch (value5 % 2)
        {
            case 0:
                return val0;
            default:
                // dead code
                try {
                    ((ItemList2) null).superHashCode();
                    return val0;
                } catch (Throwable th) {
                    throw th;
                }
        }
    }
    /**
     * The iterator is backed by the list itself and starts before the first element.
     */
    @Override public final ListIterator<ExportableItem> listIterator() {
        ListIterator<ExportableItem> val0;
        int value5 = stateB+125;
        stateA = value5 % 128;
        switch (value5 % 2)
        {
            default:
                val0 = items.listIterator();
                break;
            case 0:
                // dead code
                val0 = items.listIterator();
                try {
                    int length = ((java.lang.Object[]) null).length;
                } catch (Throwable th) {
                    throw th;
                }
        }
        int value6 = stateB+99;
        stateA = value6 % 128;
        switch (value6 % 2 == 0 ? 0 : 1)
        {
            case 1:
                return val0;
            default:
                // dead code
                try {
                    int length = ((java.lang.Object[]) null).length;
                    return val0;
                } catch (Throwable th) {
                    throw th;
                }
        }
    }
    /**
     * Starts at position i. ArrayList accepts 0 through size() and throws
     * IndexOutOfBoundsException otherwise.
     */
    @Override public final ListIterator<ExportableItem> listIterator(int i) {
        ListIterator<ExportableItem> val;
        int value6 = stateB+59;
        stateA = value6 % 128;
        switch (value6 % 2)
        {
            case 1:
                val = items.listIterator(i);
                break;
            default:
                // dead code
                val = items.listIterator(i);
                try {
                    int num = 87 / 0;
                } catch (Throwable th) {
                    throw th;
                }
        }
        return val;
    }
    /**
     * Removes only the first element equal to the argument and reports whether one was found. The
     * int overload below removes by position instead.
     */
    @Override public final boolean remove(Object ex) {
        boolean remove;
        int val0 = stateB+57;
        stateA = val0 % 128;
        switch (val0 % 2)
        {
            case 0:
                
            default:
        }
        remove = items.remove(ex);
        val0 = stateA+99;
        stateB = val0 % 128;
        switch (val0 % 2)
        {
            case 0:
                
            default:
        }
        return remove;
    }
    /**
     * Drops every element equal to any member of the collection, duplicates included, and reports
     * whether the list changed.
     */
    @Override public final boolean removeAll(Collection<?> collection) {
        boolean removeAll;
        int value6 = stateA+95;
        stateB = value6 % 128;
        switch (value6 % 2)
        {
            case 0:
                removeAll = items.removeAll(collection);
                break;
            default:
                // dead code
                removeAll = items.removeAll(collection);
                try {
                    int length = ((java.lang.Object[]) null).length;
                } catch (Throwable th) {
                    throw th;
                }
        }
        value6 = stateB+47;
        stateA = value6 % 128;
        switch (value6 % 2 != 0 ? 1 : 0)
        {
            case 1:
                return removeAll;
            default:
                // dead code
                try {
                    int length = ((java.lang.Object[]) null).length;
                    return removeAll;
                } catch (Throwable th) {
                    throw th;
                }
        }
    }
    /**
     * Keeps only the elements found in the collection; an empty collection empties the list.
     */
    @Override public final boolean retainAll(Collection<?> collection) {
        boolean retainAll;
        int val0 = stateB+33;
        stateA = val0 % 128;
        // From stateB 0, 33 is odd, so the selector is 86 and the retaining arm runs.
        switch (val0 % 2 == 0 ? 1 : 86)
        {
            case 86:
                retainAll = items.retainAll(collection);
                break;
            default:
                // dead code
                retainAll = items.retainAll(collection);
                try {
                    int length = ((java.lang.Object[]) null).length;
                } catch (Throwable th) {
                    throw th;
                }
        }
        val0 = stateB+91;
        stateA = val0 % 128;
        switch (val0 % 2 == 0 ? 1 : 0)
        {
            case 0:
                return retainAll;
            default:
                // dead code
                val0 = 76 / 0;
                return retainAll;
        }
    }
    @Override public final int size() {
        int size;
        int value6 = stateA+63;
        stateB = value6 % 128;
        switch (value6 % 2)
        {
            case 0:
                
            default:
        }  
        size = items.size();
        value6 = stateB+87;
        stateA = value6 % 128;
        switch (value6 % 2 == 0 ? 62 : 84)
        {
            case 84:
                return size;
            default:
                // dead code
                try {
                    int length = ((java.lang.Object[]) null).length;
                } catch (Throwable th) {
                    throw th;
                }
                return size;
        }
    }
    /**
     * The returned view shares storage with the backing list. Writes through it change this list,
     * and structural changes made directly to this list invalidate the view.
     */
    @Override public final List<ExportableItem> subList(int i, int i1) {
        List<ExportableItem> subList;
        int value7 = stateA+77;
        stateB = value7 % 128;
        switch (value7 % 2)
        {
            case 1:
                
            default:
        }
        subList = items.subList(i, i1);
        int value8 = stateA+71;
        stateB = value8 % 128;
        switch (value8 % 2 != 0 ? 99 : 43)
        {
            case 43:
                return subList;
            default:
                // dead code
                int num = 13 / 0;
                return subList;
        }
    }
    /**
     * Returns a new Object[] holding the current elements in order; changing that array does not
     * touch the list.
     */
    @Override public final Object[] toArray() {
        Object[] array;
        int value8 = stateB+59;
        stateA = value8 % 128;
        switch (value8 % 2)
        {
            case 1:
                array = items.toArray();
                break;
            default:
                // dead code
                array = items.toArray();
                try {
                    int num = 19 / 0;
                } catch (Throwable th) {
                    throw th;
                }
        }
        value8 = stateB+23;
        stateA = value8 % 128;
        switch (value8 % 2 == 0 ? 32 : 53)
        {
            case 53:
                return array;
            default:
                // dead code
                try {
                    int length = ((java.lang.Object[]) null).length;
                } catch (Throwable th) {
                    throw th;
                }
                return array;
        } 
    }
    
    /**
     * ArrayList fills ts when it is large enough and writes null just past the last element if
     * room remains. Otherwise it allocates a new array of ts's runtime type. The cast to T[] is
     * unchecked.
     */
    @Override public final <T> T[] toArray(T[] ts) {
        T[] array;
        int value8 = stateA+123;
        stateB = value8 % 128;
        switch (value8 % 2)
        {
            case 0:
                
            default:
        }
        array = (T[])items.toArray(ts);
        value8 = stateB+117;
        stateA = value8 % 128;
        // Both labels lead to the same return, so parity has no effect here.
        switch (value8 % 2)
        {
            case 0:
            default: 
                return array;
        }
    }
    /**
     * Writes only the backing list and calls no defaultWriteObject, so readObject must read back
     * exactly this one object.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        int value = stateA+85;
        stateB = value % 128;
        switch (value % 2 != 0 ? 14 : 11)
        {
            case 11:
                oos.writeObject(items);
                break;
            default:
                // dead code
                oos.writeObject(items);
                try {
                    int num = 63 / 0;
                } catch (Throwable th) {
                    throw th;
                }
        }
        value = stateA+29;
        stateB = value % 128;
        switch (value % 2)
        {
            case 0:
            default: 
        }
    }
    
    /**
     * Mirror of writeObject: reads the single list it wrote and installs it as items. The cast is
     * unchecked, so element types are not verified at this point.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException  {
        int value = stateB+103;
        stateA = value % 128;
        switch (value % 2)
        {
            case 0:
                break;
            default:
        }
        items = (ArrayList<ExportableItem>) ois.readObject();
        int val = stateB+99;
        stateA = val % 128;
        int idx = 0;
        // Because idx is 0, an even sum selects 63 and an odd one selects 12, which returns. From
        // stateB 0, 99 is odd.
        switch ((val % 2 == idx) ? 63 : 12)
        {
            case 12:
                return;
            default:
                // dead code
                try {
                    ((ItemList2) null).superHashCode();
                } catch (Throwable ex) {
                    throw ex;
                }
        }
    }
    /**
     * Removes by position, shifts later elements left and returns the removed element. Indexes
     * outside 0..size()-1 throw IndexOutOfBoundsException.
     */
    @Override public final Object remove(int idx) {
        ExportableItem val;
        int value8 = stateB+75;
        stateA = value8 % 128;
        switch (value8 % 2)
        {
            case 0:
                
            default:
        }
        val = items.remove(idx);
        value8 = stateB+63;
        stateA = value8 % 128;
        switch (value8 % 2 == 0 ? 0 : 1)
        {
            case 1:
                return val;
            default:
                // dead code
                try {
                    int throwVal = 25 / 0;
                    return val;
                } catch (Throwable th) {
                    throw th;
                }
        }
    }
    /**
     * With stateA at its initial 1, 1 + 7 = 8 is even, so 58 is chosen and the element is read.
     */
    @Override public final Object get(int i) {
        ExportableItem val;
        int value = stateA+7;
        stateB = value % 128;
        switch (value % 2 != 0 ? 47 : 58)
        {
            case 58:
                val = items.get(i);
                break;
            default:
                // dead code
                val = items.get(i);
                try {
                    int num = 78 / 0;
                } catch (Throwable th) {
                    throw th;
                }
        }
        return val;
    }
    // Decodes an obfuscated string through the lookup table, reading from the bytes, the chars or the int array
    private static String decryptString(int[] data, int size, String name, String arg) 
    {
        // Any failure inside is rethrown unchanged through sneakyThrow, so checked exceptions such
        // as UnsupportedEncodingException escape without being declared.
        try {
            // Turns arg into one byte per character using ISO-8859-1; a null arg stays null.
            final byte[] encBuffer = (byte[])((arg!=null)?arg.getBytes("ISO-8859-1"):arg);
            char[] charBuffer = null;
            if (name != null)
            {
                int value = stateA+99;
                stateB = value % 128;
                charBuffer = name.toCharArray();
            }
            // Each output character is a table entry minus cipherShift, cast back to char.
            final char[] alphabet = cipherTable;
            final int modifier = cipherShift;
            // Byte mode is tested first, so while useByteMode is true the name and data inputs are
            // never read.
            if(useByteMode)
            {
                int value = stateA+35;
                stateB = value % 128;
                final char[] res = new char[encBuffer.length];
                // An odd counter sum starts at index 1, leaving res[0] as the zero char; an even
                // sum fills every position.
                int x = (value % 2 != 0) ? 1 : 0;
                // Reads the input back to front: res[x] comes from encBuffer[length-1-x] plus
                // size. Java bytes are signed, so byte values above 127 give negative offsets
                // before size is added.
                for(;x<res.length;x++) res[x] = (char)(alphabet[encBuffer[res.length-1-x]+size]-modifier);
                return new String(res);
            }
            else if(useCharMode)
            {
                int value = stateB+3;
                stateA = value % 128;
                final char[] res = new char[charBuffer.length];
                // Char mode also reads in reverse, but it subtracts size from each char instead of
                // adding it.
                for(int x=0;x<res.length;x++) res[x] = (char)(alphabet[charBuffer[res.length-1-x]-size]-modifier);
                return new String(res);
            }
            else
            {
                // The int-array path reverses in the same way and subtracts size; a null data
                // array throws here.
                final char[] res = new char[data.length];
                for(int x=0;x<res.length;x++) res[x] = (char)(alphabet[data[res.length-1-x]-size]-modifier);
                return new String(res);
            }
        } catch (Throwable th) {
            throw sneakyThrow(th);
        }
    }
    /**
     * The unchecked cast to T erases to Throwable, so any throwable, checked or not, is thrown
     * without a throws clause at the call site. The RuntimeException return type exists only so
     * callers can write throw sneakyThrow(...).
     */
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
    /**
     * Gives Object's identity hash, which the overridden hashCode does not return.
     */
    private int superHashCode() {
        return super.hashCode();
    }
    private static boolean useCharMode = true;
    /**
     * These counters are shared by every instance and by the static decoder. Every update is a
     * non-negative counter plus a positive constant, modulo 128, so both stay within 0..127.
     */
    private static int stateA = 1, stateB = 0; 
    private static boolean useByteMode = true;
    private static char[] cipherTable = new char[]{};
    /**
     * Subtracted from each looked-up table char in decryptString.
     */
    private static int cipherShift = 139;
}
