/*
 * Adds one enabled flag to a profile command, written as a single boolean after everything the
 * base command writes.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.data.CallNode;

import java.io.IOException;

public class FlaggedCommand extends ProfileCommand
{
    private boolean enabled;

    public FlaggedCommand(boolean inclusive, ProfileScope scope, ObjectScope selection,
            CallNode callNode, boolean continuation,
            ClassFilter classFilter,   boolean enabled)
    {
        // Node infos are always null here, so only the call node is passed on.
        super(inclusive, scope, selection, callNode, null, continuation, classFilter);
        this.enabled = enabled;
    }

    public void write(DataWriter out) throws IOException
    {
        super.write(out);

        out.writeBoolean(enabled);
    }
}
