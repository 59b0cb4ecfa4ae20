/*
 * Write-only request that sends a direction, a flag and a sequence of depth records. After the
 * request id it writes the direction id as a byte and then the flag. Each record follows a true
 * marker, and a final false ends the list, so a null or empty collection sends just that false.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.model.DepthRecord;

import java.io.IOException;
import java.util.Collection;

public class DirectionCommand extends Request {
    private Collection<DepthRecord> items;
    private boolean flag;
    private ReferenceType direction;

    public DirectionCommand(int id, ReferenceType direction, Collection<DepthRecord> items, boolean flag) {
        super(id);

        this.direction = direction;
        this.items = items;
        this.flag = flag;
    }

    public void readFrom(DataReader r) throws IOException {
        // Only sending is supported; reading throws.
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        super.writeTo(dataWriter);

        // Only getId is sent, so direction must be non-null.
        dataWriter.writeByte(direction.getId());

        dataWriter.writeBoolean(flag);

        if (items != null) {
            for (DepthRecord record : items) {
                dataWriter.writeBoolean(true);
                record.writeTo(dataWriter);
            }
        }

        dataWriter.writeBoolean(false);
    }
}
