/*
 * Decodes a heap array record in one of three layouts chosen by the tag's top bits. Each layout
 * reads the object id and element class and sets compression, then the element values are either
 * skipped or passed one by one to a serializer. readHeader and loadData throw, so readContent is
 * the only way data is read. size comes from the class descriptor and is replaced by a trailing
 * word, in four-byte units, when the flags byte asks for one.
 */
package com.zendeno.core.e.m.array;

import com.zendeno.core.dump.BaseArrayDump;
import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.io.DumpEvent;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.Serializer;
import com.zendeno.core.io.cache.DumpCache;
import com.zendeno.core.io.heap.HeapDumpReader;

import java.io.IOException;

public class PrimitiveArrayDump extends BaseArrayDump {

  public PrimitiveArrayDump() {
    super(null);
    marked = false;
  }

  @Override
  protected void readHeader(Serializer serializer) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  protected void loadData(DumpCache cache, int elementType) throws IOException {
    throw new UnsupportedOperationException();
  }
  
  @Override
  public void readContent(DumpWriter w, DumpWriter.Block block, Serializer ser, boolean lastDump, DumpEvent.Header header) throws IOException {
    HeapDumpReader r = (HeapDumpReader) w;
    cache = w.getCache();
    int length;
    int idSize;
    int lengthSize;
    boolean compressedSize = false;

    // Example: tag 0x9A gives class ref code 0, length 3, id size code 0 and element width code 2,
    // so three 4-byte values follow.
    if ((header.tag & 0x80) > 0) {
      // 1CCNNIEE: class ref code, length, id size and element size packed into the tag
      elementClassId = r.readClassRefByTag((header.tag & 0x60) >>> 5);

      // In the packed forms the element count fits in the tag, so it is at most 3 here and at most
      // 7 in the 0x40 form.
      length = (header.tag & 0x18) >>> 3;
      idSize = (header.tag & 4) >>> 2;
      lengthSize = header.tag & 3;

      objectId = r.readId(idSize, true);
      r.setCompressed(false);

    } else if ((header.tag & 0x40) > 0) {
      // 01NNNIEE: length, id size and element size packed into the tag
      length = (header.tag & 0x38) >>> 3;
      idSize = (header.tag & 4) >>> 2;
      lengthSize = header.tag & 3;

      objectId = r.readId(idSize, true);
      elementClassId = r.readClassRef();
      r.setCompressed(false);

    } else {
      // flags byte, then the length
      int kind = cache.readUnsignedByte();
      idSize = (kind & 0xC0) >>> 6;
      lengthSize = (kind & 0x30) >>> 4;
      // Tests the reader's compression before setCompressed below changes it, so the trailing size
      // word depends on the earlier record's state together with flag 8.
      compressedSize = (kind & 8) > 0 && r.isCompressed();
      boolean compressed = (kind & 2) > 0;

      objectId = r.readId(idSize, true);
      elementClassId = r.readClassRef();
      r.setCompressed(compressed);

      length = cache.readInt();
    }

    ClassDesc cd = getClassDesc();
    if (cd != null) {
      size = cd.getInstanceSize();
    }

    if (ser == null) {
      // Each value takes 1 << lengthSize bytes, so 5 values with code 1 skip 10 bytes.
      cache.skipBytes((1 << lengthSize) * length);
    } else {

      ser.writeHeader(this, length);

      for (int i = 0; i < length; ++i) {
        long value = r.readId(lengthSize, false);
        ser.writeBlock(this, value, false, -1);
      }

    }
    if (compressedSize) {
      // Read after the values, because the size word follows them in the record.
      size = cache.readUnsignedInt() * 4L;
    }
  }

}
