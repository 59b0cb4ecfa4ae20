/*
 * Reads payload settings from the stream: an enabled flag and every payload entry in arrival
 * order. It also builds a name for each entry ID that identifies a payload; the name map is
 * derived from the entry list during read.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.model.PayloadEntry;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PayloadInfoResponse extends CommResult {
    private boolean enabled;

    private Map<Integer, String> payloadNames = new LinkedHashMap<>();
    private List<PayloadEntry> payloadEntries = new ArrayList<>();

    public PayloadInfoResponse() {
    }

    public PayloadInfoResponse(boolean enabled) {
        this.enabled = enabled;
    }

    @Override
    public boolean isSelfContained() {
        return false;
    }

    @Override
    public boolean isStreamed() {
        return false;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public Map<Integer, String> getPayloadNames() {
        return payloadNames;
    }

    public List<PayloadEntry> getPayloadEntries() {
        return payloadEntries;
    }

    @Override
    public void read(ProfilerDataInput in) throws IOException {
        super.read(in);

        // A leading int of zero or less means nothing else follows; the enabled flag then keeps
        // its constructor value and both collections stay empty.
        if (in.readInt() > 0) {
            enabled = in.readBoolean();

            while (in.readBoolean()) {
                final PayloadEntry entry = new PayloadEntry();
                entry.readFrom(in);
                payloadEntries.add(entry);
                // Only payload entries with a positive ID are named. A repeated ID replaces the
                // name but keeps its original position in the LinkedHashMap.
                if (entry.isPayload() && entry.getId() > 0) {
                    payloadNames.put(entry.getId(), entry.getPayloadName());
                }
            }
        }
    }

    @Override
    public void write(CommMessage message) throws IOException {
        throw new UnsupportedOperationException();
    }
}
