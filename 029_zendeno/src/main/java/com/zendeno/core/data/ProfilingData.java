/*
 * Holds the state shared by data objects read from the agent: the command type that requested
 * them, a failure flag with an optional error or message, and an associated file. The Throwable
 * and message constructors also set the failure flag. Subclasses provide read through
 * ProfileSerializable and decide hasResult and isReadOnly, while write always throws, so these
 * objects are only ever decoded. The other hooks default to doing nothing, returning false or
 * returning this instance.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.AgentDataOutput;
import com.zendeno.agent.io.ProfileSerializable;
import com.zendeno.core.config.CommandType;

import java.io.File;
import java.io.IOException;

/**
 * Base class for data received from the agent.
 */
public abstract class ProfilingData implements ProfileSerializable {

    /**
     * The type of command that request this data.
     */
    private CommandType commandType;
    protected Throwable error;
    protected boolean failed;
    private String message;
    protected File file;

    protected ProfilingData() {
    }

    /**
     * Marks failure without recording an error or message, so getError and getMessage stay null.
     */
    protected ProfilingData(boolean failed) {
        this.failed = failed;
    }

    protected ProfilingData(Throwable error) {
        this.error = error;
        this.failed = true;
    }

    protected ProfilingData(String message) {
        this.message = message;
        this.failed = true;
    }

    public abstract boolean hasResult();


    /**
     * Throws UnsupportedOperationException on every call; subclasses here only read.
     */
    @Override
    public void write(AgentDataOutput agentDataOutput, int serialVersion) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Returns the same instance; subclasses may override to return data bound to the registries.
     */
    public ProfilingData withSettings(MethodDescRegistry registry, ClassRegistry classes) {
        return this;
    }

    public boolean isDetached() {
        return false;
    }

    public boolean isPartial() {
        return false;
    }

    public CommandType getCommandType() {
        return commandType;
    }

    public void setCommandType(CommandType commandType) {
        this.commandType = commandType;
    }

    public boolean isStreaming() {
        return false;
    }

    public abstract boolean isReadOnly();

    public void prepare(ClassRegistry classes, MethodDescRegistry methodDescs) {
    }

    public Throwable getError() {
        return error;
    }

    public boolean isFailed() {
        return failed;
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

    public boolean isCompressed() {
        return false;
    }

    @Override
    public String toString() {
        return "ProfilingData{" +
                "commandType=" + commandType +
                '}';
    }

    public boolean isSynchronous() {
        return false;
    }
}
