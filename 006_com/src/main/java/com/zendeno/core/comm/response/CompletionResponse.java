package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;

/**
 * Tells the heap walker whether the agent has completed the work it was waiting for; when it has,
 * the heap walker requests a fresh heap dump analysis. Neither cacheable nor blocking.
 */
public class CompletionResponse extends ProfilingData {
    private boolean completed;

    public CompletionResponse() {
    }

    public CompletionResponse(boolean completed) {
        this.completed = completed;
    }

    public boolean isCompleted() {
        return completed;
    }

    @Override
    public void read(DataReader dataReader, int protocolVersion) throws IOException {
        super.read(dataReader, protocolVersion);
        completed = dataReader.readBoolean();
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isBlocking() {
        return false;
    }
}
