/*
 * Loads a snapshot file and turns the asynchronous session behind it into blocking calls. The
 * static load methods check the file and build the Snapshot; openSnapshot then creates the session
 * and waits until loading completes. Commands go through execute, which resets a one-shot
 * CountDownLatch, sends the command and waits. comEventRaised, called with session events, records
 * the result or the failure and releases the latch. The methods that load classes, threads,
 * telemetry and probe telemetry each run their command once, guarded by a flag, and feed the
 * results into the shared SessionWriter data model.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.probe.ProbeDescription;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import com.zendeno.agent.serialization.ProfileSerializable;
import com.zendeno.agent.util.lists.IntList;
import com.zendeno.agent.util.maps.LongHashMap;
import com.zendeno.agent.util.maps.LongMap;
import com.zendeno.core.Messages;
import com.zendeno.core.config.CapabilityInfo;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.DebugFlags;
import com.zendeno.core.backend.SessionFactory;
import com.zendeno.core.backend.SnapshotOptions;
import com.zendeno.core.analysis.SnapshotTask;
import com.zendeno.core.data.ClassRegistry;
import com.zendeno.core.heap2.FrameLocation2;
import com.zendeno.core.data.FrontendDataReader;
import com.zendeno.core.data.MethodDescRegistry;
import com.zendeno.core.data.ProbeDescriptionsResponse;
import com.zendeno.core.data.ProbeTelemetry;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.data.SeriesWriter;
import com.zendeno.core.data.ThreadDescriptionsResponse;
import com.zendeno.core.model.events.AgentComEvent;
import com.zendeno.core.backend.events.AgentComListener;
import com.zendeno.core.model.events.DataEvent;
import com.zendeno.core.backend.events.ProgressInfo;
import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.messages.RecordingType;
import com.zendeno.core.b.connection.Session;
import com.zendeno.core.config.LoadMode;
import com.zendeno.core.heap2.ClassFilterLevel;
import com.zendeno.core.heap2.ThreadRecord;
import com.zendeno.core.model.SessionWriter;
import com.zendeno.core.model.SnapshotContext;
import com.zendeno.core.model.TelemetryGroup;
import com.zendeno.core.model.TelemetryLine;
import com.zendeno.core.model.ThreadEntry;
import com.zendeno.core.stats.ProbeTelemetryStatistics;
import com.zendeno.core.model.stats.StatisticsTracker;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;

public class Snapshot implements AgentComListener, Session, SnapshotContext {
    public static Snapshot load(File inputFile, String jep) throws SnapshotException {
        // Uses default options, non-local loading, LoadMode.NONE, and no telemetry index or
        // progress listener.
        return loadWithOptions(inputFile, new SnapshotOptions(), false, LoadMode.NONE, null, jep, null);
    }

    public static Snapshot loadWithOptions(
        File inputFile, SnapshotOptions options, boolean local, LoadMode loadMode, File telemetryIndexInFile, String jep, ProgressListener progressListener
    ) throws SnapshotException {
        // The file check happens before any session is created, so a rejected file raises
        // SnapshotException without opening anything.
        if (!SnapshotTask.isLoadableSnapshot(inputFile)) {
            throw new SnapshotException(Messages.get("snapshot.corrupted.alert", "The snapshot file\n\n{0}\n\nis corrupted.").format(inputFile.getPath()));
        }

        Snapshot snapshot = new Snapshot(inputFile, loadMode, telemetryIndexInFile, progressListener);
        // Blocks until loading completes or fails; local is passed on as openSnapshot's
        // feasibilityOnly argument.
        snapshot.openSnapshot(options, jep, local);
        return snapshot;
    }

    private final LoadMode mode;
    private final File indexFile;
    private File snapshotFile;
    private DebugFlags session;
    private SessionWriter dataModel;
    /**
     * One-shot latch that is replaced before each request; the caller waits on it, and handleData
     * or an unrecoverable error counts it down.
     */
    private CountDownLatch completionLatch;
    /**
     * These fields are volatile so that the waiting caller sees the values written by the event
     * callbacks.
     */
    private volatile boolean failed = false;
    private volatile boolean partial = false;
    /**
     * Each of these flags makes its load method send its command only once.
     */
    private boolean threadsLoaded = false;
    private boolean classesLoaded = false;
    private boolean telemetryLoaded = false;
    private boolean probesLoaded = false;
    private ProgressListener progressListener;
    private FrontendDataReader.TelemetryInfo telemetryInfo;
    private volatile ProfilingData lastResult;
    private volatile CommandType currentCommand;

    private Snapshot(File file, LoadMode mode, File indexFile, ProgressListener progressListener) {
        this.snapshotFile = file;
        this.mode = mode;
        this.indexFile = indexFile;
        this.progressListener = progressListener;
        // The data model receives this snapshot; the session itself is not created until
        // openSnapshot runs.
        this.dataModel = new SessionWriter(null, this);
    }

    public ClassFilterLevel getSummary() {
        // session is only set in openSnapshot, so delegating getters like this one need the
        // snapshot to be opened first; the static load methods do this before they return.
        return this.session.getSummary();
    }

    public File getFile() {
        return this.snapshotFile;
    }

    public SessionWriter getDataModel() {
        return this.dataModel;
    }

    @Override
    public CapabilityInfo getCapabilityInfo() {
        return this.session.getCapabilityInfo();
    }

    @Override
    public ClassRegistry getClassRegistry() {
        return this.session.getClassRegistry();
    }

    @Override
    public MethodDescRegistry getStore() {
        return this.session.getStore();
    }

    public Map<Integer, String> getStringTable() {
        return this.session.getStringTable();
    }

    public Collection<ProbeDescription> getProbes() {
        return this.session.getProbes().values();
    }

    public ProbeDescription findProbe(String name) {
        return this.session.getProbes().get(name);
    }

    public List<SeriesWriter.Series> getTelemetries() {
        // Unlike applyTelemetry, this runs the telemetry command on every call and then returns
        // the series held by the session.
        this.execute(CommandType.TELEMETRY_DATA, null);
        return this.session.getTelemetries();
    }

    public void abort() {
        try {
            // An I/O failure or interruption while aborting is printed, not rethrown.
            this.session.abort(true);
        } catch (IOException | InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    private void openSnapshot(SnapshotOptions options, String jep, boolean feasibilityOnly) throws SnapshotException {
        this.session = SessionFactory.createSession(
            this, feasibilityOnly, this.snapshotFile, options, this.dataModel, null, jep, false, this.mode, this.indexFile
        );
        // A null session from SessionFactory is reported as an invalid file format.
        if (this.session == null) {
            throw new SnapshotException(Messages.get("snapshot.wrong.file.format.alert", "The file + \n\n{0}\n\ndoes not have a valid snapshot file format.").format(this.snapshotFile.getPath()));
        } else {
            // The latch is reset before load starts so that the completion event counts down the
            // new latch; awaitLatch then blocks until handleData or an unrecoverable error
            // releases it.
            this.resetLatch();
            this.session.load();
            this.awaitLatch();
            if (this.failed) {
                throw new SnapshotException(
                    Messages.get("snapshot.not.loaded.alert", "The snapshot file\n\n{0}\n\ncould not be loaded.").format(this.snapshotFile.getPath())
                );
            }
        }
    }

    public void loadClasses() {
        if (!this.classesLoaded) {
            this.execute(CommandType.GET_CLASSES, null);
            // The command's result is not kept here; classesLoaded only stops a second request.
            this.classesLoaded = true;
        }
    }

    public void loadThreads() {
        if (!this.threadsLoaded) {
            // threadsLoaded is set by mergeThreads, not by this method.
            ThreadDescriptionsResponse resp = (ThreadDescriptionsResponse) this.execute(CommandType.THREAD_DESCRIPTIONS, null);
            this.mergeThreads(resp);
        }
    }

    private void mergeThreads(ThreadDescriptionsResponse resp) {
        if (!this.threadsLoaded) {
            List<ThreadEntry> threads = this.dataModel.getThreadEntries();
            // Indexes the existing entries by thread id; entries without a ThreadRecord are left
            // out and cannot be matched.
            LongMap<ThreadEntry> map = new LongHashMap<>();

            for (ThreadEntry threadEntry : threads) {
                ThreadRecord record = threadEntry.getRecord();
                if (record != null) {
                    map.put(record.getThreadId(), threadEntry);
                }
            }

            // Known threads are updated in place and new ones are appended to the model's list and
            // indexed, so a repeated id in the response updates the entry added for its first
            // occurrence.
            for (ThreadRecord td : resp.getThreads()) {
                long id = td.getThreadId();
                ThreadEntry threadEntry = map.get(id);
                if (threadEntry != null) {
                    threadEntry.update(td);
                } else {
                    threadEntry = new ThreadEntry(td);
                    threads.add(threadEntry);
                    map.put(id, threadEntry);
                }
            }

            this.threadsLoaded = true;
        }
    }

    public void applyTelemetry() {
        if (!this.telemetryLoaded) {
            // The command result must be a SeriesWriter; it is wrapped in a single DataEvent that
            // every tracker receives, in array order.
            SeriesWriter seriesWriter = (SeriesWriter) this.execute(CommandType.TELEMETRY_DATA, null);
            StatisticsTracker[] trackers = this.dataModel.getTrackers();
            DataEvent dataEvent = new DataEvent(this, seriesWriter);

            for (StatisticsTracker tracker : trackers) {
                tracker.accept(dataEvent);
            }

            this.telemetryLoaded = true;
        }
    }

    public void applyProbeTelemetry() {
        if (!this.probesLoaded) {
            // Probe descriptions are requested first, then the telemetry data that findTelemetry
            // searches by probe name.
            this.execute(CommandType.GET_PROBE_DESCRIPTIONS, null);
            ProbeTelemetry telemetry = (ProbeTelemetry) this.execute(CommandType.GET_PROBE_TELEMETRIES_DATA, null);

            for (ProbeDescription probe : this.getProbes()) {
                String probeName = probe.getName();
                TelemetryGroup group = this.dataModel.getTelemetryGroup(probeName, probe);
                ProbeTelemetry.SingleProbeData data = this.findTelemetry(probeName, telemetry);
                if (data != null) {
                    List<ProbeTelemetryStatistics> statistics = group.getStatistics();
                    // Statistics are built from the probe's descriptors only when the group has
                    // none, so a group that is already filled keeps its statistics.
                    if (statistics.isEmpty()) {
                        List<TelemetryDescriptor> telemetries = this.telemetriesOf(probe);
                        this.splitTelemetries(statistics, telemetries);
                    }

                    // the recorded indices are relative to the start time
                    int startOffset = (int)(this.getStartTime() / 10000L);
                    int[] indices = data.getIndexData().getValues();
                    // Shifts the array returned by getValues in place. Example: a start time of
                    // 50000 gives startOffset 5, so recorded index 3 becomes 8.
                    Arrays.setAll(indices, i -> indices[i] + startOffset);
                    int dataIndex = 0;

                    for (ProbeTelemetryStatistics statistic : statistics) {
                        LinkedHashMap<Integer, TelemetryLine> lines = statistic.getLines();
                        IntList[] allDataValues = data.getData();
                        int mapSize = lines.size();

                        for (int i = 0; i < mapSize; ++i) {
                            IntList dataList = allDataValues[dataIndex + i];
                            TelemetryLine line = lines.get(i);
                            // The total line of each statistic is not updated from the data.
                            if (line != statistic.getTotalLine()) {
                                int[] values = dataList.getValues();
                                line.update(values, indices, data.getStartIndex());
                                --mapSize;
                            }
                        }

                        dataIndex += mapSize;
                    }
                }
            }

            this.probesLoaded = true;
        }
    }

    @Override
    public FrameLocation2 getBuffer() {
        return this.session.getBuffer();
    }

    private List<TelemetryDescriptor> telemetriesOf(ProbeDescription probe) {
        return probe.getTelemetries();
    }

    private void splitTelemetries(List<ProbeTelemetryStatistics> statistics, List<TelemetryDescriptor> telemetries) {
        // Descriptors of type 0 open a new group and set its stacked flag but are not added to it;
        // the descriptors that follow join that group. Descriptors before the first type-0 one
        // each get a non-stacked group of their own. Example: types 1, 0, 1, 1, 0 give a group
        // holding the first descriptor, a group of the third and fourth stacked per the second,
        // and an empty group stacked per the last.
        List<TelemetryDescriptor> pending = null;
        boolean stack = false;

        for (TelemetryDescriptor telemetry : telemetries) {
            if (telemetry.getType() == 0) {
                this.flushTelemetries(pending, statistics, stack);
                pending = new ArrayList<>();
                stack = telemetry.isStacked();
            } else if (pending != null) {
                pending.add(telemetry);
            } else {
                this.addTelemetryGroup(statistics, Collections.singletonList(telemetry), false);
            }
        }

        // Closes the last open group, which is empty if a type-0 descriptor came last.
        this.flushTelemetries(pending, statistics, stack);
    }

    private void flushTelemetries(List<TelemetryDescriptor> pending, List<ProbeTelemetryStatistics> statistics, boolean stack) {
        if (pending != null) {
            this.addTelemetryGroup(statistics, pending, stack);
        }
    }

    private void addTelemetryGroup(List<ProbeTelemetryStatistics> statistics, List<TelemetryDescriptor> pending, boolean stack) {
        // An empty group is never a histogram; otherwise the first descriptor decides for the
        // whole group.
        boolean histogram = !pending.isEmpty() && pending.getFirst().isHistogram();
        statistics.add(new ProbeTelemetryStatistics(pending, stack, histogram, this.getAgent()));
    }

    private ProbeTelemetry.SingleProbeData findTelemetry(String name, ProbeTelemetry telemetry) {
        // Linear search in which the first entry with the exact name wins; the result is null when
        // none matches.
        for (ProbeTelemetry.SingleProbeData data : telemetry.getData()) {
            if (data.getName().equals(name)) {
                return data;
            }
        }

        return null;
    }

    @Override
    public ProfilingData execute(CommandType type, ProfileSerializable arg) {
        // Cleared first so that a command completed by a load reply returns null rather than an
        // earlier result.
        this.lastResult = null;
        // handleData uses currentCommand to tell replies to this command from unsolicited
        // responses.
        this.currentCommand = type;
        // Reset before sending so that a fast reply releases this latch, not a previous one.
        this.resetLatch();
        this.session.execute(type, arg);
        this.awaitLatch();
        if (this.failed) {
            throw new RuntimeException("an error occurred during execution of command " + type.getName());
        } else {
            return this.lastResult;
        }
    }

    public long getStartTime() {
        return this.session.getStartTime();
    }

    public long getEndTime() {
        return this.session.getEndTime();
    }

    private void resetLatch() {
        this.completionLatch = new CountDownLatch(1);
    }

    private void awaitLatch() {
        try {
            // An interrupt is printed and ends the wait early, so the caller goes on without the
            // command having completed.
            this.completionLatch.await();
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void comEventRaised(AgentComEvent evt) {
        // Progress events never release the latch. Only DATA_AVAILABLE, through handleData, and
        // UNRECOVERABLE_ERROR can release it, and other event types are ignored.
        switch (evt.getType()) {
            case DATA_AVAILABLE:
                this.handleData(evt);
                break;
            case PROGRESS_INFO:
                this.handleProgress(evt);
                break;
            case UNRECOVERABLE_ERROR:
                this.failed = true;
                this.completionLatch.countDown();
        }
    }

    private void handleData(AgentComEvent evt) {
        ProfilingData data = evt.getData();
        // Probe descriptions that arrive while another command is running are dropped and do not
        // release the latch.
        if (this.currentCommand != CommandType.GET_PROBE_DESCRIPTIONS && data instanceof ProbeDescriptionsResponse) {
            return;
        }

        // Thread descriptions that arrive outside THREAD_DESCRIPTIONS are merged into the model at
        // once, without releasing the latch.
        if (this.currentCommand != CommandType.THREAD_DESCRIPTIONS && data instanceof ThreadDescriptionsResponse) {
            ThreadDescriptionsResponse resp = (ThreadDescriptionsResponse)data;
            this.mergeThreads(resp);
            return;
        }

        // Load replies append their records to the data model and set the telemetry header, the
        // partial flag and the failure state; they leave lastResult null.
        if (data instanceof FrontendDataReader reader) {
            List dataList = reader.getDataList();
            this.dataModel.getRecords().addAll(dataList);
            this.telemetryInfo = reader.getTelemetryInfo();
            this.partial = reader.isPartial();
            this.failed = data.isFailed();
        } else {
            // Any other data is the reply to the current command and becomes execute's return
            // value.
            this.lastResult = data;
        }

        this.completionLatch.countDown();
    }

    private void handleProgress(AgentComEvent evt) {
        if (this.progressListener != null) {
            ProgressInfo progress = evt.getProgress();
            if (progress != null) {
                this.progressListener.progressAvailable(progress);
            }
        }
    }

    @Override
    public boolean isAvailable() {
        return this.session.isAvailable();
    }

    public boolean isPartial() {
        return this.partial;
    }

    @Override
    public DebugFlags getAgent() {
        // Returns the session, which addTelemetryGroup passes to each ProbeTelemetryStatistics it
        // creates.
        return this.session;
    }

    public FrontendDataReader.TelemetryInfo getTelemetryHeader() {
        return this.telemetryInfo;
    }

    public RecordingType getRawData() {
        return this.session.getRawData();
    }
}
