package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;

/**
 * Recording status sent by the agent: after the base fields, whether CPU recording is on (boolean)
 * and the elapsed recording time (long), from which the snapshot view restarts its clock.
 */
public class StatusUpdateResponse extends UpdateResponse {
    private boolean state;
    private long elapsedTime;

    public boolean getState() {
        return state;
    }

    public long getElapsedTime() {
        return elapsedTime;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        state = in.readBoolean();
        elapsedTime = in.readLong();
    }
}
