package com.zendeno.agent.probe.payload;

import com.zendeno.agent.probe.NamedDescriptorLookup;
import com.zendeno.agent.util.PackedDataInput;
import com.zendeno.agent.util.mapping.ThreadIdMapping;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * Deferrable payload whose secondaries are read from a legacy snapshot as a flag-terminated list.
 */
public class NestedPayloadInfo extends DeferrablePayloadInfo {
    private List secondaries;

    public void readLegacyFrom(PackedDataInput packeddatainput, ThreadIdMapping threadIdMapping, NamedDescriptorLookup descriptorLookup, int snapshotVersion) throws IOException {
        super.readLegacyFrom(packeddatainput, threadIdMapping, descriptorLookup, snapshotVersion);

        // Each true flag is followed by one secondary record; the list stays null when the first
        // flag is false.
        while (packeddatainput.readBoolean()) {
            if (secondaries == null)
                secondaries = new ArrayList();
            SecondaryPayloadInfo secondary = new SecondaryPayloadInfo();
            secondary.readFields(packeddatainput, descriptorLookup, snapshotVersion);
            secondaries.add(secondary);
        }
    }

    public Collection getSecondaryPayloads() {
        return secondaries;
    }
}
