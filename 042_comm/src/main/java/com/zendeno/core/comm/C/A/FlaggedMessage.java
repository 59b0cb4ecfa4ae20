/*
 * Appends one boolean after whatever the superclass's write sends. Both ints go to the superclass
 * unchanged.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class FlaggedMessage extends W {

    private boolean flag;

    public FlaggedMessage(int first, int mode, boolean flag) {
        super(first, mode);
        this.flag = flag;
    }

    @Override
    public void write(CommandWriter dataOutput) throws IOException {
        super.write(dataOutput);

        dataOutput.writeBoolean(flag);
    }
}
