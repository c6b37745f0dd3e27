/*
 * Groups records keyed by priority and a set of elements under a numeric uid and a label, and
 * exports them as a nested map of plain lists and maps. addRecord replaces any record already held
 * at the same priority, and addElement ignores an element the set already treats as equal. The
 * getters hand out the live collections, so callers' edits show up in asMap, equals and hashCode.
 * The map keys in asMap come from decodeText, which reads a static char table, and serialization
 * keeps the default field layout.
 */
package com.cysavan.camerapi;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RecordSet implements MapExportable<String, Object>, Serializable {

    private String label;
    private int uid;

    private final Map<Integer, Record> records;
    private final Set<Element> elements;

    /**
     * The fields are first set to 0 and "" and then overwritten, so the result depends only on the
     * arguments; label2 may be null, which equals and hashCode handle.
     */
    RecordSet(final int set, final String label2) {
        records = new HashMap<>();
        elements = new HashSet<>();
        uid = 0;
        label = "";
        uid = set;
        label = label2;
    }

    /**
     * Delegates to default serialization, so both collections are written with their contents, and
     * each Record and Element must be serializable for this to succeed.
     */
    private void writeObject(ObjectOutputStream stream) throws IOException {
        stream.defaultWriteObject();
    }

    private void readObject(ObjectInputStream stream) throws IOException, ClassNotFoundException {
        stream.defaultReadObject();
    }

    /**
     * Returns the live map rather than a copy, so changes made through it alter this set's
     * equality, hash and export.
     */
    final Map<Integer, Record> getRecords() {
        return records;
    }
    final Set<Element> getElements() {
        return elements;
    }
    final String getLabel() {
        return label;
    }

    @Override
    public final Map<String, Object> asMap() {
        Map<String, Object> map = new HashMap<>();
        // The label entry is put on every call, even when label is null.
        map.put(decodeText(null, null, 127, "").intern(), label);

        List<Object> elementsList = new ArrayList<>(elements.size());
        for(Element elem : elements) {
            Map<String, Object> elemMap = elem.asMap();
            elementsList.add(elemMap);
        }

        // The records entry is added only when records exist, so an empty set has no such key;
        // list order follows HashMap iteration, not priority.
        if(records.size() > 0) {
            List<Object> records_ = new ArrayList<>();
            for(Integer key : records.keySet()) {
                Record rec = records.get(key);
                Map<String, Object> recMap = rec.asMap();
                records_.add(recMap);
            }
            map.put(decodeText(null, null, 127, "").intern(), records_);
        }

        // Elements follow the same rule, so the entry is left out when the set is empty.
        if(elementsList.size() > 0)
            map.put(decodeText(null, null, 127, "").intern(), elementsList);

        return map;
    }

    @Override
    public final int hashCode() {
        // Mixes uid, label, records and elements with the multiplier 31, the same fields equals
        // compares; uid 2 with a null label and empty collections gives ((2*31)*31)*31 = 59582.
        int result = uid * 31;
        result += label != null ? label.hashCode() : 0;
        result *= 31;
        result += records.hashCode();
        result *= 31;
        result += elements.hashCode();
        return result;
    }

    @Override
    public final boolean equals(final Object obj) {
        if (this == obj) return true;
        if (obj == null || getClass() != obj.getClass()) return false;

        RecordSet recordSet1 = (RecordSet) obj;

        if (uid != recordSet1.uid) return false;
        if (label != null ? !label.equals(recordSet1.label) : recordSet1.label != null) return false;
        if (!records.equals(recordSet1.records)) return false;
        if (!elements.equals(recordSet1.elements)) return false;

        return true;
    }

    /**
     * Keyed by getPriority, so a later record with an equal priority replaces the earlier one.
     */
    final void addRecord(final Record record) {
        records.put(record.getPriority(), record);
    }

    final void addElement(final Element element) {
        elements.add(element);
    }

    private static boolean decodeFromString = true;
    private static boolean decodeFromBytes = true;
    private static char[] charTable = {};
    /**
     * Subtracted from every char looked up in charTable.
     */
    private static int charOffset = 109;

    // Looks each reversed source value up in charTable (adjusted by shiftKey) and subtracts charOffset.
    private static String decodeText(final String key, final int[] numbers, final int shiftKey, final String str) {
        byte[] data = (str != null) ? str.getBytes(StandardCharsets.ISO_8859_1) : (byte[]) (Object) str;
        char[] keyChars = (key != null) ? key.toCharArray() : (char[]) (Object) key;
        char[] charSubset = charTable;
        int key_ = charOffset;

        // The two static flags choose the source: bytes of str first, then the chars of key,
        // otherwise numbers, each read from last to first.
        if(decodeFromBytes) {
            char[] inner = new char[data.length];
            for(int i = 0; i < inner.length; i++)
                inner[i] = (char)(charSubset[data[inner.length - 1 - i] + shiftKey] - key_);
            return new String(inner);
        }
        else if(decodeFromString) {
            // Unlike the byte branch, this branch and the numbers branch subtract shiftKey from
            // the source value to form the index.
            char[] inner = new char[keyChars.length];
            for (int i = 0; i < inner.length; i++)
                inner[i] = (char)(charSubset[keyChars[inner.length - 1 - i] - shiftKey] - key_);
            return new String(inner);
        }
        else {
            char[] inner = new char[numbers.length];
            for(int i = 0; i < inner.length; i++)
                inner[i] = (char)(charSubset[numbers[inner.length - 1 - i] - shiftKey] - key_);
            return new String(inner);
        }
    }

}
