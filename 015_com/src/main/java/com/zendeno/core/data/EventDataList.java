/*
 * Reads a list of event records from profile input after the common header. Only records that
 * report themselves as not filtered are kept. The response is recordable but is never complete.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.ProfileInput;
import com.zendeno.core.model.EventRecord;

import java.io.IOException;
import java.util.ArrayList;

public class EventDataList extends CommandResponse {

    private final ArrayList<EventRecord> events = new ArrayList<>();

    public ArrayList<EventRecord> getEvents() {
        return events;
    }

    @Override
    public void readFrom(ProfileInput in, int version) throws IOException {
        super.readFrom(in, version);
        // Each record is preceded by a true flag and a false flag ends the list, so a stream whose
        // first flag is false yields no events.
        while (in.readBoolean()) {
            EventRecord event = new EventRecord();
            event.read(in, version);
            if (!event.isFiltered()) {
                events.add(event);
            }
        }
    }

    @Override
    public boolean isComplete() {
        return false;
    }

    @Override
    public boolean isRecordable() {
        return true;
    }
}
