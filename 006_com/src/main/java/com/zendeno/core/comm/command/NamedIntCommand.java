/*
 * Sends a name via writeUTF followed by an int id, the name first although the id field is
 * declared first.
 */
package com.zendeno.core.comm.command;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.agent.serial.Message;

import java.io.IOException;

public class NamedIntCommand implements Message {
    private int id;
    private String name;

    public NamedIntCommand(String name, int id) {
        this.name = name;
        this.id = id;
    }

    @Override
    public void read(DataReader reader, int messageLength) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter writer, int messageLength) throws IOException {
        writer.writeUTF(name);
        writer.writeInt(id);
    }
}
