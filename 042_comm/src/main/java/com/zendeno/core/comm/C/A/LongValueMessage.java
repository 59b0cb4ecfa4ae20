package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.D_2;
import com.zendeno.core.comm.F;

import java.io.IOException;

/**
 * Only the value is written, through B, with no type header in front of it.
 */
public class LongValueMessage implements D_2{

    private long value;

    public LongValueMessage(long value) {
        this.value = value;
    }

    public void ¢(com.zendeno.agent.util.G dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void z(F dataOutput) throws IOException {
        dataOutput.B(value);
    }

    public long getValue() {
        return value;
    }

}
