package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.DataReader;

import java.io.IOException;

/**
 * Base of the replies read from the agent. The reader reads a response header after a live reply
 * and the retained payload after a summary reply; subclasses read their own fields after calling
 * super.read.
 */
public abstract class Response {
    private CommandType commandType;
    private long timestamp;
    private int eventId;

    public CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public void setTimestamp(long timestamp) {
        this.timestamp = timestamp;
    }

    public int getEventId() {
        return eventId;
    }

    public void setEventId(int eventId) {
        this.eventId = eventId;
    }

    public void read(DataReader input) throws IOException {
        timestamp = input.readLong();
        eventId = input.readInt();
    }

    public boolean hasAttachedEvent() {
        return false;
    }

    public abstract boolean isLive();

    public abstract boolean isSummary();
}
