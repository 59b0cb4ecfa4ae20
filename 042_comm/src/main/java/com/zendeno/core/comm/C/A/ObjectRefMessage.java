/*
 * Writes an id, then an int and an id obtained through calls on the n entry. entry must be
 * non-null, since write dereferences it without a check. The id passed to the constructor goes
 * first.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.C.n;
import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class ObjectRefMessage implements CommandArgs {

    private n entry;
    private long id;

    public ObjectRefMessage(n entry, long id) {
        this.entry = entry;
        this.id = id;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(CommandWriter dataOutput) throws IOException {
        dataOutput.writeId(id);
        dataOutput.writeInt(entry.Ù().D());
        dataOutput.writeId(entry.ó().Ǫ());
    }
    
}
