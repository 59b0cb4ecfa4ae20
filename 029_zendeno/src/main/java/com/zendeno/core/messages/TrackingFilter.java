/*
 * Keeps two insertion-ordered sets: one of frame type and index pairs, one of long ids. Each set
 * has its own add, remove and contains. Both sets are moved to and from a stream as an int count
 * of pairs with their entries, then an int count of longs with theirs. Each set is a
 * Collections.synchronizedSet, so every single call on it holds that set's lock. copy and copyFrom
 * duplicate the keys into another instance, and the with methods remove preset groups of pair
 * keys.
 */
package com.zendeno.core.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap2.FrameRef;
import com.zendeno.core.heap2.FrameType;

import java.io.IOException;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Objects;
import java.util.Set;

public class TrackingFilter {
   /**
    * LinkedHashSet keeps insertion order, which is also the order in which entries are written.
    */
   private final Set<Long> longKeys = Collections.synchronizedSet(new LinkedHashSet<Long>());
   private final Set<Key> keys = Collections.synchronizedSet(new LinkedHashSet<Key>());

   public TrackingFilter() {
   }

   /**
    * Builds a filter by reading it directly from a stream in the writeEntries layout.
    */
   public TrackingFilter(DataReader in) throws IOException {
      readFrom(in);
   }

   /**
    * Adding a pair that is already present changes nothing, because Key bases equals and hashCode
    * on type and index.
    */
   public TrackingFilter add(FrameType type, short index) {
      keys.add(new Key(type, index));
      return this;
   }


   public TrackingFilter remove(FrameType type, short index) {
      keys.remove(new Key(type, index));
      return this;
   }

   public boolean contains(FrameType type, short index) {
      return keys.contains(new Key(type, index));
   }


   public TrackingFilter addLong(Long id) {
      longKeys.add(id);
      return this;
   }

   public TrackingFilter removeLong(Long id) {
      longKeys.remove(id);
      return this;
   }

   public boolean containsLong(Long id) {
      return longKeys.contains(id);
   }

   private void writeEntries(AgentDataOutput out) throws IOException {
      // toArray on a synchronized set takes one snapshot under the set's lock, so the count
      // written always matches the entries that follow.
      Object[] objects = keys.toArray();
      out.writeInt(objects.length);
      for (Object key : objects) {
         ((Key) key).write(out);
      }

      objects = longKeys.toArray();
      out.writeInt(objects.length);
      for (Object key : objects) {
         out.writeVarLong(((Long) key));
      }
   }


   /**
    * Replaces rather than merges: each set is cleared before its entries are read. Each pair is an
    * int type id and a short index, and each long is a var-long.
    */
   public void readFrom(DataReader in) throws IOException {
      keys.clear();
      int keyCount = in.readInt();
      for (int index = 0; index < keyCount; index++) {
         keys.add(Key.read(in));
      }

      longKeys.clear();
      int longKeyCount = in.readInt();
      for (int index = 0; index < longKeyCount; index++) {
         longKeys.add(in.readVarLong());
      }
   }


   public static void writeTo(TrackingFilter filter, AgentDataOutput out) throws IOException {
      // Example: a null filter writes two int zeros, the same bytes as an empty filter.
      filter = Objects.requireNonNullElseGet(filter, TrackingFilter::new);
      filter.writeEntries(out);
   }


   public void clear() {
      longKeys.clear();
      keys.clear();
   }


   /**
    * Removes five fixed PAYLOAD_CLASS indices; removing a key that is not present does nothing.
    */
   public TrackingFilter withDefaultExclusions() {
      remove(FrameType.PAYLOAD_CLASS, (short) 4);
      remove(FrameType.PAYLOAD_CLASS, (short) 5);
      remove(FrameType.PAYLOAD_CLASS, (short) 6);
      remove(FrameType.PAYLOAD_CLASS, (short) 11);
      remove(FrameType.PAYLOAD_CLASS, (short) 0);
      return this;
   }

   public TrackingFilter withFrameExclusions(FrameRef frameRef) {
      // Returns this filter unchanged when there is no frame ref or no containing class.
      if (frameRef == null || frameRef.getContainingClass() == null) {
         return this;
      }
      FrameType type = frameRef.getContainingClass().getCumulationMode();
      // For SPLIT_JAVA_SCRIPT only index 0 is removed; for any other type the two ranges below are
      // removed.
      if (type == FrameType.SPLIT_JAVA_SCRIPT) {
         remove(type, (short)0);
         return this;
      }
      // Covers indices 0 to 199 and 1000 to 1199 of the containing class's type, 400 keys in all.
      for (short index = 0; index < 200; index++) {
         remove(type, index);
      }
      for (short index = 1000; index < 1200; index++) {
         remove(type, index);
      }
      return this;
   }

   public TrackingFilter copy() {
      TrackingFilter filter2 = new TrackingFilter();
      filter2.copyFrom(this);
      return filter2;
   }

   /**
    * Clears first, so the result equals the source instead of being a union with it.
    */
   public TrackingFilter copyFrom(TrackingFilter filter) {
      this.longKeys.clear();
      this.keys.clear();
      this.longKeys.addAll(filter.longKeys);
      this.keys.addAll(filter.keys);
      return this;
   }


   /**
    * Value key of a frame type and a short index, usable as a hash set element.
    */
   public static class Key {
      private final FrameType frameType;
      private final short index;

      public Key(FrameType type, short index) {
         this.frameType = type;
         this.index = index;
      }

      public static Key read(DataReader in) throws IOException {
         // Reads the type as an int id and maps it back with FrameType.fromId, the reverse of
         // write.
         FrameType type = FrameType.fromId(in.readInt());
         short index = in.readShort();
         return new Key(type, index);
      }

      public void write(AgentDataOutput out) throws IOException {
         out.writeInt(frameType.getId());
         out.writeShort(index);
      }

      @Override
      public boolean equals(Object o) {
         if (this == o) return true;
         if (o == null || getClass() != o.getClass()) return false;

         Key key = (Key) o;

         if (index != key.index) return false;
         return frameType == key.frameType;

      }

      @Override
      public int hashCode() {
         int result = frameType.hashCode();
         result = 31 * result + (int) index;
         return result;
      }
   }
}
