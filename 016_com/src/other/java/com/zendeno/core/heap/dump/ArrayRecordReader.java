/*
 * Reads one array record from a heap dump in a streaming pass and can read its elements again
 * later on demand. dumpTo consumes the header fields and stores the writer's cache; readBody then
 * records where the length field starts in offset and either skips the elements or hands them to a
 * Serializer. Later reads seek back from offset instead of holding the data. The marked flag says
 * whether element bytes follow the header: the constructor sets it and dumpTo clears it for
 * records with tag 195. findOffset and loadData check marked, and the two array readers check it
 * when asked for the whole remainder.
 */
package com.zendeno.core.heap.dump;

import com.zendeno.agent.io.ByteSink;
import com.zendeno.core.dump.ArrayDump;
import com.zendeno.core.dump.HeapItemKind;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.RecordParser;
import com.zendeno.core.io.Serializer;
import com.zendeno.core.io.data.DumpCache;
import com.zendeno.core.hprof.HprofIo;
import com.zendeno.core.io.hprof.types.BasicTypes;
import com.zendeno.core.util.io.DataTransfer;

import java.io.IOException;

public class ArrayRecordReader extends ArrayDump
{
   public ArrayRecordReader() {
      // Passes null to the superclass, and marked starts true so element bytes are assumed present
      // until dumpTo sees the tag that says otherwise.
      super(null);
      this.marked = true;
   }

   @Override
   public void dumpTo(DumpWriter w, DumpWriter.DumpVisitor mode, Serializer serializer, boolean keepAll, RecordParser.RecordHeader header) throws IOException {
      // Keeps the writer's cache; every later read and seek on this record goes through it.
      this.cache = w.getCache();
      // records with this tag carry no element data
      if(header.tag == 195) {
         this.marked = false;
      }

      // The id is consumed either way so the cache stays aligned with the next field.
      if(mode.readsObjectId()) {
         this.objectId = this.cache.readId();
      } else {
         this.cache.skipBytes(this.cache.getIdSize());
      }

      // Skips a four-byte field before the length; its value is not kept.
      this.cache.skipBytes(4);
      this.readBody(mode, serializer);
   }

   protected void readBody(DumpWriter.DumpVisitor mode, Serializer serializer) throws IOException {
      this.loaded = false;
      // offset is the position of the four-byte length field, and every later seek is computed
      // from it.
      this.offset = this.cache.getPosition();
      this.length = this.cache.readInt();
      if(this.kind == HeapItemKind.OBJECT_ARRAY) {
         // For object arrays size is the element count times four, plus eight, plus one id, passed
         // to HprofIo.align with 8; for 10 elements and 8-byte ids that is 40+8+8=56 before
         // alignment.
         this.size = HprofIo.align((long)(4 * this.length) + 8L + (long)this.cache.getIdSize(), 8L);
         if(mode == DumpWriter.DumpVisitor.FULL) {
            this.classRef = this.cache.readId();
         } else {
            this.cache.skipBytes(this.cache.getIdSize());
         }

         // Without a serializer all element ids are skipped at once: length ids of getIdSize bytes
         // each.
         if(serializer == null) {
            this.cache.skipBytes(this.cache.getIdSize() * this.length);
         } else {
            // With a serializer each element id is reported in order as a reference from this
            // array, with the referent flag false.
            serializer.beginItem(this, -1);

            for(int i = 0; i < this.length; ++i) {
               serializer.addReference(this, this.cache.readId(), false, -1);
            }
         }
      } else {
         this.classRef = 0L;
         // Primitive arrays carry a one-byte element type after the length, and it replaces kind
         // before size is computed from the element size.
         this.kind = BasicTypes.toItemKind(this.cache.readUnsignedByte());
         // For example, 100 elements of a 4-byte type with 8-byte ids give 400+8+8=416 before
         // alignment.
         this.size = HprofIo.align((long)this.getElementSize() * (long)this.length + 8L + (long)this.cache.getIdSize(), 8L);
         if(serializer != null) {
            serializer.beginItem(this, 0);
            // Element bytes are read or skipped only when marked; for unmarked records the cache
            // stays right after the type byte.
            if(this.marked) {
               serializer.readPrimitiveArray(this, this.cache, this.length);
            }
         } else if(this.marked) {
            this.cache.skipLong((long)this.getElementSize() * (long)this.length);
         }
      }

   }

   @Override
   public long findOffset(ByteSink addresss, int dataOfset, long length) throws IOException {
      if(this.marked) {
         // Element data starts after the four-byte length and either one id (object arrays) or one
         // type byte (primitive arrays), and dataOfset is scaled by the element size; a byte array
         // at offset 1000 with dataOfset 5 seeks to 1000+4+1+5=1010.
         this.cache.seek(this.offset + 4L + (long)(this.kind == HeapItemKind.OBJECT_ARRAY?this.cache.getIdSize():1) + (long)(dataOfset * this.getElementSize()));
         // Copies at most the elements left after dataOfset and returns that count; -1 tells the
         // caller the record has no element data.
         long len = Math.min(length, (long)(this.length - dataOfset));
         DataTransfer.copy(this.cache, addresss, (long)this.getElementSize() * len);
         return len;
      } else {
         return -1L;
      }
   }

   @Override
   public char[] readCharArray(int dataOffset, int len) {
      char[] chars;
      // A len of -1 means "up to the end of the array", which is only answered when element data
      // is present.
      if(len == -1) {
         if(!this.marked) {
            return null;
         }

         len = this.length - dataOffset;
      }

      chars = new char[len];
      this.cache.seek(this.offset + 4L + (long)(this.kind == HeapItemKind.OBJECT_ARRAY?this.cache.getIdSize():1) + (long)(dataOffset * this.getElementSize()));

      for(int i = 0; i < chars.length; ++i) {
         chars[i] = this.cache.readChar();
      }

      return chars;
   }

   @Override
   public byte[] readByteArray(int offset, int length) {
      if(length == -1) {
         if(!this.marked) {
            return null;
         }

         length = this.length - offset;
      }

      byte[] values = new byte[length];
      this.cache.seek(this.offset + 4L + (long)(this.kind == HeapItemKind.OBJECT_ARRAY?this.cache.getIdSize():1) + (long)(offset * this.getElementSize()));
      // The buffer length decides how many bytes are read.
      this.cache.readFully(values);
      return values;
   }

   @Override
   protected void loadData(DumpCache cache, int offset) throws IOException {
      // Re-reads the layout that readBody walks, starting at the length field, so the cache must
      // already be positioned there.
      this.length = this.cache.readInt();
      if(this.kind == HeapItemKind.OBJECT_ARRAY) {
         this.classRef = this.cache.readId();
      } else {
         this.classRef = 0L;
         this.kind = BasicTypes.toItemKind(this.cache.readUnsignedByte());
      }

      if(this.marked) {
         // readElementList may stop short of length; the bytes of the remaining elements are
         // skipped so the cache ends after the record.
         int read = this.readElementList(cache, this.data, this.kind, this.length);
         if(this.length > read) {
            this.cache.skipLong((long)this.getElementSize() * (long)(this.length - read));
         }
      }

   }

   @Override
   public boolean isTooLarge() {
      return false;
   }
}
