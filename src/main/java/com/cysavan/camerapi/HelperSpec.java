/*
 * Collects items in a pending list under the object lock and writes them in batches through an
 * IPersistence store, merging them with whatever the store already holds. enqueue adds an item,
 * starts a 30-second timer if none is scheduled, and once batchSize() is reached persists a copy
 * and trims the pending list to its last item; flush does the same for whatever is pending. The
 * timer task calls flush and then schedules itself again, so timed flushing repeats every 30
 * seconds once started.
 */
package com.cysavan.camerapi;

import com.cysavan.camerapi.core.Exceptions.ExceptionManager;
import com.cysavan.camerapi.core.log.ILogger;
import com.cysavan.camerapi.core.storage.IPersistence;
import com.cysavan.camerapi.core.util.SerializeException;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Classes extending this class work with a pending list of data. It has persistence
 * abstraction to persist data on request and a scheduler to flush data every 30 seconds.
 *
 */
abstract class HelperSpec<T extends List> {

  //region Fields

  private static long xorKey = -5208967109873040009L;
  private static long flushTaskKey = -485784720515253084L;
  final ILogger logger = new LogcatLogger(getClass().getSimpleName());

  /**
   * A single thread, so scheduled flush tasks run one after another.
   */
  private final ScheduledThreadPoolExecutor scheduler = new ScheduledThreadPoolExecutor(1);
  /**
   * Items not yet persisted; after a write only the last written item stays here.
   */
  private final List<ParamItem> pending = new ArrayList<>();

  /**
   * scheduleFlush cancels and clears these before adding a new future, so normally at most one is
   * held.
   */
  private final List<ScheduledFuture> pendingFlushes = new ArrayList<>();

  private IPersistence<T> persistence;

  //endregion

  //region Initialization

  HelperSpec(IPersistence<T> persistence) {
    // May be null, in which case persistItems returns without writing anything.
    this.persistence = persistence;
  }

  // endregion

  abstract int batchSize();

  abstract T createEmptyList();

  final synchronized void enqueue(ParamItem item) {
    if (item == null) {
      return;
    }

    decodeString(0, '\0', 39).intern();
    Object[] args = {Thread.currentThread().getName(), item.toString()};
    this.pending.add(item);

    // The first item starts the timer when nothing is scheduled.
    if (pendingFlushes.size() == 0) {
      scheduleFlush();
    }

    // Reaching the batch size restarts the 30-second timer. With batchSize 10, the 10th enqueue
    // writes all 10 items and leaves only the 10th pending.
    if (pending.size() >= batchSize()) {
      scheduleFlush();
      // The copy is what gets persisted, so resetting pending afterwards does not alter it.
      List<ParamItem> copy = new ArrayList<>(pending);
      ParamItem lastItem = null;
      if (pending.size() > 0) {
        lastItem = pending.get(pending.size() - 1);
      }
      persistItems(copy, lastItem);
      resetPending(lastItem);
    }
  }

  final synchronized void flush() {
    decodeString(39, '\ud9dd', 14).intern();
    if (pending.size() <= 0) {
      return;
    }
    decodeString(53, '\0', 46).intern();
    pending.size();
    List<ParamItem> copy = new ArrayList<>(pending);
    // The size check above guarantees a last item exists.
    ParamItem lastItem = pending.get(pending.size() - 1);
    persistItems(copy, lastItem);
    resetPending(lastItem);
  }

  private void resetPending(ParamItem lastItem) {
    decodeString(99, '\0', 12).intern();
    // The kept item goes out again with the next batch; persistItems skips any item the stored
    // list already contains.
    if (lastItem != null) {
      pending.clear();
      pending.add(lastItem);
    }
  }

  private void persistItems(List<ParamItem> itemsToPersist, ParamItem lastItem) {
    decodeString(111, '\u58fc', 27).intern();
    if (persistence == null) {
      decodeString(578, '\0', 20).intern();
      return;
    }
    T existingItems;
    try {
      // FileNotFoundException means nothing is stored yet, so merging starts from an empty list.
      existingItems = persistence.read();
    } catch (FileNotFoundException e) {
      existingItems = null;
    } catch (Throwable e) {
      // Any other read failure is reported, the stored data is deleted and merging starts from an
      // empty list.
      decodeString(138, '\u46e6', 60).intern();
      ExceptionManager.handleCaughtException(e, SDKSection.A.getValue());
      try {
        persistence.delete();
      } catch (FileNotFoundException e1) {
        decodeString(198, '\0', 70).intern();
        ExceptionManager.handleCaughtException(e1, SDKSection.A.getValue());
      }
      existingItems = null;
    }
    if (existingItems == null) {
      decodeString(268, '\u1bd2', 22).intern();
      existingItems = createEmptyList();
    }
    decodeString(290, '\0', 33).intern();
    itemsToPersist.size();
    decodeString(323, '\u5341', 6).intern();

    // Stored items keep their order, and new ones are appended only if not already present.
    for (ParamItem itemToPersist : itemsToPersist) {
      if (!existingItems.contains(itemToPersist)) {
        decodeString(329, '\0', 52).intern();
        itemToPersist.asMap().get(decodeString(381, '\ue437', 2).intern());
        existingItems.add(itemToPersist);
      }
    }
    // Nothing is saved when the list is empty, or holds one item while a last item is kept pending
    if (existingItems.size() <= 1) {
      if (existingItems.size() != 1) {
        decodeString(502, '\0', 57).intern();
        return;
      }
      if (lastItem != null) {
        decodeString(502, '\0', 57).intern();
        return;
      }
    }
    // Save failures are reported and not rethrown, so the caller still trims the pending list.
    try {
      decodeString(383, '\0', 68).intern();
      persistence.save(existingItems);
    } catch (SerializeException e) {
      decodeString(451, '\0', 51).intern();
      ExceptionManager.handleCaughtException(e, SDKSection.A.getValue());
    } catch (IOException e) {
      decodeString(451, '\0', 51).intern();
      ExceptionManager.handleCaughtException(e, SDKSection.A.getValue());
    }
  }

  final void cancelScheduledFlushes() {
    for (ScheduledFuture pendingFlush : pendingFlushes) {
      // Passing false lets a flush that is already running finish rather than interrupting it.
      pendingFlush.cancel(false);
    }
    pendingFlushes.clear();
  }

  final synchronized void scheduleFlush() {
    decodeString(598, '\0', 30).intern();
    if (pendingFlushes.size() > 0) {
      cancelScheduledFlushes();
    }
    // The task calls scheduleFlush, which cancels its own already-running future (no effect) and
    // queues the next one.
    pendingFlushes.add(scheduler.schedule(new Runnable() {
      @Override
      public void run() {
        try {
          decodeFlushTaskString("").intern();
          flush();
          scheduleFlush();
        } catch (Throwable e) {
          // If flush throws, the error is reported and no further flush is scheduled.
          ExceptionManager.handleCaughtException(e, SDKSection.A.getValue());
        }
      }
    }, 30, TimeUnit.SECONDS));
  }

  // Decodes a string from a slice of the static character table.
  private static String decodeString(int start, char key, int length) {
    // Each output character is the table character at start+i XORed with i*xorKey and key,
    // truncated to 16 bits.
    char[] result = new char[length];
    for (int i = 0; i < length; i++) {
      result[i] = (char) (decodedTable[start + i] ^ i * xorKey ^ key);
    }
    return new String(result);
  }

  // Decodes a string whose first character holds the key for the remaining ones.
  private static String decodeFlushTaskString(String encoded) {
    char[] chars = encoded.toCharArray();
    // The first character is the key, so the result is one character shorter than the input.
    char key = chars[0];
    char[] result = new char[chars.length - 1];
    for (int i = 1; i < chars.length; i++) {
      result[i - 1] = (char) (chars[i] ^ i * key ^ flushTaskKey);
    }
    return new String(result);
  }

  private static char[] decodedTable;

  static {
    try {
      // The table holds 628 chars read as big-endian byte pairs; the largest slice used, 598 plus
      // 30, ends exactly at 628.
      char[] translationTable = new char[628];
      ByteBuffer
              .wrap("".getBytes("ISO-8859-1"))
              .asCharBuffer().get(translationTable, 0, 628);
      decodedTable = translationTable;
    } catch (Throwable e) {
      throw rethrow(e);
    }
  }

  /**
   * The unchecked cast lets any Throwable, checked or not, leave the static initializer unwrapped.
   */
  private static <T extends Throwable> RuntimeException rethrow(Throwable t) throws T {
    throw (T) t;
  }
}
