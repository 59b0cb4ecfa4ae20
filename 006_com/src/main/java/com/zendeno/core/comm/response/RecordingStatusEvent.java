package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;

import java.io.IOException;

/**
 * Method statistics recording status sent by the agent: after the base fields, whether the
 * recording is on and whether it is complete (two booleans). A complete status makes the view ask
 * for the statistics again.
 */
public class RecordingStatusEvent extends UpdateResponse {
    private boolean recording;
    private boolean complete;

    public boolean isRecording() {
        return recording;
    }

    public boolean isComplete() {
        return complete;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        recording = in.readBoolean();
        complete = in.readBoolean();
    }
}
