/*
 * Writes and reads an array of IntRecord tables as plain ints: the table count, then for each
 * table its size followed by its values. For the two tables [3, 4] and [] the stream is 2, 2, 3,
 * 4, 0, twenty bytes in all.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.util.collections.primitive.IntRecord;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class TableSerializer
{
    public static IntRecord[] readTables(DataInput in)
            throws IOException
    {
        int tableAmount = in.readInt();
        IntRecord[] result = new IntRecord[tableAmount];
        for (int t = 0; t < tableAmount; t++)
        {
            int nodeAmount = in.readInt();
            result[t] = new IntRecord(nodeAmount);
            for (int n = 0; n < nodeAmount; n++)
            {
                result[t].addValue(in.readInt());
            }
        }
        return result;
    }

    public static void writeTables(DataOutput out, IntRecord[] nodeTables, boolean debugging)
            throws IOException
    {
        // A null array is written as count 0, which readTables returns as an empty array, not
        // null.
        if (nodeTables == null)
        {
            out.writeInt(0);
        }
        else
        {
            out.writeInt(nodeTables.length);
            for (int t = 0; t < nodeTables.length; t++)
            {
                IntRecord nodeTable = nodeTables[t];
                out.writeInt(nodeTable.getSize());
                for (int n = 0; n < nodeTable.getSize(); n++)
                {
                    out.writeInt(nodeTable.getValue(n));
                }
                // In debugging mode each table is cleared after it is written, which empties the
                // caller's tables.
                if (debugging)
                {
                    nodeTable.clear();
                }
            }
        }
    }
}
