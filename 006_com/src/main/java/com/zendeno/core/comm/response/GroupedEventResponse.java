/*
 * Reads streamed probe events and regroups them by start time into TimeSlice objects, which are
 * kept sorted in events. The stream nests three loops that each end on a false boolean: one per
 * config id, one per start time within it, and one per sample.
 */
package com.zendeno.core.comm.response;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.core.model.IdEntryList;
import com.zendeno.core.model.ProbeSample;
import com.zendeno.core.model.TimeSlice;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

/**
 * Responsemessage for grouped events.
 */
public class GroupedEventResponse extends ProfilingData {

    /**
     * Appended to by read and never cleared, so repeated reads on one object accumulate slices.
     */
    private List events = new ArrayList();

    public List getEvents() {
        return events;
    }


    @Override
    public void read(DataReader reader, int serialVersionId) throws IOException {
        super.read(reader, serialVersionId);

        // Keyed by the boxed start time, so entries sent under different config ids but with equal
        // start times end up in one slice.
        Map slices = new HashMap();

        while (reader.readBoolean()) {
            Long configId = reader.readId();
            while (reader.readBoolean()) {
                long minStartTime = reader.readLong();
                List eventList = (List) slices.get(minStartTime);
                if (eventList == null) {
                    eventList = new ArrayList();
                    slices.put(minStartTime, eventList);
                }

                ArrayList samples = new ArrayList();
                while (reader.readBoolean()) {
                    ProbeSample sample = new ProbeSample();
                    sample.read(reader, serialVersionId);
                    samples.add(sample);
                }

                // Reversed so that each list holds its samples in the opposite order to how they
                // arrived.
                Collections.reverse(samples);

                eventList.add(new IdEntryList(configId, samples));
            }
        }

        // HashMap iteration order is arbitrary, which is why the sort below is needed. The sort
        // requires TimeSlice to be Comparable.
        for (Iterator it = (slices.entrySet()).iterator(); it.hasNext();) {
            Entry entry = (Entry) it.next();
            events.add(new TimeSlice((Long) entry.getKey(),
                                     (List) entry.getValue()));
        }

        Collections.sort(events);

    }


    @Override
    public boolean isStreamed() {
        return true;
    }


    @Override
    public boolean isCacheable() {
        return false;
    }


    @Override
    public boolean isBlocking() {
        return false;
    }
}
