/*
 * Holds a flag, a set of long ids and two ints on top of RequestBase, which receives the long id.
 * read and write both throw, so the data is exposed only through getters.
 */
package com.zendeno.core.request.params;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;

import java.io.IOException;
import java.util.Set;

public class SelectionMessage extends RequestBase
{

    private boolean flag;
    /**
     * Kept by reference, so later changes to the caller's set show through getIds.
     */
    private Set<Long> ids;
    private int first, second;

    public SelectionMessage(long id, boolean flag, Set<Long> ids, int first, int second)
    {
        // The long id goes to RequestBase, not to any field here.
        super(id);
        this.flag = flag;
        this.ids = ids;
        this.first = first;
        this.second = second;
    }

    @Override
    public void read(AgentEvent event, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataCursor out, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public boolean isFlag()
    {
        return flag;
    }

    public Set<Long> getIds()
    {
        return ids;
    }

    public int getFirst()
    {
        return first;
    }

    public int getSecond()
    {
        return second;
    }

}
