/*
 * Reads a boolean-prefixed list of timed values from an agent reply. Each value is a timestamp
 * read with readTimestamp followed by three plain longs. Values keep stream order, and getValues
 * returns the list itself.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.io.AgentEvent;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class TimedValueData extends ProfilingData {

    private final ArrayList<TimedValue> values = new ArrayList<TimedValue>();

    public List<TimedValue> getValues() {
        return values;
    }

    @Override
    public void readFrom(AgentEvent in, int protocolVersion) throws IOException {
        // A false ends the list. The list is not cleared here, so each read appends.
        while (in.readBoolean()) {
            TimedValue value = new TimedValue(in);
            values.add(value);
        }
    }

    @Override
    public boolean expectsResponse() {
        return true;
    }

    @Override
    public boolean isRequest() {
        return true;
    }

    public static class TimedValue {
        private final long first;
        private final long second;
        private final long third;
        private final long fourth;
        /**
         * Not read from the stream; it stays null until setLabel is called, and it is the only
         * mutable field.
         */
        private String label;

        public TimedValue(AgentEvent in) throws IOException {
            this.first = in.readTimestamp();
            this.second = in.readLong();
            this.third = in.readLong();
            this.fourth = in.readLong();
        }

        public long getFirst() {
            return first;
        }

        public long getSecond() {
            return second;
        }

        public long getThird() {
            return third;
        }

        public long getFourth() {
            return fourth;
        }

        public String getLabel() {
            return label;
        }

        public void setLabel(String label) {
            this.label = label;
        }
    }

}
