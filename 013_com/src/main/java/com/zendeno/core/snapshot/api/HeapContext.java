/*
 * Shared state for one heap API session over a dump: the dump visitor, the id of the String class,
 * and a cache that gives each heap record id exactly one HeapClassDescriptor. Heap objects and
 * descriptors keep a reference to it and resolve related classes through descriptorOf.
 */
package com.zendeno.core.snapshot.api;

import com.zendeno.agent.DefaultScriptContext;
import com.zendeno.core.snapshot.DumpVisitor;
import com.zendeno.core.model.HeapRecord;
import com.zendeno.core.model.RecordReader;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectMap;

public class HeapContext {

    public final DefaultScriptContext agent = new DefaultScriptContext();

    public final DumpVisitor dump;

    /**
     * Id of the first class whose heap record is named java.lang.String, or 0 when none is found.
     */
    public final long stringClassId;

    private final Long2ObjectMap<HeapClassDescriptor> descriptors = new Long2ObjectOpenHashMap<>();

    public HeapContext(DumpVisitor dump) {
        this.dump = dump;

        stringClassId = dump.getClassMap().values().stream().filter(x -> "java.lang.String".equals(x.getHeapRecord().getName()))
                .mapToLong(RecordReader::getId).findFirst().orElse(0L);
    }

    /**
     * Caching by record id means later calls for the same record return the same descriptor, along
     * with its lazily filled caches.
     */
    public HeapClassDescriptor descriptorOf(HeapRecord heapRecord) {
        if (heapRecord == null) {
            return null;
        }
        HeapClassDescriptor descriptor = this.descriptors.get(heapRecord.getId());
        if (descriptor != null) {
            return descriptor;
        }
        descriptor = new HeapClassDescriptor(heapRecord, this);
        this.descriptors.put(heapRecord.getId(), descriptor);
        return descriptor;
    }

}
