/*
 * Reads hotspots into a map keyed by their primary count value, then registers probe descriptors
 * on the store and reads an enabled flag. Last, it attaches call tree pairs to the hotspots whose
 * id they carry. A caller can supply the map, in which case read fills that same map, and
 * getEntries returns a live view of its values.
 */
package com.zendeno.core.data;

import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.heap2.CallTreePair;
import com.zendeno.core.heap2.Hotspot;

import java.io.IOException;
import java.util.Collection;

public class ProbeSection extends ProfilingData {
    private final BaseConnection store;
    private final Int2ObjectMap<Hotspot> entries;
    private boolean enabled;

    public ProbeSection(final BaseConnection store) {
        this(store, new Int2ObjectOpenHashMap());
    }

    public ProbeSection(final BaseConnection store, final Int2ObjectMap<Hotspot> entries) {
        this.entries = entries;
        this.store = store;
    }

    @Override
    public void read(final DataReader reader, final int proxyVersion) throws IOException {
        // This one flag applies to every hotspot read below.
        final boolean onlyTopFrames = reader.readBoolean();
        Hotspot entry;
        while (reader.readBoolean()) {
            entry = new Hotspot();
            entry.readFrom(reader, this.store, onlyTopFrames);
            // A hotspot with the same key as an earlier one replaces it.
            this.entries.put(entry.getPrimaryCountValue(), entry);
        }
        ProbeHandler.readDescriptors(reader, this.store);
        this.enabled = reader.readBoolean();
        // Pairs come only after the descriptors and the enabled flag, so this order must match the
        // stream.
        while (reader.readBoolean()) {
            final CallTreePair pair = new CallTreePair();
            final int id = pair.read(reader);
            entry = this.entries.get(id);
            // Each pair is read in full even when no hotspot has its id, which keeps the stream
            // aligned; such pairs are dropped.
            if (entry != null) {
                entry.setTreePair(pair);
            }
        }
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    @Override
    public boolean isSynchronous() {
        return true;
    }

    @Override
    public boolean hasResult() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public Hotspot getEntry(final int probeObjectId) {
        return this.entries.get(probeObjectId);
    }

    public Collection<Hotspot> getEntries() {
        return this.entries.values();
    }
}
