/*
 * Reads a flagged list of entries after the common header. Each entry holds a start timestamp, an
 * end, a count and a duration. A name is not part of the stream and can only be attached later
 * through setName.
 */
package com.zendeno.core.data;

import com.zendeno.agent.io.ProfileInput;

import java.io.IOException;
import java.util.ArrayList;

public class ThreadStateData extends CommandResponse {

    private final ArrayList<Entry> entries = new ArrayList<>();

    public ArrayList<Entry> getEntries() {
        return entries;
    }

    @Override
    public void readFrom(ProfileInput in, int version) throws IOException {
        super.readFrom(in, version);
        while (in.readBoolean()) {
            // Each entry consumes its four values from the stream as it is built, so entries are
            // read strictly one after another.
            entries.add(new Entry(in));
        }
    }

    @Override
    public boolean isRecordable() {
        return true;
    }

    @Override
    public boolean isComplete() {
        return true;
    }

    public static class Entry {

        private final long start;
        private final long end;
        private final long count;
        private final long duration;
        /**
         * Stays null until setName is called; it is the only field of an entry that can change.
         */
        private String name;

        public Entry(ProfileInput in) throws IOException {
            // The start is read as a timestamp, while the remaining three values are read as plain
            // longs.
            start = in.readTimestamp();
            end = in.readLong();
            count = in.readLong();
            duration = in.readLong();
        }

        public long getStart() {
            return start;
        }

        public long getEnd() {
            return end;
        }

        public long getCount() {
            return count;
        }

        public long getDuration() {
            return duration;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
