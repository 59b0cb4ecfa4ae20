/*
 * Writes a batch of class heap statistics after the base request fields, marked by a fixed tag
 * byte and a boolean flag. It is write-only, since readFrom always throws.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.data.ClassHeapStats;

import java.io.IOException;
import java.util.List;

public class BatchRequest extends Request {

   private List<ClassHeapStats> frames;
   private boolean flag;

   /**
    * Tag byte 3 is written right after the superclass fields and before the flag.
    */
   private static final int TAG = 3;

   public BatchRequest(int id, List<ClassHeapStats> frames, boolean flag) {
      super(id);
      this.frames = frames;
      this.flag = flag;
   }

   public void readFrom(DataReader responseStream) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void writeTo(DataWriter out) throws IOException {
      super.writeTo(out);
      out.writeByte(TAG);
      out.writeBoolean(flag);
      // Null frames are sent as a short count of 0, the same as an empty list; otherwise each
      // ClassHeapStats writes itself in list order.
      if (frames == null) {
         out.writeShort(0);
      }
      else {
         out.writeShort(frames.size());
         for (ClassHeapStats stats : frames) {
            stats.writeTo(out);
         }
      }
   }

}
