/*
 * Keeps a set of per-class instance records read from the agent, together with a merged view of
 * them that is built when first asked for. Each readFrom replaces records that compare equal and
 * drops those with no instances; if any record was read, the cached view is cleared. The next
 * getInstances call rebuilds the view by grouping the records through a ClassDescRegistry.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.model.HeapObjectType;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public abstract class AbstractHistogram extends ProfilingData {
    private final Set<com.zendeno.core.model.ClassData> instances;
    private Set<com.zendeno.core.model.ClassData> cache;

    public AbstractHistogram() {
        this.instances = new HashSet<>();
    }

    /**
     * The registry is used only while the cache is built; later calls with another registry get
     * the cached result until the next update.
     */
    public Set<com.zendeno.core.model.ClassData> getInstances(ClassDescRegistry registry) {
        if (this.cache == null) {
            this.cache = this.collectInstances(this.instances, registry);
        }

        return this.cache;
    }

    protected HashSet<com.zendeno.core.model.ClassData> collectInstances(Set<com.zendeno.core.model.ClassData> set, ClassDescRegistry registry) {
        Map<String, com.zendeno.core.model.ClassData> map = new HashMap(set.size());
        Iterator iterator = set.iterator();

        while(iterator.hasNext()) {
            com.zendeno.core.model.ClassData entry = (com.zendeno.core.model.ClassData)iterator.next();
            String key;
            // Aggregate and CLASS entries are keyed by their type's Java name, so a later entry
            // with the same name replaces an earlier one.
            if (entry.isAggregate() || entry.getType() == HeapObjectType.CLASS) {
                key = entry.getType().getJavaName();
                map.put(key, entry);
                continue;
            }

            com.zendeno.core.model.ClassInfo classDesc = registry.getClassDesc(entry.getClassId());
            // Entries whose class id the registry does not know are left out of the result.
            if (classDesc != null) {
                HeapAnalysis.mergeInto(entry, classDesc, map);
            }
        }

        return new HashSet(map.values());
    }

    protected boolean readInstances(AgentEvent input, Set<com.zendeno.core.model.ClassData> set, int version) throws IOException {
        boolean updated = false;

        while(input.readByte() == 1) {
            com.zendeno.core.model.ClassData entry = new com.zendeno.core.model.ClassData();
            entry.readFrom(input, version);
            // The remove comes first because HashSet.add ignores an element equal to one already
            // present; a zero count then leaves the record removed.
            set.remove(entry);
            if (entry.getInstanceCount() > 0L) {
                set.add(entry);
            }

            updated = true;
        }

        return updated;
    }

    @Override
    public void readFrom(AgentEvent input, int version) throws IOException {
        if (this.readInstances(input, this.instances, version)) {
            this.cache = null;
        }

    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }
}
