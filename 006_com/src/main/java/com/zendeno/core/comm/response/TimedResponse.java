package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.CallNode2;

import java.io.IOException;

/**
 * Base of the responses that carry a call tree: a byte of 1 announces the tree, then the sample
 * count follows.
 */
public abstract class TimedResponse extends ProfilingData {
    /**
     * Placeholder root with value 0; only its children carry the received data.
     */
    private CallNode2 dataSet = new CallNode2(Long.valueOf(0L), (short) 0);
    private int sampleCount;

    public CallNode2 getDataSet() {
        return dataSet;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        super.read(in, version);
        // Any byte other than 1 skips the tree; the sample count is read in both cases.
        if (in.readByte() == 1) {
            dataSet.readFrom(in, null);
        }
        sampleCount = in.readInt();
    }

    public int getSampleCount() {
        return sampleCount;
    }
}
