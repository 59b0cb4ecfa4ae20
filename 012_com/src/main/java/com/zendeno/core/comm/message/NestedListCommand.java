/*
 * Write-only request with opcode 4 that sends a level, a flag and a list of lists of id-flag
 * items. Each level of nesting is counted with a short instead of being closed by a marker.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.model.IdFlags;

import java.io.IOException;
import java.util.List;

public class NestedListCommand extends Request {
    private static final int OPCODE = 4;

    private List<List<IdFlags>> lists;
    private int level;
    private boolean flag;

    public NestedListCommand(int id, List<List<IdFlags>> lists, int level, boolean flag) {
        super(id);
        this.lists = lists;
        this.level = level;
        this.flag = flag;
    }

    public void readFrom(DataReader r) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        super.writeTo(dataWriter);

        dataWriter.writeByte(OPCODE);

        dataWriter.writeInt(level);
        dataWriter.writeBoolean(flag);

        // Only the outer list may be null, and it is sent as count 0. Each inner list must be
        // non-null, because size() is called on it.
        if (lists == null) {
            dataWriter.writeShort(0);
        } else {
            // For example, [[a, b], [c]] writes 2, then 2, a, b, then 1, c.
            dataWriter.writeShort(lists.size());

            for (List<IdFlags> list : lists) {
                dataWriter.writeShort(list.size());

                for (IdFlags pair : list) {
                    pair.writeTo(dataWriter);
                }
            }
        }
    }
}
