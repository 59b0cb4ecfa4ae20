package com.zendeno.core.comm.reply;

import com.zendeno.core.comm.DataReader;

import java.io.IOException;

/**
 * Header that follows a live reply: the agent's timestamp and event id of the data, kept together
 * with the class tree payload that was read last, which the live data refers to.
 */
public class CommandHeader {
    private long timestamp;
    private int eventId;
    private ClassTreeReply payload;

    public void read(DataReader input) throws IOException {
        timestamp = input.readLong();
        eventId = input.readInt();
    }

    public void setPayload(ClassTreeReply payload) {
        this.payload = payload;
    }
}
