/*
 * Reads array sub-records of a heap segment into ArrayDump state. traverse re-reads the tag and
 * id, and readArray notes in dataOffset where the element count sits, then reports references or
 * passes over the elements. readSlot, readChars and loadData use that offset or state later to
 * fetch elements on demand. The marked flag is cleared for tag 195; readSlot then returns -1 and
 * loadData reads no values.
 */
package com.zendeno.core.objects;

import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.analysis.DumpVisitor;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.hprof.HprofUtil;
import com.zendeno.core.analysis.hprof.types.ObjectType;
import com.zendeno.core.comm.CommandWriter;
import com.zendeno.core.heap.ArrayDump;
import com.zendeno.core.heap.FieldType;
import com.zendeno.core.util.io.FileUtils;

import java.io.IOException;

public class ArrayRecord
    extends ArrayDump
{
  /**
   * marked starts true, so only a 195 tag in traverse clears it.
   */
  public ArrayRecord()
  {
    super(null, null);
    marked = true;
  }

  public void traverse(HeapAnalysis aAnalysis, DumpVisitor visitor, boolean allocatedHere)
      throws IOException
  {
    reader = aAnalysis.getObjectStore();
    // The caller has already consumed the tag; stepping back one byte lets it be read here.
    reader.seek(reader.getPosition() - 1); // seek back to the tag to read it again

    if (reader.readUnsignedByte() == 195)
       marked = false;

    id = reader.readId();
    reader.skipBytes(4);

    readArray(visitor);
  }

  protected void readArray(DumpVisitor visitor) throws IOException
  {
    dataLoaded = false;
    // dataOffset is the element count's position; readSlot and readChars compute element addresses
    // from it.
    dataOffset = reader.getPosition();
    elementCount = reader.readInt();

    if (type == FieldType.OBJECT)
    {
      // Size estimate: 4 bytes per element plus 8 plus one id, aligned to 8; 10 elements with
      // 8-byte ids give 56 before alignment.
      instanceCount = (int) HprofUtil.alignUp(4 * elementCount + 8L + reader.getIdSize(), 8);
      classId = reader.readId();

      if (visitor == null)
        reader.skipBytes(reader.getIdSize() * elementCount);
      else
      {
        visitor.visitStart(this, -1);

        for(int i = 0; i < elementCount; i++)
          visitor.visitReference(this, reader.readId(), false, -1);
      }
    }
    else
    {
      classId = 0;
      // Primitive arrays carry one element-type byte; toObjectType throws on an unknown code.
      // classId is 0 for them.
      type = ObjectType.toObjectType(reader.readUnsignedByte());
      instanceCount =(int) HprofUtil.alignUp((long) getValueSize() * elementCount + 8L + reader.getIdSize(), 8);

      if (visitor != null)
          visitor.visitStart(this, 0);

      if (marked)
          reader.skipBytesLong((long) getValueSize() * elementCount);
    }
  }

  /**
   * Seeks past the 4-byte count and the class id or type byte to element aIndex, and clamps the
   * count to the elements left: 10 elements, index 7, length 5 copies 3 elements. Returns that
   * element count, or -1 when unmarked.
   */
  public long readSlot(CommandWriter aWriter, int aIndex, long aLength)
      throws IOException
  {
    if (!marked)
      return -1;

    reader.seek(dataOffset + 4 + (type == FieldType.OBJECT ? reader.getIdSize() : 1) + aIndex *
                getValueSize());

    aLength = Math.min(aLength, elementCount - aIndex);

    long result = aLength;
    FileUtils.copy(reader, aWriter, aLength * getValueSize());

    return result;
  }

  public char[] readChars(int aOffset, int aLength)
  {
    char[] result = new char[aLength];
    // Same address arithmetic as readSlot; each element is read as one char.
    reader.seek(dataOffset + 4 + (type == FieldType.OBJECT ? reader.getIdSize() : 1) +
                aOffset * getValueSize());

    for(int i = 0; i < result.length; i++)
        result[i] = reader.readChar();

    return result;
  }

  /**
   * Expects the reader at the element count. If readValues returns fewer than elementCount values,
   * the rest are skipped so the reader ends just past the array.
   */
  protected void loadData(CommandReader aReader) throws IOException
  {
    elementCount = reader.readInt();

    if (type == FieldType.OBJECT)
        classId = reader.readId();
    else
    {
        classId = 0;
        type = ObjectType.toObjectType(reader.readUnsignedByte());
    }

    if (marked)
    {
      int count = readValues(aReader,
                             data,
                             type,
                             elementCount);

      if(elementCount > count)
          reader.skipBytesLong((long) (elementCount - count) * getValueSize());
    }
  }

  public boolean isLargeArray()
  {
    return false;
  }
}
