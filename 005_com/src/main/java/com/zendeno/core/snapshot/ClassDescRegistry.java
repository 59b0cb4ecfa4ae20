/*
 * Holds class descriptions read from the agent, indexed by class id and by a second long key, and
 * caches a CallTreeBuilder built from the second map. Map updates and the cache go through the
 * lock object. readFrom clears the cached view when it read at least one record, and getView
 * rebuilds the view on demand. Ids that arrive again while already present are recorded in
 * loadedIds.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.IOException;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.function.Predicate;

public class ClassDescRegistry implements ObjectReadable, ClassDescProvider {
   /**
    * Primary index; a later record with the same class id replaces the earlier one.
    */
   private final Long2ObjectMap<com.zendeno.core.model.ClassInfo> byId = new Long2ObjectOpenHashMap<>();
   /**
    * readFrom fills this map keyed by each description's instance size, skipping zero sizes;
    * putProbeClassDesc adds entries under a key the caller gives.
    */
   private final Long2ObjectMap<com.zendeno.core.model.ClassInfo> byProbeId = new Long2ObjectOpenHashMap<>();
   private final Collection<Long> loadedIds = new HashSet<>();
   private com.zendeno.core.response.tree.CallTreeBuilder cachedView;
   /**
    * Guards both maps and cachedView; getLoadedIds, getByIdMap and getClassMethodDescIdToClassDesc
    * hand back the live collections without taking it.
    */
   final Object lock = new Object();

   public com.zendeno.core.model.ClassInfo[] getAllClassDescs() {
      synchronized(this.lock) {
         // Returns a new array, so callers can iterate it without holding the lock.
         return this.byId.values().toArray(new com.zendeno.core.model.ClassInfo[0]);
      }
   }

   @Override
   public com.zendeno.core.model.ClassInfo findClassDesc(Predicate<com.zendeno.core.model.ClassInfo> predicate) {
      synchronized(this.lock) {
         // Iterates in hash order, so when several descriptions match, which one comes back is not
         // fixed; returns null when none match.
         Iterator iterator = byId.values().iterator();

         com.zendeno.core.model.ClassInfo desc;

         do {
            if (!iterator.hasNext()) {
               return null;
            }

            desc = (com.zendeno.core.model.ClassInfo) iterator.next();
         } while(!predicate.test(desc));

         return desc;
      }
   }

   public void addClassDesc(com.zendeno.core.model.ClassInfo desc) {
      synchronized(this.lock) {
         // Only byId changes; byProbeId, and so the view, stay as they were.
         this.byId.put(desc.getClassId(), desc);
      }

   }

   @Override
   public com.zendeno.core.model.ClassInfo getClassDesc(long id) {
      synchronized(this.lock) {
         return this.byId.get(id);
      }
   }

   @Override
   public com.zendeno.core.model.ClassInfo getProbeClassDesc(long id) {
      synchronized(this.lock) {
         return this.byProbeId.get(id);
      }
   }

   public Collection<Long> getLoadedIds() {
      return this.loadedIds;
   }

   @Override
   public void writeTo(DataCursor cursor, int version) throws IOException {
      throw new UnsupportedOperationException();
   }

   @Override
   public void readFrom(AgentEvent input, int version) throws IOException {
      synchronized(this.lock) {
         boolean modified = false;

         // A 1 byte comes before each record; any other byte ends the list.
         while(input.readByte() == 1) {
            modified = true;
            com.zendeno.core.model.ClassInfo desc = new com.zendeno.core.model.ClassInfo(this);
            desc.readRecord(input);
            long id = desc.getClassId();
            // Checked before the put so that loadedIds gets only ids that were already present and
            // are being replaced now.
            if (this.byId.containsKey(id)) {
               this.loadedIds.add(id);
            }

            this.byId.put(id, desc);
            if (desc.getInstanceSize() != 0L) {
               this.byProbeId.put(desc.getInstanceSize(), desc);
            }
         }

         // A read that finds only the end marker keeps the cached view.
         if (modified) {
            this.cachedView = null;
         }
      }

   }

   @Override
   public com.zendeno.core.response.tree.CallTreeBuilder getView() {
      synchronized(this.lock) {
         if (this.cachedView == null) {
            // Built from byProbeId only, so a description reachable only through byId is not in
            // the view.
            this.cachedView = new com.zendeno.core.response.tree.CallTreeBuilder(this.byProbeId.values().stream());
         }

         return this.cachedView;
      }
   }

   public void invalidateView(long newStartId) {
      synchronized(this.lock) {
         // Unlike readFrom, this builds the new view at once and leaves out each description in
         // byProbeId whose class id equals newStartId.
         this.cachedView = new com.zendeno.core.response.tree.CallTreeBuilder(this.byProbeId.values().stream().filter((desc) -> {
            return desc.getClassId() != newStartId;
         }));
      }
   }

   public Long2ObjectMap<com.zendeno.core.model.ClassInfo> getByIdMap() {
      return this.byId;
   }

   /**
    * Class descriptions keyed by the method id they were put under with putProbeClassDesc.
    */
   public Long2ObjectMap<com.zendeno.core.model.ClassInfo> getClassMethodDescIdToClassDesc() {
      return this.byProbeId;
   }

   /**
    * Leaves cachedView as it is, so a view built before this call lacks the new entry until
    * readFrom or invalidateView replaces it.
    */
   public void putProbeClassDesc(long probeId, com.zendeno.core.model.ClassInfo desc) {
      synchronized(this.lock) {
         this.byProbeId.put(probeId, desc);
      }
   }
}
