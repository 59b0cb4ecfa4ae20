package com.zendeno.core.snapshot;

import com.zendeno.agent.util.collections.primitives.MethodIdMap;
import com.zendeno.core.client.ProfilerLoader;
import com.zendeno.core.client.ProfilingTask;
import com.zendeno.core.comm.responses.FilterCriteria;
import com.zendeno.core.profile.GcSnapshot;

import java.io.File;

/**
 * The reply to the load request of a snapshot loader: it stands for the loaded snapshot, tells
 * which data the snapshot holds and whether loading is complete.
 */
public class SnapshotReader extends ProfilingData {

    /**
     * Which data the loaded snapshot holds; null parts are unknown.
     */
    public static class RecordedState {
        private final FilterCriteria.AvailabilityDto availability;

        public RecordedState(FilterCriteria.AvailabilityDto availability) {
            this.availability = availability;
        }

        public FilterCriteria.AvailabilityDto getAvailability() {
            return availability;
        }
    }

    private final GcSnapshot store;
    private final ProfilingTask task;
    private final ProfilerLoader loader;
    private RecordedState recordedState = new RecordedState(null);
    // The heap dump part of a snapshot the agent's loader streams: its range in the dump file and
    // whether the file is a temporary one; a reply made in this process carries none.
    private long heapDumpSize;
    private long dumpLength;
    private boolean dump;

    public SnapshotReader(GcSnapshot store, ProfilingTask task, ProfilerLoader loader) {
        this.store = store;
        this.task = task;
        this.loader = loader;
    }

    @Override
    public boolean isRequest() {
        return false;
    }

    @Override
    public boolean expectsResponse() {
        return false;
    }

    /**
     * The protocol version of the loaded data, as the loader read it.
     */
    public int getVersion() {
        return loader.getVersion();
    }

    /**
     * A snapshot loaded in this process keeps its method ids: there is no map of the agent's ids.
     */
    public MethodIdMap getReverseTimeMap() {
        return null;
    }

    public RecordedState getRecordedState() {
        return recordedState;
    }

    public void setFlags(FilterCriteria.AvailabilityDto availability) {
        this.recordedState = new RecordedState(availability);
    }

    /**
     * Whether loading has ended: this reply is made in this process once the loader has read the
     * whole file, so it has.
     */
    public boolean hasLoadError() {
        return true;
    }

    public File getDumpFile() {
        return getFile();
    }

    public long getHeapDumpSize() {
        return heapDumpSize;
    }

    public long getDumpLength() {
        return dumpLength;
    }

    public boolean hasDump() {
        return dump;
    }

    /**
     * The heap dump could not be turned into an analysis; the failure refers to the given file.
     */
    public void setLoadError(Throwable error, File file) {
        this.error = error;
        this.failed = true;
        this.file = file;
    }
}
