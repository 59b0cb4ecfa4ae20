package com.zendeno.core.data;

import com.zendeno.agent.io.DataReader;
import com.zendeno.core.heap2.ThreadRecord;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * The agent's thread records: the threads that were seen, with their names, groups and times.
 */
public class ThreadDescriptionsResponse extends ProfilingData {

    private List<ThreadRecord> threads;

    public ThreadDescriptionsResponse() {
        this(new ArrayList<>());
    }

    public ThreadDescriptionsResponse(List<ThreadRecord> threads) {
        this.threads = threads;
    }

    @Override
    public boolean hasResult() {
        return true;
    }

    /**
     * The thread times are shifted after the records arrive.
     */
    @Override
    public boolean isReadOnly() {
        return false;
    }

    public List<ThreadRecord> getThreads() {
        return threads;
    }

    /**
     * The agent counts thread times from the VM start; shifting makes them relative to the given
     * start time.
     */
    public void shiftVmStartTime(long vmStartTime) {
        for (ThreadRecord thread : threads) {
            thread.shiftTimes(vmStartTime);
        }
    }

    /**
     * A count, then that many thread records.
     */
    @Override
    public void read(DataReader reader, int version) throws IOException {
        int count = reader.readInt();
        threads = new ArrayList<>(Math.max(count, 0));
        for (int i = 0; i < count; i++) {
            ThreadRecord thread = new ThreadRecord();
            thread.read(reader, version);
            threads.add(thread);
        }
    }
}
