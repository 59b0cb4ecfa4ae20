/*
 * Extends the grouped-samples payload with a name, a filter kind and a flag. write sends the
 * inherited groups first, then the name as UTF, the kind's numeric id and the flag, and reading
 * throws.
 */
package com.zendeno.core.request.params;

import com.zendeno.agent.io.AgentEvent;
import com.zendeno.agent.io.DataCursor;
import com.zendeno.core.calltree.request.FilterType;

import java.io.IOException;

public class NamedRefMessage extends GroupedSamplesMessage
{

    private String name;
    private FilterType kind;
    private boolean flag;

    public NamedRefMessage(String name, FilterType kind, boolean flag)
    {
        this.name = name;
        this.kind = kind;
        this.flag = flag;
    }

    @Override
    public void read(AgentEvent event, int version) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(DataCursor out, int version) throws IOException
    {
        super.write(out, version);
        out.writeUTF(name);
        // kind must be non-null here; only its id goes on the wire.
        out.writeInt(kind.getId());
        out.writeBoolean(flag);
    }
}
