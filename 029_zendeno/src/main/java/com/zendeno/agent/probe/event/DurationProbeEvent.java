/*
 * Probe event that stores its own id, plus the factory that reads one event record and picks the
 * subclass from the event descriptor. readEvent reads the type byte, builds the class chosen by
 * create, then lets readFields fill it from the rest of the record.
 */
package com.zendeno.agent.probe.event;

import it.unimi.dsi.fastutil.longs.Long2LongMap;
import com.zendeno.agent.probe.NodeRegistry;
import com.zendeno.agent.probe.structures.EventDescriptor;
import com.zendeno.agent.probe.structures.StructureLayout;

import java.io.DataInput;
import java.io.IOException;

public class DurationProbeEvent extends BaseProbeEvent {

    private int id;

    /**
     * Duration-only events get the secondary-aware class when the descriptor says so. The
     * structure layout matters only for FLEXIBLE events, each layout mapping to a class with
     * matching slots and FULL to an array of nTypes slots. Any other combination throws
     * IllegalArgumentException, and a null layout with FLEXIBLE throws NullPointerException from
     * the switch.
     */
    private static DurationProbeEvent create(int type, boolean secondary, EventType eventMetric, StructureLayout layout, int nTypes) {
        if (eventMetric == EventType.DURATION_ONLY) {
            return secondary ? new DurationSecondaryEvent(type) : new DurationProbeEvent(type);
        }
        if (eventMetric == EventType.THROUGHPUT) {
            return new DurationThroughputEvent(type);
        }
        if (eventMetric == EventType.FLEXIBLE) {
            switch (layout) {
                case INT3:
                    return new Int3Event(type);
                case OBJECT1:
                    return new Object1Event(type);
                case INT1_OBJECT2:
                    return new Int1Object2Event(type);
                case INT2_OBJECT1:
                    return new Int2Object1Event(type);
                case OBJECT1_INT2:
                    return new Object1Int2Event(type);
                case FULL:
                    return new FullFlexibleEvent(type, nTypes);
                default:
                    break;
            }
        }
        throw new IllegalArgumentException("unknown type " + eventMetric);
    }

    DurationProbeEvent(int descriptor) {
        super(descriptor);
    }

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public static DurationProbeEvent readEvent(DataInput in, Long2LongMap classLoaderRemapping, NodeRegistry pool, EventDescriptor ed, int agentVersion) throws IOException {
        // readByte is signed, so type codes above 127 reach create as negative ints.
        DurationProbeEvent durationProbeEvent = create((byte) in.readByte(), ed.isSecondaryPayloads(), ed.getEventType(), ed.getDetailLevel(), ed.getTypeCount());
        durationProbeEvent.readFields(in, classLoaderRemapping, pool, ed, agentVersion);
        return durationProbeEvent;
    }

}
