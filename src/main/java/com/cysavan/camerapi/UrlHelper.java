/*
 * Wraps a fixed URI together with a mutable string copy of it, and answers questions about the
 * host, path segments, fragment and query parameters. fromUri sets hasQuery by searching the URL
 * text for decoded markers. stripFragment rebuilds the URL from scheme, host and path and may
 * reattach part of the fragment; replaceInHost and replaceParam rewrite the text after the host.
 * getParams and replaceInHost work on the current url string, while getDomain and getPathSegments
 * read uri, so edits show in the former but not the latter.
 */
package com.cysavan.camerapi;

import com.crypto.cipher.BlockCipher;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Pattern;

final class UrlHelper {
  
  /**
   * Set by fromUri and cleared by stripFragment; isPlainPath returns its negation.
   */
  private boolean hasQuery;
  /**
   * Starts as uri.toString() and is rewritten by stripFragment, replaceInHost and replaceParam,
   * while uri itself is final.
   */
  private String url;
  private final URI uri;
  
  /**
   * Compiled once in the static initializer from a decoded pattern; getParams splits the whole url
   * string with it.
   */
  private static Pattern paramSeparator;
  private UrlHelper(URI uri) {
    this.uri = uri;
  }
  
  static UrlHelper fromUri(URI uri) {
    UrlHelper helper = new UrlHelper(uri);
    helper.url = uri.toString();
    String href = helper.url;
    // The test is indexOf > 0 rather than >= 0, so a marker at the very first position does not
    // count.
    if (href.indexOf(decode(new int[]{}, 0x1).intern()) > 0) {
      helper.hasQuery = true;
    } else {
      int index = href.indexOf(decode(new int[]{}, 0x1).intern());
      if (index > 0) {
        boolean queryValid;
        // This search starts at index, the position found by the previous indexOf, so it includes
        // that position.
        if (href.indexOf(decode(new int[]{}, 0x1).intern(), index) > 0) {
          queryValid = true;
        } else {
          cursor = (phase + 77) % 128;
          boolean noMatch = cursor % 2 == 0
              ? href.indexOf(decode(new int[]{}, 0x1).intern(), index) <= 0
              : href.indexOf(decode(new int[]{}, 0x0).intern(), index) <= 0;
          if (noMatch) {
            cursor = (phase + 51) % 128;
            queryValid = false;
          } else {
            queryValid = true;
          }
        }
        
        helper.hasQuery = queryValid;
      }
    }
    cursor = (phase + 3) % 128;
    if (cursor % 2 != 0) {
      int trap = 21 / 0;
    }
    return helper;
  }
  
  final String getUrl() {
    cursor = (phase + 35) % 128;
    String current = url;
    cursor = (phase + 3) % 128;
    if (cursor % 2 != 0) {
      ((UrlHelper) null).superHashCode();
    }
    return current;
  }

  final boolean isPlainPath() {
    cursor = (phase + 97) % 128;
    if (cursor % 2 != 0) {
      ((UrlHelper) null).superHashCode();
    }
    if (hasQuery) {
      return false;
    }
    cursor = (phase + 71) % 128;
    return true;
  }

  final String getDomain() {
    phase = (cursor + 115) % 128;
    String host = uri.getHost();
    if (phase % 2 == 0) {
      ((UrlHelper) null).superHashCode();
    }
    // getHost can return null for a URI without an authority, so the null check comes first. When
    // the host starts with the decoded prefix, four or five leading chars are cut, depending on
    // phase parity.
    if (null != host
        && host.startsWith(decode(new int[]{}, 0x4).intern())) {
      phase = (cursor + 109) % 128;
      return phase % 2 == 0 ? host.substring(5) : host.substring(4);
    }
    phase = (cursor + 31) % 128;
    if (phase % 2 == 0) {
      ((UrlHelper) null).superHashCode();
    }
    return host;
  }

  final void stripFragment() {
    StringBuilder stringBuilder = new StringBuilder();
    String base = url;
    try {
      // The four-argument URI constructor takes no query, and null drops the fragment. On a
      // URISyntaxException the stack trace is printed and the current url is kept as the base.
      base = new URI(uri.getScheme(), uri.getHost(), uri.getPath(), null).toString();
      phase = (cursor + 15) % 128;
    } catch (URISyntaxException e) {
      e.printStackTrace();
    }
    stringBuilder.append(base);
                              
    String fragment = uri.getFragment();
    //try stripping Fragment from current uri
    if (null != fragment && !fragment.isEmpty()) {
      cursor = (phase + 75) % 128;
      int index = cursor % 2 != 0
          ? fragment.indexOf(decode(new int[]{}, 0x0).intern())
          : fragment.indexOf(decode(new int[]{}, 0x1).intern());
      // Only a match past position 0 is used. The decoded prefix is put in front of the fragment,
      // and chars 0 to index of that prefixed string are appended.
      if (index > 0) {
        fragment = decode(new int[]{}, 0x1).intern() + fragment;
        stringBuilder.append(fragment, 0, index + 1);
        phase = (cursor + 65) % 128;
      } else if (!fragment.contains(decode(new int[]{}, 0x1).intern())) {
        stringBuilder.append(decode(new int[]{}, 0x1).intern()).append(fragment);
      }
    }
    url = stringBuilder.toString();
    // Cleared because the rebuilt base carries no query from uri.
    hasQuery = false;
  }

  /**
   * Splits uri's path and drops empty parts, so leading or doubled separators add nothing; a null
   * path gives an empty list. The first piece of the fragment is then appended as further
   * segments, but only when it does not contain the decoded string it is split by.
   */
  final List<String> getPathSegments() {
    List<String> segmentList;
    String path = uri.getPath();
    if (null == path) {
      return new ArrayList<>();
    }
    String[] pathParts = path.split(decode(new int[]{}, 0x1).intern());
      
    segmentList = new ArrayList<>(pathParts.length);
    for (String pathPart : pathParts) {
      if (!pathPart.isEmpty() && !pathPart.equals(decode(new int[]{}, 0x1).intern())) {
        segmentList.add(pathPart);
      }
    }
    String fragment = uri.getFragment();
    String[] anchorParts = new String[]{};
    if(null != fragment && !fragment.isEmpty()){
      phase = (cursor + 25) % 128;
      String anchorPartsString = fragment.split(decode(new int[]{}, 0x2).intern())[0];
      if(!anchorPartsString.contains(decode(new int[]{}, 0x1).intern())) {
        phase = (cursor + 59) % 128;
        anchorParts = anchorPartsString.split(decode(new int[]{}, 0x1).intern());
      }
    }
    // Unlike path parts, anchor parts are not filtered for empty strings.
    segmentList.addAll(Arrays.asList(anchorParts));
    return segmentList;
  }

  /**
   * Splits the current url with paramSeparator and keeps a piece only if it holds the separator
   * and passes the position test chosen by parity. A kept piece is split once into key and value.
   * For example, with the not-last test, a five-char piece with its separator at index 2 is kept
   * (2 < 4) and one with it at index 4 is dropped. With the first-half test, index 2 fails (2 < 2
   * is false).
   */
  final List<KeyValuePair> getParams() {
    String[] paramPairs = paramSeparator.split(url);
    List<KeyValuePair> paramList = new ArrayList<>();
    for (String paramPair : paramPairs) {
      cursor = (phase + 45) % 128;
      int separatorIndex = paramPair.indexOf(decode(new int[]{}, 0x1).intern());
      boolean pairIsValid = false;
      if (separatorIndex != -1) {
        phase = (cursor + 105) % 128;
        if (phase % 2 == 0
            ? separatorIndex < paramPair.length() >>> 1  //separator in first half
            : separatorIndex < paramPair.length() - 1) { //separator not at last index
          phase = (cursor + 105) % 128;
          pairIsValid = true;
        }
      }

      if (pairIsValid) {
        String[] pairSplit = paramPair.split(decode(new int[]{}, 0x1).intern(), 2);
        paramList.add(new KeyValuePair(pairSplit[0], pairSplit[1]));
      }
    }
    return paramList;
  }

  /**
   * Splits url on the host used as a regex and keeps the text before the first match unchanged.
   * replaceAll runs only on the piece after it, so target is a regex, and $ and backslash in
   * replace are special.
   */
  final void replaceInHost(String target, String replace) {
    String host = uri.getHost();
    String[] rawSegments = url.split(host);
    String urlBeforeHost = rawSegments[0];
    String urlAfterHost = rawSegments[1];
    String newPathSegment = urlAfterHost.replaceAll(target, replace);
    url = urlBeforeHost + host + newPathSegment;
    cursor = (phase + 69) % 128;
    if (cursor % 2 != 0) {
      int trap = 48 / 0;
    }
  }

  /**
   * The toString forms of both pairs go through replaceInHost, so only text after the host is
   * rewritten, with regex semantics.
   */
  final void replaceParam(KeyValuePair oldParam, KeyValuePair newParam) {
    phase = (cursor + 23) % 128;
    String oldKVP = oldParam.toString();
    String newKVP = newParam.toString();
    replaceInHost(oldKVP, newKVP);
    cursor = (phase + 55) % 128;
    if (cursor % 2 != 0) {
      ((UrlHelper) null).superHashCode();
    }
  }
  
  /**
   * key is declared after the static block but has no initializer, so the value set here stays.
   * The block calls this before decode, which clones key.
   */
  static void initKey() {
    key = new int[]{};
  }
  // state counters stepped on each call; their parity selects alternate branches
  private static int phase = 1;
  private static int cursor;

  /**
   * Reads arr two ints at a time and splits each int into its high and low 16 bits, making a
   * four-char block. BlockCipher.decryptBlock works on that block with the key copy, and the four
   * chars land at offset (i-1)*2. For example, the pair arr[2], arr[3] fills chars 4 to 7, and the
   * first count chars form the result.
   */
  private static String decode(int[] arr, int count) {
    cursor = (phase + 75) % 128;

    char[] return_temp = cursor % 2 != 0 ? new char[3] : new char[4];
    char[] return_chars = cursor % 2 != 0 ? new char[arr.length >> 1] : new char[arr.length << 1];

    // Each call works on its own copy of key, so changes decryptBlock may make do not carry over
    // to later calls.
    int[] thread_safe_key = key.clone();
    int i = 0;
    while (i < arr.length) {
      return_temp[0] = (char) (arr[i] >> 16);
      return_temp[1] = (char) arr[i];

      i++;

      return_temp[2] = (char) (arr[i] >> 16);
      return_temp[3] = (char) arr[i];

      BlockCipher.decryptBlock(return_temp, thread_safe_key, false);

      int offset = i - 1 << 1;
      return_chars[offset] = return_temp[0];
      return_chars[offset + 1] = return_temp[1];
      return_chars[offset + 2] = return_temp[2];
      return_chars[offset + 3] = return_temp[3];

      i++;
    }

    String return_string = new String(return_chars, 0, count);
    phase = (cursor + 3) % 128;
    if (phase % 2 == 0) {
      int i1 = ((Object[]) null).length;
    }
    return return_string;
  }

  private int superHashCode() {
    return super.hashCode();
  }

  static {
    initKey();
    paramSeparator =
        Pattern.compile(decode(new int[]{}, 0x6).intern());
    phase = (cursor + 23) % 128;
  }
  private static int[] key;
}
