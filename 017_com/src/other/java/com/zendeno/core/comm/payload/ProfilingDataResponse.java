/*
 * After the base fields, reads three boolean-terminated lists in a fixed order: ProfilingItem,
 * ValueRecord and WatchedValue records. The ValueRecord entries are stored as ProfilingValue. Each
 * getter returns its live list.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.api.platform.structures.ProfilingValue;
import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.model.ProfilingItem;
import com.zendeno.core.model.ValueRecord;
import com.zendeno.core.model.WatchedValue;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ProfilingDataResponse extends BaseResponse {
    private List<ProfilingItem> items = new ArrayList<ProfilingItem>();
    private List<ProfilingValue> values = new ArrayList<ProfilingValue>();
    private List<WatchedValue> flagged = new ArrayList<WatchedValue>();

    @Override
    public void readFrom(PacketReader r) throws IOException {
        super.readFrom(r);
        // Each loop ends at the first false, and the order of the three loops must match the
        // stream.
        while (r.readBoolean()) {
            ProfilingItem item = new ProfilingItem();
            item.readFrom(r);
            items.add(item);
        }
        while (r.readBoolean()) {
            // ValueRecord must be a ProfilingValue to be stored in values.
            ValueRecord value = new ValueRecord();
            value.readFrom(r);
            values.add(value);
        }
        while (r.readBoolean()) {
            WatchedValue value = new WatchedValue();
            value.readFrom(r);
            flagged.add(value);
        }
    }

    @Override
    public boolean isComposite() {
        return true;
    }

    @Override
    public boolean isCacheable() {
        return true;
    }

    public List<ProfilingItem> getItems() {
        return items;
    }

    public List<ProfilingValue> getValues() {
        return values;
    }

    public List<WatchedValue> getFlagged() {
        return flagged;
    }
}
