package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;

import java.io.IOException;

public class VerboseCommand extends IntCommand
{
    private boolean verbose; 

    public VerboseCommand(int focusId, int recipient, boolean verbose)
    {
        super(focusId, recipient);
        this.verbose = verbose;
    }
    
    public void writeTo(DataWriter out) throws IOException
    {
        super.writeTo(out);

        // The verbose flag follows the pair fields that super.writeTo has already written.
        out.writeBoolean(verbose);
    }
}
