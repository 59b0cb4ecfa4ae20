package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.LoadState;

import java.io.IOException;

/**
 * Status of the agent's session: whether its data is loaded, whether the session has finished and
 * whether recording is paused.
 */
public class SessionStatusResponse extends Response {
    private LoadState state = LoadState.NOT_LOADED;
    private boolean finished;
    private boolean paused;

    public boolean isLive() {
        return false;
    }

    public boolean isSummary() {
        return false;
    }

    public LoadState getState() {
        return state;
    }

    public boolean isFinished() {
        return finished;
    }

    public boolean isPaused() {
        return paused;
    }

    public void read(DataReader input) throws IOException {
        super.read(input);
        state = LoadState.fromId(input.readInt());
        finished = input.readBoolean();
        paused = input.readBoolean();
    }
}
