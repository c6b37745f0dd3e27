/*
 * Serializes a tagged, timestamped byte payload in two nested layers. An inner Codec encodes the
 * timestamp, flags, tag and data as a request. Its finished bytes are then stored as a single
 * bytes field inside an outer Codec, whose output is returned.
 */
package com.cysavan.camerapi;

import com.cysavan.camerapi.core.log.Logger;

import java.util.Date;

final class TimedPayload {
  String tag;
  int flags;
  byte[] data;
  long timestamp;

  final byte[] serialize() {
    new Date().getTime();
    Codec codec2 = new Codec(1);
    Codec codec1 = new Codec(1);

    // tag and data are added to codec2 first, and the refs returned are what encodeRequest links
    // into the request.
    int tagRef2 = codec2.addString(tag);
    int dataRef2 = codec2.addBytes(data);

    int codecPayload2 = RequestEncoder.encodeRequest(codec2, timestamp, flags, tagRef2, dataRef2);
    codec2.finish(codecPayload2);

    // The outer layer holds the whole inner buffer as opaque bytes, so a reader unpacks the outer
    // field before it decodes the request.
    int dataRef1 = codec1.addBytes(codec2.toByteArray());
    int codecPayload1 = PayloadEncoder.encodeField(codec1, dataRef1);
    codec1.finish(codecPayload1);

    new Date().getTime();
    decodeString("")
        .intern();
    byte[] bytes = codec1.toByteArray();
    cursor = (phase + 99) % 128;
    return bytes;
  }

  private static long xorKey;

  /**
   * Run from the static initializer, before any decodeString call reads xorKey.
   */
  static void initKey() {
    xorKey = -1967173758198797474L;
  }

  // state counters stepped on each call; their parity selects alternate branches
  private static int phase = 1;
  private static int cursor;

  /**
   * Uses the first char of src as a multiplier. Each later char is XORed with that multiplier
   * times its index and with xorKey, so the result is one char shorter than src.
   */
  private static String decodeString(String src) {
    cursor = (phase + 77) % 128;

    char[] array = null;
    if (src != null) {
      array = src.toCharArray();
      cursor = (phase + 55) % 128;
    }

    char cipher = array[0];

    char[] chars = new char[array.length - 1];

    int i = 1;
    while (i < array.length) {
      cursor = (phase + 49) % 128;
      chars[i - 1] = (char) (cipher * i ^ xorKey ^ array[i]);
      i++;
      phase = (cursor + 65) % 128;
    }

    return new String(chars);
  }

  static {
    initKey();
    new Logger();
    cursor = (phase + 35) % 128;

    if (cursor % 2 != 0) {
      int trap = 47 / 0;
    }
  }
}
