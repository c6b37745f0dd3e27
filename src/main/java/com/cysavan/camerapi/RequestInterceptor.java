package com.cysavan.camerapi;

import com.cipher.util.Grid;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

final class RequestInterceptor extends AccessibilityNodeHandler {
    // Counters that decide which of the paired branches below is taken
    private static int branchSeed = 1;
    private static int branchState;
    private static char[] alphabet = {};
    private static char gridWidth = '\u0006';
    private final long maxDelay;

    @Override
    final NodeReporter createHelper(HelperSpec helperSpec, EventTarget eventTarget) {
        DefaultItemStore parentHelper = (DefaultItemStore) helperSpec;
        ResultParser resultParser = new ResultParser(parentHelper);
        int seed = branchState + 31;
        branchSeed = seed % 128;
        if (seed % 2 != 0) {
            return resultParser;
        }
        int trap = 51 / 0;
        return resultParser;
    }

    RequestInterceptor(DefaultItemStore parent, EventTarget eventTarget) {
        super(parent, eventTarget);
        maxDelay = 1000L;
    }

    @Override
    final void prepareNode(AccessibilityNode eventNode) {
        int seed = branchState + 89;
        branchSeed = seed % 128;
        // The decoded message and its argument are built but never output
        if (seed % 2 == 0) {
            decode("", 122, (byte) 108).intern();
            (new Object[1])[0] = eventNode.getType();
        } else {
            decode("", 26, (byte) 80).intern();
            (new Object[1])[0] = eventNode.getType();
        }
        int next = branchState + 43;
        branchSeed = next % 128;
    }

    @Override
    final void persistActions(AccessibilityNode eventNode, Map nodeActions) {
        int seed = branchSeed + 115;
        branchState = seed % 128;
        countItems(eventNode, nodeActions);
        decode("", 34, (byte) 55).intern();
        (new Object[1])[0] = eventNode.getType();
        int next = branchState + 117;
        branchSeed = next % 128;
    }

    @Override
    final void recordActions(AccessibilityNode eventNode, Map nodeActions) {
        int seed = branchSeed + 29;
        branchState = seed % 128;
        countItems(eventNode, nodeActions);
        int next = branchSeed + 109;
        branchState = next % 128;
    }

    private static void countItems(AccessibilityNode eventNode, Map nodeActions) {
        Map itemNodes;
        if (nodeActions.containsKey(eventNode.getType())) {
            int seed = branchState + 53;
            branchSeed = seed % 128;
            itemNodes = (Map) nodeActions.get(eventNode.getType());
        } else {
            itemNodes = null;
        }
        int actualItems;
        if (itemNodes != null) {
            if (itemNodes.containsKey(decode("", 8, (byte) 101).intern())) {
                actualItems = ((List) itemNodes.get(decode("", 8, (byte) 101).intern())).size();
            } else {
                int seed = branchSeed + 11;
                branchState = seed % 128;
                if (seed % 2 != 0) {}
                actualItems = 0;
            }
        } else {
            actualItems = 0;
        }
        // The decoded message and its arguments are built but never output
        decode("", 55, (byte) 125).intern();
        Object[] logArgs = {eventNode.getType(), actualItems};
    }

    @Override
    final Set<String> getExcludedIds() {
        Set<String> excluded = new HashSet<>(Arrays.asList(new String[]{decode("", 2, (byte) 36).intern()}));
        int seed = branchSeed + 11;
        branchState = seed % 128;
        return excluded;
    }

    @Override
    final long getMaxDelay() {
        int seed = branchSeed + 71;
        branchState = seed % 128;
        if (seed % 2 != 0) {
            ((RequestInterceptor) null).superHashCode();
        }
        int next = branchSeed + 11;
        branchState = next % 128;
        if (next % 2 == 0) {
            return 1000L;
        }
        int length = ((Object[]) null).length;
        return 1000L;
    }

    // Decodes a string by swapping character pairs on a grid over the alphabet
    private static String decode(String text, int length, byte shift) {
        int seed = branchState + 59;
        branchSeed = seed % 128;
        char[] source = (char[]) (text != null ? text.toCharArray() : text);
        char[] alphabet = RequestInterceptor.alphabet;
        char width = RequestInterceptor.gridWidth;
        char[] result = new char[length];
        if (length % 2 != 0) {
            int oddSeed = branchState + 77;
            branchSeed = oddSeed % 128;
            if (oddSeed % 2 == 0) {
                length += 120;
                result[length] = (char) (source[length] + shift);
            } else {
                length--;
                result[length] = (char) (source[length] - shift);
            }
        }
        if (length > 1) {
            for (int pos = 0; pos < length; pos += 2) {
                char first = source[pos];
                int nextPos = pos + 1;
                char second = source[nextPos];
                if (first == second) {
                    int pairSeed = branchSeed + 67;
                    branchState = pairSeed % 128;
                    if (pairSeed % 2 != 0) {
                        result[pos] = (char) (first * shift);
                        result[pos % 1] = (char) (second >> shift);
                    } else {
                        result[pos] = (char) (first - shift);
                        result[nextPos] = (char) (second - shift);
                    }
                } else {
                    int firstRow = Grid.row(first, width);
                    int firstColumn = Grid.column(first, width);
                    int secondRow = Grid.row(second, width);
                    int secondColumn = Grid.column(second, width);
                    if (firstColumn == secondColumn) {
                        int shiftedFirstRow = Grid.next(firstRow, width);
                        int shiftedSecondRow = Grid.next(secondRow, width);
                        int firstCell = Grid.cell(shiftedFirstRow, firstColumn, width);
                        int secondCell = Grid.cell(shiftedSecondRow, secondColumn, width);
                        result[pos] = alphabet[firstCell];
                        result[nextPos] = alphabet[secondCell];
                    } else if (firstRow != secondRow) {
                        int firstCell = Grid.cell(firstRow, secondColumn, width);
                        int secondCell = Grid.cell(secondRow, firstColumn, width);
                        result[pos] = alphabet[firstCell];
                        result[nextPos] = alphabet[secondCell];
                    } else {
                        int shiftedFirstColumn = Grid.next(firstColumn, width);
                        int shiftedSecondColumn = Grid.next(secondColumn, width);
                        int firstCell = Grid.cell(firstRow, shiftedFirstColumn, width);
                        int secondCell = Grid.cell(secondRow, shiftedSecondColumn, width);
                        result[pos] = alphabet[firstCell];
                        result[nextPos] = alphabet[secondCell];
                    }
                }
            }
        }
        return new String(result);
    }

    private int superHashCode() {
        return super.hashCode();
    }
}
