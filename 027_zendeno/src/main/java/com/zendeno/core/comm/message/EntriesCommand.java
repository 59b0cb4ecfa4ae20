/*
 * Write-only message that sends a list of class heap statistics. writeTo emits the base message
 * fields, type tag 3, the inclusive flag and a short count, then each entry's own serialized form.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.DataReader;
import com.zendeno.core.data.ClassHeapStats;

import java.io.IOException;
import java.util.List;

public class EntriesCommand extends Message
{
    private List<ClassHeapStats> entries;
    private boolean inclusive;
    private static final int TYPE_ID = 3;

    public EntriesCommand(int recipient, List<ClassHeapStats> entries,
            boolean inclusive)
    {
        super(recipient);
        this.entries = entries;
        this.inclusive = inclusive;
    }

    public void readFrom(DataReader in) throws IOException
    {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter out) throws IOException
    {
        super.writeTo(out);

        out.writeByte(TYPE_ID);
        out.writeBoolean(inclusive);

        // A null list is sent exactly like an empty one, as a zero count with no entries
        // following, so the receiver cannot tell the two apart.
        if (entries == null)
        {
            out.writeShort(0);
        }
        else
        {
            out.writeShort(entries.size());

            for (ClassHeapStats entry : entries)
                entry.writeTo(out);
        }
    }

    public List<ClassHeapStats> getEntries()
    {
        return entries;
    }

    public boolean isInclusive()
    {
        return inclusive;
    }
}
