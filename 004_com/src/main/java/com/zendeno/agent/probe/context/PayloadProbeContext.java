/*
 * Reads a probe context's recorded data from a ProbeDataInput and keeps the payloads and per-probe
 * long values it finds. readFrom consumes the stream in a fixed order: event types, request
 * events, an optional load time, special-event state, long values, state, extra data, annotations,
 * payloads and the annotated flag. Several of these sections are read only when the version number
 * reaches a threshold. The results are then served through getLongValue, forEachPayload,
 * isAnnotated and writeSpecialPayload, which forwards to the special handler loaded during
 * reading.
 */
package com.zendeno.agent.probe.context;

import com.zendeno.agent.io.ProbeDataInput;
import com.zendeno.agent.probe.ProbeBase;
import com.zendeno.agent.probe.ProbeTarget;
import com.zendeno.agent.probe.ReadContext;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.payload.DefaultPayloadInfo;
import com.zendeno.agent.probe.payload.ExtendedPayloadInfo;
import com.zendeno.agent.probe.request.RequestEvent;
import com.zendeno.agent.probe.structures.EventType;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.ProbeAnnotation;
import com.zendeno.agent.probe.structures.ReadHeader;
import com.zendeno.agent.probe.structures.RequestCollection;
import com.zendeno.agent.probe.structures.SpecialEventHolder;
import com.zendeno.agent.probe.structures.SpecialEventMetaData;
import com.zendeno.agent.util.collections.ItemList;
import com.zendeno.agent.util.collections.primitive.IntHashMap;
import com.zendeno.agent.util.collections.primitive.IntMap;
import com.zendeno.agent.util.collections.primitive.LookupTable;
import com.zendeno.api.agent.probe.Probe;

import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Probe context that holds payload recordings read from a stream.
 */
public class PayloadProbeContext extends ProbeContext {

    /** each payload is stored in a separate BasePayloadInfo object */
    private List<BasePayloadInfo> payloads = new ArrayList<BasePayloadInfo>();

    /** long values read per probe id */
    private IntMap<Long> longValues = new IntHashMap<Long>();

    /** handler that writes the payload of special events */
    private ProbeBase.SpecialHandler specialHandler;

    /** whether payloads are annotated */
    private boolean annotated;

    public PayloadProbeContext(Probe probe, MetaDataImpl metaData, int id,
                               ProbeContextImpl threadContext) {
        super(probe, metaData, id, threadContext, new HashMap());
    }

    /**
     * Adds a payload info.
     */
    @Override
    public void addPayload(BasePayloadInfo payloadInfo) {
        // Payloads read in readFrom go into the same list, so forEachPayload sees both kinds in
        // insertion order.
        payloads.add(payloadInfo);
    }

    /**
     * Return the long value associated with the given id.
     * @return the long value, 0 if none was read
     */
    @Override
    public long getLongValue(int id) {
        // An id that was never read gives null here and 0 is returned, so callers cannot tell a
        // missing value from a stored 0.
        Long value = longValues.get(id);
        return (value == null) ? 0 : value;
    }

    /**
     * Read the content of this PayloadProbeContext from the given input. Parts of
     * the stream are only present for the given minimum versions.
     */
    public void readFrom(ProbeDataInput in, LookupTable sl, ReadContext readContext,
                  int version) throws IOException {
        // Only eventTypes and requests are replaced with new collections; eventTypeMap,
        // longValues, annotations and payloads keep what they held, so a second readFrom adds to
        // them.
        eventTypes = new ItemList<>();
        requests = new RequestCollection();

        // The header is read first because every EventType and RequestEvent read below gets it,
        // and its hasExtendedPayloads decides the payload class further down.
        ReadHeader htc = new ReadHeader(in, version);

        // Each list in the stream is a run of entries, each preceded by a true flag and ended by a
        // false one; here entries are stored by key, so a repeated key replaces the earlier entry.
        while (in.readBoolean()) {
            EventType p = new EventType();
            p.read(in, readContext, htc, version);
            eventTypeMap.put(p.getKey(), p);
        }

        // This second list keeps every entry in stream order, with no keying.
        while (in.readBoolean()) {
            EventType p = new EventType();
            p.read(in, readContext, htc, version);
            eventTypes.add(p);
        }

        while (in.readBoolean()) {
            RequestEvent pe = RequestEvent.read(in, sl, readContext, htc, version);
            requests.add(pe);
        }

        // Streams older than version 61 carry no load time, and the requests' load time is left
        // unset.
        if (version >= 61) {
            long imdLoadTime = in.readLong();
            requests.setLoadTime(imdLoadTime);
        }

        // The special-event section is consumed only when the metadata holds a non-null special
        // probe; everything read after this depends on the same condition deciding whether these
        // bytes are there.
        if ((this.metaData instanceof SpecialEventHolder)) {
            ProbeBase gcBP =
                ((SpecialEventHolder)this.metaData).getProbe();
            if (gcBP != null)
                specialHandler =
                    gcBP.loadSpecial(in, sl, readContext,
                                                                                     version);
        }

        // From version 38, one extra flag decides whether a long-value list follows at all; a
        // repeated probe id overwrites the earlier value.
        if ((version >= 38) && (in.readBoolean())) {
            while (in.readBoolean()) {
                int probeId = in.readInt();
                long value = in.readLong();
                this.longValues.put(probeId, value);
            }
        }

        // State and extra data are read for every version.
        state = in.readInt();
        extraData = readExtraData(in);

        if (version >= 32) {
            while (in.readBoolean())
                this.annotations.add(new ProbeAnnotation(in, version));
        }

        // For example, when the header reports extended payloads, every payload in this list is
        // read as ExtendedPayloadInfo, otherwise as DefaultPayloadInfo.
        while (in.readBoolean()) {
            DefaultPayloadInfo payloadInfo;
            if (htc.hasExtendedPayloads())
                payloadInfo = new ExtendedPayloadInfo();
            else
                payloadInfo = new DefaultPayloadInfo();
            payloadInfo.read(in, sl, readContext, version);
            payloads.add(payloadInfo);
        }

        // Before version 55 the flag is not in the stream and keeps its current value, false on a
        // new context.
        if (version >= 55) {
            annotated = in.readBoolean();
        }           
    }

    @Override
    public boolean isAnnotated() {
        return annotated;
    }

    /**
     * Writes additional payload for special events if a special handler was loaded.
     */
    @Override
    protected void writeSpecialPayload(DataOutputStream dos, byte[] buffer,
                                                ThreadContext tctx,
                                                MetaDataImpl md,
                                                IntMap<ProbeTarget> apt,
                                                long timestamp) throws IOException {
        // Without a handler loaded by readFrom nothing is written.
        if (this.specialHandler != null) {
            List vgcmd =
                md.getSpecialEventMetaData();
            // Only the first special-event metadata entry is passed on; an empty list passes null.
            SpecialEventMetaData gcmd = vgcmd.isEmpty() ? null :
                (SpecialEventMetaData)vgcmd.get(0);
            this.specialHandler.write(dos, buffer, tctx,
                                                             gcmd, apt,
                                                             timestamp);
        }
    }

    @Override
    public void forEachPayload(PayloadVisitor visitor) {
        for (BasePayloadInfo payloadInfo : payloads)
            visitor.visit(payloadInfo);
    }
}
