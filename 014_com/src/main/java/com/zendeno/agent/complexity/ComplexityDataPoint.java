/*
 * One point of a method's report: a key (a script result, or the start of a merged range), the
 * summed time in microseconds and the number of calls. snapshot builds points from Buckets, and
 * they are streamed as long, long, int.
 */
package com.zendeno.agent.complexity;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

public class ComplexityDataPoint {
    long timestamp;
    long total;
    int count;

    ComplexityDataPoint(long timestamp) {
        this.timestamp = timestamp;
    }

    ComplexityDataPoint(long timestamp, ComplexityConfiguration.Bucket bucket) {
        this.timestamp = timestamp;
        // Nanoseconds are divided down to microseconds, e.g. 2,500,000 ns becomes 2500.
        this.total = bucket.total / 1000L;
        this.count = bucket.count;
    }

    /**
     * The version argument is not used; the field order matches write.
     */
    ComplexityDataPoint(DataInput input, int version) throws IOException {
        timestamp = input.readLong();
        total = input.readLong();
        count = input.readInt();
    }

    public long getTimestamp() {
        return timestamp;
    }

    public int getCount() {
        return count;
    }

    public long getTotal() {
        return total;
    }

    void accumulate(ComplexityConfiguration.Bucket b) {
        count += b.count;
        // Each bucket is truncated before adding, so two buckets of 999 ns each add 0, not 1.
        total += b.total / 1000L;
    }

    void write(DataOutput output) throws IOException {
        output.writeLong(timestamp);
        output.writeLong(total);
        output.writeInt(count);
    }

    @Override
    public String toString() {
        final StringBuilder sb = new StringBuilder();
        sb.append(timestamp).append(": ").append(total).append(" / ").append(count);
        return sb.toString();
    }
}
