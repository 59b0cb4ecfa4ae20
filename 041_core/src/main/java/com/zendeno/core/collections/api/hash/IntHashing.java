package com.zendeno.core.collections.api.hash;

/**
 * Spreads int keys over the slots of a hash table.
 */
public interface IntHashing {

   /**
    * Mixes the bits so that keys differing only in their high bits still land in different slots.
    */
   IntHashing DEFAULT = new IntHashing() {
      public int hash(int key) {
         int h = key * 0x9E3779B9;
         return h ^ (h >>> 16);
      }
   };

   int hash(int key);
}
