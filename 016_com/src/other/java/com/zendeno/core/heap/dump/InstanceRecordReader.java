/*
 * Reads one instance record from a heap dump and later reads its field values on demand. dumpTo
 * consumes the object id, a four-byte field and the class id. In full mode it maps the class id
 * through the writer to get the class descriptor and instance size. readFields then remembers
 * where the field block starts and either skips it or walks the class's fields in order, passing
 * references and primitive values to the Serializer. loadData later reads the values into data
 * using the same field list.
 */
package com.zendeno.core.heap.dump;

import com.zendeno.core.connection.data.Heap;
import com.zendeno.core.dump.ClassDesc;
import com.zendeno.core.dump.FieldInfo;
import com.zendeno.core.dump.InstanceDump;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.RecordParser;
import com.zendeno.core.io.Serializer;
import com.zendeno.core.io.data.DumpCache;
import com.zendeno.core.hprof.HprofSnapshot;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;

public class InstanceRecordReader extends InstanceDump
{
   public InstanceRecordReader(Heap heap) {
      super(heap);
   }

   public InstanceRecordReader() {
      this((Heap)null);
   }

   @Override
   public void dumpTo(DumpWriter w, DumpWriter.DumpVisitor mode, Serializer serializer, boolean keepAll, RecordParser.RecordHeader header) throws IOException {
      this.cache = w.getCache();
      if(mode.readsObjectId()) {
         this.objectId = this.cache.readId();
      } else {
         this.cache.skipBytes(this.cache.getIdSize());
      }

      this.cache.skipBytes(4);
      if(mode == DumpWriter.DumpVisitor.FULL) {
         // Only the full visit maps the class id and takes size from the class; other visits leave
         // classRef and size unchanged.
         this.classRef = w.mapClassId(this.cache.readId());
         this.size = this.getClassDesc().getInstanceSize();
      } else {
         this.cache.skipBytes(this.cache.getIdSize());
      }

      this.readFields(serializer);
   }

   @Override
   public ClassDesc getClassDesc() {
      ClassDesc classDesc = super.getClassDesc();
      // Falls back to the snapshot's unknown-class descriptor, so callers get a descriptor even
      // when the class id did not resolve.
      return classDesc != null?classDesc:((HprofSnapshot)this.cache.getSnapshot()).getUnknownClass();
   }

   @Override
   protected void readFields(Serializer serializer) throws IOException {
      this.loaded = false;
      // offset points at the four-byte length of the field block, so the block can be skipped now
      // and re-read later.
      this.offset = this.cache.getPosition();
      if(serializer == null) {
         int length = this.cache.readInt();
         this.cache.skipBytes(length);
      } else {
         // Uses the superclass lookup, not the fallback: an unresolved class means the field bytes
         // are skipped and the item is reported with zero fields.
         ClassDesc cls = super.getClassDesc();
         if(cls == null) {
            int length = this.cache.readInt();
            this.cache.skipBytes(length);
            serializer.beginItem(this, 0);
         } else {
            this.cache.skipBytes(4);
            serializer.beginItem(this, cls.getInstanceFieldCount());
            ArrayList fields = cls.getFields();

            // Field order must match the byte order of the record, because each reference consumes
            // one id and each primitive is read by the serializer, advancing the cache.
            for(int i = 0; i < fields.size(); ++i) {
               FieldInfo field = (FieldInfo)fields.get(i);
               if(field.isReference()) {
                  // A reference is flagged as a referent only for a referent field of a class that
                  // the snapshot treats as a reference class.
                  boolean referent = field.isReferent() && this.cache.getSnapshot().isReferenceClass(cls.getId());
                  serializer.addReference(this, this.cache.readId(), referent, -1);
               } else {
                  serializer.readPrimitiveField(this, this.cache, field, i);
               }
            }
         }
      }

   }

   @Override
   protected void loadData(DumpCache cache, int offset) throws IOException {
      // Skips the block length and reads one value per field of the class, so the cache must sit
      // at the field block length.
      this.cache.skipBytes(4);
      Iterator iterator = this.getClassDesc().getFields().iterator();

      while(iterator.hasNext()) {
         FieldInfo field = (FieldInfo)iterator.next();
         this.data.add(field.readValue(cache));
      }

   }
}
