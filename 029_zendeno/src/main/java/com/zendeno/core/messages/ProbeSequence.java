/*
 * Holds a list of frame locations together with a count and an id, and writes them as two ints
 * followed by the frame list. The static writeFrameList is the shared probe-list encoding that the
 * request classes call. orDefault swaps an empty list for a one-element list.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.heap2.FrameLocation;

import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Minimal POJO holding a list of frames.
 */
public class ProbeSequence implements ProfileSerializable {
   private final List<FrameLocation> probes;
   private final int id;
   private final int count;

   public ProbeSequence(List<FrameLocation> probes, int count, int id) {
      this.probes = probes;
      // Example: an id of 0 is stored and written as DEFAULT_ID, while getId returns -1. Any other
      // id is kept as given, and an explicit DEFAULT_ID also reads back as -1.
      if (id == 0) id = DEFAULT_ID;
      this.id = id;
      this.count = count;
   }

   @Override
   public void read(DataReader in, int index) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void write(AgentDataOutput out, int index) throws IOException {
      out.writeInt(id);
      out.writeInt(count);
      writeFrameList(probes, out, index);
   }


   public List<FrameLocation> getProbes() {
      // Never returns null: a null list reads back as an empty one.
      return probes == null ? Collections.emptyList() : probes;
   }


   public int getId() {
      return id == DEFAULT_ID ? -1 : id;
   }


   public int getCount() {
      return count;
   }

   /**
    * Writes a short count and then each frame; null writes count 0, the same bytes as an empty
    * list.
    */
   public static void writeFrameList(List<FrameLocation> framelist, AgentDataOutput out, int index) throws IOException {
      if (framelist == null) {
         out.writeShort(0);
      } else {
         out.writeShort(framelist.size());
         for (FrameLocation frame : framelist) {
            frame.write(out, index);
         }
      }
   }

   private static final List<FrameLocation> SINGLE_PROBE = Collections.singletonList(new FrameLocation(0L, (short) 0));

   /**
    * Only an empty list is replaced; null and non-empty lists pass through unchanged. Example: an
    * empty list becomes the single FrameLocation(0, 0), so a later writeFrameList writes count 1
    * instead of 0.
    */
   public static List<FrameLocation> orDefault(List<FrameLocation> probes) {
      if (probes != null && probes.isEmpty()) {
         probes = SINGLE_PROBE;
      }
      return probes;
   }

   private static final int DEFAULT_ID = 12345;

}
