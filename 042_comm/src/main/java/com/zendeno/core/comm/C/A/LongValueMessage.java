/*
 * Wraps one long and writes it with writeId. read throws, so the value is only ever sent out.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class LongValueMessage implements CommandArgs{

    private long value;

    public LongValueMessage(long value) {
        this.value = value;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(CommandWriter dataOutput) throws IOException {
        dataOutput.writeId(value);
    }

    public long getValue() {
        return value;
    }

}
