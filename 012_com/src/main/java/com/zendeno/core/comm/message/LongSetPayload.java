/*
 * Write-only payload of an enabled flag followed by a counted set of ids. The count goes as a
 * short, then each id goes via writePointer in the set's iteration order, so an unordered set may
 * send its ids in any order.
 */
package com.zendeno.core.comm.message;

import com.zendeno.core.comm.DataReader;
import com.zendeno.core.comm.DataWriter;
import com.zendeno.core.comm.Streamable;

import java.io.IOException;
import java.util.Set;

public class LongSetPayload implements Streamable {
    private boolean enabled;
    private Set<Long> ids;

    public LongSetPayload(boolean enabled, Set<Long> ids) {
        this.enabled = enabled;
        this.ids = ids;
    }

    public void readFrom(DataReader r) throws IOException {
        throw new UnsupportedOperationException();
    }

    public void writeTo(DataWriter dataWriter) throws IOException {
        dataWriter.writeBoolean(enabled);

        // A null set is sent as count 0, like an empty set.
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
