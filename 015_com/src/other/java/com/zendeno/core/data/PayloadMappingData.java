/*
 * Reads payload probe metadata after the common header: an enabled flag and a flagged list of
 * metadata entries. Entries are indexed by name, and payload entries are also mapped from payload
 * id to payload name. The response is neither recordable nor complete, and it cannot be written.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.ProfileInput;
import com.zendeno.agent.io.ProfileOutput;
import com.zendeno.agent.probe.FrontendProbeMetaData;

import java.io.IOException;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class PayloadMappingData extends CommandResponse {

    private boolean enabled;
    /**
     * Keeps insertion order, so iteration follows the order in which payload entries arrived.
     */
    private Map<Integer, String> payloadNames = new LinkedHashMap<>();
    private Map<String, FrontendProbeMetaData> metaDataByName = new HashMap<>();

    public PayloadMappingData() {
    }

    public PayloadMappingData(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isRecordable() {
        return false;
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map<Integer, String> getPayloadNames() {
        return payloadNames;
    }

    public Map<String, FrontendProbeMetaData> getMetaDataByName() {
        return metaDataByName;
    }

    @Override
    public void readFrom(ProfileInput in, int version) throws IOException {
        super.readFrom(in, version);

        int count = in.readInt();
        // A count of zero or less means the rest is absent. In that case, enabled keeps its
        // constructor value and both maps stay empty.
        if (count > 0) {
            enabled = in.readBoolean();
            while (in.readBoolean()) {
                FrontendProbeMetaData metaData = new FrontendProbeMetaData();
                metaData.read(in, version);
                // A later entry with the same name replaces the earlier one.
                metaDataByName.put(metaData.getName(), metaData);
                // Only payload entries with a positive id are mapped here; an entry with id 0, for
                // example, is recorded by name only.
                if (metaData.isPayload() && metaData.getPayloadId() > 0) {
                    payloadNames.put(metaData.getPayloadId(), metaData.getPayloadName());
                }
            }
        }
    }

    @Override
    public void writeTo(ProfileOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }
}
