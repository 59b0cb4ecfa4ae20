/*
 * Decodes a status report from the fields that follow the shared header, in a fixed order: a
 * connection mode from an int code, nine boolean flags, a flag-terminated id list and a sequence
 * number. Fields keep their declared defaults until readFrom runs.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.ConnectionMode;
import com.zendeno.core.comm.PacketReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class StatusResponse extends BaseResponse {
    /**
     * Stays UNKNOWN until a mode code is read.
     */
    private ConnectionMode mode = ConnectionMode.UNKNOWN;
    private boolean ready = false;
    private boolean closed = false;
    private boolean paused = false;
    private boolean enabled = true;
    private boolean locked = false;
    private boolean dirty = false;
    private boolean visible = false;
    private boolean active = false;
    private boolean compact = false;
    private long sequenceNo;
    /**
     * Ids are appended, so reading twice into one instance collects the ids from both reads.
     */
    private List<Long> ids = new ArrayList<Long>();

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        mode = ConnectionMode.fromCode(reader.readInt());
        // The wire order of the flags differs from the declaration order: compact comes fourth and
        // locked last. Any change must follow this read sequence, not the field list.
        ready = reader.readBoolean();
        closed = reader.readBoolean();
        paused = reader.readBoolean();
        compact = reader.readBoolean();
        enabled = reader.readBoolean();
        dirty = reader.readBoolean();
        visible = reader.readBoolean();
        active = reader.readBoolean();
        locked = reader.readBoolean();
        // Each id is preceded by a true flag. A false flag ends the list, and the sequence number
        // follows it.
        while (reader.readBoolean()) {
            ids.add(reader.readId());
        }
        sequenceNo = reader.readLong();
    }

    public long getSequenceNo() {
        return sequenceNo;
    }

    public ConnectionMode getMode() {
        return mode;
    }

    public boolean isPaused() {
        return paused;
    }

    public boolean isReady() {
        return ready;
    }

    public boolean isClosed() {
        return closed;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public boolean isLocked() {
        return locked;
    }

    public boolean isDirty() {
        return dirty;
    }

    public boolean isVisible() {
        return visible;
    }

    public boolean isActive() {
        return active;
    }

    public List<Long> getIds() {
        return ids;
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    public boolean isCompact() {
        return compact;
    }
}
