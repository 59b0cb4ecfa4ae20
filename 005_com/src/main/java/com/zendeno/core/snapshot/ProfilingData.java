/*
 * Base for decoded agent messages. Subclasses declare whether they are requests and expect
 * responses and supply their own readFrom. This class holds the command type, failure state,
 * error, message and file used by all of them. By default it does not stream, is not cacheable and
 * is not async, while adapt returns the same object and handle does nothing.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.DataCursor;
import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.core.base.CommandType;

import java.io.File;
import java.io.IOException;

public abstract class ProfilingData implements ObjectReadable {
    private CommandType commandType;
    protected boolean failed;
    protected Throwable error;
    private String message;
    protected File file;

    public abstract boolean isRequest();

    public abstract boolean expectsResponse();

    protected ProfilingData() {
    }

    protected ProfilingData(boolean failed) {
        this.failed = failed;
    }

    /**
     * The error and message constructors both mark the data as failed; the boolean constructor
     * sets failed to the value given.
     */
    protected ProfilingData(Throwable error) {
        this.error = error;
        this.failed = true;
    }

    protected ProfilingData(String message) {
        this.message = message;
        this.failed = true;
    }

    /**
     * This DataCursor version always throws UnsupportedOperationException, so a subclass that does
     * not override it cannot be read through it.
     */
    @Override
    public void readFrom(DataCursor in, int freqMarker) throws IOException {
        throw new UnsupportedOperationException();
    }

    public ProfilingData adapt(MethodDescStore methods, ClassDescRegistry classes) {
        return this;
    }

    public CommandType getCommandType() {
        return this.commandType;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    public boolean supportsStreaming() {
        return false;
    }

    public Throwable getError() {
        return this.error;
    }

    public boolean isFailed() {
        return this.failed;
    }

    public String getMessage() {
        return this.message;
    }

    public File getFile() {
        return file;
    }

    public void setFile(File file) {
        this.file = file;
    }

    public boolean isCacheable() {
        return false;
    }

    public boolean isAsync() {
        return false;
    }

    public String toString() {
        return "ProfilingData{commandType=" + this.commandType + "}";
    }

    public void handle(ClassDescRegistry classes, MethodDescStore methods) {
    }
}
