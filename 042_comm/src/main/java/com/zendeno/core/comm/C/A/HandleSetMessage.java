/*
 * Carries a long, a flag, a set of ids and two counts in memory only. read and write both throw,
 * which overrides LongValueMessage.write. So unlike its parent, this class never writes its long
 * value.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.Set;

public class HandleSetMessage extends LongValueMessage {

    private boolean flag;
    private Set<Long> ids;
    private int count1;
    private int count2;

    public HandleSetMessage(long first, boolean flag, Set<Long> ids, int count1, int count2) {
        // first becomes the LongValueMessage value and is read back through getValue.
        super(first);
        this.flag = flag;
        // The caller's set is kept as given, so later changes to it show through getIds.
        this.ids = ids;
        this.count1 = count1;
        this.count2 = count2;
    }

    @Override
    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(CommandWriter dataOutput) throws IOException {
        throw new UnsupportedOperationException();
    }

    public Set<Long> getIds() {
        return ids;
    }

    public boolean isFlag() {
        return flag;
    }

    public int getCount1() {
        return count1;
    }

    public int getCount2() {
        return count2;
    }
    
}
