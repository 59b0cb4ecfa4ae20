package com.zendeno.core.data;

import com.zendeno.agent.protocol.ClassFilter;
import com.zendeno.agent.protocol.ProtocolInputStream;
import com.zendeno.agent.protocol.ProtocolOutputStream;
import com.zendeno.core.model.ExecutionSiteDescriptor;
import com.zendeno.core.model.MethodDesc;
import com.zendeno.core.util.collection.map.HotspotMap;
import com.zendeno.core.util.collection.map.LongHashMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class MethodDescriptions implements ClassFilter, NodeCacheHolder {
    private final HotspotMap<MethodDesc> methods = new LongHashMap<MethodDesc>();
    private HotspotMap<MethodDesc> overrideMethods;
    private final List<MethodDesc> recentMethods = new ArrayList<MethodDesc>();
    private final HotspotMap<ExecutionSiteDescriptor> methodRefs =
            new LongHashMap<ExecutionSiteDescriptor>();

    @Override
    public HotspotMap<MethodDesc> getObjects() {
        return methods;
    }

    @Override
    public synchronized MethodDesc[] getObjectsArray() {
        Collection<MethodDesc> values = methods.values();
        return values.toArray(new MethodDesc[0]);
    }

    @Override
    public HotspotMap<ExecutionSiteDescriptor> getReferences() {
        return methodRefs;
    }

    @Override
    public HotspotMap<MethodDesc> getActiveObjects() {
        HotspotMap<MethodDesc> override = overrideMethods;
        return override != null ? override : methods;
    }

    public void setOverrideObjects(HotspotMap<MethodDesc> methods) {
        this.overrideMethods = methods;
    }

    @Override
    public synchronized void readFrom(ProtocolInputStream iStream, int version) throws IOException {
        while (iStream.readByte() == 1) {
            MethodDesc md = new MethodDesc();
            md.readFrom(iStream, version);
            long id = md.getId();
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
            for (MethodDesc md : recentMethods) {
                md.resolveClass(classHash);
            }
        } else {
            for (MethodDesc md : methods.values()) {
                md.resolveClass(classHash);
            }
            classRefs.clear();
        }
        recentMethods.clear();
    }
}
