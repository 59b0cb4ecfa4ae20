/*
 * Sends the chosen monitor type as its single int id; a null type makes write throw
 * NullPointerException, and read is unsupported.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class MonitorTypeCommand implements Message {

    private MonitorType command;

    public MonitorTypeCommand(MonitorType command) {
        this.command = command;
    }

    @Override
    public void read(DataReader reader, int messageLength) throws IOException {
        throw new UnsupportedOperationException();

    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        writer.writeInt(command.getId());
    }
}
