/*
 * Plugs hprof handling into MessageReader: the constructor hands the base class a class-dump, an
 * object-field and an array record as prototypes, and readKind turns the next tag byte into a
 * FieldType.
 */
package com.zendeno.core.hprof;

import com.zendeno.core.analysis.MessageReader;
import com.zendeno.core.objects.ArrayRecord;
import com.zendeno.core.objects.ClassDumpRecord;
import com.zendeno.core.objects.ObjectFieldReader;
import com.zendeno.core.analysis.io.HeapDataReader;
import com.zendeno.core.heap.FieldType;

import java.io.IOException;

public class HprofDumpReader
    extends MessageReader
{
    public HprofDumpReader()
    {
      super(new ClassDumpRecord(), new ObjectFieldReader(), new ArrayRecord());
    }

    /**
     * Consumes exactly one unsigned byte. Codes 35 and 195 both yield BYTE. An unlisted code
     * throws, so the reader must sit on a record tag when this is called.
     */
    protected FieldType readKind(HeapDataReader reader)
        throws IOException
    {
      int type = reader.readUnsignedByte();
      switch(type)
      {
        case 32:
          return FieldType.CLASS;

        case 33:
          return FieldType.INSTANCE;

        case 34:
          return FieldType.OBJECT;

        case 35:
        case 195:
          return FieldType.BYTE;

        default:
          throw new RuntimeException("unknown hprof dump type " + type);
      }
    }
}
