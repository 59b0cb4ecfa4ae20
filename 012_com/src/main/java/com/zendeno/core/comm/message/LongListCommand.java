/*
 * Write-only request with opcode 6 that sends a level, a flag and a counted list of ids. The ids
 * are preceded by their count as a short, not closed by a marker like the boolean-terminated lists
 * elsewhere in this package.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;

import java.io.IOException;
import java.util.List;

public class LongListCommand extends Request {
    private static final int OPCODE = 6;

    private List<Long> ids;
    private int level;
    private boolean flag;

    public LongListCommand(int id, List<Long> ids, int level, boolean flag) {
        super(id);

        this.ids = ids;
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

        // Null ids send count 0, the same as an empty list. For example, ids [5, 9] write short 2,
        // then pointer 5, then pointer 9.
        if (ids == null) {
            dataWriter.writeShort(0);
        } else {
            dataWriter.writeShort(ids.size());

            for (Long id : ids) {
                dataWriter.writePointer(id);
            }
        }
    }
}
