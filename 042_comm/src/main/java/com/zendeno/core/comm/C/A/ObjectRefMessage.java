package com.zendeno.core.comm.C.A;

import com.zendeno.core.C.n;
import com.zendeno.core.comm.D_2;
import com.zendeno.core.comm.F;

import java.io.IOException;

/**
 * Layout: the id via B, an int taken from the entry, then a value from the entry written via B.
 * entry must be non-null.
 */
public class ObjectRefMessage implements D_2 {

    private n entry;
    private long id;

    public ObjectRefMessage(n entry, long id) {
        this.entry = entry;
        this.id = id;
    }

    public void ¢(com.zendeno.agent.util.G dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void z(F dataOutput) throws IOException {
        dataOutput.B(id);
        dataOutput.writeInt(entry.Ù().D());
        dataOutput.B(entry.ó().Ǫ());
    }
    
}
