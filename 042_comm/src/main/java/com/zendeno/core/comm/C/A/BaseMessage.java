package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.D_2;
import com.zendeno.core.comm.F;

import java.io.IOException;

/**
 * The mode is stored as type, but z writes nothing, so the mode never appears on the wire from
 * here.
 */
public class BaseMessage implements D_2 {

    private int type;

    public BaseMessage(int mode) {
        this.type = mode;
    }

    public void ¢(com.zendeno.agent.util.G dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    /**
     * Subclasses call this first and write their own header after it.
     */
    public void z(F dataOutput) throws IOException {

    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }
    
}
