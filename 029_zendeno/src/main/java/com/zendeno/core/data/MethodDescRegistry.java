/*
 * Keeps method descriptors by id and, for those that yield one, a derived site descriptor under
 * the same id. read parses a batch into a pending list and indexes it; applyContext later resolves
 * the pending descriptors against the class registry and empties the list, so a batch must be read
 * before applyContext to be resolved. Locked methods synchronize on the class registry's lock
 * object, so they exclude that registry's locked sections. An optional override map can take the
 * place of the main map for overridden-method lookups.
 */
package com.zendeno.core.data;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;
import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.heap2.ExecutionSiteDescriptor;
import com.zendeno.core.heap2.FrameRef;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Consumer;
import java.util.function.Predicate;

public class MethodDescRegistry implements ProfileSerializable, DescLookup {

    private final Long2ObjectMap<FrameRef> methodDescsById = new Long2ObjectOpenHashMap<FrameRef>();
    /**
     * Null until setOverrideMap is called; getOverriddenMethodDesc then reads from it instead of
     * methodDescsById.
     */
    private Long2ObjectMap<FrameRef> overrideMap;
    private final List<FrameRef> pendingMethodDescs = new ArrayList<FrameRef>();
    private final Long2ObjectMap<ExecutionSiteDescriptor> classDescsById = new Long2ObjectOpenHashMap<ExecutionSiteDescriptor>();
    /**
     * Taken from the class registry, so both synchronize on one monitor.
     */
    private final Object lock;

    public MethodDescRegistry(ClassRegistry classRegister)
    {
        lock = classRegister.lock;
    }

    @Override
    public ExecutionSiteDescriptor getSiteDesc(long id)
    {
        synchronized (lock) {
            return classDescsById.get(id);
        }
    }

    @Override
    public void forEachClassDesc(Consumer<ExecutionSiteDescriptor> consumer) {
        synchronized (lock) {
            for (ExecutionSiteDescriptor descriptor : classDescsById.values()) {
                consumer.accept(descriptor);
            }
        }
    }

    @Override
    public FrameRef getOverriddenMethodDesc(long id)
    {
        synchronized (lock) {
            Long2ObjectMap<FrameRef> map = overrideMap;
            // With no override map set, the lookup falls back to the normal id map.
            if (map == null) {
                map = methodDescsById;
            }
            return map.get(id);
        }
    }

    public FrameRef[] getMethodDescs()
    {
        synchronized (lock) {
            // The array is built under the lock, so later puts don't change it.
            return methodDescsById.values().toArray(new FrameRef[0]);
        }
    }

    @Override
    public FrameRef getMethodDesc(long id)
    {
        synchronized (lock) {
            return methodDescsById.get(id);
        }
    }

    @Override
    public FrameRef findMethodDesc(Predicate<FrameRef> predicate)
    {
        // Iteration follows hash-map order, so when several descriptors match, which one is
        // returned is not fixed.
        for (FrameRef frameRef : methodDescsById.values()) {
            if (predicate.test(frameRef)) {
                return frameRef;
            }
        }
        return null;
    }

    public void setOverrideMap(Long2ObjectMap<FrameRef> overrideMap)
    {
        this.overrideMap = overrideMap;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        // A byte of 1 precedes each descriptor and any other value ends the batch; parsing happens
        // before the lock is taken, and descriptors join the maps only afterwards.
        while (in.readByte() == 1) {
            FrameRef methodDesc = new FrameRef();
            methodDesc.read(in, version);
            pendingMethodDescs.add(methodDesc);
        }
        synchronized (lock) {
            for (FrameRef methodDesc : pendingMethodDescs) {
                long id = methodDesc.getId();
                // A repeated id replaces the earlier descriptor, but an older site descriptor
                // stays when the newer method descriptor yields none.
                methodDescsById.put(id, methodDesc);
                ExecutionSiteDescriptor classDesc = ExecutionSiteDescriptor.fromSource(methodDesc);
                if (classDesc != null) {
                    classDescsById.put(id, classDesc);
                }
            }
        }
    }

    @Override
    public void write(AgentDataOutput output, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void applyContext(ClassRegistry classRegister)
    {
        synchronized (lock) {
            Collection<?> duplicateIds = classRegister.getDuplicateIds();
            // With no duplicate class ids only the newly read descriptors are resolved; once
            // duplicates are reported every known descriptor is resolved again and the returned
            // duplicate collection is cleared.
            if (duplicateIds.isEmpty()) {
                for (FrameRef methodDesc : pendingMethodDescs) {
                    methodDesc.resolve(classRegister);
                }
            } else {
                for (FrameRef methodDesc : methodDescsById.values()) {
                    methodDesc.resolve(classRegister);
                }
                duplicateIds.clear();
            }
            pendingMethodDescs.clear();
        }
    }

    public void putMethodDesc(FrameRef methodDesc)
    {
        synchronized (lock) {
            // Adds one descriptor without deriving a site descriptor and without queuing it for
            // resolution.
            methodDescsById.put(methodDesc.getId(), methodDesc);
        }
    }
}
