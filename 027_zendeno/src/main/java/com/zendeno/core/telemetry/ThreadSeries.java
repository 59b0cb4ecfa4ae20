/*
 * Keeps one thread's state changes as a sample series tied to a ThreadSnapshot: setThread appends
 * the snapshot's states, acceptSample drops repeats and everything from the DEAD state on while
 * reading, and findIndex locates a time.
 */
package com.zendeno.core.telemetry;

import com.zendeno.core.data.ThreadSnapshot;
import com.zendeno.core.data.ThreadStatus;

import java.io.DataOutput;
import java.io.IOException;

public class ThreadSeries extends NamedSeries {

    private ThreadSnapshot thread;
    private boolean closed;

    public ThreadSeries(ThreadSnapshot info) {
        super(info.getThreadName());
        setThread(info);
    }

    public ThreadSeries(Long threadId) {
        this(new ThreadSnapshot(threadId, "unknown"));
    }

    public void writeData(DataOutput out) throws IOException {
        out.writeLong(thread.getThreadId());
        super.writeData(out);
    }

    /**
     * The DEAD sample is dropped but closes the series for good and sets the thread's end time,
     * scaled by 10000 as in the stream.
     */
    protected boolean acceptSample(int value, int last, int time) {
        if (closed) {
            return false;
        }
        if (value == ThreadStatus.DEAD.getId()) {
            closed = true;
            thread.setThreadEndTime(time * 10000L);
            return false;
        } else {
            return value != last;
        }
    }

    public synchronized void setThread(ThreadSnapshot info) {
        thread = info;
        setName(thread.getThreadName());
        int values[] = info.getStates();
        int times[] = info.getStateTimes();
        int offset = 0;
        SampleBuffer buffer = getBuffer();
        int size = buffer.getSize();
        // A first incoming state equal to the last stored one is skipped; stored last 2 and
        // incoming {2, 3} append only 3.
        if (size > 0 && values.length > 0 && buffer.getValues()[size - 1] == values[0]) {
            offset = 1;
        }
        appendSamples(values, times, offset);
    }

    public ThreadSnapshot getThread() {
        return thread;
    }

    /**
     * Keeps one state of the pair instead of mixing them: the first when no third time follows or
     * it is 0, else whichever lasted longer; times 0, 100, 150 keep values[idx], since 100 > 50.
     */
    protected int mergePoint(int idx, int[] values, int[] times) {
        if (idx > times.length - 3 || times[idx + 2] == 0) {
            return values[idx];
        }
        if (times[idx + 1] - times[idx] > times[idx + 2] - times[idx + 1]) {
            return values[idx];
        }
        return values[idx + 1];
    }

    /**
     * Returns the last sample at or before time, clamped to 0..size; times {0, 10, 20} and time 15
     * give -3 from binarySearch, then 1.
     */
    public int findIndex(int time, int sampleTimes[], int size) {
        int idx = binarySearch(sampleTimes, time, size);
        if (idx < 0) {
            idx = -idx - 2;
        }
        return Math.min(Math.max(0, idx), size);
    }
}
