/*
 * Collects the EventItem records that follow the shared header into a list, reading one record per
 * marker byte of 1 until any other byte appears. The response is neither composite nor cacheable.
 */
package com.zendeno.core.comm.payload;

import com.zendeno.core.comm.PacketReader;
import com.zendeno.core.model.EventItem;

import java.io.IOException;
import java.util.ArrayList;

public class EventsResponse extends BaseResponse {
    private ArrayList<EventItem> events;

    {
        events = new ArrayList<EventItem>();
    }

    public ArrayList<EventItem> getEvents() {
        return events;
    }

    @Override
    public void readFrom(PacketReader reader) throws IOException {
        super.readFrom(reader);
        // A non-1 byte read first leaves the list empty, never null, because the list is created
        // with the instance.
        while (reader.readByte() == 1) {
            EventItem e = new EventItem();
            e.readFrom(reader);
            events.add(e);
        }
    }

    @Override
    public boolean isCacheable() {
        return false;
    }

    @Override
    public boolean isComposite() {
        return false;
    }
}
