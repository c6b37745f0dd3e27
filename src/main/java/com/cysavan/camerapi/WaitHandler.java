/*
 * Matches text against a regular expression taken from the finder's string arguments, over
 * recorded ActionRecord lists and over live accessibility trees. For the two walks, the pattern
 * sits at index getParseState() and is applied to each node's own text. matchNode instead reads
 * that index as a key for a value stored in the map, and takes the pattern from the next index.
 * Compiled patterns live in one cache that matchNode and matchesRegex share, and the two collector
 * classes call back into matchesRegex.
 */
package com.cysavan.camerapi;

import android.view.accessibility.AccessibilityNodeInfo;

import com.cipher.core.StringCipher;
import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.util.LruCache;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.regex.PatternSyntaxException;

/**
 * Finder that matches node text against a regular expression.
 * Compiled patterns are kept in an instance-level LRU cache.
 */
final class WaitHandler extends BaseFinder<String> implements NodeAction<String> {
    /**
     * Only ever cloned here; each decode call hands StringCipher its own copy, so nothing decrypt
     * does to the array reaches this shared one.
     */
    private static int[] decodeKey = {-1991485812, 1689296546, 73025127, -128483467, 1390864094, 687501504, 1198396610,
            -1882330342, -565896064, 734462679, -984616649, -1317402109, 2033187139, -389634207, -487902179, 1552903945,
            -308447190, -1212649642};
    /**
     * Keyed by pattern source text, so every caller asking for the same expression reuses one
     * compiled Pattern.
     */
    private final LruCache<String, Pattern> patternCache = new LruCache<>(20);

    @Override
    protected final String describe() {
        return decode(new int[]{-1252758311, 618930917}, 2).intern();
    }

    @Override
    final int paramCount() {
        return 1;
    }

    @Override
    public final List findNodes(Map map, List list, String str, Object[] args) {
        // args must really be a String[]; any other Object[] fails this cast with
        // ClassCastException.
        String[] splitPhase = (String[]) args;
        List arrayList = new ArrayList();
        // Each record in the list is tested by PatternTextCollector against the pattern slot, and
        // the matches collect in a fresh list.
        NodeTraversal.walkNodes(list, new PatternTextCollector(this, arrayList), splitPhase[getParseState()]);
        return arrayList;
    }

    @Override
    final List collectMatchingInfoNodes(Map map, AccessibilityNodeInfo accessibilityNodeInfo, String str, Object[] args) {
        String[] splitPhase = (String[]) args;
        List arrayList = new ArrayList();
        // Same search over the accessibility tree rooted at the given node.
        NodeTraversal.walkTree(accessibilityNodeInfo, new PatternInfoCollector(this, arrayList), splitPhase[getParseState()]);
        return arrayList;
    }

    @Override
    final boolean hasValidArgs(Object[] objArr) {
        // Only the pattern slot's nullness is tested; the array must still reach index
        // getParseState().
        return ((String[]) objArr)[getParseState()] != null;
    }

    @Override
    final boolean matchNode(Map map, List list, AccessibilityNodeInfo accessibilityNodeInfo, NodeEvent nodeEvent, String str, Object[] args) {
        String[] paramStrings = (String[]) args;
        if (paramStrings == null) {
            return super.matchNode(map, list, accessibilityNodeInfo, nodeEvent, str, paramStrings);
        }
        // Example: with getParseState() of 0, a length-1 array holds only the key and falls back,
        // while a length-2 array goes on to use slot 1 as the pattern.
        if (paramStrings.length <= getParseState() + 1) {
            // No regex pattern argument: defer to the base implementation
            return super.matchNode(map, list, accessibilityNodeInfo, nodeEvent, str, paramStrings);
        }
        // The text tested is the value stored under str and the key path, not the node's own text;
        // a non-String value fails this cast.
        String text = (String) NestedMapStore.getNested(map, str, paramStrings[getParseState()]);
        if (text == null) {
            return super.matchNode(map, list, accessibilityNodeInfo, nodeEvent, str, paramStrings);
        }
        // A failed compile is never cached, so the same bad pattern is compiled and reported again
        // on every call.
        if (patternCache.get(paramStrings[getParseState() + 1]) == null) {
            try {
                patternCache.put(paramStrings[getParseState() + 1], Pattern.compile(paramStrings[getParseState() + 1]));
            } catch (PatternSyntaxException e) {
                ExceptionManager.handleCaughtException(e, SDKSection.A.getValue());
                decode(new int[]{-636785187, 1408196981, 227416834, 819193969, -138258493, -375315510, -1240422452,
                        139213972, -893342850, -803778383, -1553940706, 501517801, -1405682919, -760944721,
                        -191864754, 2131837627, 703441659, 522242544, 2098065978, -2119383140, 1164777976,
                        -1211457866, -735182337, 1741240961, -1253167359, -112422160, -214056128, -784561751,
                        -461713187, 1210055941, 692756415, -317642742, 2022269278, -613813859, -893342850,
                        -803778383}, 72).intern();
                // An unparsable pattern makes the node a non-match instead of throwing.
                return false;
            }
        }
        // matches() requires the whole text to fit, so pattern a.c accepts abc but not xabcx.
        return patternCache.get(paramStrings[getParseState() + 1]).matcher(text).matches();
    }

    /**
     * Check if text matches a regex pattern cached in this handler.
     */
    final boolean matchesRegex(String regex, String text) {
        // Runs once per visited node with text during a walk, so caching keeps a single walk from
        // recompiling the pattern for every node.
        Pattern pattern = patternCache.get(regex);
        if (pattern == null) {
            try {
                pattern = Pattern.compile(regex);
                patternCache.put(regex, pattern);
            } catch (PatternSyntaxException e) {
                ExceptionManager.handleCaughtException(e, SDKSection.A.getValue());
                decode(new int[]{-636785187, 1408196981, 227416834, 819193969, -138258493, -375315510, -1240422452,
                        139213972, -893342850, -803778383, -1553940706, 501517801, -1405682919, -760944721,
                        -191864754, 2131837627, 703441659, 522242544, 2098065978, -2119383140, 1164777976,
                        -1211457866, -735182337, 1741240961, -1253167359, -112422160, -214056128, -784561751,
                        -461713187, 1210055941, 692756415, -317642742, 2022269278, -613813859, -893342850,
                        -803778383}, 72).intern();
                // Returning false lets a walk finish with no matches instead of aborting.
                return false;
            }
        }
        return pattern.matcher(text).matches();
    }

    /**
     * Decodes an obfuscated string stored as pairs of packed chars.
     */
    private static String decode(int[] encoded, int length) {
        // Each int yields two chars, high 16 bits then low 16 bits, so a pair of ints forms one
        // four-char block for StringCipher.decrypt, and encoded must have even length. The output
        // holds two chars per int, and the result keeps only the first length of them: two ints
        // give four chars, and length 2 keeps the first two.
        char[] block = new char[4];
        char[] out = new char[encoded.length << 1];
        int[] key = (int[]) decodeKey.clone();
        for (int index = 0; index < encoded.length; index += 2) {
            block[0] = (char) (encoded[index] >> 16);
            block[1] = (char) encoded[index];
            block[2] = (char) (encoded[index + 1] >> 16);
            block[3] = (char) encoded[index + 1];
            StringCipher.decrypt(block, key, false);
            int position = index << 1;
            out[position] = block[0];
            out[position + 1] = block[1];
            out[position + 2] = block[2];
            out[position + 3] = block[3];
        }
        return new String(out, 0, length);
    }
}
