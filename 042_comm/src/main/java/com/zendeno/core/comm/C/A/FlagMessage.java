package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

/**
 * Only the flag follows the empty base part, with no TYPE byte. read is inherited and throws.
 */
public class FlagMessage extends BaseMessage {

    private boolean flag;

    public FlagMessage(int mode, boolean flag) {
        super(mode);
        this.flag = flag;
    }

    @Override
    public void write(CommandWriter dataOutput) throws IOException {
        super.write(dataOutput);

        dataOutput.writeBoolean(flag);
    }

    public boolean isFlag() {
        return flag;
    }

}
