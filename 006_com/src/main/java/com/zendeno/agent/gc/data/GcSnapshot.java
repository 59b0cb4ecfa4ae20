package com.zendeno.agent.gc.data;

import java.io.DataOutput;
import java.io.IOException;
import java.util.List;

/**
 * The garbage collections recorded up to one point in time, written to the frontend as a
 * true-prefixed list of records ended by false.
 */
public class GcSnapshot {
    private final List<Record> records;

    public GcSnapshot(List<Record> records) {
        this.records = records;
    }

    public boolean isEmpty() {
        return records.isEmpty();
    }

    public void write(DataOutput out) throws IOException {
        for (Record record : records) {
            out.writeBoolean(true);
            record.write(out);
        }
        out.writeBoolean(false);
    }

    /**
     * One collection: the collector and its action and cause, the start time on the agent's
     * timeline in microseconds, the duration in microseconds and the heap used before and after.
     */
    public static class Record {
        private final String collector;
        private final String action;
        private final String cause;
        private final long startTime;
        private final long duration;
        private final long usedBefore;
        private final long usedAfter;

        public Record(String collector, String action, String cause, long startTime, long duration, long usedBefore, long usedAfter) {
            this.collector = collector;
            this.action = action;
            this.cause = cause;
            this.startTime = startTime;
            this.duration = duration;
            this.usedBefore = usedBefore;
            this.usedAfter = usedAfter;
        }

        public void write(DataOutput out) throws IOException {
            out.writeUTF(collector);
            out.writeUTF(action);
            out.writeUTF(cause);
            out.writeLong(startTime);
            out.writeLong(duration);
            out.writeLong(usedBefore);
            out.writeLong(usedAfter);
        }
    }
}
