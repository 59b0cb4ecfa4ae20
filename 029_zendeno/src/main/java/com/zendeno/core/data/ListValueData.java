/*
 * Reads the base header and count, then a list of frame locations through TimedCallTreeMessage,
 * and reports itself as a read-only result.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.comm.Context;
import com.zendeno.core.heap2.FrameLocation;

import java.io.IOException;
import java.util.List;

public class ListValueData extends BaseData {

    private List<FrameLocation> items;


    public ListValueData(Context context) {
        super(context);
    }


    @Override
    public boolean isReadOnly() {
        return true;
    }


    @Override
    public boolean hasResult() {
        return true;
    }


    @Override
    public void read(DataReader dataReader, int serverVersion) throws IOException {
        // The base fields come before the entries in the stream, so these two reads must stay in
        // this order.
        super.read(dataReader, serverVersion);
        items = TimedCallTreeMessage.readEntries(dataReader, serverVersion);
    }


    public List<FrameLocation> getItems() {
        return items;
    }
}
