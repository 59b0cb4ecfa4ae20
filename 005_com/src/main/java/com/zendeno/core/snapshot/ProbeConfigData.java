/*
 * Holds a probe configuration message: an enabled flag, probe metadata keyed by probe name and a
 * payload-type-to-name map. readFrom fills all three in stream order. It is neither a request nor
 * expects a response.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.probe.FrontendProbeMetaData;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProbeConfigData extends ProfilingData{

    private boolean enabled;
    private Map<Integer, String> payloadNames = new LinkedHashMap();
    private Map<String, FrontendProbeMetaData> probesByName = new LinkedHashMap();

    public ProbeConfigData() {
    }

    public ProbeConfigData(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public Map<Integer, String> getPayloadNames() {
        return this.payloadNames;
    }

    public Map<String, FrontendProbeMetaData> getProbesByName() {
        return this.probesByName;
    }

    public void readFrom(AgentEvent in, int freqMarker) throws IOException {
        // A count of zero or less means nothing follows and the fields keep their defaults; only
        // the sign of the count is used.
        int len = in.readInt();
        if(len > 0) {
            this.enabled = in.readBoolean();

            while(in.readBoolean()) {
                FrontendProbeMetaData conf = new FrontendProbeMetaData();
                conf.readFields(in, freqMarker);
                // A later probe with the same name replaces the earlier one; only payload probes
                // with a positive payload type enter payloadNames, so type 0 is never mapped.
                this.probesByName.put(conf.getName(), conf);
                if(conf.isPayload() && conf.getPayloadType() > 0) {
                    this.payloadNames.put(conf.getPayloadType(), conf.getPayloadName());
                }
            }

        }
    }
}
