package com.zendeno.agent.probe.event;

import com.zendeno.agent.probe.recording.ProbeStore;
import com.zendeno.agent.probe.structures.ProbeStructure;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * A probe event as the event views read it: its kind, thread, control object, times, value and
 * stack. Events order by their time stamp.
 */
public interface ProbeEventSource extends Comparable {

    int getKind();

    long getThreadId();

    int getControlObjectId();

    Object getValue();

    long getTimestamp();

    long getStartTime();

    /**
     * Whether the event was sampled rather than recorded each time.
     */
    boolean isSampled();

    String[] getLines();

    Object valueAt(int index);

    int getSize();

    List<Object> getStackFrames(EventQuery query);

    ProbeEventSource additionalData(Object[] data);

    /**
     * Writes the event with the descriptors it uses put into usedDescriptors.
     */
    void writeTo(DataOutput dos, byte[] bytes, ProbeStructure metaData, ProbeStore usedDescriptors) throws IOException;

    /**
     * Equality of the recorded data, apart from identity.
     */
    boolean equalsEvent(ProbeEventSource other);
}
