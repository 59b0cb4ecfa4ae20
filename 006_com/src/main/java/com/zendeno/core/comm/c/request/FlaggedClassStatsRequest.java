/*
 * Class statistics request that appends one boolean after the inherited totals and limit, making
 * the flag the last field written.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;

public class FlaggedClassStatsRequest extends AbstractClassStatsRequest {
    private boolean flag;

    public FlaggedClassStatsRequest(int messageId, int limit, boolean flag) {
        super(messageId, limit);
        this.flag = flag;
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        super.write(out, version);
        out.writeBoolean(flag);
    }
}
