/*
 * Write-only request with opcode 8 that sends a list of integer pairs. The layout is the request
 * id, the opcode byte, then each pair after a true marker, ending with false.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.data.IntPair;

import java.io.IOException;
import java.util.List;

public class ListPayloadCommand extends Request {
    private static final int OPCODE = 8;

    private List<IntPair> items;

    public ListPayloadCommand(int id, List<IntPair> items) {
        super(id);

        this.items = items;
    }

    public void readFrom(DataReader r) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        super.writeTo(dataWriter);

        dataWriter.writeByte(OPCODE);

        // A null list is written the same as an empty one: only the closing false.
        if (items != null) {
            for (IntPair pair : items) {
                dataWriter.writeBoolean(true);

                pair.writeTo(dataWriter);
            }
        }

        dataWriter.writeBoolean(false);
    }
}
