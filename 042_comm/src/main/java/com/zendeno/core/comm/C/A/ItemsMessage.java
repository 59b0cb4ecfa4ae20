/*
 * Sends type byte 8 followed by a list of T items. Each item is marked by a true boolean before z
 * is called on it with the writer. A final false ends the list.
 */
package com.zendeno.core.comm.C.A;

import com.zendeno.core.C.T;
import com.zendeno.core.comm.CommandWriter;

import java.io.IOException;
import java.util.List;

public class ItemsMessage extends BaseMessage {

    private static final int TYPE = 8;

    private List<T> items;

    public ItemsMessage(int mode, List<T> items) {
        super(mode);
        this.items = items;
    }

    public void read(com.zendeno.agent.util.CommandReader dataInput) throws IOException {
        throw new UnsupportedOperationException();
    }

    @Override
    public void write(CommandWriter dataOutput) throws IOException {
        super.write(dataOutput);

        dataOutput.writeByte(TYPE);
        // A null list is treated like an empty one: only byte 8 and the closing false go out.
        if (items != null) {
            for (T item : items) {
                dataOutput.writeBoolean(true);
                item.z(dataOutput);
            }
        }
        dataOutput.writeBoolean(false);
    }

    public List<T> getItems() {
        return items;
    }
    
}
