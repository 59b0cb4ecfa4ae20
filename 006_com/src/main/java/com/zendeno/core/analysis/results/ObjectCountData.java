package com.zendeno.core.analysis.results;

import com.zendeno.core.model.ClassData;
import com.zendeno.core.snapshot.ProfilingData;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * The object counts of a recording (the jdk.ObjectCount event): one dump per GC that counted the
 * live objects, each with the instance count and shallow size of every class.
 */
public class ObjectCountData extends ProfilingData {

    private final List<ObjectCountDump> dumps;

    public ObjectCountData(List<ObjectCountDump> dumps) {
        this.dumps = dumps;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    public List<ObjectCountDump> getDumps() {
        return dumps;
    }

    /**
     * The class entries of all dumps.
     */
    public Collection<ClassData> getEntries() {
        List<ClassData> entries = new ArrayList<>();
        for (ObjectCountDump dump : dumps) {
            entries.addAll(dump.getEntries());
        }
        return entries;
    }

    /**
     * The counts of one dump, taken timeNanos after the recording start.
     */
    public static class ObjectCountDump {
        private final long timeNanos;
        private final List<ClassData> entries;

        public ObjectCountDump(long timeNanos, List<ClassData> entries) {
            this.timeNanos = timeNanos;
            this.entries = entries;
        }

        public long getTimeNanos() {
            return timeNanos;
        }

        public List<ClassData> getEntries() {
            return entries;
        }
    }
}
