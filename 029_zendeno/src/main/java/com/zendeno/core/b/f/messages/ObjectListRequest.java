/*
 * Serializes a heap dump request for objects: a type tag, the session id, the tracking filter,
 * then a short count followed by each entry group in order. Each EntryGroup writes its enabled
 * flag, a short frame count and then every frame, passing the protocol version down to each frame.
 */
package com.zendeno.core.b.f.messages;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.core.messages.ProbeSequence;
import com.zendeno.core.messages.TrackingFilter;
import com.zendeno.core.heap2.FrameLocation;

import java.io.IOException;
import java.util.List;

public class ObjectListRequest extends HeapDumpMessage {
    // Type tag written at the start of the serialized request
    private static final int TYPE_ID = 4;

    private final List<EntryGroup> entries;
    private final int sessionId;
    private final TrackingFilter settings;

    public ObjectListRequest(int requestId, List<EntryGroup> entries, int sessionId, TrackingFilter settings) {
        super(requestId);

        this.entries = entries;
        this.sessionId = sessionId;
        this.settings = settings;
    }

    @Override
    public void writeTo(AgentDataOutput out, int version) throws IOException {
        out.writeByte(TYPE_ID);
        out.writeInt(sessionId);

        TrackingFilter.writeTo(settings, out);

        // A null entry list is written as a count of zero, so the reader sees the same bytes as
        // for an empty list.
        if (entries == null) {
            out.writeShort(0);
        } else {
            out.writeShort(entries.size());

            for (EntryGroup entry : entries) {
                entry.writeTo(out, version);
            }
        }
    }

    public static class EntryGroup {
        private List<FrameLocation> frames;
        private boolean enabled;

        public EntryGroup(List<FrameLocation> frames, boolean enabled) {
            // writeTo calls size on this list, so it relies on orDefault returning a non-null
            // value.
            this.frames = ProbeSequence.orDefault(frames);
            this.enabled = enabled;
        }

        public void writeTo(AgentDataOutput out, int version) throws IOException {
            out.writeBoolean(enabled);

            // The count is written ahead of the frames so the reader knows how many follow.
            out.writeShort(frames.size());
            for (FrameLocation frame : frames) {
                frame.write(out, version);
            }
        }
    }
}
