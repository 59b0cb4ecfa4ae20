/*
 * Records, for each referer id, the ids linked to it: the first three go into the slots of the
 * referer's RefIndex node, and on the fourth all of them move into an in-memory list in entries,
 * which is moved again into a file-backed pool collection once it reaches the threshold. Ids added
 * as incoming are stored encoded as -5 - id, so values above -5 are plain ids and -1 marks an
 * empty slot; the iterators decode or skip them. save and load write and read the entries map to
 * the index file, while pool collections live in the pool file. purge drops ids from both the node
 * slots and the lists and rewrites the pool.
 */
package com.zendeno.core.cache;

import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.status.progress.ProgressPhase;
import com.zendeno.core.util.collections2.IntIterator;
import com.zendeno.core.util.collections2.IntSequence;
import com.zendeno.core.util.primitives.lists.ArrayIntSequence;
import com.zendeno.core.util.primitives.maps.IntKeyArrayMap;
import com.zendeno.core.util.primitives.maps.IntKeyMap;
import com.zendeno.core.util.primitives.maps.MapIterator;
import com.zendeno.core.util.collections.BlockPool;
import com.zendeno.core.util.collections.IntBitSet;
import com.zendeno.core.util.collections.SystemProperties;
import com.zendeno.core.util.collections.file.IntBlockFile;
import com.zendeno.core.util.collections.file.IntCollection;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class BackRefCache {
   private IntKeyMap<IntSequence> entries;

   private IntBlockFile pool;
   private HeapAnalysis profile;

   /**
    * List size at which an array-backed list is copied into the pool; see addRef.
    */
   private static int longListThreshold = 500;

   public static final String INDEX_FILE = "backref.dat";
   public static final String POOL_FILE = "backreflp.dat";

   private static final int poolBlockSize = SystemProperties.getInt("incomingPoolBlock", IntBlockFile.defaultBlockSize);
   private static final boolean directPool = SystemProperties.getBoolean("incomingPoolDirect", true);

   public BackRefCache(HeapAnalysis profile) throws IOException {
      this.profile = profile;
      entries = new IntKeyArrayMap<IntSequence>();

      File dir = profile.getAnalysisDir();
      // An existing index file means a saved state, which is loaded along with its pool file
      // instead of starting a new pool.
      if (new File(dir, INDEX_FILE).isFile()) {
         load();
      }
      else {
         // With retained enabled the working pool goes to a separate ".all" file flagged for
         // deletion on close; purge later writes the compacted pool under POOL_FILE.
         if (profile.isRetainedEnabled()) {
            // allocate a temporary file for writing the pool file
            pool = IntBlockFile.create(new File(dir, POOL_FILE + ".all"), poolBlockSize, directPool).setDeleteOnClose(true);
         }
         else {
            pool = IntBlockFile.create(new File(dir, POOL_FILE), poolBlockSize, directPool);
         }
      }
   }

   public boolean isReferenced(int id, RefIndex.Node2 node) {
      // A list in entries takes precedence over the node slots, since insertRef copies all three
      // slots into the list when it creates one.
      IntSequence seq = entries.get(id);
      if (seq != null) {
         return !seq.isEmpty();
      }

      return node != null && node.getFirstRef() != -1;
   }

   public int refCount(int id) {
      IntSequence seq = entries.get(id);
      if (seq != null) {
         return seq.size();
      }
      try {
         RefIndex.Node2 node = profile.getMapIndex().nodeAt(id);
         if (node == null) {
            return 0;
         }
         // Slots fill in order and purge shifts them toward the first, so a set third slot means
         // three refs and a set second slot two.
         if (node.getThirdRef() != -1) {
            return 3;
         }
         if (node.getSecondRef() != -1) {
            return 2;
         }
         if (node.getFirstRef() == -1) {
            return 0;
         }
         return 1;
      }
      catch (IOException e) {
         e.printStackTrace();
         return 0;
      }
   }

   public IntIterator refIterator(int id, boolean negativeMode) throws IOException {
      IntSequence seq = entries.get(id);
      if (seq != null) {
         return new CursorRefIterator(seq.iterator(), negativeMode);
      }

      // nodeAt returns a shared cursor, so iterate over a copy
      RefIndex.Node2 node = profile.getMapIndex().nodeAt(id).copy();
      if (node != null) {
         return new NodeRefIterator(node, negativeMode);
      }
      return null;
   }

   public void addRef(int id, int referer, boolean incomingEntry) throws IOException {
      if (referer == -1) {
         return;
      }

      IntSequence seq = entries.get(referer);

      if (incomingEntry) {
         // Encoding example: id 0 becomes -5 and id 7 becomes -12, all at or below -5, so they
         // never clash with plain ids or the -1 empty marker.
         id = -5 - id;
      }
      if (seq != null) {
         int oldSize = seq.size();
         // Checking both sizes covers the add that takes the list past 500 and the next one; the
         // 501st add finds oldSize 500 and moves the array list into a pool collection first.
         // Lists already in the pool are left as they are.
         if (oldSize == longListThreshold || oldSize == longListThreshold + 1) {
            if (!(seq instanceof IntCollection)) {
               IntSequence newSeq = pool.newCollection();
               newSeq.addAll(seq);
               entries.put(referer, newSeq);
               seq = newSeq;
            }
         }
         seq.add(id);
      }
      else {
         // No list yet, so the id goes into the first free node slot, or into a new list when all
         // three are taken.
         insertRef(id, referer);
      }
   }

   private void insertRef(int id, int referer) throws IOException {
      RefIndex.Node2 node = profile.getMapIndex().nodeAt(referer);
      if (node != null) {
         int first = node.getFirstRef();
         if (first == -1) {
            node.setFirstRef(id);
         }
         else {
            int second = node.getSecondRef();
            if (second == -1) {
               node.setSecondRef(id);
            }
            else {
               int third = node.getThirdRef();
               if (third == -1) {
                  node.setThirdRef(id);
               }
               else {
                  // The fourth ref moves all refs into an array list; the node slots keep their
                  // old values but the lookup methods read entries first for this referer.
                  IntSequence seq = new ArrayIntSequence();
                  seq.add(first);
                  seq.add(second);
                  seq.add(third);
                  seq.add(id);
                  entries.put(referer, seq);
               }
            }
         }
      }
   }

   public void printStats() {
      int maxLength = 0;
      for (MapIterator it = entries.iterator(); it.hasNext();) {
         it.next();
         if (((IntSequence) it.value()).size() > maxLength) {
            maxLength = ((IntSequence) it.value()).size();
         }
      }

      System.out.println("maxLength: " + maxLength + ", count: " + entries.size());

      // Histogram of list sizes: lists of sizes 4 and 6 give histogram[4] = 1 and histogram[6] =
      // 1, and sum becomes 10.
      int[] histogram = new int[maxLength + 1];

      for (MapIterator it = entries.iterator(); it.hasNext();) {
         it.next();
         histogram[((IntSequence) it.value()).size()]++;
      }

      int sum = 0;

      for (int i = 1; i < histogram.length; i++) {
         int lists = histogram[i];
         sum += i * lists;

         if (lists > 0) {
            System.out.println(i + ": " + lists);
         }
      }

      double average = sum * 100 / entries.size();
      System.out.println("average: " + average + ", total: " + sum);


      int count = 0;
      // This loop sums references held in lists shorter than 500, while the next one counts lists
      // of 500 or more.
      for (int i = 1; i < Math.min(histogram.length, 500); i++) {
         count += i * histogram[i];
      }
      System.out.println("entries below 500: " + count);
      count = 0;
      for (int i = 500; i < histogram.length; i++) {
         count += histogram[i];
      }
      System.out.println("lists above 500: " + count);

      System.out.println("maxLength: " + maxLength + ", count: " + entries.size());

   }

   public void close() {
      try {
         pool.close();
      }
      catch (IOException e) {
         e.printStackTrace();
      }
   }

   private void load() throws IOException {
      pool = IntBlockFile.open(new File(profile.getAnalysisDir(), POOL_FILE));

      DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(new File(profile.getAnalysisDir(), INDEX_FILE))));
      // Index file layout, mirrored by save: an entry count, then per entry the key, a flag
      // telling whether the list is a pool collection, and the list data read from the pool or
      // through BlockPool.
      int count = in.readInt();
      for (int i = 0; i < count; i++) {
         int key = in.readInt();
         boolean pooled = in.readBoolean();
         IntSequence seq;
         if (pooled) {
            seq = pool.readCollection(in);
         }
         else {
            seq = BlockPool.readSequence(in);
         }
         entries.put(key, seq);
      }
      in.close();
   }

   public void save() throws IOException {
      File f = new File(profile.getAnalysisDir(), INDEX_FILE);
      DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(f)));
      out.writeInt(entries.size());
      for (MapIterator it = entries.iterator(); it.hasNext();) {
         it.next();
         out.writeInt(it.key());
         // Pool collections are written by the collection itself and flagged true so load reads
         // them back from the pool; other lists are stored inline through BlockPool.
         if (it.value() instanceof IntCollection) {
            out.writeBoolean(true);
            ((IntCollection) it.value()).writeTo(out);
         }
         else {
            out.writeBoolean(false);
            BlockPool.writeSequence((IntSequence) it.value(), out);
         }
      }

      out.close();
   }

   private static boolean isPurged(int ref, IntBitSet purged) {
      // Decodes an incoming entry first, so -5 is checked as id 0; -1 and the other values from -4
      // to -1 are never reported.
      if (ref <= -5) {
         ref = -5 - ref;
      }
      // Returns true for a non-negative id not contained in the given set, so the set acts as the
      // ids to keep.
      return ref >= 0 && !purged.contains(ref);
   }

   public void purge(final IntBitSet purged) throws IOException {
      // An empty set leaves everything unchanged, pool included.
      if (purged.size() == 0) {
         return;
      }

      // purge mapindex file
      profile.setProgress(ProgressPhase.PURGING_INDEX, 0L);
      profile.getMapIndex().visitAll(new RefIndex.RefVisitor() {
         @Override
         public void visit(int id, RefIndex.Node2 node) {
            int ref3 = node.getThirdRef();
            int ref2 = node.getSecondRef();
            int ref1 = node.getFirstRef();

            // Slots are checked from third to first so each shift moves values already filtered:
            // refs (a, b, c) with b dropped become (a, c, -1), keeping filled slots contiguous for
            // refCount and NodeRefIterator.
            if (isPurged(ref3, purged)) {
               ref3 = -1;
               node.setThirdRef(ref3);
            }
            if (isPurged(ref2, purged)) {
               ref2 = ref3;
               ref3 = -1;
               node.setSecondRef(ref2);
               node.setThirdRef(ref3);
            }
            if (isPurged(ref1, purged)) {
               ref1 = ref2;
               ref2 = ref3;
               ref3 = -1;
               node.setFirstRef(ref1);
               node.setSecondRef(ref2);
               node.setThirdRef(ref3);
            }
         }

         @Override
         public void onProgress(int p) {
            // keep the progress below 100% for the first part of the purge
            profile.setProgress(ProgressPhase.PURGING_INDEX, (int) (p * 0.7f));
         }
      });

      // The old pool is finished before its collections are read and copied into a fresh pool
      // file; it is closed and replaced only after every list is processed.
      pool.finish();
      IntBlockFile newPool = IntBlockFile.create(new File(profile.getAnalysisDir(), POOL_FILE), poolBlockSize, directPool);

      int i = 0;
      for (MapIterator it = entries.iterator(); it.hasNext();) {
         // Progress goes on from 70 to 100 across the lists; with 10 lists the fifth reports 70 +
         // 4 * 30 / 10 = 82.
         profile.setProgress(ProgressPhase.PURGING_INDEX, 70 + i++ * 30 / entries.size());
         it.next();
         IntSequence seq = (IntSequence) it.value();

         // Pooled lists are rebuilt in the new pool with only the kept values; array lists are
         // filtered in place through their iterator.
         if (seq instanceof IntCollection) {
            IntSequence newSeq = newPool.newCollection();
            IntIterator cit = seq.iterator();
            while (cit.hasNext()) {
               int val = cit.next();
               if (!isPurged(val, purged)) {
                  newSeq.add(val);
               }
            }

            it.setValue(newSeq);
         }
         else {
            IntIterator cit = seq.iterator();
            while (cit.hasNext()) {
               int val = cit.next();
               if (isPurged(val, purged)) {
                  cit.remove();
               }
            }
         }
      }

      pool.close();
      pool = newPool;
   }

   public void flush() throws IOException {
      pool.finish();
   }

   private abstract static class AbstractRefIterator implements IntIterator {
      private boolean negateIds;

      /**
       * -1 means no value is buffered; advance fills it and next hands it out and resets it, so
       * repeated hasNext calls do not skip values.
       */
      private int pending = -1;

      protected abstract int nextValue();

      protected abstract boolean hasNextValue();

      public AbstractRefIterator(boolean negateIds) {
         this.negateIds = negateIds;
      }

      @Override
      public boolean hasNext() {
         advance();
         return pending != -1;
      }

      @Override
      public int next() {
         advance();
         int val = pending;
         pending = -1;
         return val;
      }

      private void advance() {
         // Reads source values until one is usable: plain ids pass as they are, encoded incoming
         // ids are decoded when negateIds is set and skipped otherwise, and a -1 from the source
         // leaves pending empty so reading goes on. Once the source is exhausted pending stays -1,
         // which next then returns.
         while (pending == -1 && hasNextValue()) {
            int next = nextValue();
            if (next > -5) {
               pending = next;
            }
            else {
               if (negateIds) {
                  pending = -5 - next;
               }
            }
         }
      }

      @Override
      public void remove() {
         throw new UnsupportedOperationException();
      }
   }

   private static class CursorRefIterator extends AbstractRefIterator {
      private IntIterator cursor;

      public CursorRefIterator(IntIterator cursor, boolean negateIds) {
         super(negateIds);
         this.cursor = cursor;
      }

      @Override
      protected int nextValue() {
         return cursor.next();
      }

      @Override
      protected boolean hasNextValue() {
         return cursor.hasNext();
      }
   }

   public class NodeRefIterator extends AbstractRefIterator {
      private RefIndex.Node2 node;
      private int step;

      public NodeRefIterator(RefIndex.Node2 node, boolean negateIds) {
         super(negateIds);
         this.node = node;
      }

      @Override
      protected boolean hasNextValue() {
         // step counts slots already read; the walk stops at the first empty slot, relying on
         // slots being filled from the first one.
         switch (step) {
            case 0:
               return node.getFirstRef() != -1;
            case 1:
               return node.getSecondRef() != -1;
            case 2:
               return node.getThirdRef() != -1;
         }

         return false;
      }

      @Override
      protected int nextValue() {
         // Advancing step before reading makes step 1 return the first slot, matching
         // hasNextValue's check of the slot at the current step.
         step++;
         switch (step) {
            case 1:
               return node.getFirstRef();
            case 2:
               return node.getSecondRef();
            case 3:
               return node.getThirdRef();
         }

         throw new IndexOutOfBoundsException();
      }
   }
}
