/*
 * Base of every response type here: read consumes a long timestamp and then an int event id, and
 * each subclass calls super.read before its own fields, so that header always leads the stream.
 * Subclasses say whether they are cacheable or blocking. The command type is never read from the
 * stream; it can only be set through its setter.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;
import com.zendeno.core.comm.EvalRequestType;

import java.io.IOException;

/**
 * Base class for responses read from a data reader.
 */
public abstract class ProfilingData implements Message {

    /**
     * Not part of the wire format; stays null unless setCommandType is called.
     */
    private EvalRequestType commandType;
    private long timeStamp;
    private int eventId;

    public abstract boolean isCacheable();

    public abstract boolean isBlocking();

    public void read(DataReader dataReader, int protocolVersion) throws IOException {
        timeStamp = dataReader.readLong();
        eventId = dataReader.readInt();
    }

    /**
     * Writing a response is not supported at this level.
     */
    public void write(DataWriter dataWriter, int protocolVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    public int getEventId() {
        return eventId;
    }

    public long getTimeStamp() {
        return timeStamp;
    }

    public void setTimeStamp(long timeStamp) {
        this.timeStamp = timeStamp;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public EvalRequestType getCommandType() {
        return commandType;
    }

    public void setCommandType(EvalRequestType commandType) {
        this.commandType = commandType;
    }

    /**
     * False by default; SnapshotLoadResponse overrides it with true.
     */
    public boolean isStreamed() {
        return false;
    }

    public String toString() {
        return "ProfilingData{" +
                "timeStamp=" + timeStamp +
                ", eventId=" + eventId +
                ", commandType=" + commandType +
                '}';
    }
}
