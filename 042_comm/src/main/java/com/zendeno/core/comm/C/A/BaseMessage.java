package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * The mode is stored as type, but write writes nothing, so the mode never appears on the wire from
 * here.
 */
public class BaseMessage implements CommandArgs {

    private int type;

    public BaseMessage(int mode) {
        this.type = mode;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Subclasses call this first and write their own header after it.
     */
    public void write(CommandWriter dataOutput) throws IOException {

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
    
}
