/*
 * Keeps, for each object ID, the IDs of the objects that reference it. The first three references
 * live in the three slots of the session's ID-map entry; a fourth moves all of them into an
 * in-memory set in `entries`, and sets that grow to `threshold` are copied into the LP
 * `ObjectStore`. `addRef` fills this structure and `openReader` reads it back through iterators
 * that hide or decode flagged references. `save` and `load` persist `entries` to the index file,
 * `purge` drops references by a bit set, and `close` releases the store.
 */
package com.zendeno.core.backref;

import com.zendeno.core.events.ProgressState;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.backref.idmap.BackrefEntry;
import com.zendeno.core.engine.backref.idmap.EntryVisitor;
import com.zendeno.core.util.collections.IdSet;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections.impl.IntervalSet;
import com.zendeno.core.util.collections.maps.ChannelRegistry;
import com.zendeno.core.util.collections.maps.Cursor;
import com.zendeno.core.util.collections.maps.IntKeyedStore;
import com.zendeno.core.util.io.IntBitSet;
import com.zendeno.core.util.io.Releaser;
import com.zendeno.core.util.io.Settings;
import com.zendeno.core.util.io.pool.ObjectStore;
import com.zendeno.core.util.io.pool.StoredIdSet;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackrefIndex {
  public static final String INDEX_FILE_NAME = "backref.dat";
  public static final String LP_FILE_NAME = "backreflp.dat";

  /**
   * Block size and direct flag for the LP store come from the settings keys, falling back to the
   * store's default block size and true.
   */
  private static final int poolBlock = Settings.getInt("incomingPoolBlock", ObjectStore.BLOCK_SIZE);
  private static final boolean poolDirect = Settings.getBoolean("incomingPoolDirect", true);

  private HeapAnalysis session;
  /**
   * Holds only objects whose references overflowed the three inline slots; a value is either an
   * `IntervalSet` in memory or a store-backed `StoredIdSet`.
   */
  private ChannelRegistry<IdSet> entries;
  private static int threshold = 500; // above that we use LP file

  private ObjectStore store;

  /**
   * An existing index file means a saved state, which `load` restores; otherwise a fresh store is
   * opened, capped on the ".all" file when retained sizes must be computed.
   */
  public BackrefIndex(HeapAnalysis session) throws IOException {
    this.session = session;
    entries = new IntKeyedStore<>();

    File f = session.getAnalysisDir();

    if (new File(f, INDEX_FILE_NAME).isFile()) {
      load();
    } else {
      if (session.needsRetainedCompute()) {
        File file = new File(f, LP_FILE_NAME + ".all");
        store = ObjectStore.open(file, poolBlock, poolDirect).setCapped(true);
      } else {
        store = openLp(f);
      }
    }
  }

  /**
   * An overflow set decides alone; otherwise the caller's entry counts as referenced when its
   * first slot is filled, since slots are filled in order.
   */
  public boolean hasRef(int oid, BackrefEntry entry) {
    IdSet set = entries.get(oid);

    if (set != null) {
      return !set.isEmpty();
    } else {
      return entry != null && entry.getFirst() != -1;
    }
  }

  /**
   * Returns the set size for overflowed objects, else how many inline slots are filled (0 to 3),
   * found by testing the last slot first; flagged references count too. An `IOException` is
   * printed and yields 0.
   */
  public int getRefType(int oid) {
    IdSet set = entries.get(oid);

    if (set != null) {
      return set.size();
    }

    try {
      BackrefEntry backrefEntry = session.getIdMap().getEntry(oid);
      if (backrefEntry == null) {
        return 0;
      }

      if (backrefEntry.getThird() != -1) {
        return 3;
      } else if (backrefEntry.getSecond() != -1) {
        return 2;
      } else if (backrefEntry.getFirst() != -1) {
        return 1;
      } else {
        return 0;
      }
    } catch (IOException e) {
      e.printStackTrace();
    }

    return 0;
  }

  /**
   * Returns null only when the ID map has no entry; `flagged` decides whether flagged references
   * are returned (decoded) or skipped.
   */
  public IntIterator openReader(int oid, boolean flagged) throws IOException {
    IdSet set = entries.get(oid);
    if (set != null) {
      return new IndexIterator(set.iterator(), flagged);
    }
    BackrefEntry backrefEntry = session.getIdMap().getEntry(oid).get();
    if (backrefEntry != null) {
      return new RecordIterator(backrefEntry, flagged);
    } else {
      return null;
    }
  }

  public void addRef(int refID, int objID, boolean flagged) throws IOException {
    // sets that reach 'threshold' entries are moved from memory to the LP store

    // just to be sure
    if (objID == -1) return;

    IdSet set = entries.get(objID);

    // Flagged references are stored as -5 - refID, so ID 7 becomes -12 and ID 0 becomes -5; every
    // value at or below -5 is flagged and -1 stays free to mean an empty slot.
    if (flagged) {
      refID = -5 - refID;
    }

    if (set != null) {
      int size = set.size();

      // Copying happens only at sizes 500 or 501, and the `StoredIdSet` test stops a set already
      // in the store from being copied again.
      if (size == threshold || size == threshold + 1) {
        if (!(set instanceof StoredIdSet)) {
          IdSet newset = store.newSet();
          newset.addAll(set);
          entries.put(objID, newset);
          set = newset;
        }
      }

      set.add(refID);
    } else {
      appendRef(refID, objID);
    }
  }

  /**
   * Fills the first empty inline slot; when all three are taken, the three old references and the
   * new one go into a new `IntervalSet`, after which `addRef` finds the set in `entries`. Nothing
   * is recorded if the ID map has no entry for the object.
   */
  private void appendRef(int newRefID, int objID) throws IOException {
    BackrefEntry entry = session.getIdMap().getEntry(objID);
    if (entry != null) {
      int first = entry.getFirst();

      if (first == -1) {
        entry.setFirst(newRefID);
      } else {
        int second = entry.getSecond();
        if (second == -1) {
          entry.setSecond(newRefID);
        } else {
          int third = entry.getThird();

          if (third == -1) {
            entry.setThird(newRefID);
          } else {
            IdSet set = new IntervalSet();
            set.add(first);
            set.add(second);
            set.add(third);
            set.add(newRefID);

            entries.put(objID, set);
          }
        }
      }
    }
  }

  /**
   * Prints a histogram of overflow-set sizes to standard output, where `counts[n]` is how many
   * sets hold n references, plus totals below and above 500.
   */
  public void printStats() {
    int maxLength = 0;
    Cursor<IdSet> iter = entries.cursor();
    while (iter.hasNext()) {
      iter.advance();
      if (iter.value().size() > maxLength) {
        maxLength = iter.value().size();
      }
    }

    System.out.println("maxLength: " + maxLength + ", count: " + entries.size());
    int[] counts = new int[maxLength + 1];

    iter = entries.cursor();
    while (iter.hasNext()) { iter.advance();
      counts[iter.value().size()]++;
    }

    int total = 0;
    for (int i = 1; i < counts.length; i++) {
      total += i * counts[i];

      if (counts[i] > 0) {
        System.out.println(i + ": " + counts[i]);
      }
    }

    double average = (total * 100) / entries.size();
    System.out.println("average: " + average + ", total: " + total);

    int bytesBelow500 = 0;
    for (int i = 1; i < Math.min(counts.length, 500); i++) {
      bytesBelow500 += i * counts[i];
    }

    System.out.println("entries below 500: " + bytesBelow500);

    int lists500 = 0;
    for (int i = 500; i < counts.length; i++) {
      lists500 += counts[i];
    }

    System.out.println("lists above 500: " + lists500);

    System.out.println("maxLength: " + maxLength + ", count: " + entries.size());
  }

  public void close() {
    try {
      store.close();
    } catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Reads the format `save` writes: an entry count, then per entry the object ID, a boolean
   * telling store-backed sets from in-memory ones, and the set data.
   */
  private void load() throws IOException {
    store = ObjectStore.open(new File(session.getAnalysisDir(), LP_FILE_NAME));

    FileInputStream fileIn = new FileInputStream(
        new File(session.getAnalysisDir(), INDEX_FILE_NAME));

    DataInputStream in = new DataInputStream(new BufferedInputStream(fileIn));
    int count = in.readInt();
    for (int i = 0; i < count; i++) {
      int objID = in.readInt();

      IdSet set;

      boolean isLp = in.readBoolean();
      if (isLp) {
        set = store.readSet(in);
      } else {
        set = Releaser.read(in);
      }

      entries.put(objID, set);
    }
    in.close();
  }

  /**
   * Store-backed sets write through their own `write`, presumably referring into the LP file;
   * other sets are serialized by `Releaser`.
   */
  public void save() throws IOException {
    File file = new File(session.getAnalysisDir(), INDEX_FILE_NAME);

    FileOutputStream fileout = new FileOutputStream(file);
    DataOutputStream out = new DataOutputStream(new BufferedOutputStream(fileout));

    out.writeInt(entries.size());

    Cursor<IdSet> iter = entries.cursor();
    while (iter.hasNext()) {
      iter.advance();
      out.writeInt(iter.key());

      if (iter.value() instanceof StoredIdSet) {
        out.writeBoolean(true);
        ((StoredIdSet) iter.value()).write(out);
      } else {
        out.writeBoolean(false);
        Releaser.write(iter.value(), out);
      }
    }

    out.close();
  }

  /**
   * Decodes a flagged ID first, then returns true for a real reference whose ID is absent from the
   * bit set; such references are removed by `purge`, and -1 never matches.
   */
  private static boolean isPurged(int refID, IntBitSet purged) {
    if (refID <= -5) {
      refID = -5 - refID;
    }

    // refID -1 means not set, we just ignore that
    return refID >= 0 && !purged.contains(refID);
  }

  /**
   * Closes the current store and opens a fresh one on the plain LP file, as built by `openLp`.
   */
  public void reopen() throws IOException {
    store.close();
    store = openLp(session.getAnalysisDir());
  }

  /**
   * Runs in two passes reporting progress 0 to 70 over the ID map and 70 to 100 over `entries`.
   * Inline slots are compacted in place; store-backed sets are rebuilt into a new store, while
   * in-memory sets lose their matching elements through the iterator.
   */
  public void purge(final IntBitSet purged) throws IOException {
    if (purged.size() == 0) {
      return;
    }

    session.reportProgress(ProgressState.PURGING_INDEX, 0L);

    session.getIdMap().forEach(new EntryVisitor() {
      @Override
      public void visit(int objID, BackrefEntry entry) {
        int third = entry.getThird();
        int second = entry.getSecond();
        int first = entry.getFirst();

        // Slots are checked last to first so that survivors shift left: with slots A, B, C and
        // only A dropped, the result is B, C, -1.
        if (isPurged(third, purged)) {
          third = -1;
          entry.setThird(third);
        }

        if (isPurged(second, purged)) {
          second = third;
          third = -1;
          entry.setSecond(second);
          entry.setThird(third);
        }

        if (isPurged(first, purged)) {
          first = second;
          second = third;
          third = -1;
          entry.setFirst(first);
          entry.setSecond(second);
          entry.setThird(third);
        }
      }

      @Override
      public void onProgress(int percent) {
        session.reportProgress(ProgressState.PURGING_INDEX, (int)(percent * .7f));
      }
    });

    // The old store is flushed before the fresh store is opened on the LP file; it is closed only
    // after every set has been copied.
    store.flush();

    ObjectStore newStore = openLp(session.getAnalysisDir());

    int n = 0;

    Cursor<IdSet> iter = entries.cursor();
    while (iter.hasNext()) {
      // With 200 entries, the 100th step reports 70 + 99 * 30 / 200 = 84.
      session.reportProgress(ProgressState.PURGING_INDEX, 70 + (n++ * 30 / entries.size()));

      iter.advance();

      IdSet set = iter.value();
      if (set instanceof StoredIdSet) {
        IdSet newSet = newStore.newSet();

        IntIterator iter2 = set.iterator();
        while (iter2.hasNext()) {
          int refID = iter2.next();
          if (!isPurged(refID, purged)) {
            newSet.add(refID);
          }
        }

        iter.setValue(newSet);
      } else {
        IntIterator iter2 = set.iterator();
        while (iter2.hasNext()) {
          int refID = iter2.next();
          if (isPurged(refID, purged)) {
            iter2.remove();
          }
        }
      }
    }

    store.close();
    store = newStore;
  }

  private static ObjectStore openLp(File f) throws FileNotFoundException {
    File file = new File(f, LP_FILE_NAME);

    return ObjectStore.open(file, poolBlock, poolDirect);
  }

  public void flush() throws IOException {
    store.flush();
  }

  /**
   * Walks the three inline slots in order and stops at the first empty one.
   */
  public class RecordIterator extends ValueIterator {
    private BackrefEntry entry;
    private int step;

    public RecordIterator(BackrefEntry entry, boolean flagged) {
      super(flagged);
      this.entry = entry;
    }

    @Override
    protected boolean hasValue() {
      if (step == 0) {
        return entry.getFirst() != -1;
      } else if (step == 1) {
        return entry.getSecond() != -1;
      } else if (step == 2) {
        return entry.getThird() != -1;
      } else {
        return false;
      }
    }

    @Override
    protected int nextValue() {
      // `step` counts slots already returned, so `hasValue` tests the slot at index `step` and
      // `nextValue` returns the slot at `step` after incrementing.
      step++;
      if (step == 1) {
        return entry.getFirst();
      } else if (step == 2) {
        return entry.getSecond();
      } else if (step == 3) {
        return entry.getThird();
      } else {
        throw new IndexOutOfBoundsException();
      }
    }
  }

  private static class IndexIterator extends ValueIterator {
    private IntIterator value;

    public IndexIterator(IntIterator value, boolean flagged) {
      super(flagged);
      this.value = value;
    }

    @Override
    protected int nextValue() {
      return value.next();
    }

    @Override
    protected boolean hasValue() {
      return value.hasNext();
    }
  }

  /**
   * Buffers one decoded value in `next`, and -1 there means nothing is buffered, so both `hasNext`
   * and `next` can safely pull ahead.
   */
  private static abstract class ValueIterator implements IntIterator {
    private boolean flagged;

    private int next = -1;

    public ValueIterator(boolean flagged) {
      this.flagged = flagged;
    }

    @Override
    public boolean hasNext() {
      advance();
      return next != -1;
    }

    @Override
    public int next() {
      advance();
      int result = next;
      next = -1;
      return result;
    }

    // values <= -5 encode flagged references; they are only returned when flagged is set
    private void advance() {
      // Flagged values (at or below -5) are either decoded, as in -12 to 7, or skipped when
      // `flagged` is false, so the loop keeps pulling until a value is buffered or the source runs
      // dry.
      while (next == -1 && hasValue()) {
        int i = nextValue();
        if (i <= -5) {
          if (flagged) {
            next = -5 - i;
          }
        } else {
          next = i;
        }
      }
    }

    protected abstract int nextValue();

    protected abstract boolean hasValue();

    @Override
    public void remove() {
      throw new UnsupportedOperationException();
    }
  }
}
