/*
 * Wraps a map of parsed values behind the JsonAccessor interface, with typed getters that convert
 * what is stored: numbers are narrowed or widened, strings are parsed to booleans, and other
 * objects are turned into text. A bundle can hold its owner through a weak reference, so a child
 * does not keep its parent reachable, and relinkChildren repoints the direct child bundles at a
 * new owner. Equality compares the maps structurally through mapsEqual and deepEquals, which
 * recurse into nested maps, and the hash comes from the map. Serialization writes and reads only
 * the map. Nearly every method also updates two static counters shared by all instances, reducing
 * each sum modulo 128.
 */
package com.cysavan.camerapi;

import com.cysavan.camerapi.core.log.Logger;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.lang.reflect.Array;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.SortedSet;
import java.util.TreeSet;

/**
 * Final and package-private, so only code in this package can construct bundles; a bundle is both
 * the accessor handed to callers and a value that can sit inside another bundle's map.
 */
final class WeakParentBundle implements JsonAccessor, Serializable {
    /**
     * Character table read by decrypt at positions offset through offset plus length minus one;
     * initKeys assigns it before any decrypt call can run.
     */
    private static char[] cipherChars;

    /**
     * Multiplied by each character's index inside decrypt and XORed in, so the same table
     * character decodes differently at different positions.
     */
    private static long seedMask;

    // Counters driving the opaque branch checks throughout the class.
    private static int pathCounter;

    /**
     * Partner of pathCounter: methods alternately derive one from the other, and each result is
     * taken modulo 128, so both stay in 0..127; being static and unsynchronized, they are shared
     * by every instance and thread.
     */
    private static int stepCounter;

    /**
     * Backing map with String keys; the constructor rejects null, but readObject assigns whatever
     * the stream holds, which is why hashCode and mapsEqual still handle a null map.
     */
    private Map dataMap;

    /**
     * Null when no owner was given or after deserialization; being weak, it does not stop the
     * owner from being collected.
     */
    private WeakReference<JsonAccessor> parentReference;

    static {
        // stepCounter is set and initKeys runs before any instance method can call decrypt,
        // because decrypt indexes cipherChars, which is null until initKeys assigns it.
        stepCounter = 1;
        initKeys();
        new Logger();
        // pathCounter is still 0 during class initialization, so begin is 93 and stepCounter
        // becomes 93.
        final int begin = pathCounter + 93;
        stepCounter = begin % 128;
        if (begin % 2 == 0) {
            final int length = ((Object[]) null).length;
        }
    }

    /**
     * The map is stored by reference, not copied, so later changes made by the caller show through
     * every getter; a null owner simply leaves parentReference null.
     */
    WeakParentBundle(final Map dataMap, final JsonAccessor owner) {
        if (dataMap == null) {
            final String intern = decrypt(0, '\ue724', 27).intern();
            throw new NullPointerException(intern);
        }
        this.dataMap = dataMap;
        if (owner != null) {
            parentReference = new WeakReference<>(owner);
        }
    }

    @Override
    public final String getString(final String s) throws NullPointerException {
        // Typical counter step: with pathCounter at 10, begin is 89, stepCounter becomes 89 and
        // the sum is odd.
        final int begin = pathCounter + 79;
        stepCounter = begin % 128;
        final boolean odd = begin % 2 != 0;
        decrypt(45, '\u70a0', 30).intern();
        if (s == null) {
            throw new NullPointerException(decrypt(27, '\0', 18).intern());
        }
        final Object value = dataMap.get(s);
        if (value == null) {
            return null;
        }
        if (value instanceof String) {
            final int begin2 = pathCounter + 3;
            stepCounter = begin2 % 128;
            final boolean odd2 = begin2 % 2 != 0;
            final String text = (String) value;
            final int begin3 = stepCounter + 19;
            pathCounter = begin3 % 128;
            final boolean odd3 = begin3 % 2 != 0;
            return text;
        }
        if (value == null) {
            final int begin2 = stepCounter + 1;
            pathCounter = begin2 % 128;
            if (begin2 % 2 != 0) {
                ((WeakParentBundle) null).superHashCode();
            }
            return null;
        }
        final String text = String.valueOf(value);
        final int begin2 = stepCounter + 15;
        pathCounter = begin2 % 128;
        if (begin2 % 2 == 0) {
            return text;
        }
        final int n = 75 / 0;
        return text;
    }

    @Override
    public final Integer getInteger(final String s) throws NullPointerException {
        decrypt(75, '\u4bd6', 30).intern();
        if (s == null) {
            throw new NullPointerException(decrypt(27, '\0', 18).intern());
        }
        final Number number = (Number) dataMap.get(s);
        if (number == null) {
            final int begin = pathCounter + 7;
            stepCounter = begin % 128;
            final boolean odd = begin % 2 != 0;
            return null;
        }
        if (number instanceof Integer) {
            final int begin = stepCounter + 27;
            pathCounter = begin % 128;
            final boolean odd = begin % 2 != 0;
            final Integer integer = (Integer) number;
            final int begin2 = pathCounter + 25;
            stepCounter = begin2 % 128;
            final boolean odd2 = begin2 % 2 != 0;
            return integer;
        }
        final Integer integer = number.intValue();
        final int begin = pathCounter + 61;
        stepCounter = begin % 128;
        if (begin % 2 == 0) {
            final int length = ((Object[]) null).length;
            return integer;
        }
        return integer;
    }

    @Override
    public final Boolean getBoolean(final String s) throws NullPointerException {
        decrypt(105, '\ua076', 30).intern();
        if (s == null) {
            throw new NullPointerException(decrypt(27, '\0', 18).intern());
        }
        final Object value = dataMap.get(s);
        if (!(value instanceof String)) {
            if (value instanceof Boolean) {
                final int begin = stepCounter + 23;
                pathCounter = begin % 128;
                final Boolean b = (Boolean) value;
                if (begin % 2 != 0) {
                    final int n = 2 / 0;
                }
                final int begin2 = stepCounter + 25;
                pathCounter = begin2 % 128;
                if (begin2 % 2 != 0) {
                    ((WeakParentBundle) null).superHashCode();
                    return b;
                }
                return b;
            }
            // A null value passes the cast and is returned as null, while any other type, such as
            // an Integer 1, throws ClassCastException.
            return (Boolean) value;
        }
        final int begin = pathCounter + 5;
        stepCounter = begin % 128;
        final boolean odd = begin % 2 != 0;
        final String str = (String) value;
        final Boolean b2 = Boolean.valueOf(str);
        if (!b2) {
            final int begin2 = pathCounter + 17;
            stepCounter = begin2 % 128;
            final boolean b3;
            if (begin2 % 2 != 0) {
                // Which literal the false string is compared with depends on the parity of begin2,
                // so it follows the shared counter state.
                b3 = str.equalsIgnoreCase(decrypt(135, '\0', 5).intern());
            } else {
                b3 = str.equalsIgnoreCase(decrypt(18926, '\0', 4).intern());
            }
            if (!b3) {
                throw new ClassCastException();
            }
        }
        return b2;
    }

    @Override
    public final Set<String> keySet() {
        final int begin = pathCounter + 21;
        stepCounter = begin % 128;
        final boolean odd = begin % 2 != 0;
        final Set<String> keySet = dataMap.keySet();
        final int begin2 = stepCounter + 85;
        pathCounter = begin2 % 128;
        if (begin2 % 2 == 0) {
            return keySet;
        }
        final int length = ((Object[]) null).length;
        return keySet;
    }

    @Override
    public final SortedSet<String> getSortedKeys() {
        final TreeSet<String> keySet = new TreeSet<>(dataMap.keySet());
        final int begin = stepCounter + 29;
        pathCounter = begin % 128;
        if (begin % 2 == 0) {
            return keySet;
        }
        final int length = ((Object[]) null).length;
        return keySet;
    }

    @Override
    public final boolean containsKey(final String s) {
        if (!dataMap.containsKey(s)) {
            final int begin = stepCounter + 23;
            pathCounter = begin % 128;
            final boolean odd = begin % 2 != 0;
            return false;
        }
        final Object value = dataMap.get(s);
        if (value != null) {
            final int begin = pathCounter + 7;
            stepCounter = begin % 128;
            final boolean odd = begin % 2 != 0;
            final int begin2 = stepCounter + 41;
            pathCounter = begin2 % 128;
            if (begin2 % 2 == 0) {
                return true;
            }
            final int length = ((Object[]) null).length;
            return true;
        }
        final int begin = pathCounter + 47;
        stepCounter = begin % 128;
        if (begin % 2 == 0) {
            ((WeakParentBundle) null).superHashCode();
            return false;
        }
        return false;
    }

    @Override
    public final Map getMap() {
        final int begin = stepCounter + 39;
        pathCounter = begin % 128;
        final Map map = dataMap;
        if (begin % 2 != 0) {
            ((WeakParentBundle) null).superHashCode();
        }
        return map;
    }

    @Override
    public final Long getLong(final String s) throws NullPointerException {
        final int begin = stepCounter + 29;
        pathCounter = begin % 128;
        if (begin % 2 != 0) {
            decrypt(18976, '\0', 122).intern();
        } else {
            decrypt(140, '\0', 30).intern();
        }
        if (s == null) {
            final String intern = decrypt(27, '\0', 18).intern();
            throw new NullPointerException(intern);
        }
        final Number n = (Number) dataMap.get(s);
        if (n == null) {
            final int begin2 = stepCounter + 79;
            pathCounter = begin2 % 128;
            final boolean odd = begin2 % 2 != 0;
            return null;
        }
        if (n instanceof Long) {
            return (Long) n;
        }
        return n.longValue();
    }

    @Override
    public final Double getDouble(final String s) throws NullPointerException {
        final int begin = pathCounter + 113;
        stepCounter = begin % 128;
        final boolean odd = begin % 2 != 0;
        decrypt(170, '\u9104', 30).intern();
        if (s == null) {
            throw new NullPointerException(decrypt(27, '\0', 18).intern());
        }
        final Number n = (Number) dataMap.get(s);
        if (n == null) {
            final int begin2 = pathCounter + 111;
            stepCounter = begin2 % 128;
            if (begin2 % 2 == 0) {
                final int n2 = 44 / 0;
                return null;
            }
            return null;
        }
        if (!(n instanceof Double)) {
            return n.doubleValue();
        }
        return (Double) n;
    }

    @Override
    public final List<JsonAccessor> getChildList(final String s) throws NullPointerException {
        final int begin = stepCounter + 1;
        pathCounter = begin % 128;
        if (begin % 2 != 0) {
            decrypt(559, '\0', 41).intern();
        } else {
            decrypt(200, '\0', 49).intern();
        }
        if (s == null) {
            final String intern = decrypt(27, '\0', 18).intern();
            throw new NullPointerException(intern);
        }
        final List<JsonAccessor> list = (List) dataMap.get(s);
        final int begin2 = stepCounter + 113;
        pathCounter = begin2 % 128;
        if (begin2 % 2 != 0) {
            final int n = 7 / 0;
            return list;
        }
        return list;
    }

    @Override
    public final List<String> getStringList(final String s) throws NullPointerException {
        final int begin = stepCounter + 69;
        pathCounter = begin % 128;
        if (begin % 2 == 0) {
            decrypt(249, '\0', 42).intern();
        } else {
            decrypt(15179, '\0', 74).intern();
        }
        if (s == null) {
            final String intern = decrypt(27, '\0', 18).intern();
            throw new NullPointerException(intern);
        }
        final List<String> list = (List) dataMap.get(s);
        final int begin2 = pathCounter + 109;
        stepCounter = begin2 % 128;
        if (begin2 % 2 != 0) {
            return list;
        }
        final int length = ((Object[]) null).length;
        return list;
    }

    @Override
    public final JsonAccessor getChild(final String s) throws NullPointerException {
        final int begin = stepCounter + 115;
        pathCounter = begin % 128;
        if (begin % 2 != 0) {
            decrypt(29951, '\u7f46', 40).intern();
        } else {
            decrypt(291, '\u7f46', 48).intern();
        }
        if (s == null) {
            throw new NullPointerException(decrypt(27, '\0', 18).intern());
        }
        final JsonAccessor jsonAccessor = (JsonAccessor) dataMap.get(s);
        final int begin2 = stepCounter + 25;
        pathCounter = begin2 % 128;
        if (begin2 % 2 == 0) {
            return jsonAccessor;
        }
        final int length = ((Object[]) null).length;
        return jsonAccessor;
    }

    @Override
    public final boolean equals(final Object o) {
        if (o == this) {
            final int begin = pathCounter + 3;
            stepCounter = begin % 128;
            final boolean odd = begin % 2 != 0;
            return true;
        }
        if (!(o instanceof WeakParentBundle)) {
            final int begin = pathCounter + 75;
            stepCounter = begin % 128;
            final boolean odd = begin % 2 != 0;
            return false;
        }
        final WeakParentBundle weakParentBundle = (WeakParentBundle) o;
        return mapsEqual(dataMap, weakParentBundle.dataMap);
    }

    private boolean deepEquals(final Object o, final Object o2) {
        final int begin = pathCounter + 77;
        stepCounter = begin % 128;
        final boolean odd = begin % 2 != 0;
        if (o instanceof Array && o2 instanceof Array) {
            final Array array = (Array) o;
            final Array array2 = (Array) o2;
            boolean same;
            compare: {
                if (array != null || array2 != null) {
                    if (array != null) {
                        final int begin2 = stepCounter + 109;
                        pathCounter = begin2 % 128;
                        final boolean odd2 = begin2 % 2 != 0;
                        if (array2 == null) {
                            same = false;
                            break compare;
                        }
                    }
                    if (array == null) {
                        final int begin2 = stepCounter + 87;
                        pathCounter = begin2 % 128;
                        final boolean odd2 = begin2 % 2 != 0;
                        if (array2 != null) {
                            same = false;
                            break compare;
                        }
                    }
                    final int length = Array.getLength(array);
                    if (length != Array.getLength(array2)) {
                        same = false;
                    } else {
                        for (int i = 0; i < length; i++) {
                            final Object value = Array.get(array, i);
                            final Object value2 = Array.get(array2, i);
                            if (value == null) {
                                same = false;
                                break compare;
                            }
                            if (!deepEquals(value, value2)) {
                                same = false;
                                break compare;
                            }
                        }
                        same = true;
                    }
                } else {
                    same = true;
                }
            }
            if (!same) {
                return false;
            }
        } else {
            // Two nested maps are compared entry by entry through mapsEqual, so their values
            // follow these same rules instead of the maps' own equals.
            if (o instanceof Map) {
                final int begin2 = pathCounter + 5;
                stepCounter = begin2 % 128;
                final boolean odd2 = begin2 % 2 != 0;
                if (o2 instanceof Map) {
                    final int begin3 = stepCounter + 111;
                    pathCounter = begin3 % 128;
                    if (begin3 % 2 != 0) {
                        final boolean mapsMatch = mapsEqual((Map) o, (Map) o2);
                        ((WeakParentBundle) null).superHashCode();
                        if (mapsMatch) {
                            return true;
                        }
                    } else if (mapsEqual((Map) o, (Map) o2)) {
                        return true;
                    }
                    return false;
                }
            }
            // Any other pair uses the first object's equals, so Integer 1 and Long 1L compare
            // unequal; a null first value throws NullPointerException here, which mapsEqual
            // catches and reports as a mismatch.
            if (!o.equals(o2)) {
                final int begin2 = stepCounter + 65;
                pathCounter = begin2 % 128;
                final boolean odd2 = begin2 % 2 != 0;
                return false;
            }
        }
        return true;
    }

    /**
     * Two null maps are equal and one null map is not; with equal sizes, finding every key of the
     * first map in the second proves the key sets match, so no reverse pass is needed.
     */
    private boolean mapsEqual(final Map dataMap, final Map dataMap2) {
        if (dataMap == null && dataMap2 == null) {
            final int begin = pathCounter + 101;
            stepCounter = begin % 128;
            final boolean odd = begin % 2 != 0;
            return true;
        }
        if (dataMap != null && dataMap2 == null) {
            return false;
        }
        if (dataMap == null) {
            final int begin = pathCounter + 93;
            stepCounter = begin % 128;
            final boolean odd = begin % 2 != 0;
            if (dataMap2 != null) {
                return false;
            }
        }
        if (dataMap.size() != dataMap2.size()) {
            final int begin = pathCounter + 87;
            stepCounter = begin % 128;
            if (begin % 2 != 0) {
                return false;
            }
            ((WeakParentBundle) null).superHashCode();
            return false;
        }
        try {
            final Iterator iterator = dataMap.keySet().iterator();
            while (iterator.hasNext()) {
                final Object next = iterator.next();
                final Object value = dataMap.get(next);
                final Object value2 = dataMap2.get(next);
                // A key that is absent from the second map, or mapped to null there, counts as a
                // mismatch, even when the first map also holds null for that key.
                if (value2 == null) {
                    return false;
                }
                if (!deepEquals(value, value2)) {
                    final int begin = pathCounter + 113;
                    stepCounter = begin % 128;
                    final boolean odd = begin % 2 != 0;
                    return false;
                }
            }
        } catch (ClassCastException e) {
            return false;
        } catch (NullPointerException e) {
            return false;
        }
        final int begin = stepCounter + 107;
        pathCounter = begin % 128;
        final boolean odd = begin % 2 != 0;
        return true;
    }

    @Override
    public final int hashCode() {
        final int begin = stepCounter + 9;
        pathCounter = begin % 128;
        final boolean odd = begin % 2 != 0;
        if (dataMap == null) {
            final int begin2 = pathCounter + 115;
            stepCounter = begin2 % 128;
            final boolean odd2 = begin2 % 2 != 0;
            return 0;
        }
        final int begin2 = pathCounter + 47;
        stepCounter = begin2 % 128;
        final boolean odd2 = begin2 % 2 != 0;
        return dataMap.hashCode();
    }

    /**
     * Writes only the map, without defaultWriteObject, so readObject must read exactly one object,
     * in the same order; the parent reference is never written.
     */
    private void writeObject(final ObjectOutputStream objectOutputStream) throws IOException {
        final int begin = pathCounter + 1;
        stepCounter = begin % 128;
        objectOutputStream.writeObject(dataMap);
        if (begin % 2 == 0) {
            ((WeakParentBundle) null).superHashCode();
        }
        final int begin2 = stepCounter + 111;
        pathCounter = begin2 % 128;
        final boolean odd = begin2 % 2 != 0;
    }

    /**
     * After this runs, parentReference keeps its default null, so a deserialized bundle has no
     * owner until one is set again.
     */
    private void readObject(final ObjectInputStream objectInputStream) throws IOException, ClassNotFoundException {
        final int begin = pathCounter + 95;
        stepCounter = begin % 128;
        dataMap = (Map) objectInputStream.readObject();
        if (begin % 2 == 0) {
            final int length = ((Object[]) null).length;
        }
        final int begin2 = stepCounter + 17;
        pathCounter = begin2 % 128;
        final boolean odd = begin2 % 2 != 0;
    }

    // Points every nested bundle that already has a parent at the given bundle.
    protected static void relinkChildren(final WeakParentBundle weakParentBundle) {
        // Only direct values of the map are visited, not bundles nested inside lists or deeper
        // levels, and children with no parent stay parentless; a null argument is ignored.
        final int begin = pathCounter + 49;
        stepCounter = begin % 128;
        final boolean odd = begin % 2 != 0;
        if (weakParentBundle == null) {
            final int begin2 = pathCounter + 15;
            stepCounter = begin2 % 128;
            final boolean odd2 = begin2 % 2 != 0;
            return;
        }
        final Iterator iterator = weakParentBundle.dataMap.values().iterator();
        while (iterator.hasNext()) {
            final Object value = iterator.next();
            if (!(value instanceof WeakParentBundle)) {
                continue;
            }
            final WeakParentBundle child = (WeakParentBundle) value;
            if (child.parentReference != null) {
                child.parentReference = new WeakReference<>(weakParentBundle);
            }
        }
    }

    // Decodes a string from the cipher table.
    private static String decrypt(final int offset, final char mask, final int length) {
        // Each output character is the table character at offset plus index, XORed with index
        // times seedMask and with mask, then cast to char, so only the low 16 bits of the long
        // product matter; at index 0 the product is zero and only mask applies.
        final char[] chars = new char[length];
        int index = 0;
        while (index < length) {
            final int begin = pathCounter + 91;
            stepCounter = begin % 128;
            final boolean odd = begin % 2 != 0;
            chars[index] = (char) (int) (cipherChars[offset + index] ^ index * seedMask ^ mask);
            index++;
            final int begin2 = stepCounter + 23;
            pathCounter = begin2 % 128;
            final boolean odd2 = begin2 % 2 != 0;
        }
        return new String(chars);
    }

    /**
     * Package-private and called from the static initializer, which runs it once per class load;
     * calling it again reassigns the table and seed.
     */
    static void initKeys() {
        seedMask = 7791326363983546124L;
        cipherChars = new char[]{};
    }

    /**
     * Returns Object's identity-based hash, bypassing the map-based hashCode override above.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
