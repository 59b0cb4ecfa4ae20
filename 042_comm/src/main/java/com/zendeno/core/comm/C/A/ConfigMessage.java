/*
 * Carries a count, a config object of type q and a flag in memory only, because both read and
 * write throw. The mode goes to BaseMessage as its type.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.C.q;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;

public class ConfigMessage extends BaseMessage {

    private int count;
    private q config;
    private boolean flag;

    /**
     * The length argument is stored as count and comes back through getCount.
     */
    public ConfigMessage(int mode, int length, q config, boolean flag) {
        super(mode);
        this.count = length;
        this.config = config;
        this.flag = flag;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void write(CommandWriter dataOutput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public q getConfig() {
        return config;
    }

    public int getCount() {
        return count;
    }

    public boolean isFlag() {
        return flag;
    }
    
}
