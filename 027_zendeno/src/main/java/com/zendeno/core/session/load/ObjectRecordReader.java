/*
 * Reads a class record: a fixed header, static field values, and further lists. dumpTo reads the
 * header from the reader's storage, keeps the position after it as the key, and then either skips
 * the rest or hands its references to a visitor. readBody rebuilds the static field values, the
 * lists of long records and value holders, and the class reference from a separate input stream.
 */
package com.zendeno.core.session.load;

import com.zendeno.core.util.collections.index.HeapIndex;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.ClassData;
import com.zendeno.core.data.ClassDump;
import com.zendeno.core.data.FieldInfo;
import com.zendeno.core.data.ValueHolder;
import com.zendeno.core.data.LongRecord;
import com.zendeno.core.data2.AbstractHeapReader;
import com.zendeno.core.data2.records.ItemVisitor;

import java.io.IOException;
import java.util.ArrayList;

import net.sf.retrotranslator.runtime.java.lang._Long;

public class ObjectRecordReader extends ClassDump
{
   public ObjectRecordReader(HeapIndex<ClassData> index)
   {
      super(index, null);
   }

   public ObjectRecordReader()
   {
      this(null);
   }

   public void dumpTo(AbstractHeapReader reader, ItemVisitor visitor, boolean deep) throws IOException
   {
      this.reader = reader.getStorage();
      // The stored id is remapped through the reader, while the object id and sequence are kept as
      // read; the header values are read in exactly this order.
      id = reader.mapId(this.reader.readSizedValue());
      objectId = this.reader.readSizedValue();
      sequence = this.reader.readSizedValue();
      shallowSize = this.reader.readInt();
      retainedSize = this.reader.readInt();
      key = this.reader.getPosition();
      refsLoaded = false;
      if (visitor == null)
         skipFieldData();
      else
         visitReferences(visitor);
   }

   private void skipFieldData() throws IOException
   {
      readValues();

      // Each entry is one word plus a four-byte int: with 8-byte words, 3 entries skip 3 * (8 + 4)
      // = 36 bytes.
      int arraySize = reader.readInt();
      reader.skipBytes(arraySize * (reader.getWordSize() + 4));

      // A single word is skipped, then a counted list of words.
      reader.skipBytes(reader.getWordSize());
      int refCount = reader.readInt();
      reader.skipBytes(refCount * reader.getWordSize());
   }

   private void readValues() throws IOException
   {
      int valueCount = reader.readInt();
      // Static values are skipped as one word-sized block; after the selection flag only
      // non-object static values are stored, so object fields are passed over.
      reader.skipBytes(valueCount * reader.getWordSize());

      selected = reader.readBoolean();
      if (selected)
         for (FieldInfo fi : resolveClassDesc().getStaticFields())
            if (!fi.isObjectType())
               fi.skipValue(reader);
   }

   protected void readBody(DataReader in) throws IOException
   {
      // The lists are cleared first, so reading the body again replaces earlier content instead of
      // appending to it.
      references.clear();
      methods.clear();
      fields.clear();
      // The stream is read strictly in sequence, so these parts must be read in this order.
      readValueIds(in);
      readHeaderList(in);
      classRef.readFrom(in);
      readRecordList(in);
   }

   private void readRecordList(DataReader in) throws IOException
   {
      int friendCount = in.readInt();
      for (int i = 0; i < friendCount; i++)
      {
         ValueHolder rec = new ValueHolder();
         rec.readFrom(in);
         fields.add(rec);
      }
   }

   private void readHeaderList(DataReader in) throws IOException
   {
      int headerCount = in.readInt();
      for (int i = 0; i < headerCount; i++)
      {
         LongRecord rec = new LongRecord();
         rec.readFrom(in);
         methods.add(rec);
      }
   }

   private void readValueIds(DataReader in) throws IOException
   {
      int refCount = in.readInt();
      if (refCount < 0)
         throw new IOException("invalid reference count " + refCount);
      ArrayList<Long> _references = new ArrayList<Long>();
      for (int i = 0; i < refCount; i++)
         _references.add(_Long.valueOf(in.readId()));

      selected = in.readBoolean();

      // Same pairing as for instances, but over static fields: object fields take the next id,
      // others their value when selected or null; an object field with no id left fails with an
      // IOException.
      int i = 0;
      for (FieldInfo fi : resolveClassDesc().getStaticFields())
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
