/*
 * Extends the scoped command with recording settings. After the scoped fields, write appends
 * whether the target is dynamic, the target's recording type id and the full stacks flag, in that
 * order.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.data.CallNode;

import java.io.IOException;
import java.util.Set;

public class ConfigCommand extends ScopedCommand
{
    private Target options;
    private boolean fullStacks;

    public ConfigCommand(boolean inclusive, ProfileScope scope, Set<Long> filterIds,
            CallNode callNode, ThreadState threadState, Target options,
            boolean fullStacks)
    {
        // No node infos are passed, so only the call node reaches the base command.
        super(inclusive, scope, filterIds, callNode, null, threadState);
        this.options = options;
        this.fullStacks = fullStacks;
    }

    @Override
    public void write(DataWriter out) throws IOException
    {
        super.write(out);

        out.writeBoolean(options.isDynamic());
        out.writeInt(options.getRecordingType().getId());

        out.writeBoolean(fullStacks);
    }
}
