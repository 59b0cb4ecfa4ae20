/*
 * Sends six booleans in the fixed order flag1, flag4, flag2, flag3, flag5, flag6. This differs
 * from the order of the constructor arguments. The reader must use the same order, so changing
 * either side needs the other changed to match.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.CommandArgs;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class FlagsMessage implements CommandArgs {

    private boolean flag1;
    private boolean flag2;
    private boolean flag3;
    private boolean flag4;
    private boolean flag5;
    private boolean flag6;

    public FlagsMessage(boolean flag1, boolean flag2, boolean flag3, boolean flag4, boolean flag5) {
        this.flag1 = flag1;
        this.flag2 = flag2;
        this.flag3 = flag3;
        this.flag5 = flag5;
        this.flag4 = flag4;
    }

    /**
     * flag6 is not a constructor argument. It stays false unless this is called before write.
     */
    public void setFlag6(boolean flag6) {
        this.flag6 = flag6;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(CommandWriter dataOutput) throws IOException {
        dataOutput.writeBoolean(flag1);
        // flag4 goes out second, ahead of flag2 and flag3, even though it is the fourth
        // constructor argument.
        dataOutput.writeBoolean(flag4);
        dataOutput.writeBoolean(flag2);
        dataOutput.writeBoolean(flag3);
        dataOutput.writeBoolean(flag5);
        dataOutput.writeBoolean(flag6);
    }
    
}
