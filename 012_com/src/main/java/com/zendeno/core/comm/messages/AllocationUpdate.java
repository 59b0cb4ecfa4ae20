/*
 * Reads one record message and then a counted list of flag entries: the parent's fields come
 * first, then an int count, then that many IdFlags, each reading its own fields from the same
 * reader.
 */
package com.zendeno.core.comm.messages;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.model.IdFlags;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AllocationUpdate extends SingleRecordMessage
    {

    private List<IdFlags> entries;

    public boolean isPending()
        {
        return true;
        }

    public boolean isFinal()
        {
        return true;
        }

    public void readFrom(DataReader r) throws IOException
        {
        super.readFrom(r);
        int cnt = r.readInt();
        // When the count is zero or negative, entries stays null rather than becoming an empty
        // list, so callers of getEntries must handle null.
        if (cnt > 0)
            {
            this.entries = new ArrayList<IdFlags>(cnt);
            for (int i=0; i<cnt; i++)
                {
                IdFlags flags = new IdFlags();
                flags.readFrom(r);
                this.entries.add(flags);
                }
            }
        }

    public List<IdFlags> getEntries()
        {
        return entries;
        }
    }
