package com.zendeno.core.comm.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.ProfileSerializable;

import java.io.IOException;
import java.util.Collection;

/**
 * Switches the recording of probe data on or off, for the probes whose name the filter gives.
 */
public class ProbeRecordingRequest implements ProfileSerializable {

    private final String filter;
    private final boolean enable;
    private final boolean events;
    private final Collection<Integer> probeIds;

    public ProbeRecordingRequest(String filter, boolean enable, boolean events, Collection<Integer> probeIds) {
        this.filter = filter;
        this.enable = enable;
        this.events = events;
        this.probeIds = probeIds;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * writeUTF cannot take null, so a missing filter goes out as an empty string; a null id
     * collection is sent like an empty one.
     */
    @Override
    public void write(AgentDataOutput out, int version) throws IOException {
        out.writeUTF(filter == null ? "" : filter);
        out.writeBoolean(enable);
        out.writeBoolean(events);
        if (probeIds == null) {
            out.writeInt(0);
        } else {
            out.writeInt(probeIds.size());
            for (Integer id : probeIds) {
                out.writeInt(id);
            }
        }
    }
}
