/*
 * Keeps a hash set of long keys directly in native memory, using open addressing with double
 * hashing over the slot count. find both looks up and inserts keys, returning the slot index, and
 * remembers the last key and result so that a repeated lookup skips probing. Slots are 12 bytes
 * apart, and read and write use the first 8 bytes of a slot, with optional bounds checks.
 */
package com.zendeno.core.hashing;

import com.zendeno.core.memory.NativeMemory;

import java.io.IOException;

class NativeHashTable extends HashTableBase {

   /**
    * Field initializers run after the super constructor, so the capacity set there is already
    * visible here.
    */
   protected final long slotCount = getCapacity();

   /**
    * Result of the last lookup, returned again when the same key is looked up next.
    */
   protected long lastResult;

   private static final long highBitsMask = 0xe000000000000000L;
   private static final long mask29 = (1L << 29) - 1;
   private static final long mask27 = (1L << 27) - 1;

   public NativeHashTable(int numItems, MemoryRegion memoryRegion) {
      super(8, memoryRegion, capacityFor(numItems));
   }

   private static long capacityFor(int numItems) {
      // sized for a load factor of about 11/15
      return CapacityMath.nextPrime(numItems * 15L / 11);
   }

   /**
    * Creates a view on an existing table.
    */
   protected NativeHashTable(boolean checkBounds, long address, MemoryRegion region) {
      super(checkBounds, address, 8, region);
   }

   @Override
   protected long find(long value, boolean findOnly) throws IOException {

      // Only lookups reuse the memo; an insert always probes, but it still updates lastKey and
      // lastResult.
      if (findOnly && value == lastKey) {
         return lastResult;
      }

      lastKey = value;

      long i = probe(value, 0);
      long firstI = i;

      long result;

      for (int j = 1; ; j++) {
         long oldValue = read(i);

         // Zero marks an empty slot: a lookup stops there with -1, and an insert claims it.
         if (oldValue == value) {
            result = i;
            break;
         }
         else if (oldValue == 0L) {
            if (findOnly) {
               lastResult = -1L;
               return -1L;
            }
            write(i, value);
            result = i;
            break;
         }
         else if (findOnly && i == firstI && j > 1) {
            // possible endless loop detected, then abort
            lastResult = -1L;
            return -1L;
         }

         i = probe(value, j);
      }

      lastResult = result;
      return result;
   }

   private long hashKey(long p) {
      switch (generation) {
         case GENERATION32: {
            // When any of the top three bits are set, they are moved down two places and kept with
            // the low 27 bits, so 0x2000000000000005 is mixed as 0x0800000000000005.
            long h = p & highBitsMask;
            if (h != 0) {
               return mix((p & mask27) | (h >>> 2));
            }
            else {
               return mix(p);
            }
         }
         case GENERATION64: {
            long h = p & highBitsMask;
            if (h != 0) {
               return mix((p & mask29) | (h >>> 2));
            }
            else {
               return mix(p);
            }
         }
         default:
            return hash(Long.hashCode(p));
      }
   }

   private static long mix(long p) {
      long p1 = p ^ (p >>> 20) ^ (p >>> 12);
      p1 ^= (p1 >>> 7) ^ (p1 >>> 4);
      return p1;
   }

   private long probe(long key, long interval) {
      long h = hashKey(key);
      // Clearing the sign bit keeps the remainders non-negative. The step 1 + h mod (m - 2) lies
      // between 1 and m - 2, so with a prime m a probe sequence covers every slot before
      // repeating; m = 11 and hash 30 give start 8 and step 4, then slots 1 and 5.
      h &= 0x7FFFFFFFFFFFFFFFL;
      long h2 = h;
      h %= slotCount;
      long h1 = h;
      h2 %= slotCount - 2;
      long i = ((h1 + (interval * (1 + h2)))) % slotCount;

      // With a prime slot count, coming back to the start slot means every slot has been probed.
      if (interval > 0 && i == h) {
         throw new RuntimeException("map is full h2: " + h2 + ", i: " + i + ", m: " + slotCount);
      }

      return i;
   }

   private void write(long i, long value) {
      // Slot i starts at byte i * 12, so slot 3 starts at 36; the check keeps the 8-byte access
      // inside the region.
      long offset = i * 12L;
      if (checkBounds) {
         if (offset < 0) {
            throw new IllegalArgumentException("offset: " + offset);
         }
         if (offset > regionSize - 8) {
            throw new IllegalArgumentException("offset: " + offset + " > " + (regionSize - 8) + ", " + i + ", " + slotCount + ", " + name);
         }
      }
      NativeMemory.putLong(baseAddress + offset, value);
   }

   protected long read(long i) throws IOException {
      long offset = i * 12;
      if (checkBounds) {
         if (offset < 0) {
            throw new IllegalArgumentException("offset: " + offset);
         }
         if (offset > regionSize - 8) {
            throw new IllegalArgumentException("offset: " + offset + " > " + (regionSize - 8) + ", " + i + ", " + slotCount + ", " + name);
         }
      }
      return NativeMemory.getLong(baseAddress + offset);
   }

}
