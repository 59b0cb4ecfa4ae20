/*
 * Writes and reads the record body shared by all outgoing files, and serves as the reused view of
 * one read record. write and read handle the same optional ints in the same order: depth when the
 * instance filter flag is set, allocation time when the class filter flag is set, a class id for
 * object arrays, instances and classes, and a scaled shallow size for every kind except instances.
 * sizeOf gives the byte length of that body, which the owner uses for fixed record positions.
 */
package com.zendeno.core.dump.outgoing;

import com.zendeno.core.model.HeapObjectType;
import com.zendeno.core.calltree.BaseTreeModel;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.analysis.ObjectInfo;
import com.zendeno.core.dump.io.DataReader;
import com.zendeno.core.memory.BitUtil;

import java.io.DataOutput;
import java.io.IOException;

public class RecordEntry implements ObjectInfo {
  private HeapObjectType kind;
  private ClassData classDescriptor;
  private int serial;
  private int stackTraceSerial;
  private long size;
  private int position;
  private boolean marked;

  private DataReader reader;

  public RecordEntry(HeapObjectType kind_) {
    kind = kind_;
  }

  /**
   * Fills this instance from the store's current position and returns it, so the caller must
   * already have moved past the 4-byte flags int. position_ is the id being read; -1 returns null
   * after only the marker and reader have been set.
   */
  ObjectInfo read(HeapAnalysis dumpConfig_, DataReader store_, int position_, boolean marked_) throws IOException {
    marked = marked_;
    reader = store_;

    if (position_ == -1) return null;

    position = position_;
    if (dumpConfig_.isNoInstanceFilter()) {
      serial = store_.readInt();
    }
    else {
      // When depth is not stored, every entry reports the config's type flag instead.
      serial = dumpConfig_.getTypeFlag();
    }
    if (dumpConfig_.isNoClassFilter()) {
      stackTraceSerial = store_.readInt();
    }

    int classDescriptorValue = 0;
    if (kind == HeapObjectType.OBJECT_ARRAY || kind == HeapObjectType.INSTANCE || kind == HeapObjectType.CLASS) {
      classDescriptorValue = store_.readInt();
      // A null lookup result for an instance leads to the 24-byte fallback below.
      classDescriptor = dumpConfig_.getItemById(classDescriptorValue);
    }
    else {
      classDescriptor = dumpConfig_.getClassItem(kind);
    }

    if (kind != HeapObjectType.INSTANCE) {
      // Sizes are stored right-shifted by sizeShift and shifted back unsigned, so their low bits
      // are lost on the round trip.
      size = BitUtil.shiftLeftUnsigned(store_.readInt(), HeapAnalysis.sizeShift);
    }
    else if (classDescriptor != null) {
      // Instance records carry no size of their own, so it comes from the class descriptor's hint.
      size = classDescriptor.getSizeHint();
    }
    else {
      System.err.println("ERROR: no class desc for id " + classDescriptorValue);
      size = 24;
    }

    return this;
  }

  static void write(BaseTreeModel item, DataOutput store, HeapAnalysis dumpConfig) throws IOException {
    if (dumpConfig.isNoInstanceFilter())  {
      store.writeInt(item.getDepth());
    }
    if (dumpConfig.isNoClassFilter()) {
      store.writeInt(item.getAllocationTime());
    }
    HeapObjectType kind = item.getKind();
    if (kind == HeapObjectType.OBJECT_ARRAY || kind == HeapObjectType.INSTANCE || kind == HeapObjectType.CLASS) {
      // The config maps the object to an int id, so every class reference in the body takes 4
      // bytes whatever the dump's id size.
      store.writeInt(dumpConfig.getIdFromLongValue(item.getObject()));
    }
    if (kind != HeapObjectType.INSTANCE) {
      store.writeInt(BitUtil.clampShiftRight(item.getShallowSize(), HeapAnalysis.sizeShift));
    }
  }

  /**
   * Example: with both filter flags set, an object array takes 4+4+4+4 = 16 bytes and an instance
   * 12; with neither set, an instance takes 4 and a class 8.
   */
  public static int sizeOf(HeapAnalysis config, HeapObjectType type) {
    int size_ = 0;
    size_ += config.isNoInstanceFilter() ? 4 : 0;
    size_ += config.isNoClassFilter() ? 4 : 0;
    size_ += (type == HeapObjectType.OBJECT_ARRAY || type == HeapObjectType.INSTANCE || type == HeapObjectType.CLASS) ? 4 : 0;
    size_ += type != HeapObjectType.INSTANCE ? 4 : 0;

    return size_;
  }

  @Override
  public HeapObjectType getKind() {
    return kind;
  }

  @Override
  public ClassData getObject() {
    return classDescriptor;
  }

  @Override
  public int getDepth() {
    return serial;
  }

  @Override
  public int getAllocationTime() {
    return stackTraceSerial;
  }

  @Override
  public long getShallowSize() {
    return size;
  }

  /**
   * Returns the id that was passed to read as position_.
   */
  @Override
  public long getRetainedSize() {
    return position;
  }

  public int positionIndex() {
    // Maps the id through the reader's index mapping, so read must have run first; otherwise
    // reader is null.
    return reader.getIndexMapping().map(position);
  }

  public int offset() {
    return position;
  }

  @Override
  public boolean isGcRoot() {
    // True only when the owner's config allowed the flag and bit 31 of the record's flags int was
    // set.
    return marked;
  }

}
