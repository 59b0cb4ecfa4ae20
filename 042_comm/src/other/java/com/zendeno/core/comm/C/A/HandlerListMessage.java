/*
 * Sends type byte 3, an enabled flag and an item count as a short, then calls z on each H item in
 * list order. A null list writes a count of 0, the same as an empty list. read throws, so this
 * class is only written.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.C.H;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.List;

public class HandlerListMessage extends BaseMessage {

    private static final int TYPE = 3;

    private List<H> items;
    private boolean enabled;

    public HandlerListMessage(int mode, List<H> items, boolean enabled) {
        super(mode);
        this.items = items;
        this.enabled = enabled;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(CommandWriter dataOutput) throws IOException {
        super.write(dataOutput);

        // The type byte goes out before enabled, so a reader sees the type before any payload.
        dataOutput.writeByte(TYPE);
        dataOutput.writeBoolean(enabled);

        if (items == null) {
            dataOutput.writeShort(0);
        } else {
            // The count is written before the items, so the count and the number of z calls must
            // agree.
            dataOutput.writeShort(items.size());
            for (H item : items) {
                item.z(dataOutput);
            }
        }
    }

    public List<H> getItems() {
        return items;
    }

    public boolean isEnabled() {
        return enabled;
    }
    
}
