/*
 * Serializes a list of lists of probe samples. It writes type byte 6, the int threshold, the
 * boolean flag and the outer count as a short. Then, for each inner list, it writes that list's
 * size as a short followed by its samples.
 */
package com.zendeno.core.comm.c.request;

import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.model.ProbeSample;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

public class NestedListMessage extends BaseMessage
{
    private static final int NESTED_LIST_TYPE = 6;

    private List lists;
    private int threshold;
    private boolean flag;

    public NestedListMessage(int messageId, List lists, int threshold, boolean flag)
    {
        super(messageId);
        this.lists = lists;
        this.threshold = threshold;
        this.flag = flag;
    }

    @Override
    public void write(DataWriter writer, int version) throws IOException
    {
        writer.writeByte(NESTED_LIST_TYPE);
        writer.writeInt(threshold);
        writer.writeBoolean(flag);

        // A null outer list is written as count zero, the same as an empty one.
        if(lists == null)
        {
            writer.writeShort(0);
        }
        else
        {
            writer.writeShort(lists.size());

            for (Iterator iterator = lists.iterator(); iterator.hasNext();)
            {
                // Each element must be a List whose items are all ProbeSample. For example, [[a,
                // b], [c]] writes short 2, then short 2, a, b, then short 1, c.
                List next = (List)iterator.next();

                writer.writeShort(next.size());
                for (Iterator iterator2 = next.iterator(); iterator2.hasNext();)
                {
                    ProbeSample sample = (ProbeSample)iterator2.next();

                    sample.write(writer, version);

                }
            }
        }
    }
}
