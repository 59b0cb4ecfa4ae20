/*
 * Collects profiling filters in four insertion-ordered sets: probe keys pairing an id with a node
 * kind, lists of object locations to include, lists to exclude, and execution-site states. Each
 * set is wrapped with Collections.synchronizedSet, so single add and remove calls may come from
 * several threads, while write works on toArray snapshots. Outside code serializes only through
 * writeNullable, which writes an empty set for null. equals, hashCode, isEmpty, clear and the copy
 * methods cover all four sets.
 */
package com.zendeno.core.request;

import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.core.model.ExecutionSiteType;
import com.zendeno.core.model.ObjectLocation;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ProfileFilterSet {
    
    /**
     * A list equal in content to one already present is ignored, because set membership uses
     * List.equals. Do not change a list after adding it, since its hash code would no longer match
     * its slot.
     */
    public ProfileFilterSet includeFilter(List<ObjectLocation> filter) {
        includedFilters.add(filter);
        return this;
    }
    
    public void removeIncludedFilter(List<ObjectLocation> filter) {
        includedFilters.remove(filter);
    }
    
    public ProfileFilterSet excludeFilter(List<ObjectLocation> filter) {
        excludedFilters.add(filter);
        return this;
    }
    
    public void removeExcludedFilter(List<ObjectLocation> filter) {
        excludedFilters.remove(filter);
    }
    
    /**
     * Unboxes id, so null throws NullPointerException; an equal key already present is not added
     * again.
     */
    public ProfileFilterSet addProbeKey(Long id, NodeKind kind) {
        keys.add(new ProbeKey(id, kind));
        return this;
    }
    
    public void removeProbeKey(long id, NodeKind kind) {
        keys.remove(new ProbeKey(id, kind));
    }
    
    public void addThreadState(ExecutionSiteType state) {
        threadStates.add(state);
    }
    
    public void removeThreadState(ExecutionSiteType state) {
        threadStates.remove(state);
    }
    
    public Set<ProbeKey> getKeys() {
        return keys;
    }
    
    public Set<List<ObjectLocation>> getIncludedFilters() {
        return includedFilters;
    }
    
    public Set<List<ObjectLocation>> getExcludedFilters() {
        return excludedFilters;
    }
    
    public Set<ExecutionSiteType> getThreadStates() {
        return threadStates;
    }
    
    /**
     * The layout is the count of included lists, each list as its size and elements, then the same
     * for the excluded lists. After that comes the key count and, for each key, its id and the
     * short type id of its kind.
     */
    private void write(ProtocolOutput out, int version) throws IOException {
        // toArray on a synchronized set takes the lock, so the snapshot avoids iterating while
        // other threads change the set.
        Object[] includedFilters = this.includedFilters.toArray();
        out.writeInt(includedFilters.length);
        for (Object filter : includedFilters) {
            writeList(out, version, (List<?>) filter);
        }
        
        Object[] excludedFilters = this.excludedFilters.toArray();
        out.writeInt(excludedFilters.length);
        for (Object filter : excludedFilters) {
            writeList(out, version, (List<?>) filter);
        }
        
        ProbeKey[] keys = this.keys.toArray(new ProbeKey[0]);
        out.writeInt(keys.length);
        for (ProbeKey key : keys) {
            out.writeId(key.getId());
            out.writeShort(key.getKind().getType().getId());
        }
    }
    
    private void writeList(ProtocolOutput out, int version, List<?> filter) throws IOException {
        out.writeInt(filter.size());
        for (ObjectLocation element : (List<ObjectLocation>) filter) {
            element.write(out, version);
        }
    }
    
    public static void writeNullable(ProfileFilterSet combinedFilter, ProtocolOutput out, int version) throws IOException {
        if (combinedFilter == null) {
            // A null set is written as an empty one, which gives three zero counts.
            new ProfileFilterSet().write(out, version);
        } else {
            combinedFilter.write(out, version);
        }
    }
    
    public void clear() {
        keys.clear();
        includedFilters.clear();
        excludedFilters.clear();
        threadStates.clear();
    }
    
    public boolean isEmpty() {
        return keys.isEmpty() && includedFilters.isEmpty() && excludedFilters.isEmpty() && threadStates.isEmpty();
    }
    
    /**
     * Clears first, so passing this itself leaves every set empty. Only references are copied, so
     * the location lists are shared with that.
     */
    public ProfileFilterSet copyFrom(ProfileFilterSet that) {
        clear();
        this.keys.addAll(that.keys);
        this.includedFilters.addAll(that.includedFilters);
        this.excludedFilters.addAll(that.excludedFilters);
        this.threadStates.addAll(that.threadStates);
        return this;
    }
    
    public ProfileFilterSet copy() {
        ProfileFilterSet copy = new ProfileFilterSet();
        copy.copyFrom(this);
        return copy;
    }
    
    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        } else if (o != null && getClass() == o.getClass()) {
            ProfileFilterSet that = (ProfileFilterSet) o;
            // True only when all four sets are equal as sets, regardless of insertion order.
            return !!this.keys.equals(that.keys) && !(!this.includedFilters.equals(that.includedFilters) || !this.excludedFilters.equals(that.excludedFilters) || !this.threadStates.equals(that.threadStates));
        } else {
            return false;
        }
    }
    
    @Override
    public int hashCode() {
        // Combines the four set hashes with the usual factor of 31, consistent with equals.
        int result = this.keys.hashCode();
        result = 31 * result + this.includedFilters.hashCode();
        result = 31 * result + this.excludedFilters.hashCode();
        result = 31 * result + this.threadStates.hashCode();
        return result;
    }
    
    private final Set<ProbeKey> keys = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<List<ObjectLocation>> includedFilters = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<List<ObjectLocation>> excludedFilters = Collections.synchronizedSet(new LinkedHashSet<>());
    private final Set<ExecutionSiteType> threadStates = Collections.synchronizedSet(EnumSet.noneOf(ExecutionSiteType.class));
    
    /**
     * Identifies a probe node by id and kind; its fields are final, so it keeps its hash while
     * stored in a set.
     */
    public static class ProbeKey {
        
        public ProbeKey(long id, NodeKind kind) {
            this.id = id;
            this.kind = kind;
        }
        
        public long getId() {
            return id;
        }
        
        public NodeKind getKind() {
            return kind;
        }
        
        @Override
        public boolean equals(Object o) {
            if (this == o) {
                return true;
            } else if (o != null && getClass() == o.getClass()) {
                ProbeKey probeKey = (ProbeKey) o;
                // Kinds are compared by reference, not with equals.
                return id == probeKey.id && kind == probeKey.kind;
            } else {
                return false;
            }
        }
        
        @Override
        public int hashCode() {
            // Folds the long into an int: id 0x100000002 gives 2 ^ 1 = 3, then 31 * 3 plus the
            // hash of the kind. A null kind throws NullPointerException here.
            int result = (int) (id ^ id >>> 32);
            result = 31 * result + kind.hashCode();
            return result;
        }

        private final long id;
        private final NodeKind kind;
    }

}
