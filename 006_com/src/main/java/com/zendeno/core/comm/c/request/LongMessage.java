/*
 * Write-only message that carries one long, written through writeLongValue rather than writeLong.
 * read throws UnsupportedOperationException, and subclasses may replace write entirely.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class LongMessage implements Message {
    private long value;

    public LongMessage(long value) {
        this.value = value;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        out.writeLongValue(value);
    }

    public long getValue() {
        return value;
    }
}
