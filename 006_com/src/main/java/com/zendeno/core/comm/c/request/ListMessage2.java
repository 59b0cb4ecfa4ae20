/*
 * Serializes a list of EntryList objects after a header made of a type byte of 4 and an int
 * threshold. Each entry then writes its own flag, sample count and samples.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataWriter;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class ListMessage2 extends BaseMessage
{
    private static final int LIST_TYPE = 4;

    private List items;
    private int threshold;

    public ListMessage2(int messageId, List items, int threshold)
    {
        super(messageId);
        this.items = items;
        this.threshold = threshold;
    }

    @Override
    public void write(DataWriter writer, int version) throws IOException
    {
        writer.writeByte(LIST_TYPE);
        writer.writeInt(threshold);

        // A null list is written as count zero, so the bytes match those of an empty list.
        if(items == null)
        {
            writer.writeShort(0);
        }
        else
        {
            writer.writeShort(items.size());

            for (Iterator iterator = items.iterator(); iterator.hasNext();)
            {
                // Every element must be an EntryList, or the cast throws ClassCastException.
                EntryList next = (EntryList)iterator.next();

                next.write(writer, version);

            }
        }
    }
}
