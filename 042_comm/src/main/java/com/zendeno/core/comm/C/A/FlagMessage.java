package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.F;

import java.io.IOException;

/**
 * Only the flag follows the empty base part, with no TYPE byte. ¢ is inherited and throws.
 */
public class FlagMessage extends BaseMessage {

    private boolean flag;

    public FlagMessage(int mode, boolean flag) {
        super(mode);
        this.flag = flag;
    }

    @Override
    public void z(F dataOutput) throws IOException {
        super.z(dataOutput);

        dataOutput.writeBoolean(flag);
    }

    public boolean isFlag() {
        return flag;
    }

}
