/*
 * A tracking request that writes two booleans, local recording and then jump recording, ahead of
 * the superclass fields. writeKey supplies the key as a string built from the index passed in and
 * this request's id.
 */
package com.zendeno.core.messages;

import it.unimi.dsi.fastutil.ints.IntCollection;
import com.zendeno.agent.io.AgentDataOutput;

import java.io.IOException;

/**
 * Tracking request whose key is built from the index and an optional id.
 */
public class TrackingJumpRequest extends TrackingBaseRequest {
   /**
    * Read once from the zendeno.localTrackingJumps system property when the class is initialized;
    * it is true only if the property equals "true", ignoring case.
    */
   public static boolean localTrackingJumps = Boolean.getBoolean("zendeno.localTrackingJumps");

   private final long id;
   private boolean recordJumps;
   private boolean recordLocal;

   public TrackingJumpRequest(GroupingMode context, IntCollection mask, long id, TrackingFilter  filter) {
      super(context, mask, filter);
      this.id = id;
   }

   public void setRecordJumps(boolean recordJumps) {
      this.recordJumps = recordJumps;
   }

   public void setRecordLocal(boolean recordLocal) {
      this.recordLocal = recordLocal;
   }

   @Override
   public void writeTo(AgentDataOutput out, int index) throws IOException {
      // These flags come before the superclass fields, unlike the subclasses here that append
      // after super.writeTo.
      out.writeBoolean(this.recordLocal);
      out.writeBoolean(this.recordJumps);
      super.writeTo(out, index);
   }


   @Override
   protected void writeKey(AgentDataOutput out, int index) throws IOException {
      out.writeUTF(buildKey(index, this.id));
   }


   /**
    * The prefix C1 is used when id is 0 and R1 otherwise, with numbers in base 36. Example: index
    * 35 and id 0 give "C1:z:", while index 36 and id 71 give "R1:10:1z:". A negative number keeps
    * its leading minus sign.
    */
   public static String buildKey(int index, long id) {
      String key;
      if (id == 0) {
         key = "C1:" + Integer.toString(index, 36) + ":";
      } else {
         key = "R1:" + Integer.toString(index, 36) + ":" + Long.toString(id, 36) + ":";
      }
      return key;
   }
}
