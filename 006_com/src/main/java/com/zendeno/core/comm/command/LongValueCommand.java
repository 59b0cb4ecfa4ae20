/*
 * Sends a single long through writeLongValue and nothing else; read throws
 * UnsupportedOperationException, so the command only travels outward.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class LongValueCommand implements Message {
    private long value;

    public LongValueCommand(long value) {
        this.value = value;
    }

    @Override
    public void read(DataReader reader, int messageLength) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        writer.writeLongValue(value);
    }
}
