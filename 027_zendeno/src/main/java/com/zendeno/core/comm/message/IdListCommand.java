/*
 * Scoped command that carries a target id and a collection of integer ids. These are written after
 * the scoped fields as the target id, then the collection size, then each id in iteration order.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;

import java.io.IOException;
import java.util.Collection;
import java.util.Set;

public class IdListCommand extends ScopedCommand
{
    private Target target;
    private Collection<Integer> ids;

    public IdListCommand(boolean inclusive, ProfileScope scope, Set<Long> filterIds,
            ThreadState threadState, Target target, Collection<Integer> ids)
    {
        super(inclusive, scope, filterIds, null, null, threadState);
        this.target = target;
        this.ids = ids;
    }

    /**
     * Can replace the collection after construction; only the collection held when write runs is
     * sent.
     */
    public void setIds(Collection<Integer> ids)
    {
        this.ids = ids;
    }

    @Override
    public void write(DataWriter out) throws IOException
    {
        super.write(out);

        out.writeInt(target.getId());

        // Null is written as a zero count, the same as an empty collection.
        if (ids == null)
        {
            out.writeInt(0);
        }
        else
        {
            out.writeInt(ids.size());
            for (int id : ids)
                out.writeInt(id);
        }
    }
}
