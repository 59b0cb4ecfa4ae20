/*
 * Reads a hot-spot response in four steps: the common header, then a flag-led list of hot spots,
 * then a flag-led list of probe id and name pairs, then a flag-led list of thread snapshots. Names
 * are not kept here; they are written into the shared connection, which getProbeById also reads
 * from. Each thread snapshot becomes the call tree of the hot spot with the same id. The response
 * is both cacheable and blocking.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.ProbeHost;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.comm.internal.AbstractConnection;
import com.zendeno.core.model.Hotspot;
import com.zendeno.core.model.ThreadSnapshot;
import com.zendeno.core.collections.api.maps.IntObjectHashMap;

import java.io.IOException;
import java.util.Collection;

public class ContextDataResponse extends ProfilingData implements ProbeHost {
    /**
     * Keyed by each hot spot's probe id, so a later hot spot with the same id replaces an earlier
     * one.
     */
    private IntObjectHashMap hotspots = new IntObjectHashMap();
    private AbstractConnection dataStore;

    public ContextDataResponse(AbstractConnection dataStore) {
        this.dataStore = dataStore;
    }

    public boolean isCacheable() {
        return true;
    }

    public boolean isBlocking() {
        return true;
    }

    public Hotspot getObject(int id) {
        return (Hotspot)hotspots.get(id);
    }

    public Collection getObjects() {
        return hotspots.values();
    }

    /**
     * The probe of a (secondary) hot spot by its id, as the connection that read this response
     * knows it; null when the id is unknown there.
     */
    public ProbeDescriptor getProbeById(int probeId) {
        return dataStore.getNode(probeId);
    }

    public void read(DataReader reader, int protocolVersion) throws IOException {
        super.read(reader, protocolVersion);
        while (reader.readBoolean()) {
            Hotspot hotspot = new Hotspot();
            // The connection is passed in so the hot spot can resolve ids it reads against the
            // shared state.
            hotspot.read(reader, dataStore);
            hotspots.put(hotspot.getProbeId().intValue(), hotspot);
        }
        while (reader.readBoolean()) {
            int probeId = reader.readInt();
            String description = reader.readUTF();
            // Stored on the connection, so names outlive this response and are visible to
            // getProbeById.
            dataStore.setNodeName(probeId, description);
        }
        while (reader.readBoolean()) {
            ThreadSnapshot threadSnapshot = new ThreadSnapshot();
            threadSnapshot.read(reader, protocolVersion);
            // A snapshot must still be read in full to keep the stream in step; if no hot spot
            // above has its id, it is dropped.
            Hotspot hotspotFromContextData = (Hotspot) hotspots.get(threadSnapshot.getId().intValue());
            if (hotspotFromContextData != null) {
                hotspotFromContextData.setCallTree(threadSnapshot);
            }
        }
    }
}
