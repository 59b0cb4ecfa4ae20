/*
 * Reads probe hotspots from an agent reply into a registry keyed by location id, then descriptors
 * through ProbeHandler, then source entries that attach to their hotspots. The three sections come
 * in this fixed order. A source entry can only link to a hotspot stored by the first section. The
 * default registry is an IntKeyedStore.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.comm.AgentEvent;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.model.HotspotValue;
import com.zendeno.core.model.SourceInfo;
import com.zendeno.core.util.container.store.ChannelRegistry;
import com.zendeno.core.util.container.store.IntKeyedStore;

import java.io.IOException;
import java.util.Collection;

public class ProbeData extends ProfilingData {

    private final ClientBase client;
    private final ChannelRegistry<HotspotValue> registry;

    public ProbeData(ClientBase client) {
        this(client, new IntKeyedStore<HotspotValue>());
    }

    public ProbeData(ClientBase client, ChannelRegistry<HotspotValue> registry) {
        this.registry = registry;
        this.client = client;
    }

    @Override
    public void readFrom(AgentEvent in, int protocolVersion) throws IOException {
        while (in.readBoolean()) {
            HotspotValue hotspotValue = new HotspotValue();
            hotspotValue.readFrom(in, client);
            // A later hotspot with the same location id is put under the same key.
            registry.put(hotspotValue.getLocationId(), hotspotValue);
        }
        // The descriptor section sits between the two lists and must be consumed before the source
        // entries.
        ProbeHandler.readDescriptors(in, client);

        while (in.readBoolean()) {
            SourceInfo sourceInfo = new SourceInfo();
            // readFrom returns the id of the hotspot this source belongs to.
            int hotspotId = sourceInfo.readFrom(in);
            HotspotValue hotspotValue = registry.get(hotspotId);
            // Source entries whose id has no stored hotspot are read and then dropped.
            if (hotspotValue != null) {
                hotspotValue.setSource(sourceInfo);
            }
        }
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    public HotspotValue getHotspot(int locationId) {
        return registry.get(locationId);
    }

    public Collection<HotspotValue> getHotspots() {
        return registry.values();
    }

}
