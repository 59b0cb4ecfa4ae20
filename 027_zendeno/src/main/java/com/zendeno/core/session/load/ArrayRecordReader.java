/*
 * Reads an instance record whose values line up with its class's full instance field list: a count
 * of id-sized values, a selection flag, then, when the flag is set, the non-object field values in
 * field order. readData either scans the record for a visitor or skips it. readBody builds the
 * complete per-field value list.
 */
package com.zendeno.core.session.load;

import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.InstanceDump;
import com.zendeno.core.data2.records.ItemVisitor;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ArrayRecordReader extends InstanceDump
{
   public ArrayRecordReader(HeapIndex<ClassData> index)
   {
      super(index, null);
   }

   public ArrayRecordReader()
   {
      this(null);
   }

   protected void readData(ItemVisitor visitor) throws IOException
   {
      refsLoaded = false;
      // The record's position is kept as its key and references are marked not loaded; only the
      // visitor scan happens here.
      key = reader.getPosition();

      int refCount = reader.readInt();
      if (refCount < 0)
         throw new IOException("invalid reference count " + refCount);
      if (visitor == null)
         reader.skipBytes(refCount * reader.getWordSize());
      else
      {
         ArrayList<FieldInfo> fields = resolveClassDesc().getAllInstanceFields();
         // More values than instance fields are rejected before any is read, because each value is
         // paired with the field at the same index for its referent flag.
         if (refCount > fields.size())
            throw new IOException("invalid reference count " + refCount);
         for (int i = 0; i < refCount; i++)
            visitor.visitItem(this, reader.readSizedValue(),
                                    fields.get(i).isReferent());
      }

      selected = reader.readBoolean();
      if (selected)
      {
         ArrayList<FieldInfo> fields = resolveClassDesc().getAllInstanceFields();
         for (int i = 0; i < fields.size(); i++)
         {
            FieldInfo field = fields.get(i);
            // Object fields carry no bytes here; only non-object values are stored after the flag.
            if (!field.isObjectType())
               field.skipValue(reader);
         }
      }
   }

   protected void readBody(DataReader in) throws IOException
   {
      int refCount = in.readInt();
      if (refCount < 0)
         throw new IOException("invalid reference count " + refCount);
      ArrayList<Long> _references = new ArrayList<Long>();
      for (int i = 0; i < refCount; i++)
         _references.add(_Long.valueOf(in.readId()));

      selected = in.readBoolean();

      // Builds one entry per instance field in field order: object fields take the next id read,
      // other fields take their stored value when selected or null otherwise. Fields [obj, int,
      // obj] with ids [10, 20] and the flag set give [10, int value, 20].
      int i = 0;
      for (FieldInfo fi : resolveClassDesc().getAllInstanceFields())
         if (fi.isObjectType())
         {
            if (i >= _references.size())
               throw new IOException("missing reference for field " + i);
            references.add(_references.get(i++));
         }
         else if (selected)
            references.add(fi.readValue(in));
         else
            references.add(null);
   }
}
