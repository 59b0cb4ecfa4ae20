package com.zendeno.core.data;

import com.zendeno.agent.protocol.ClassFilter;
import com.zendeno.agent.protocol.ProtocolInputStream;
import com.zendeno.agent.protocol.ProtocolOutputStream;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.util.collection.map.HotspotMap;
import com.zendeno.core.primitives.LongHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MethodDescriptions implements ClassFilter, NodeCacheHolder {
    private final HotspotMap<MethodDescriptor2> methods = new LongHashMap<MethodDescriptor2>();
    private HotspotMap<MethodDescriptor2> overrideMethods;
    private final List<MethodDescriptor2> recentMethods = new ArrayList<MethodDescriptor2>();
    private final HotspotMap<ExecutionSiteDescriptor> methodRefs =
            new LongHashMap<ExecutionSiteDescriptor>();

    @Override
    public HotspotMap<MethodDescriptor2> getObjects() {
        return methods;
    }

    @Override
    public synchronized MethodDescriptor2[] getObjectsArray() {
        Collection<MethodDescriptor2> values = methods.values();
        return values.toArray(new MethodDescriptor2[0]);
    }

    @Override
    public HotspotMap<ExecutionSiteDescriptor> getReferences() {
        return methodRefs;
    }

    @Override
    public HotspotMap<MethodDescriptor2> getActiveObjects() {
        HotspotMap<MethodDescriptor2> override = overrideMethods;
        return override != null ? override : methods;
    }

    public void setOverrideObjects(HotspotMap<MethodDescriptor2> methods) {
        this.overrideMethods = methods;
    }

    @Override
    public synchronized void readFrom(ProtocolInputStream iStream, int version) throws IOException {
        while (iStream.readByte() == 1) {
            MethodDescriptor2 md = new MethodDescriptor2();
            md.readFrom(iStream, version);
            long id = md.getMethodId();
            methods.put(id, md);
            ExecutionSiteDescriptor methodRef = ExecutionSiteDescriptor.forMethod(md);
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
        HotspotMap classHash = classDescriptions.getClasses();
        Collection classRefs = classDescriptions.getPendingReferences();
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
