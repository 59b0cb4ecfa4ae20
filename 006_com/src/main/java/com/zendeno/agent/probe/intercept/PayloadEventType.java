/*
 * EventType that keeps payload infos in a list and per-type timings in a map, and can rebuild its
 * state from a serialized stream. read consumes sections in a fixed order, and each list is ended
 * by a false boolean. The order is: event descriptor, counters for the map, counters for the list,
 * events, optional timings, next id, extra state, template infos and payload infos. This order
 * must match how the stream was written.
 */
package com.zendeno.agent.probe.intercept;

import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.event.BaseProbeEvent;
import com.zendeno.agent.probe.event.DurationProbeEvent;
import com.zendeno.agent.probe.payload.BasePayloadInfo;
import com.zendeno.agent.probe.structures.CounterBase;
import com.zendeno.agent.probe.structures.EventBuffer;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.MetaDataImpl;
import com.zendeno.agent.probe.structures.TemplateInfo;
import com.zendeno.agent.serial.DataReader;
import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.agent.util.data.ObjectList;
import com.zendeno.agent.util.data.map.InterceptionDefinitionHashMap;
import com.zendeno.agent.util.data.map.InterceptionDefinitionMap;
import com.zendeno.api.agent.probe.Probe;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;

public class PayloadEventType extends EventType {
    private List payloadInfos = new ArrayList();

    private InterceptionDefinitionMap timings = new InterceptionDefinitionHashMap();

    public PayloadEventType(Probe probe, MetaDataImpl metaData, InterceptorContextImpl ctx) {
        super(probe, metaData, ctx, new HashMap());
    }
    
    @Override
    public void addPayloadInfo(BasePayloadInfo pi) {
        payloadInfos.add(pi);
    }

    @Override
    public long getTiming(int eventType) {
        // An event type with no entry gives 0. For example, after reading type 1 with time 500,
        // getTiming(1) is 500 and getTiming(2) is 0.
        Long value = (Long) timings.get(eventType);
        return value == null ? 0 : value.longValue();
        
    }
    

    public void read(DataReader reader, Long2LongMap context, NodeRegistry lookup, int version) throws IOException {
        // counterList and events are replaced here, while counterMap, timings, templateInfos and
        // payloadInfos are only added to, so reading twice into one object accumulates their
        // contents.
        counterList = new ObjectList();
        events = new EventBuffer();
        // The descriptor read first drives every counter and event read below, and its extended
        // flag chooses the payload info class at the end.
        EventDescriptor format = new EventDescriptor(reader, version);
        while (reader.readBoolean()) {
            CounterBase counter = new CounterBase();
            counter.read(reader, lookup, format, version);
            counterMap.put(counter.getId(), counter);
        }
        while (reader.readBoolean()) {
            CounterBase counter = new CounterBase();
            counter.read(reader, lookup, format, version);
            counterList.add(counter);
        }
        while (reader.readBoolean()) {
            BaseProbeEvent event = DurationProbeEvent.readEvent(reader, context, lookup, format, version);
            events.add(event);
        }
        // Streams of version 38 or later carry a presence flag, then type and time pairs for the
        // timing map, each pair preceded by true.
        if (version >= 38) {
            if (reader.readBoolean()) {
                while (reader.readBoolean()) {
                    int type = reader.readInt();
                    long time = reader.readLong();
                    timings.put(type, time);
                }
            }
        }
        nextId = reader.readInt();
        extraState = readExtraState(reader);

        // Template infos appear only in streams of version 32 or later.
        if (version >= 32) {
            while (reader.readBoolean()) {
                templateInfos.add(new TemplateInfo(reader, version));
            }
        }
        while (reader.readBoolean()) {
            // An extended format yields ExtendedPayloadInfo objects; otherwise RecordedPayloadInfo
            // objects are created.
            com.zendeno.agent.probe.payload.RecordedPayloadInfo payloadInfo
                    = format.isExtended() ? new com.zendeno.agent.probe.payload.ExtendedPayloadInfo()
                    : new com.zendeno.agent.probe.payload.RecordedPayloadInfo();
            payloadInfo.read(reader, context, lookup, version);
            payloadInfos.add(payloadInfo);
        }
    }

    @Override
    public Collection getPayloadInfos() {
        return payloadInfos;
    }

}
