/*
 * Reads a stream of timed events into a growable list that getEvents returns directly, not as a
 * copy. Each Event reads its id, start, end and duration from the same reader, in that fixed
 * order. Its name is not in the stream and is filled in later through setName. The section reports
 * a result and is read-only.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class EventSection extends ProfilingData {
    private final ArrayList<Event> events;

    public EventSection() {
        this.events = new ArrayList<Event>();
    }

    public List<Event> getEvents() {
        return this.events;
    }

    @Override
    public void read(final DataReader reader, final int proxyVersion) throws IOException {
        // Each event is preceded by a true flag, and a false flag ends the list, so an empty
        // section is a single false. Calling read again appends to the events already held.
        while (reader.readBoolean()) {
            this.events.add(new Event(reader));
        }
    }

    @Override
    public boolean hasResult() {
        return true;
    }

    @Override
    public boolean isReadOnly() {
        return true;
    }

    public static class Event {
        private final long id;
        private final long startTime;
        private final long endTime;
        private final long duration;
        /**
         * Not set by the constructor, so it is null until setName is called.
         */
        private String name;

        public Event(final DataReader reader) throws IOException {
            this.id = reader.readId();
            this.startTime = reader.readLong();
            this.endTime = reader.readLong();
            this.duration = reader.readLong();
        }

        public long getId() {
            return this.id;
        }

        public long getStartTime() {
            return this.startTime;
        }

        public long getEndTime() {
            return this.endTime;
        }

        public long getDuration() {
            return this.duration;
        }

        public String getName() {
            return this.name;
        }

        public void setName(final String name) {
            this.name = name;
        }
    }
}
