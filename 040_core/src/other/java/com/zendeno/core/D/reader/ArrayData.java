/*
 * Reads array records. traverse reads the record header and then calls walkElements, which
 * remembers where the element data begins and either reports reference ids or skips the values.
 * readSlot and readChars later seek back to that data. The stored layout is a has-data boolean
 * (for non-reference arrays only), an int element count, then the values. Non-reference arrays are
 * treated as holding at most 10000 stored values.
 */
package com.zendeno.core.D.reader;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.heap.ArrayDump;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.util.io.FileUtils;

import java.io.IOException;

public class ArrayData extends ArrayDump {

  public ArrayData() {
    super(null, null);
  }

  /**
   * Reads an array record at the current read position of the analysis'
   * reader.
   */
  public void traverse(final HeapAnalysis analysis, final DumpVisitor visitor, final boolean localOnly)
      throws IOException {
    this.reader = analysis.getObjectStore();
    super.classId = analysis.mapAddress(reader.readId());
    id = reader.readId();
    nameId = reader.readId();
    this.fieldCount = reader.readInt();
    this.dataLength = reader.readInt();
    walkElements(visitor, localOnly);
  }

  /**
   * Reads the same leading layout as walkElements, but from the given reader, before loading the
   * values.
   */
  protected void loadData(final CommandReader g) throws IOException {
    final FieldType type = getType();
    hasData = true;
    if (type != FieldType.REFERENCE) {
      hasData = g.readBoolean();
    }
    elementCount = g.readInt();
    if (hasData) {
      readValues(g, values, type, elementCount);
    }
  }

  /**
   * Seeks past the count and, for non-reference arrays, the flag byte. For a char array at index 3
   * that is dataOffset+4+1+6. It copies min(max, stored-index) values, never fewer than 0. With
   * 20000 chars, index 0 and max 15000, only 10000 are copied. It returns -1 when no data is
   * stored.
   */
  public long readSlot(final CommandWriter out, final int index, final long max) throws IOException {
    if (hasData) {
      reader.seek(dataOffset + 4 + (elementType == FieldType.REFERENCE ? 0 : 1) + index * getValueSize());
      int count = elementCount;
      if (count > 10000 && elementType != FieldType.REFERENCE) {
        count = 10000;
      }
      final long p = Math.max(0, Math.min(max, count - index));
      FileUtils.copy(reader, out, getValueSize() * p);
      return p;
    } else {
      return -1;
    }
  }

  /**
   * Uses the same offset arithmetic as readSlot, but has no has-data check and no cap. It reads
   * exactly count chars.
   */
  public char[] readChars(final int index, final int count) {
    final char[] res = new char[count];
    reader.seek(dataOffset + 4 + (elementType == FieldType.REFERENCE ? 0 : 1) + index * getValueSize());
    for (int i = 0; i < res.length; i++) {
      res[i] = reader.readChar();
    }
    return res;
  }

  protected void walkElements(final DumpVisitor visitor, final boolean localOnly) throws IOException {
    dataLoaded = false;
    // Remembers the data position so that readSlot and readChars can seek back to it later.
    dataOffset = reader.getPosition();
    final FieldType type = getType();
    hasData = true;
    if (type != FieldType.REFERENCE) {
      hasData = reader.readBoolean();
    }
    elementCount = reader.readInt();
    if (hasData) {
      int count = elementCount;
      if (count > 10000 && type != FieldType.REFERENCE) {
        count = 10000;
      }
      // Only reference arrays with a visitor are read element by element. Every other case skips
      // the stored bytes, so the position ends after the record.
      if (visitor != null && type == FieldType.REFERENCE) {
        visitor.visitStart(this, count);
        for (int i = 0; i < count; i++) {
          visitor.visitReference(this, reader.readId(), false, -1);
        }
      } else {
        if (visitor != null) {
          visitor.visitStart(this, 0);
        }
        reader.skipBytes(count * getValueSize());
      }
    } else {
      if (visitor != null) {
        visitor.visitStart(this, 0);
      }
    }
  }

}
