/*
 * Base class for responses read from profile input. It holds the common header (timestamp and
 * event id), an error state, a message, an attached file and the command type. Subclasses call
 * super.readFrom first so the header is consumed before their own fields. Writing is not supported
 * at this level, and the hooks such as isLocal, isPending and isFlagged return fixed false values
 * that subclasses may override.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.ClassFilter;
import com.zendeno.agent.io.ProfileInput;
import com.zendeno.agent.io.ProfileOutput;
import com.zendeno.core.comm.CommandType;

import java.io.File;
import java.io.IOException;

public abstract class CommandResponse implements ClassFilter {

    private long timeStamp;
    private int eventId;
    private CommandType commandType;
    protected Throwable throwable;
    /**
     * The boolean constructor sets this only when asked to. The throwable and message constructors
     * always set it true.
     */
    protected boolean error;
    private String message;
    protected File file;

    public abstract boolean isRecordable();

    public abstract boolean isComplete();

    protected CommandResponse() {
    }

    protected CommandResponse(boolean error) {
        this.error = error;
    }

    /**
     * Marks the response as an error that carries the given throwable; the message stays null.
     */
    protected CommandResponse(Throwable throwable) {
        this.throwable = throwable;
        this.error = true;
    }

    protected CommandResponse(String message) {
        this.message = message;
        this.error = true;
    }

    @Override
    public void readFrom(ProfileInput in, int version) throws IOException {
        // The header is a long timestamp followed by an int event id, and every subclass's fields
        // follow it in the stream.
        timeStamp = in.readLong();
        eventId = in.readInt();
    }

    @Override
    public void writeTo(ProfileOutput out, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns this same instance unchanged.
     */
    public CommandResponse withDescriptions(MethodDescriptions methodDescrs,
                                            ClassDescriptions classDescrs) {
        return this;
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

    public CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    public boolean isFlagged() {
        return false;
    }

    public Throwable getThrowable() {
        return throwable;
    }

    public boolean hasError() {
        return error;
    }

    public String getMessage() {
        return message;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isPending() {
        return false;
    }

    public void applyDescriptions(ClassDescriptions classDescrs, MethodDescriptions methodDescrs) {
    }

    public boolean isLocal() {
        return false;
    }

    @Override
    public String toString() {
        // The label reads ProfilingData and shows only the header fields and the command type,
        // leaving out the error state and message.
        return "ProfilingData{" +
                "timeStamp=" + timeStamp +
                ", eventId=" + eventId +
                ", commandType=" + commandType +
                '}';
    }
}
