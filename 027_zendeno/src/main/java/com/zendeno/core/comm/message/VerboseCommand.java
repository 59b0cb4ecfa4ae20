package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;

import java.io.IOException;

public class VerboseCommand extends PairCommand
{
    private boolean verbose; 

    public VerboseCommand(int focusId, int recipient, boolean verbose)
    {
        super(focusId, recipient);
        this.verbose = verbose;
    }
    
    public void write(DataWriter out) throws IOException
    {
        super.write(out);

        // The verbose flag follows the pair fields that super.write has already written.
        out.writeBoolean(verbose);
    }
}
