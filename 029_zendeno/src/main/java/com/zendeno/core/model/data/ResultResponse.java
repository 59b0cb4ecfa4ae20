package com.zendeno.core.model.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.data.ProfilingData;

import java.io.IOException;

/**
 * The reply to a heap dump command, made on this side once the transferred dump has been opened:
 * whether it failed, and the error if one was thrown.
 */
public class ResultResponse extends ProfilingData {

    public ResultResponse(boolean failed) {
        super(failed);
    }

    public ResultResponse(Throwable error) {
        super(error);
    }

    /**
     * Made locally, never read from the agent.
     */
    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public boolean hasResult() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }
}
