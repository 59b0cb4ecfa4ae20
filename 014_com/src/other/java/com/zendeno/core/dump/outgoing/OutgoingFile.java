/*
 * Stores one outgoing record per object id of a single kind, in a data file named after the kind's
 * ordinal inside a given directory. open either reopens an existing data file for reading,
 * together with any saved counter overflow, or creates a writer. In the writing case updateLength
 * must be called after the last record and before any read. Reads seek a shared DataReader and
 * fill one reused RecordEntry, so each returned entry is overwritten by the next read. An optional
 * temp file holds one id-sized slot per id, read back by readSlot.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.dump.io.DataReader;
import com.zendeno.core.memory.BitPackedCounter;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.RandomAccessFile;

public class OutgoingFile {
  public final static int NO_REF = Integer.MIN_VALUE;
  private final static int MAX_REF = Integer.MAX_VALUE;
  protected final HeapObjectType kind;

  protected final File directory;
  protected int slotSize;
  protected final HeapAnalysis dumpConfig;
  protected int firstId;
  protected File datFile;
  protected DataReader store;
  protected File tempFile;
  protected RandomAccessFile reader;
  protected DataRecordWriter writer;
  private final RecordEntry entry;
  /**
   * Packs a per-id value into each record's flags int; saveOrig writes its overflow state and open
   * reloads it.
   */
  final BitPackedCounter bitmap;
  /**
   * Fixed record length: the body from RecordEntry.sizeOf plus the 4-byte flags int.
   */
  protected final int recordSize;
  private long length;
  private int count;

  public OutgoingFile(HeapObjectType kind_, File directory_, HeapAnalysis dumpConfig_) {
    kind = kind_;
    directory = directory_;
    slotSize = dumpConfig_.getIdSize();
    dumpConfig = dumpConfig_;
    entry = new RecordEntry(kind);
    recordSize = RecordEntry.sizeOf(dumpConfig_, kind_) + 4;
    // When the flag is allowed, only 31 bits are packed, leaving bit 31 free to mark GC roots.
    bitmap = new BitPackedCounter(dumpConfig_.isAllowed() ? 31L : 32L);
  }

  protected long endOffsetOf(int arg) {
    // The last id of this file ends at the file length; any other id ends where the next one
    // starts. Example: firstId 10 and count 3 make id 12 the last, since 12 - 10 + 1 = 3.
    if (arg - firstId + 1 >= count) {
      return length;
    }
    else {
      return offsetFor(arg + 1);
    }
  }

  public void open(int offset, int count_) throws IOException {
    count = count_;
    firstId = offset;
    if (dumpConfig.isPending()) {
      // The temp file exists only while the config is pending, and the writer's index stream fills
      // it.
      tempFile = File.createTempFile("jpo", ".id" + kind.ordinal(), AgentEnvironment.getTempDir());
    }
    datFile = datFile();
    if (datFile.isFile()) {
      length = datFile.length();
      store = DataReader.open(datFile, dumpConfig);
      store.setFormat(dumpConfig.getVersion(), dumpConfig.getIdSize());
      if (origFile().isFile()) {
        DataInputStream stream = new DataInputStream(new BufferedInputStream(new FileInputStream(origFile())));
        bitmap.readFrom(stream);
        stream.close();
      }
    }
    else {
      // There is no data file yet, so the file is in writing mode and store stays null until
      // updateLength.
      createWriter();
    }
  }

  private File datFile() {
    return new File(directory, "outgoing.dat" + kind.ordinal());
  }

  private File origFile() {
    return new File(directory, "outgoing.orig" + kind.ordinal());
  }

  protected void createWriter() throws IOException {
    writer = new DataRecordWriter(this);
  }

  public DataRecordWriter writer() {
    return writer;
  }

  public void saveOrig() throws IOException {
    // Nothing is written unless the counter overflowed; open reads the file back only if it
    // exists.
    if (bitmap.hasOverflow()) {
      DataOutputStream stream = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(origFile())));
      bitmap.writeTo(stream);
      stream.close();
    }
  }

  public void close() {
    if (writer != null) {
      // Each close step swallows IOException so that the later steps still run.
      try {
        writer.closeStreams();
      }
      catch (IOException ignored) {
      }
    }
    if (reader != null) {
      try {
        reader.close();
      }
      catch (IOException ignored) {
      }
    }
    if (tempFile != null && tempFile.isFile()) {
      // If the delete fails, the file is removed when the JVM exits instead.
      if (!tempFile.delete()) {
        tempFile.deleteOnExit();
      }
    }
    if (store != null) {
      store.release();
    }
  }

  public void visit(int classId, RecordVisitor referenceConsumer) throws IOException {
    // The store position is saved and then restored in the finally block, so a caller's read at
    // another position is not disturbed.
    long p = store.getPosition();
    if (classId == -1) return;

    try {
      long pos = offsetFor(classId);
      RecordEntry entry1 = readFlags(classId, pos);
      // end runs only when visitEntry and every reference visit returned true.
      if (referenceConsumer.visitEntry(entry1) && visitEntries(referenceConsumer, entry1, extraOffset(classId, pos))) {
        referenceConsumer.end();
      }
    }
    finally {
      store.seek(p);
    }
  }

  /**
   * Base hooks for fixed-size kinds, which store no references: zero references, nothing to visit
   * and a count of 0.
   */
  protected int extraOffset(int arraySize, long flag) {
    return 0;
  }

  protected boolean visitEntries(RecordVisitor referenceConsumer, RecordEntry position, int extra) throws IOException {
    return true;
  }

  public int countBefore(int classId) {
    return 0;
  }

  /**
   * Returns the shared entry; with restore false the store is left just after the record body.
   */
  public RecordEntry entryAt(int classId, boolean restore) throws IOException {
    if (classId == -1) return null;

    long p = store.getPosition();
    long pos = offsetFor(classId);
    readFlags(classId, pos);
    if (restore) {
      store.seek(p);
    }
    return entry;
  }

  private RecordEntry readFlags(int classId, long position) throws IOException {
    boolean flag = false;
    // Only when the flag is allowed is bit 31 read as the GC root marker; otherwise the flags int
    // is skipped.
    if (dumpConfig.isAllowed()) {
      store.seek(position);
      int rawValue = store.readInt();
      flag = (rawValue & (1 << 31)) != 0;
    }
    else {
      store.seek(position + 4);
    }
    // Any failure in the read is printed and swallowed, and the shared entry is returned anyway.
    try {
      entry.read(dumpConfig, store, classId, flag);
    }
    catch (Throwable e) {
      e.printStackTrace();
    }
    return entry;
  }

  protected long offsetFor(int value) {
    // Example: recordSize 16, firstId 100 and id 103 give 8 + 16 * 3 = 56, which lands past the
    // 8-byte header.
    return 8 + recordSize * (value - firstId);
  }

  /**
   * Reads the flags int at the id's position without moving the store and decodes the packed value
   * for the id. When the flag is allowed, bit 31 is split off as the flag.
   */
  public Ref flagsAt(int arraySize) {
    long pos = offsetFor(arraySize);
    int rawValue = store.readIntAt(pos);
    if (dumpConfig.isAllowed()) {
      boolean flag = (rawValue & (1 << 31)) != 0;
      return new Ref(bitmap.decodeUnsigned(arraySize, rawValue & (~(1 << 31))), flag);
    }
    else {
      return new Ref(bitmap.decodeUnsigned(arraySize, rawValue), false);
    }
  }

  /**
   * Pairs a decoded counter value with the GC root flag.
   */
  public static class Ref {
    private long ref;
    private boolean flag;

    public Ref(long ref_, boolean flag_) {
      ref = ref_;
      flag = flag_;
    }

    public long ref() {
      return ref;
    }

    public boolean flag() {
      return flag;
    }
  }

  public void updateLength() throws IOException {
    // Closes the writer's streams, reopens the file for reading and takes the written byte count
    // as the length that endOffsetOf uses.
    length = writer.complete();
  }

  /**
   * An id's slot starts at (index - firstId) * slotSize; e.g. slotSize 8, firstId 50 and index 53
   * read the long at byte 24. Without a temp file the result is 0.
   */
  public long readSlot(int index) throws IOException {
    long value = 0;
    if (reader != null) {
      reader.seek((index - firstId) * slotSize);
      if (slotSize == 4) {
        value = reader.readInt();
      }
      else {
        value = reader.readLong();
      }
    }
    return value;
  }
}
