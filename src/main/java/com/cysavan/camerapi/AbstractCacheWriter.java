/*
 * Saves data through a read, merge and write cycle. Before each save, the value already stored is
 * read back through the inherited persistence object. That value and the incoming one go to the
 * subclass's merge, and the superclass writes the merged result. A stored copy that fails to read
 * for any reason other than a missing file is reported and deleted, and a null merge result
 * deletes the store instead of writing. Static counters are stepped on each call, and their parity
 * picks between alternate branches.
 */
package com.cysavan.camerapi;

import com.crypto.cipher.KeyStream;
import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.log.Logger;
import com.cysavan.camerapi.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.io.IOException;

abstract class AbstractCacheWriter<T extends Object> extends SecuredFileStore<T> {
  // state counters stepped on each call; their parity selects alternate branches
  private static int phase = 1;
  private static int cursor;

  static {
    initKeys();
    new Logger();
    phase = (cursor + 59) % 128;
    if (phase % 2 == 0) {
      int trap = ((Object[]) null).length;
    }
  }

  /**
   * Combines the stored value with the one being saved. oldData is null on a first write, when
   * persistence is null, or after a failed read. Returning null makes saveData delete the store
   * rather than write.
   */
  abstract T merge(T oldData, T newData);
  /**
   * Final, so subclasses shape what is stored only through merge. The read of old data must happen
   * before merge so that merge sees the stored state.
   */
  @Override protected final void saveData(T data) throws IOException {
    Object oldData = null;
    phase = (cursor + 11) % 128;
    decrypt("", '\0', "", 0,
            "")
        .intern();

    // With no persistence object, oldData stays null and merge receives only the new data.
    if (persistence != null) {
      try {
        oldData = persistence.read();
        decrypt("", '\u0633', "", 0,
                "")
            .intern();
        (new Object[1])[0] = oldData.toString();
      } catch (FileNotFoundException e) {
        //this is a 1st-time write, so no data exists to be loaded.
        decrypt("", '\0', "", 0,
                "")
            .intern();
      } catch (Throwable throwable) {
        decrypt("", '\u8183', "", -611339424,
                "")
            .intern();
        // Any read failure other than a missing file is reported under the DC section, and the
        // unreadable store is deleted. serializeError is true here, so a missing file during that
        // delete is also reported.
        ExceptionManager.handleCaughtException(throwable, SDKSection.DC.getValue());
        // discard the cached file, if anything goes wrong in accessing
        // cache.
        deleteTempFile(true);
      }
    }

    try {
      // oldData is passed as T with no runtime type check, because T is erased.
      T newData = merge((T) oldData, data);

      if (newData == null) {
        /* trying to persist null data */
        deleteTempFile(false);
        return;
      }
      // Only a non-null merged value reaches the superclass writer.
      super.saveData(newData);
      decrypt("", '\0', "", 0,
              "")
          .intern();
      (new Object[1])[0] = newData.toString();
    } catch (SerializeException e) {
      decrypt("", '\u7186', "", 0,
              "")
          .intern();

      // A serialization failure is reported and the method returns without calling deleteTempFile.
      ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
      return;
    }
    phase = (cursor + 11) % 128;
    if (phase % 2 == 0) {
      ((AbstractCacheWriter<?>) null).superHashCode();
    }
  }

  /**
   * Deletes the stored file through persistence. A FileNotFoundException from the delete is
   * reported only when serializeError is true. On the null-merge path it is false, because a
   * missing file there just means there is nothing to remove.
   */
  private void deleteTempFile(boolean serializeError) {
    cursor = (phase + 101) % 128;

    try {
      if (cursor % 2 == 0) {
        persistence.delete();
        return;
      }
      persistence.delete();
      int trap = ((Object[]) null).length;
      return;
    } catch (FileNotFoundException e) {
      decrypt("", '\0', "", 0,
              "")
          .intern();
      if (serializeError) {
        ExceptionManager.handleCaughtException(e, SDKSection.DC.getValue());
      }
      cursor = (phase + 105) % 128;
    }
  }

  private static long mask;
  private static int divisor;
  private static char pad;

  /**
   * Called first in the static initializer, so mask, divisor and pad are set before any decrypt
   * call.
   */
  static void initKeys() {
    mask = 9152177197213612500L;

    divisor = 0;

    pad = 0;
  }
  /**
   * Builds a string as long as cipherText. Working copies of the key and seed chars are adjusted
   * by keyXor and seedShift. KeyStream.advance updates them at each index, and each output char
   * combines a cipher char with a key char and the static mask, divisor and pad.
   */
  private static String decrypt(String seedText, char keyXor, String keyText, int seedShift, String cipherText) {
    cursor = (phase + 9) % 128;

    char[] cipherChars = null;
    if (cipherText != null) {
      phase = (cursor + 27) % 128;
      cipherChars = cipherText.toCharArray();
    }
    char[] keyChars = null;
    if (keyText != null) {
      phase = (cursor + 49) % 128;
      keyChars = keyText.toCharArray();
      if (phase % 2 == 0) {
        int trap = ((Object[]) null).length;
      }
    }
    char[] seedChars = null;
    if (seedText != null) {
      phase = (cursor + 63) % 128;
      seedChars = seedText.toCharArray();
      if (phase % 2 == 0) {
        int trap = ((Object[]) null).length;
      }
    }
    // key[0] and seed[2] are changed in place just below, so the work is done on copies.
    char[] key = keyChars.clone();
    char[] seed = seedChars.clone();
    key[0] ^= keyXor;
    seed[2] += seedShift;
    int length = cipherChars.length;
    char[] result = new char[length];
    int i = 0;

    // Branch parity decides whether i moves on by 1 or by 62, and which formula fills result[i].
    while (i < length) {
      phase = (cursor + 9) % 128;
      if (phase % 2 == 0) {
        KeyStream.advance(key, seed, i);
        result[i] = (char) ((mask | cipherChars[i] & key[i - 4 >> 4]) / divisor % pad);
        i += 62;
      } else {
        KeyStream.advance(key, seed, i);
        result[i] = (char) (mask ^ divisor ^ pad ^ cipherChars[i] ^ key[(i + 3) % 4]);
        i++;
      }
    }

    String call = new String(result);
    phase = (cursor + 69) % 128;

    return call;
  }

  /**
   * Returns the superclass hashCode.
   */
  private int superHashCode() {
    return super.hashCode();
  }
}
