/*
 * Read-only agent command that decodes probe metadata records into an ordered list and, for
 * payload probes, a map from payload type to payload name. The constructors only seed the empty
 * collections and the payloadsPresent flag. read fills all three from the stream, while write is
 * not supported.
 */
package com.zendeno.core.comm.data;

import com.zendeno.core.heap.ProbeMetaData;
import com.zendeno.agent.util.CommandReader;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.sf.retrotranslator.runtime.java.lang._Integer;

public class PayloadInfoData extends AgentCommand {
    private boolean payloadsPresent;
    private Map<Integer, String> payloadNames;
    private List<ProbeMetaData> payloadEntries;

    public PayloadInfoData() {
        payloadNames = new LinkedHashMap<Integer, String>();
        payloadEntries = new ArrayList<ProbeMetaData>();
    }

    public PayloadInfoData(boolean payloadsPresent) {
        this();
        this.payloadsPresent = payloadsPresent;
    }

    public boolean isMultiPart() {
        return false;
    }

    public boolean isCompressed() {
        return false;
    }

    public boolean isPayloadsPresent() {
        return payloadsPresent;
    }

    public Map<Integer, String> getPayloadNames() {
        return payloadNames;
    }

    public List<ProbeMetaData> getPayloadEntries() {
        return payloadEntries;
    }

    public void read(CommandReader reader) throws IOException {
        super.read(reader);
        // A leading int gates everything else: zero or a negative value leaves both collections
        // empty and payloadsPresent at its constructor value.
        int i = reader.readInt();
        if (i > 0) {
            payloadsPresent = reader.readBoolean();
            // Records follow one per true boolean until a false; every record goes into
            // payloadEntries regardless of kind.
            while (reader.readBoolean()) {
                ProbeMetaData probeMetaData = new ProbeMetaData();
                probeMetaData.readFrom(reader);
                payloadEntries.add(probeMetaData);
                // Only payload probes with a positive type get a name; a later probe with the same
                // type replaces the name but keeps the key's original position in the
                // LinkedHashMap.
                if (probeMetaData.isPayload() && probeMetaData.getPayloadType() > 0) {
                    payloadNames.put(_Integer.valueOf(probeMetaData.getPayloadType()), probeMetaData.getPayloadName());
                }
            }
        }
    }

    public void write(CommandWriter writer) throws IOException {
        // Only the read direction exists; writing this command throws.
        throw new UnsupportedOperationException();
    }
}
