package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;

import java.io.IOException;

public class CountCommand extends BooleanCommand
{
    private boolean flag;
    private int count;

    public CountCommand(boolean inclusive, boolean flag, int count)
    {
        super(inclusive);
        this.flag = flag;
        this.count = count;
    }

    public void write(DataWriter out) throws IOException
    {
        super.write(out);

        // The flag is written before the count, both after the boolean from super.write.
        out.writeBoolean(flag);
        out.writeInt(count);
    }
}
