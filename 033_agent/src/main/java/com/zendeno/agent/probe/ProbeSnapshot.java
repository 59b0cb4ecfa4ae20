/*
 * Rebuilds a probe context from a packed stream and keeps the payloads read with it. readFrom
 * creates a new entry map, entry list and event list, then fills them and the remaining fields in
 * one fixed sequence. Payloads go into a list that lives as long as the object, so payloads from
 * addPayload or from an earlier read stay in it.
 */
package com.zendeno.agent.probe;

import com.zendeno.agent.probe.event.CustomEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.DeferrablePayloadInfo;
import com.zendeno.agent.probe.payload.NestedPayloadInfo;
import com.zendeno.agent.probe.structures.ExtraRecord;
import com.zendeno.agent.probe.structures.ProtocolVersion;
import com.zendeno.agent.probe.structures.RecordList;
import com.zendeno.agent.probe.structures.StructureEntry;
import com.zendeno.agent.util.PackedDataInput;
import com.zendeno.agent.util.collections.ArrayRecordList;
import com.zendeno.agent.util.collections.ReadCollector;
import com.zendeno.agent.util.collections.impl.IntHashMap;
import com.zendeno.api.agent.probe.Probe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * probe data read back from a stream, together with its payloads.
 */

public class ProbeSnapshot extends ProbeInterceptorContext
{
    /**
     * readFrom does not clear this list, so reading twice accumulates the payloads of both reads.
     */
    private List payloads = new ArrayList();

    public ProbeSnapshot(Probe probe, int statIndex)
    {
        super(probe, statIndex);
    }

    public ProbeSnapshot()
    {
        // Built without a probe, passing Integer.MAX_VALUE as the index to the parent constructor.
        super(null,Integer.MAX_VALUE);
    }

    public void addPayload(BasePayloadInfo payload)
    {
        payloads.add(payload);
    }

    public void readFrom(PackedDataInput in, ReadCollector readCollector, NamedDescriptorLookup descriptorLookup, int version) throws IOException
    {
        entryMap = new IntHashMap();
        entryList = new ArrayRecordList();
        eventList = new RecordList();
        // Each list section is a run of records, each preceded by true, and the run ends with
        // false. Sections must be read in the order they were written, or every later field is
        // misread.
        final ProtocolVersion protocolVersion = new ProtocolVersion(in, version);
        while (in.readBoolean())
        {
            final StructureEntry stackTraceElement = new StructureEntry();
            stackTraceElement.readFrom(in, descriptorLookup, protocolVersion, version);
            // Entries of the first section are keyed by their id; entries of the second section
            // keep stream order in a list.
            entryMap.put(stackTraceElement.getId(), stackTraceElement);
        }
        while (in.readBoolean())
        {
            final StructureEntry timeElement = new StructureEntry();
            timeElement.readFrom(in, descriptorLookup, protocolVersion, version);
            entryList.add(timeElement);
        }
        while (in.readBoolean())
        {
            final CustomEvent fmi = CustomEvent.read(in, readCollector, descriptorLookup, protocolVersion, version);
            eventList.addEvent(fmi);
        }

        snapshotIndex = in.readInt();
        extraData = readExtraData(in);

        // Extra records appear only in streams of version 32 or later, and are appended to
        // extraRecords without clearing it here.
        if (version >= 32)
        {
            while (in.readBoolean())
            {
                extraRecords.add(new ExtraRecord(in, version));
            }
        }

        while (in.readBoolean())
        {
            final DeferrablePayloadInfo payload;
            // The protocol version picks the payload class: NestedPayloadInfo when nested payloads
            // are supported, DeferrablePayloadInfo otherwise. Both are filled by the same
            // readLegacyFrom call.
            if (protocolVersion.hasNestedPayloads())
                payload = new NestedPayloadInfo();
            else
                payload = new DeferrablePayloadInfo();
            payload.readLegacyFrom(in, readCollector, descriptorLookup, version);
            payloads.add(payload);
        }
    }

    public Collection getPayloads()
    {
        // Returns the live list, not a copy.
        return payloads;
    }
}
