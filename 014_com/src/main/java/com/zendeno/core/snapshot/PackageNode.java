/*
 * Keeps a set of class references that each read updates, and builds a filtered view of it on
 * demand against a ClassRegistry. The view is cached until a later read changes the set.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.AgentDataInput;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.calltree.ClassData;
import com.zendeno.core.model.ClassKey;
import com.zendeno.core.calltree.ClassRef;

import java.io.IOException;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * Holds a set of class references that is filtered against the class registry on demand.
 */
public abstract class PackageNode extends ProfilingData {
    private final Set<ClassRef> objects = new HashSet<ClassRef>();
    /**
     * Null means the filtered view must be rebuilt on the next call. While it is set, the registry
     * passed to getFilteredObjects is ignored.
     */
    private Set<ClassRef> filteredCache;

    public Set<ClassRef> getFilteredObjects(ClassRegistry classRegistry) {
        if (filteredCache == null) {
            filteredCache = filterObjects(objects, classRegistry);
        }
        return filteredCache;
    }

    /**
     * Resolved references, and those keyed as CLASS, go into the map under their key's id as they
     * are, and a later one with the same id replaces an earlier one. The others are looked up by
     * class id in the registry; unknown ids are dropped, and known ones are merged into the map by
     * HeapAnalysis.merge. The result is a new set built from the map values.
     */
    protected HashSet<ClassRef> filterObjects(Set<ClassRef> objectRefs, ClassRegistry classRegistry) {
        Map<Long, ClassRef> byAbsoluteId = new HashMap<Long, ClassRef>(objectRefs.size());
        for (ClassRef classRef: objectRefs) {
            if (classRef.isResolved() || classRef.getKey() == ClassKey.CLASS) {
                byAbsoluteId.put(classRef.getKey().getId(), classRef);
                continue;
            }

            ClassData classData = classRegistry.getClasses().get(classRef.getClassId());
            if (classData != null) {
                HeapAnalysis.merge(classRef, classData, byAbsoluteId);
            }
        }

        return new HashSet<ClassRef>(byAbsoluteId.values());
    }

    /**
     * Each record starts with a marker byte of 1. An equal reference is removed first so that the
     * new one replaces it, and a count of zero or less leaves it removed. Any record at all counts
     * as a change, even one equal to what was stored.
     */
    protected boolean readObjects(AgentDataInput in, Set<ClassRef> objects, int modelVersion) throws IOException {
        boolean somethingChanged = false;
        while (in.readByte() == 1) {
            ClassRef classRef = new ClassRef();
            classRef.read(in, modelVersion);
            objects.remove(classRef);
            if (classRef.getInstanceCount() > 0) {
                objects.add(classRef);
            }
            somethingChanged = true;
        }
        return somethingChanged;
    }

    @Override
    public void read(AgentEvent in, int modelVersion) throws IOException {
        super.read(in, modelVersion);

        if (readObjects(in, objects, modelVersion)) {
            // The cache is only discarded when the set may have changed, so an empty update keeps
            // the filtered view.
            filteredCache = null;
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
