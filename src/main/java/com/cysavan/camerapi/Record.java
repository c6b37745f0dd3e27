/*
 * Holds one record with a type, label, count, priority and uid, plus an ordered list of
 * KeyValueRecord children. asMap exports it as a String-keyed map and turns each child into its
 * own map, so the result nests. equals, hashCode and toString cover all six fields. Java
 * serialization uses the default field layout. Keys and literal text come from decode, which XORs
 * a static char table with xorKey. Every method updates the shared static counters.
 */
package com.cysavan.camerapi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

final class Record implements MapExportable<String, Object>, Serializable {
    // Control-flow counters; their parity selects branches that deliberately throw.
    private static int controlState = 1;
    private static int controlShadow;
    /**
     * Mixed into each decoded char as i2 * xorKey, so the mask changes with the char's position.
     */
    private static long xorKey = 3430547663299958246L;
    private static char[] encodedChars = {};

    /**
     * Kept in insertion order; getChildren hands out this same list, so callers can change it.
     */
    private final List<KeyValueRecord> children = new ArrayList();
    /**
     * Included in toString, equals and hashCode, but asMap never exports it.
     */
    private int uid;
    private int count;
    private int priority;
    private String type;
    private String label;

    /**
     * Always writes the type, label, count and priority entries, with count and priority boxed.
     * The children key is added only when the list is non-empty, so an empty list leaves the key
     * out rather than mapping it to an empty list. The decode slices follow one another: 0+4=4,
     * 4+2=6, 6+4=10, 10+5=15.
     */
    @Override
    public final Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<>();
        map.put(decode(0, (char) 0, 4).intern(), type);
        map.put(decode(4, (char) 0, 2).intern(), label);
        map.put(decode(6, (char) 20123, 4).intern(), count);
        map.put(decode(10, (char) 34447, 5).intern(), priority);
        if (children.size() > 0) {
            List<Object> maps = new ArrayList<>();
            // Each child is converted through its own asMap, so nested records become nested maps.
            for (KeyValueRecord child : children) {
                controlState = (controlShadow + 125) % 128;
                maps.add(child.asMap());
            }
            map.put(decode(15, (char) 0, 8).intern(), maps);
        }
        controlState = (controlShadow + 101) % 128;
        return map;
    }

    /**
     * defaultWriteObject writes every non-static, non-transient field, including the children
     * list; the static counters are not part of the stream.
     */
    private void writeObject(ObjectOutputStream ois) throws IOException {
        controlShadow = (controlState + 15) % 128;
        ois.defaultWriteObject();
        controlState = (controlShadow + 31) % 128;
        if (controlState % 2 == 0) {
            ((Record) null).superHashCode();
        }
    }

    /**
     * defaultReadObject restores the same fields that writeObject wrote, in the same order.
     */
    private void readObject(ObjectInputStream ois) throws IOException, ClassNotFoundException {
        controlShadow = (controlState + 19) % 128;
        ois.defaultReadObject();
        controlState = (controlShadow + 63) % 128;
        if (controlState % 2 == 0) {
            int trap = 87 / 0;
        }
    }

    final void setType(String str) {
        controlShadow = (controlState + 43) % 128;
        this.type = str;
        controlShadow = (controlState + 41) % 128;
        if ((controlShadow % 2 != 0)) {
            ((Record) null).superHashCode();
        }
    }

    final void setLabel(String str) {
        controlState = (controlShadow + 113) % 128;
        if ((controlState % 2 == 0 ? 'S' : '\r') == 'S') {
            this.label = str;
            ((Record) null).superHashCode();
        } else {
            this.label = str;
        }
        controlState = (controlShadow + 123) % 128;
    }

    final void setCount(int i) {
        controlState = (controlShadow + 117) % 128;
        if (controlState % 2 == 0) {
            this.count = i;
            int trap = 86 / 0;
        } else {
            this.count = i;
        }
        controlShadow = (controlState + 11) % 128;
        if ((controlShadow % 2 != 0)) {
            ((Record) null).superHashCode();
        }
    }

    final int getUid() {
        controlShadow = (controlState + 13) % 128;
        int i = this.uid;
        controlShadow = (controlState + 93) % 128;
        if (controlShadow % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return i;
    }

    final void setUid(int i) {
        controlState = (controlShadow + 55) % 128;
        this.uid = i;
        controlShadow = (controlState + 5) % 128;
    }

    final int getPriority() {
        controlShadow = (controlState + 53) % 128;
        int i = this.priority;
        controlShadow = (controlState + 37) % 128;
        if (controlShadow % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return i;
    }

    final void setPriority(int i) {
        controlShadow = (controlState + 71) % 128;
        if (controlShadow % 2 != 0) {
            this.priority = i;
            ((Record) null).superHashCode();
        } else {
            this.priority = i;
        }
        controlShadow = (controlState + 71) % 128;
    }

    /**
     * Appends with no null or duplicate check; duplicates are kept and count in equals and
     * hashCode.
     */
    final void addChild(KeyValueRecord keyValueRecord) {
        controlShadow = (controlState + 21) % 128;
        children.add(keyValueRecord);
        controlState = (controlShadow + 115) % 128;
    }

    /**
     * Returns the live list rather than a copy, so changes made through it show up in asMap,
     * equals and toString.
     */
    final List<KeyValueRecord> getChildren() {
        controlShadow = (controlState + 71) % 128;
        List<KeyValueRecord> list;
        if (controlShadow % 2 == 0) {
            list = this.children;
        } else {
            list = this.children;
            int trap = 66 / 0;
        }
        controlState = (controlShadow + 65) % 128;
        if (controlState % 2 == 0) {
            ((Record) null).superHashCode();
        }
        return list;
    }

    @Override
    public final String toString() {
        // Alternates decoded literal segments with field values, adding a quote after type and
        // label and a closing brace at the end. The slices follow one another from offset 23:
        // 23+18=41, 41+12=53, 53+13=66, 66+6=72, 72+8=80. Children print through List.toString,
        // which uses each child's toString.
        String result = new StringBuilder().append(decode(23, (char) 0, 18).intern()).append(type).append('\'')
                .append(decode(41, (char) 3961, 12).intern()).append(label).append('\'')
                .append(decode(53, (char) 0, 13).intern()).append(count).append(decode(66, (char) 32559, 6).intern())
                .append(uid).append(decode(72, (char) 0, 8).intern()).append(priority).append(decode(80, (char) 0, 11).intern())
                .append(children.toString()).append('}').toString();
        controlState = (controlShadow + 9) % 128;
        if (controlState % 2 == 0) {
            int trap = 35 / 0;
        }
        return result;
    }

    @Override
    public final boolean equals(Object o) {
        // The char ternary is only a boolean test: it is true when o is a different object from
        // this.
        if ((this == o ? ' ' : '\r') != ' ') {
            if (!(o == null)) {
                controlState = (controlShadow + 77) % 128;
                if (controlState % 2 == 0) {
                    int trap = 87 / 0;
                }
                // Compares exact runtime classes with getClass, so a different class is unequal
                // even when its fields match.
                if ((!(getClass() == o.getClass()) ? (char) 15 : ' ') != ' ') {
                    controlState = (controlShadow + 115) % 128;
                    if (controlState % 2 == 0) {
                        ((Record) null).superHashCode();
                    }
                    return false;
                }
                Record other = (Record) o;
                // Checks run cheapest first: count, uid, priority, then type and label, then the
                // children list.
                if ((count == other.count ? 'D' : 30) != 'D') {
                    controlState = (controlShadow + 85) % 128;
                    return false;
                }

                if (uid != other.uid) {
                    return false;
                }
                if ((priority == other.priority ? 'X' : 7) != 'X') {
                    controlState = (controlShadow + 57) % 128;
                    return false;
                }
                if (type != null) {
                    controlState = (controlShadow + 19) % 128;
                    if (controlState % 2 == 0) {
                        boolean equal = type.equals(other.type);
                        ((Record) null).superHashCode();
                        if (!equal) {
                            return false;
                        }
                    } else if (!(type.equals(other.type))) {
                        return false;
                    }
                } else if ((other.type != null ? 16 : (char) 23) != 23) {
                    return false;
                }

                // The label check mirrors the type check: two nulls match, and a non-null label
                // compares with String.equals.
                if ((label != null ? 'N' : 12) == 12) {
                    if ((other.label != null ? '^' : (char) 21) != 21) {
                        return false;
                    }
                } else if (!label.equals(other.label)) {
                    controlShadow = (controlState + 59) % 128;
                    return false;
                }


                // List equality goes element by element in order, so the same children added in a
                // different order make the records unequal.
                return children.equals(other.children);
            }
            controlState = (controlShadow + 115) % 128;
            if (controlState % 2 == 0) {
                ((Record) null).superHashCode();
            }
            return false;
        }
        return true;
    }

    @Override
    public final int hashCode() {
        // Hashes the same six fields that equals compares, folded with multiplier 31, with a null
        // type or label counted as 0. With every field null or zero and no children, the result is
        // 1, because an empty ArrayList hashes to 1.
        int hashCode = (type != null ? 'J' : (char) 7) == 'J' ? type.hashCode() : 0x0;
        int labelHash;
        if (label != null) {
            controlShadow = (controlState + 75) % 128;
            labelHash = label.hashCode();
        } else {
            labelHash = 0x0;
        }
        // Int overflow wraps silently, which is expected for a hash.
        int i2 = (hashCode * 31) + labelHash;
        i2 = (i2 * 31) + count;
        i2 = (i2 * 31) + uid;
        i2 = (i2 * 31) + priority;
        i2 = (i2 * 31) + children.hashCode();
        controlShadow = (controlState + 117) % 128;
        if (controlShadow % 2 != 0) {
            int length = ((Object[]) null).length;
        }
        return i2;
    }

    // Decodes an obfuscated string constant from encodedChars.
    private static String decode(int i, char c, int max) {
        controlShadow = (controlState + 81) % 128;
        char[] chars = new char[max];
        for (int i2 = controlShadow % 2 != 0 ? 1 : 0; i2 < max; i2++) {
            controlShadow = (controlState + 17) % 128;
            // Each char is table[i + i2] ^ (i2 * xorKey) ^ c, cut to 16 bits; at i2 = 0 the middle
            // term is 0, and a c of 0 has no effect.
            chars[i2] = (char) (encodedChars[i + i2] ^ i2 * xorKey ^ c);
        }
        String recordValue = new String(chars);
        controlShadow = (controlState + 97) % 128;
        if (controlShadow % 2 != 0) {
            int trap = 79 / 0;
        }
        return recordValue;
    }

    /**
     * Returns the identity hash from Object, not the field-based hashCode above.
     */
    private int superHashCode() {
        return super.hashCode();
    }
}
