/*
 * Sends a name via writeUTF followed by one boolean; read is unsupported, so the command only goes
 * outward.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class NamedFlagCommand implements Message {

    private String name;
    private boolean flag;

    public NamedFlagCommand(String name, boolean flag) {
        this.name = name;
        this.flag = flag;
    }

    @Override
    public void read(DataReader reader, int messageLength) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        writer.writeUTF(name);
        writer.writeBoolean(flag);
    }
}
