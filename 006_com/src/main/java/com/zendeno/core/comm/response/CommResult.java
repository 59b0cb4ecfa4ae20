package com.zendeno.core.comm.response;

import com.zendeno.agent.util.ProfilerDataInput;
import com.zendeno.core.comm.CommMessage;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ResponseVisitor;

import java.io.IOException;

/**
 * Base of the responses the agent communication thread reads from the agent's stream: the
 * command type is set by the reader, the time stamp and event id come first in the stream, the
 * subclass reads its own data after them.
 */
public abstract class CommResult implements ResponseVisitor {

    private CommandType commandType;
    private long timestamp;
    private int eventId;

    @Override
    public void read(ProfilerDataInput in) throws IOException {
        timestamp = in.readLong();
        eventId = in.readInt();
    }

    /**
     * Responses only come from the agent; they are not written.
     */
    @Override
    public void write(CommMessage message) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Whether event data (object tracking data) follows the response in the stream.
     */
    public abstract boolean isStreamed();

    /**
     * Whether heap items follow the response in the stream.
     */
    public abstract boolean isSelfContained();

    /**
     * Whether a thread descriptions event follows the response in the stream.
     */
    public boolean hasEvent() {
        return false;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getEventId() {
        return eventId;
    }

    /**
     * Name used when the response is raised as an event.
     */
    public String getEventName() {
        return commandType != null ? commandType.toString() : getClass().getSimpleName();
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{timestamp=" + timestamp + ", eventId=" + eventId
                + ", commandType=" + commandType + '}';
    }
}
