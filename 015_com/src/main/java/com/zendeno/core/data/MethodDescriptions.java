/*
 * Keeps the method descriptors received from the agent, keyed by method id, and an execution-site
 * reference for each method where one can be built. readFrom adds descriptors and also records
 * them as recent. applyTo then links them to their classes: only recent methods are linked, unless
 * class references are pending, in which case every method is linked again. An optional override
 * map can stand in for the main map in getActiveObjects. readFrom, applyTo and getObjectsArray
 * share the instance lock.
 */
package com.zendeno.core.data;

import com.zendeno.agent.protocol.ClassFilter;
import com.zendeno.agent.protocol.ProtocolInputStream;
import com.zendeno.agent.protocol.ProtocolOutputStream;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.collections.api.maps.AbstractLongMap;
import com.zendeno.core.primitives.LongKeyedMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MethodDescriptions implements ClassFilter, NodeCacheHolder {
    private final AbstractLongMap<MethodDescriptor2> methods = new LongKeyedMap<MethodDescriptor2>();
    /**
     * When set, getActiveObjects returns this map instead of methods. Setting it back to null
     * restores the main map.
     */
    private AbstractLongMap<MethodDescriptor2> overrideMethods;
    /**
     * Descriptors read since the last applyTo. applyTo clears this list after using it.
     */
    private final List<MethodDescriptor2> recentMethods = new ArrayList<MethodDescriptor2>();
    private final AbstractLongMap<ExecutionSiteDescriptor> methodRefs =
            new LongKeyedMap<ExecutionSiteDescriptor>();

    @Override
    public AbstractLongMap<MethodDescriptor2> getObjects() {
        return methods;
    }

    @Override
    public synchronized MethodDescriptor2[] getObjectsArray() {
        Collection<MethodDescriptor2> values = methods.values();
        return values.toArray(new MethodDescriptor2[0]);
    }

    @Override
    public AbstractLongMap<ExecutionSiteDescriptor> getReferences() {
        return methodRefs;
    }

    @Override
    public AbstractLongMap<MethodDescriptor2> getActiveObjects() {
        // The field is read once, so a concurrent setOverrideObjects cannot change it between the
        // null check and the return.
        AbstractLongMap<MethodDescriptor2> override = overrideMethods;
        return override != null ? override : methods;
    }

    public void setOverrideObjects(AbstractLongMap<MethodDescriptor2> methods) {
        this.overrideMethods = methods;
    }

    @Override
    public synchronized void readFrom(ProtocolInputStream iStream, int version) throws IOException {
        // Each descriptor is preceded by a marker byte. Any value other than 1 ends the list.
        while (iStream.readByte() == 1) {
            MethodDescriptor2 md = new MethodDescriptor2();
            md.readFrom(iStream, version);
            long id = md.getMethodId();
            // A repeated id replaces the earlier descriptor.
            methods.put(id, md);
            ExecutionSiteDescriptor methodRef = ExecutionSiteDescriptor.forMethod(md);
            // forMethod may return null. In that case no reference is stored, and an older
            // reference under the same id is left in place.
            if (methodRef != null) {
                methodRefs.put(id, methodRef);
            }
            recentMethods.add(md);
        }
    }

    @Override
    public void writeTo(ProtocolOutputStream oStream, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    public synchronized void applyTo(ClassDescriptions classDescriptions) {
        AbstractLongMap classHash = classDescriptions.getClasses();
        Collection classRefs = classDescriptions.getPendingReferences();
        // With no pending class references, only newly read methods need linking. Pending
        // references mean classes have changed, so all methods are linked again and the pending
        // set is cleared.
        if (classRefs.size() == 0) {
            for (MethodDescriptor2 md : recentMethods) {
                md.resolveClass(classHash);
            }
        } else {
            for (MethodDescriptor2 md : methods.values()) {
                md.resolveClass(classHash);
            }
            classRefs.clear();
        }
        recentMethods.clear();
    }
}
