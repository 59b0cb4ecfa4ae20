/*
 * Sends a command made of a name and a flag, written after the BaseCommand fields. It is
 * write-only.
 */
package com.zendeno.core.calltree.request;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.BaseCommand;
import com.zendeno.agent.io.DataCursor;

import java.io.IOException;

public class NamedFlagRequest extends BaseCommand {
    private String name;
    private boolean flag;


    public NamedFlagRequest(final String name, final boolean flag) {
        this.name = name;
        this.flag = flag;
    }

    @Override
    public void readFrom(AgentEvent event, int version) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void writeTo(DataCursor h1, int version) throws IOException {
        super.writeTo(h1, version);
        // writeUTF needs a non-null name; a null one fails here.
        h1.writeUTF(name);
        h1.writeBoolean(flag);
    }
}
