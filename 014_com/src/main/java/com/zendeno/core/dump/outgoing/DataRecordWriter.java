/*
 * Streams one record per object id into the owner's data file and, when the owner has a temp file,
 * one id-sized value per record into that file. For each record the caller invokes write, then
 * addReference for each reference, then finish. complete runs last: it closes both streams and
 * reopens the data file through the owner so reads can begin. The byte count it returns becomes
 * the owner's length.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.agent.io.AgentOutput;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.dump.io.DataReader;
import com.zendeno.core.memory.BitPackedCounter;
import com.zendeno.core.memory.LittleEndianOutput;
import com.zendeno.core.util.io.CountingOutputStream;

import java.io.BufferedOutputStream;
import java.io.DataOutput;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/*
 * Writes the record file for random access and, if the owner has a temp file, a side stream of object ids.
 */
public class DataRecordWriter {
  protected OutgoingFile owner;
  protected DataOutput out;
  protected CountingOutputStream buffered;
  protected AgentOutput indexStream;
  protected CountingOutputStream indexBuffer;
  /**
   * The owner's packed counter, shared so that values encoded here can be decoded later by the
   * owner's flagsAt.
   */
  private final BitPackedCounter table;

  public DataRecordWriter(OutgoingFile owner_) throws IOException {
    owner = owner_;
    table = owner_.bitmap;
    buffered = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(owner_.datFile)));
    // Every record int goes out little-endian through this wrapper, while buffered counts the
    // bytes that pass beneath it.
    out = LittleEndianOutput.create(buffered);
    // An 8-byte zero header comes first; the owner's offsetFor adds 8 for it, so the first id's
    // record starts at byte 8.
    out.writeLong(0);
    if (owner_.tempFile != null) {
      indexBuffer = new CountingOutputStream(new BufferedOutputStream(new FileOutputStream(owner_.tempFile)));
      indexStream = new AgentOutput(indexBuffer, owner_.dumpConfig.getIdSize());
    }
  }

  void closeStreams() throws IOException {
    ((OutputStream) out).close();
    if (indexStream != null) {
      indexStream.close();
    }
  }

  public void write(int arraySize, BaseTreeModel model, int count, long gcProvider) throws IOException {
    // The counter packs a value for this id into the flags int; the owner's readFlags and flagsAt
    // read bit 31 back as the GC root marker only when the config allows it, and in that case the
    // counter was built with 31 bits.
    int flags = table.encodeInt(arraySize, gcProvider);
    if (model.isGcRoot()) {
      flags |= (1 << 31);
    }
    out.writeInt(flags);
    RecordEntry.write(model, out, owner.dumpConfig);
    if (indexStream != null) {
      writeExtra(arraySize, model);
    }
  }

  protected void writeExtra(int arraySize, BaseTreeModel model) throws IOException {
    indexStream.writeValue(model.getRetainedSize());
  }

    /**
     * Both this method and finish are no-ops here because fixed-size kinds store no references;
     * the subclasses override them.
     */
    public void addReference(int classId, int refId, boolean isBoot) throws IOException {
  }

    public void finish() throws IOException {
  }

  public long complete() throws IOException {
    closeStreams();
    // Hands the finished data file to the owner for reading, so the owner's visit, entryAt and
    // flagsAt work only after this call.
    owner.store = DataReader.open(owner.datFile, owner.dumpConfig);
    owner.store.setFormat(owner.dumpConfig.getVersion(), owner.dumpConfig.getIdSize());
    if (owner.tempFile != null) {
      owner.reader = new RandomAccessFile(owner.tempFile, "r");
    }
    // The count includes the 8 header bytes, so it equals the file length that endOffsetOf uses
    // for the last id.
    return buffered.getCount();
  }
}
