/*
 * Decodes a heap dump array record whose layout is chosen by the header tag. A tag with bit 0x20
 * packs a primitive array kind and id size into the tag, tag 0x07 reads them from a flags byte,
 * and tag 0x05 and any other tag take the object-array path. Each path sets kind, objectId, length
 * and size and tells the reader whether the record is compressed. When a serializer is given, the
 * header is written to it, and on the object-array path each element id is written too.
 * getArrayLength returns the declared length for object arrays.
 */
package com.zendeno.core.e.m.array;

import com.zendeno.agent.io.PositionedInput;
import com.zendeno.core.dump.ArrayDump;
import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.dump.HeapItemKind;
import com.zendeno.core.io.DumpEvent;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.Serializer;
import com.zendeno.core.io.cache.DumpCache;
import com.zendeno.core.io.heap.HeapDumpReader;

import java.io.IOException;

public class ObjectArrayDump extends ArrayDump {
  /**
   * Element count stored after the element ids when the record carries one; otherwise the same as
   * length.
   */
  private int declaredLength;

  public ObjectArrayDump() {
    super(null);

    marked = false;
  }

  @Override
  public void readContent(DumpWriter w, DumpWriter.Block block, Serializer ser, boolean lastDump, DumpEvent.Header header) throws IOException {
    HeapDumpReader r = (HeapDumpReader) w;
    cache = w.getCache();

    // Example: tag 0x2B gives kind (0x08 >>> 2) = 2, which is FLOAT_ARRAY, and id size code 3.
    if ((header.tag & 0x20) > 0) {
      // 001KKKII: array kind and id size packed into the tag
      int kind = (header.tag & 0x1C) >>> 2;
      this.setKind(arrayTypeOf(kind));

      int idSize = header.tag & 3;
      objectId = r.readId(idSize, true);
      length = (int) r.readCount(idSize);
      // Packed-tag records are never compressed, so readArrayHeader works out size from length
      // instead of reading a size word.
      r.setCompressed(false);

      readArrayHeader(r);

      if (ser != null) {
        ser.writeHeader(this, 0);
      }

    } else if (header.tag == 0x05) {
      // 05: object array without trailing length
      readObjectArray(ser, r, false);

    } else if (header.tag == 0x07) {
      // 07: flags byte with array kind, id size and compression
      int kind = cache.readUnsignedByte();
      this.setKind(arrayTypeOf((kind & 0xE0) >>> 5));

      // Bit 0x10 selects the wider id code: 0 stays 0, and 1 becomes 3 when pointers are 8 bytes
      // and 2 otherwise.
      int idSize = (kind & 0x10) >>> 4;
      if (idSize == 1) {
        idSize = cache.getPointerSize() == 8 ? 3 : 2;
      }
      boolean compressed = (kind & 2) > 0; 

      objectId = r.readId(idSize, true);
      length = (int) r.readCount(idSize);
      r.setCompressed(compressed);

      readArrayHeader(r);

      if (ser != null) {
        ser.writeHeader(this, 0);
      }
      
    } else {
      // object array with trailing declared length
      readObjectArray(ser, r, true);
    }
  }
  
  /**
   * Finds the class descriptor for the element kind and sets size. A compressed record stores size
   * in four-byte units; otherwise size is length times element size, aligned, plus two pointers
   * and four bytes, aligned again.
   */
  private void readArrayHeader(HeapDumpReader r) throws IOException {
    classDesc = r.findClassDesc(getElementKind());
    if (classDesc != null) {
      elementClassId = classDesc.getElementClassId();
    }

    if (r.isCompressed()) {
      size = r.getCache().readUnsignedInt() * 4L;
    } else {
      size = ClassDesc.align(ClassDesc.align((long) length * getElementKind().getElementSize()) + cache.getPointerSize() * 2 + 4L);
    }
  }

  /**
   * The flags byte holds the object id size code in bits 6-7, the element width code in bits 4-5
   * (each element takes 1 << code bytes) and the compressed flag in bit 1. Element ids come before
   * the trailing words, so when a serializer is given the method first looks ahead for those words
   * and then seeks back to stream the ids.
   */
  private void readObjectArray(Serializer ser, HeapDumpReader r, boolean skipType) throws IOException {
    this.setKind(HeapItemKind.OBJECT_ARRAY);
    int kind = cache.readUnsignedByte();
    int headerLength = (kind & 0xC0) >>> 6;
    int lengthSize = (kind & 0x30) >>> 4;
    boolean compressed = (kind & 2) > 0;

    objectId = r.readId(headerLength, true);
    elementClassId = r.readElementClass(cache.readType());

    r.setCompressed(compressed);
    length = cache.readInt();

    if (ser == null) {
      // For example, width code 2 means 4 bytes per element, so 10 elements skip 40 bytes.
      cache.skipBytes((1 << lengthSize) * length);
    } else {
      if (r.isCompressed()) {
        // Saves the position so the size word and declared length can be read before the ids, then
        // returns to it for the id loop.
        long pos = cache.getPosition();
        cache.skipBytes((1 << lengthSize) * length);
        size = cache.readUnsignedInt() * 4L;
        if (skipType) {
          declaredLength = cache.readInt();
        } else {
          declaredLength = length;
        }
        cache.seek(pos);
      } else {
        if (skipType) {
          long pos = cache.getPosition();
          cache.skipBytes((1 << lengthSize) * length);
          declaredLength = cache.readInt();
          cache.seek(pos);
          
          // adjust the size according to declared length
          size = ClassDesc.align((long) (declaredLength + 2) * cache.getPointerSize() + 8L);
        } else {
          declaredLength = length;
          size = ClassDesc.align((long) (declaredLength + 2) * cache.getPointerSize() + 8L);
        }
      }
      // The header gets the number of ids in the record, not the declared length.
      ser.writeHeader(this, length);

      for (int i = 0; i < length; ++i) {
        long id = r.readId(lengthSize, false);
        ser.writeBlock(this, id, false, -1);
      }
    }
    // skip trailing 4-byte values
    if (r.isCompressed()) {
      // The trailing words are skipped in the order they sit, size word first and declared length
      // second, so the cache ends just after the record.
      cache.skipBytes(4);
    }
    if (skipType) {
      cache.skipBytes(4);
    }
  }

  /**
   * Maps the three-bit kind code from the tag or flags byte to a primitive array kind.
   */
  private static HeapItemKind arrayTypeOf(int idCode) throws IOException {
    switch (idCode) {
      case 0:
        return HeapItemKind.BOOLEAN_ARRAY;
      case 1:
        return HeapItemKind.CHAR_ARRAY;
      case 2:
        return HeapItemKind.FLOAT_ARRAY;
      case 3:
        return HeapItemKind.DOUBLE_ARRAY;
      case 4:
        return HeapItemKind.BYTE_ARRAY;
      case 5:
        return HeapItemKind.SHORT_ARRAY;
      case 6:
        return HeapItemKind.INT_ARRAY;
      case 7:
        return HeapItemKind.LONG_ARRAY;
      default:
        throw new IOException("unknown type " + idCode);
    }
  }

  @Override
  public long findOffset(PositionedInput in, int index, long start) throws IOException {
    // Element offsets are not looked up for this type.
    return -1L;
  }

  @Override
  protected void loadData(DumpCache cache, int type) throws IOException {
    throw new UnsupportedOperationException();
  }

  @Override
  public char[] readCharArray(int offset, int len) {
    return null;
  }

  @Override
  public byte[] readByteArray(int offset, int len) {
    return null;
  }

  @Override
  public boolean isTooLarge() {
    // Overrides the base rule, so this type is never flagged whatever its kind or length.
    return false;
  }
  
  @Override
  public int getArrayLength() {
    if (kind == HeapItemKind.OBJECT_ARRAY) {
      // For object arrays this is the trailing declared count, which can differ from the number of
      // ids read.
      return declaredLength;
    }
    return super.getArrayLength();
  }
}
