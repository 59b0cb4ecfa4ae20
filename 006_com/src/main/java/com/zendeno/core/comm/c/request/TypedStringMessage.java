/*
 * List message that appends a text, its match kind and a visibility flag after the inherited entry
 * list. read is unsupported.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.comm.command.StringMatchType;

import java.io.IOException;

public class TypedStringMessage extends AbstractListMessage {
    private String text;
    private StringMatchType kind;
    private boolean visible;

    public TypedStringMessage(String text, StringMatchType kind, boolean visible) {
        this.text = text;
        this.kind = kind;
        this.visible = visible;
    }

    @Override
    public void read(DataReader in, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataWriter out, int version) throws IOException {
        super.write(out, version);
        out.writeUTF(text);
        // kind must not be null, since its id is read here.
        out.writeInt(kind.getId());
        out.writeBoolean(visible);
    }
}
