package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;

import java.io.IOException;

public class CountCommand extends FlagCommand
{
    private boolean flag;
    private int count;

    public CountCommand(boolean inclusive, boolean flag, int count)
    {
        super(inclusive);
        this.flag = flag;
        this.count = count;
    }

    public void writeTo(DataWriter out) throws IOException
    {
        super.writeTo(out);

        // The flag is written before the count, both after the boolean from super.writeTo.
        out.writeBoolean(flag);
        out.writeInt(count);
    }
}
