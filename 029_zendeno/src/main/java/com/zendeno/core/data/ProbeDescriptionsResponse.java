/*
 * Reads probe descriptions into two insertion-ordered maps: probe metadata by probe name, and
 * payload names by payload type for payload probes. Both maps and the recording flag are returned
 * directly. The section reports no result and is not read-only.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.probe.FrontendProbeMetaData;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;

public class ProbeDescriptionsResponse extends ProfilingData {
    private boolean recordingEnabled;
    private Map<Integer, String> payloadNames;
    private Map<String, FrontendProbeMetaData> probes;

    public ProbeDescriptionsResponse() {
        this.payloadNames = new LinkedHashMap<Integer, String>();
        this.probes = new LinkedHashMap<String, FrontendProbeMetaData>();
    }

    public ProbeDescriptionsResponse(final boolean recordingEnabled) {
        this.payloadNames = new LinkedHashMap<Integer, String>();
        this.probes = new LinkedHashMap<String, FrontendProbeMetaData>();
        this.recordingEnabled = recordingEnabled;
    }

    @Override
    public boolean hasResult() {
        return false;
    }

    @Override
    public boolean isReadOnly() {
        return false;
    }

    public boolean isRecordingEnabled() {
        return this.recordingEnabled;
    }

    public Map<Integer, String> getPayloadNames() {
        return this.payloadNames;
    }

    public Map<String, FrontendProbeMetaData> getProbes() {
        return this.probes;
    }

    @Override
    public void read(final DataReader reader, final int proxyVersion) throws IOException {
        // A leading int of zero or less means nothing follows, and the maps stay empty. Otherwise
        // the recording flag comes before a flag-prefixed list of metadata. A repeated probe name
        // replaces the earlier metadata but keeps its original position.
        if (reader.readInt() > 0) {
            this.recordingEnabled = reader.readBoolean();
            while (reader.readBoolean()) {
                final FrontendProbeMetaData metaData = new FrontendProbeMetaData();
                metaData.readFields(reader, proxyVersion);
                this.probes.put(metaData.getProbeName(), metaData);
                // Only payload probes with a positive payload type are mapped; a type of 0 or
                // below is skipped.
                if (metaData.isPayload() && metaData.getPayloadType() > 0) {
                    this.payloadNames.put(metaData.getPayloadType(), metaData.getPayloadName());
                }
            }
        }
    }
}
