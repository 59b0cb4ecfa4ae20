/*
 * Reads probe information: the common header, a sampling interval, and, only when that interval is
 * positive, an enabled flag and a flag-led list of probes. Each probe is indexed by its id, and
 * payload probes also add their payload name under their payload id. Writing is not supported.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.probe.Probe3;
import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProbeInfoResponse extends ProfilingData {
    private boolean enabled;
    /**
     * A LinkedHashMap, so payload names iterate in the order the probes were read.
     */
    private Map payloadNames = new LinkedHashMap();
    private Map probes = new HashMap();

    public ProbeInfoResponse() {
    }
    public ProbeInfoResponse(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isCacheable() {
        return false;
    }

    public boolean isBlocking() {
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map getPayloadNames() {
        return payloadNames;
    }

    public Map getProbes() {
        return probes;
    }

    public void read(DataReader dataReader, int protocolVersion) throws IOException {
        super.read(dataReader, protocolVersion);

        int samplingInterval = dataReader.readInt();
        // With an interval of zero or less, nothing more is read; enabled keeps its constructor
        // value and both maps stay empty.
        if (samplingInterval > 0) {
            enabled = dataReader.readBoolean();
            while (dataReader.readBoolean()) {
                Probe3 probe = new Probe3();
                probe.read(dataReader, protocolVersion);
                probes.put(probe.getId(), probe);

                // Payload ids of zero or less get no name entry, though the probe itself is still
                // recorded.
                if (probe.isPayload() && probe.getPayloadId() > 0) {
                    payloadNames.put(probe.getPayloadId(), probe.getPayloadName());
                }
            }
        }
    }

    public void write(DataWriter dataWriter, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }
}
