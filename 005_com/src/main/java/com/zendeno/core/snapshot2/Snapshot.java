/*
 * Opens a snapshot file through a client session and serves its data to callers one command at a
 * time. execute records the command, swaps in a fresh one-count latch, sends the command and
 * waits. onEvent releases the latch when a reply or an unrecoverable error comes in. The load
 * methods fetch classes, threads, telemetry and probe telemetry at most once each, guarded by
 * flags, and merge the results into the shared GcSnapshot store. getContents builds and caches a
 * description of the file by format. Instances come only from open, since init creates the session
 * that nearly every method delegates to.
 */
package com.zendeno.core.snapshot2;

import com.zendeno.agent.io.ObjectReadable;
import com.zendeno.agent.probe.FrontendProbeMetaData;
import com.zendeno.agent.probe.structures.TelemetryDescriptor;
import it.unimi.dsi.fastutil.ints.IntArrayList;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.client.ClientBase;
import com.zendeno.core.client.ProfilerLoader;
import com.zendeno.core.comm.responses.FilterCriteria;
import com.zendeno.core.comm.responses.MethodMappingProvider;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.data.snapshot.JfrRecording;
import com.zendeno.core.data.snapshot.PhdSnapshot;
import com.zendeno.core.data.snapshot.ProfileSnapshot;
import com.zendeno.core.jfr.JfrMetadata;
import com.zendeno.core.config.CapabilityInfo;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.SessionFactory;
import com.zendeno.core.base.TraceOptions;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.client.ProfilingTask;
import com.zendeno.core.snapshot.ClassDescRegistry;
import com.zendeno.core.snapshot.MethodDescStore;
import com.zendeno.core.snapshot.ProbeConfigData;
import com.zendeno.core.snapshot.ProbeTelemetryData;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.snapshot.TelemetryData;
import com.zendeno.core.snapshot.ThreadData;
import com.zendeno.core.snapshot.ValueLookup;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.events.AgentConfig;
import com.zendeno.core.model.events.ProgressListener;
import com.zendeno.core.events.DataEvent;
import com.zendeno.core.model.events.ProgressInfo;
import com.zendeno.core.connection.Session2;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.model.FilterLevel;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.profile.MetaData;
import com.zendeno.core.model.ModelListener;
import com.zendeno.core.profile.ObjectRecord;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.d.telemetry.MetricSeries;
import com.zendeno.core.d.telemetry.ProbeTelemetry;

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

/**
 * Loads a snapshot file through an agent session and turns each asynchronous command into a
 * blocking call. The caller blocks on a one-shot latch until onEvent delivers data or an
 * error.
 */
public class Snapshot implements AgentConfig, Session2, ModelListener {
    /**
     * Once set, the matching load method returns at once. threadsLoaded is set inside
     * applyThreadDescriptions, not in loadThreads.
     */
    private boolean threadsLoaded = false;
    private boolean classesLoaded = false;
    private boolean telemetryLoaded = false;
    private boolean probesLoaded = false;
    private final ObfuscatorType loadMode;
    private final File auxFile;
    private ProgressListener progressListener;
    /**
     * Filled from the SnapshotReader reply; null until the initial load reply arrives.
     */
    private SnapshotReader.RecordedState telemetryInfo;

    public static Snapshot open(File file, String sessionArgument) throws SnapshotException {
        return open(file, new TraceOptions(), false, ObfuscatorType.NONE, null, sessionArgument, null);
    }

    public static Snapshot open(final File file, final TraceOptions options, final boolean logging, ObfuscatorType loadMode,
                                File auxFile, final String sessionArgument, final ProgressListener progressListener) throws SnapshotException {
        // Files refused here never get a session.
        if (!ProfilingTask.acceptsFile(file)) {
            throw new SnapshotException(CoreMessages.buildText("snapshot.corrupted.alert", "The snapshot file\n\n{0}\n\nis corrupted.").format(file.getPath()));
        } else {
            final Snapshot snapshot = new Snapshot(file, loadMode, auxFile, progressListener);
            // Blocks until the initial load reply or an error arrives.
            snapshot.init(options, sessionArgument, logging);
            return snapshot;
        }
    }

    private File file;
    private ClientBase session;
    private GcSnapshot store;
    private CountDownLatch latch;
    /**
     * Volatile because onEvent writes these, and the thread waiting on the latch must see them.
     */
    private volatile boolean failed = false;
    private volatile boolean finished = false;
    private volatile ProfilingData result;
    private volatile CommandType currentCommand;

    private Snapshot(File file, ObfuscatorType loadMode, File auxFile, ProgressListener progressListener) {
        this.file = file;
        this.loadMode = loadMode;
        this.auxFile = auxFile;
        this.progressListener = progressListener;
        // Built before the session exists, because init hands this store to SessionFactory.
        store = new GcSnapshot(null, this);
    }

    public FilterLevel getSnapshotInfo() {
        return session.getSettings();
    }

    public File getFile() {
        return file;
    }

    public GcSnapshot getStore() {
        return store;
    }

    @Override
    public CapabilityInfo getCapabilityInfo() {
        return session.getCapabilityInfo();
    }

    @Override
    public ClassDescRegistry getObjectStore() {
        return session.classRegistry();
    }

    @Override
    public MethodDescStore getClassRegistry() {
        return session.methodStore();
    }

    public Map<Integer, String> getNameMap() {
        return session.getThreadNames();
    }

    public Collection<FrontendProbeMetaData> getProbes() {
        return session.getProbes().values();
    }

    public FrontendProbeMetaData findProbe(final String probeName) {
        return session.getProbes().get(probeName);
    }

    public List<TelemetryData.AdditionalInfo> getTelemetryEvents() {
        // Runs the command on every call, ignoring telemetryLoaded, and discards its reply; the
        // events are read back from the session.
        execute(CommandType.TELEMETRY_DATA, null);
        return session.getTelemetryEvents();
    }

    public void close() {
        try {
            // Shutdown failures are printed, not rethrown.
            session.shutdown(true);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    private void init(final TraceOptions options, String sessionArgument, final boolean logging) throws SnapshotException {
        session = SessionFactory.openSnapshot(this, logging, file, options, store, null, sessionArgument, false, loadMode, auxFile);
        // A null session means the file format was not recognized.
        if (session == null) {
            throw new SnapshotException(CoreMessages.buildText("snapshot.wrong.file.format.alert", "The file + \n\n{0}\n\ndoes not have a valid snapshot file format.").format(file.getPath()));
        } else {
            // The latch is replaced before loading starts, so an early reply releases this latch
            // and not an old one.
            resetLatch();
            session.startLoading();
            awaitLatch();
            // failed comes either from an unrecoverable error or from the SnapshotReader reply.
            if (failed) {
                throw new SnapshotException(CoreMessages.buildText("snapshot.not.loaded.alert", "The snapshot file\n\n{0}\n\ncould not be loaded.").format(file.getPath()));
            }
        }
    }

    public void loadClasses() {
        if (classesLoaded)
            return;
        execute(CommandType.GET_CLASSES, null);
        // Set only after execute returns. A failed command throws first and leaves the flag false,
        // so a later call tries again.
        classesLoaded = true;
    }

    public void loadThreads() {
        if (threadsLoaded)
            return;
        ThreadData data = (ThreadData) execute(CommandType.THREAD_DESCRIPTIONS, null);
        applyThreadDescriptions(data);
    }

    private void applyThreadDescriptions(ThreadData data) {
        // Guarded here too, because thread data can also arrive unsolicited through handleData.
        if (threadsLoaded)
            return;

        addThreadInfo(data.getThreadDumps());

        List list = store.getThreads();
        // A record with the same thread id is updated in place; otherwise a new record is
        // appended.
        for (ThreadRecord thread : data.getThreads()) {
            long id = thread.getThreadId();
            ObjectRecord record = store.findThread(id);
            if (record != null) {
                record.setValue(thread);
            } else {
                list.add(new ObjectRecord(thread));
            }
        }
        threadsLoaded = true;
    }

    public void loadTelemetry() {
        if (telemetryLoaded)
            return;
        TelemetryData data = (TelemetryData) execute(CommandType.TELEMETRY_DATA, null);
        MetricSeries[] metrics = store.getFeeds();
        DataEvent ev = new DataEvent
                (this, data);
        for (MetricSeries metric : metrics) {
            // Every metric feed receives the same event built on this reply.
            metric.profilingDataAvailable(ev);
        }
        addThreadInfo(data.getThreadDumps());
        telemetryLoaded = true;
    }

    private void addThreadInfo(TimelineMarker[] threadInfos) {
        // Appends without removing duplicates, so thread dumps from both thread and telemetry
        // loads are all kept.
        store.getRecords().addAll(Arrays.asList(threadInfos));
    }

    public void loadProbeTelemetry() {
        if (probesLoaded)
            return;
        // Run first so that getProbes sees the probe descriptions; its reply is not used here.
        execute(CommandType.GET_PROBE_DESCRIPTIONS, null);

        ProbeTelemetryData data = (ProbeTelemetryData) execute(CommandType.GET_PROBE_TELEMETRIES_DATA, null);

        for (FrontendProbeMetaData probeConfig : getProbes()) {
            String name = probeConfig.getName();
            MetaData metaData = store.getOrCreateProbe(name, probeConfig);
            ProbeTelemetryData.SingleProbeData group = findTelemetryGroup(name, data);
            if (group != null) {
                List<ProbeTelemetry> groups = metaData.getNamedItems();
                // Groups are built only once per probe, the first time its list is empty.
                if (groups.isEmpty()) {
                    List<TelemetryDescriptor> telemetries = telemetriesOf(probeConfig);
                    assignTelemetries(groups, telemetries);
                }

                long time = getCurrentTime();
                // The current time divided by 10000 gives the offset. A time of 25000 shifts every
                // index by 2.
                int startIndex = (int) (time / 10000);
                int[] indices = group.getIndices().toIntArray();
                Arrays.setAll(indices, i -> indices[i] + startIndex);

                int index = 0;
                // Buckets in group.getData() follow one another across the telemetries; index
                // marks where the current telemetry's buckets begin.
                for (ProbeTelemetry telemetry : groups) {
                    LinkedHashMap<Integer, SessionSeries> telemetryMap = telemetry.getEntries();
                    IntArrayList[] buckets = group.getData();
                    int numSeries = telemetryMap.size();
                    for (int i = 0; i < numSeries; i++) {
                        IntArrayList bucket = buckets[index + i];
                        SessionSeries series = telemetryMap.get(i);
                        // The total series gets no bucket data of its own.
                        if (series != telemetry.getTotalSeries()) {
                            series.add(bucket.toIntArray(), indices, group.getStartIndex());
                            numSeries--;
                        }
                    }
                    index += numSeries;
                }
            }
        }

        probesLoaded = true;
    }

    @Override
    public ValueLookup getEventStore() {
        return session.getClassInfo();
    }

    private List<TelemetryDescriptor> telemetriesOf(FrontendProbeMetaData probeConfig) {
        return probeConfig.getTelemetries();
    }

    private void assignTelemetries(List<ProbeTelemetry> groups, List<TelemetryDescriptor> telemetries) {
        // A group-start descriptor opens a new group whose stacked flag decides showTotal.
        // Descriptors before any group start each become a single group without a total. So [A,
        // START stacked, B, C, START, D] yields [A], then [B, C] with a total, then [D] without
        // one.
        List<TelemetryDescriptor> currentTelemetries = null;
        boolean showTotal = false;
        for (TelemetryDescriptor telemetry : telemetries) {
            // a telemetry on level 0 starts a new group
            if (telemetry.getType() == TelemetryDescriptor.TYPE_GROUP_START) {

                // Closes the previous group before the new one begins.
                flushGroup(currentTelemetries, groups, showTotal);
                currentTelemetries = new ArrayList<>();
                showTotal = telemetry.isStacked();
                continue;
            }

            if (currentTelemetries != null) {
                currentTelemetries.add(telemetry);
            } else {
                addGroup(groups, Collections.singletonList(telemetry), false);
            }
        }

        // Adds the last open group, which no later start descriptor closed.
        flushGroup(currentTelemetries, groups, showTotal);
    }

    private void flushGroup(List<TelemetryDescriptor> currentTelemetries, List<ProbeTelemetry> groups,
                            boolean showTotal) {
        // Null means no group has started. A start with no members still adds an empty group.
        if (currentTelemetries != null) {
            addGroup(groups, currentTelemetries, showTotal);
        }
    }


    private void addGroup(List<ProbeTelemetry> groups, List<TelemetryDescriptor> telemetries,
                          boolean showTotal) {
        // The first descriptor's histogram flag decides showTime; an empty group gets false.
        boolean showTime = telemetries.size() > 0 ? telemetries.get(0).isHistogram() : false;
        groups.add(new ProbeTelemetry(telemetries, showTotal, showTime, getAgent()));
    }

    private ProbeTelemetryData.SingleProbeData findTelemetryGroup(String name, ProbeTelemetryData data) {
        // Returns the first entry with a matching name, or null if none matches.
        for (ProbeTelemetryData.SingleProbeData d : data.getProbeData()) {
            if (d.getName().equals(name)) {
                return d;
            }
        }
        return null;
    }

    @Override
    public ProfilingData execute(CommandType commandType, ObjectReadable commandArgument) {
        // Cleared so a stale reply is never returned. It stays null when the reply was a
        // SnapshotReader.
        result = null;
        // Set before sending, so handleData can tell solicited replies from unsolicited ones.
        currentCommand = commandType;
        resetLatch();
        session.execute(commandType, commandArgument);
        awaitLatch();
        // failed is not cleared here, so after one failure every later command also throws.
        if (failed) {
            throw new RuntimeException("an error occurred during execution of command " + commandType.name());
        } else {
            return result;
        }
    }

    public long getCurrentTime() {
        return session.getCurrentTime();
    }

    public long getEndTime() {
        return session.getEndTime();
    }

    private void resetLatch() {
        latch = new CountDownLatch(1);
    }

    private void awaitLatch() {
        try {
            // An interrupt is printed and swallowed. The caller then goes on with whatever result
            // and failed hold, possibly null.
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onEvent(AgentComEvent agentComEvent) {
        // Other event types are ignored and do not release the latch.
        switch (agentComEvent.getType()) {
            case DATA_AVAILABLE:
                handleData(agentComEvent);
                break;
            case PROGRESS_INFO:
                handleProgress(agentComEvent);
                break;
            case UNRECOVERABLE_ERROR:
                // Set before countDown so the woken caller sees the failure.
                failed = true;
                latch.countDown();
                break;
        }
    }

    private void handleData(AgentComEvent agentComEvent) {
        ProfilingData data = agentComEvent.getData();

        // Probe configuration is dropped unless it was requested, and the latch stays closed.
        if (currentCommand != CommandType.GET_PROBE_DESCRIPTIONS &&
                data instanceof ProbeConfigData) {
            return;
        }

        // Thread data arriving during another command is merged straight into the store without
        // releasing the latch.
        if (currentCommand != CommandType.THREAD_DESCRIPTIONS &&
                data instanceof ThreadData) {
            applyThreadDescriptions((ThreadData) data);
            return;
        }

        // The initial load reply records its state: finished takes hasLoadError(), failed takes
        // isFailed(), and result is left unchanged.
        if (data instanceof SnapshotReader) {
            SnapshotReader reader = (SnapshotReader) data;
            telemetryInfo = reader.getRecordedState();
            finished = reader.hasLoadError();
            failed = data.isFailed();
        } else {
            result = data;
        }
        // Releases the waiting caller for every reply that gets this far.
        latch.countDown();
    }

    private void handleProgress(AgentComEvent agentComEvent) {
        if (progressListener != null) {
            ProgressInfo progressEvent = agentComEvent.getProgressInfo();
            // Progress events without info are skipped.
            if (progressEvent != null) {
                progressListener.progressAvailable(progressEvent);
            }
        }
    }

    @Override
    public boolean isConnected() {
        return session.isConnected();
    }

    public boolean isFinished() {
        return finished;
    }

    @Override
    public ClientBase getAgent() {
        return session;
    }

    public SnapshotReader.RecordedState getTelemetryInfo() {
        return telemetryInfo;
    }

    public MethodCallRecordingType getMetadata() {
        return session.getProfilingOptions();
    }

    // ---- what the MCP server reads of a loaded snapshot

    private ProfileSnapshot contents;

    /**
     * What the loaded file is: its format, and for a JFR recording its time span and recorded
     * system properties.
     */
    public synchronized ProfileSnapshot getContents() {
        // Built once on first call and cached; synchronized so two callers build it only once.
        if (contents == null) {
            // Maps the profiler type to a format by constant name. valueOf throws
            // IllegalArgumentException if SnapshotFormat has no constant of that name.
            SnapshotFormat format = SnapshotFormat.valueOf(((ProfilerLoader)session).getProfilerType().name());
            switch (format) {
                case JFR:
                    JfrMetadata metadata;
                    try {
                        metadata = JfrMetadata.read(file);
                    } catch (IOException e) {
                        // Unreadable JFR metadata is kept as null, which makes getJavaCommand
                        // return null.
                        metadata = null;
                    }
                    contents = new JfrRecording(this, session.getStartSeconds(), session.getActiveDuration(), metadata);
                    break;
                case PHD:
                    contents = new PhdSnapshot(this, session.getDurationSeconds());
                    break;
                default:
                    contents = new ProfileSnapshot(this, format, session.getDurationSeconds());
            }
        }
        return contents;
    }

    /**
     * The client that runs the snapshot's requests; cancelling it ends the request it runs.
     */
    public ClientBase currentTask() {
        return session;
    }

    public ProfileSnapshot getConfig() {
        return getContents();
    }

    public ProfileSnapshot source() {
        return getContents();
    }

    public boolean hasErrors() {
        return failed;
    }

    public boolean hasHeapDump() {
        return session.hasSamples();
    }

    /**
     * Which data the snapshot holds, as the load reply told; null before that.
     */
    public FilterCriteria.AvailabilityDto getDataAvailability() {
        return telemetryInfo != null ? telemetryInfo.getAvailability() : null;
    }

    public MethodMappingProvider data() {
        return session.getMethodMappingProvider();
    }

    public SessionSettings getSessionSettings() {
        // Builds a new object from the store's session id on every call.
        return new SessionSettings(store.getSessionId());
    }

    /**
     * The maximum heap size a ZENDENO snapshot's telemetry records; the other formats record none.
     */
    public long getMaxHeap() {
        return 0;
    }

    /**
     * The command line of the recorded VM, as a JFR recording holds it.
     */
    public String getJavaCommand() {
        ProfileSnapshot loaded = getContents();
        // Null unless the file is a JFR recording whose metadata could be read.
        if (loaded instanceof JfrRecording && ((JfrRecording)loaded).getMetadata() != null) {
            return ((JfrRecording)loaded).getMetadata().getJavaCommand();
        }
        return null;
    }

    /**
     * The session a snapshot was recorded with; a stored session configuration comes only with a
     * ZENDENO snapshot of a session that was saved with its configuration.
     */
    public static class SessionSettings {
        private final int sessionId;

        public SessionSettings(int sessionId) {
            this.sessionId = sessionId;
        }

        public boolean hasStoredConfig() {
            // Always false here, in line with the null config file and id below.
            return false;
        }

        public int getSessionId() {
            return sessionId;
        }

        public File getConfigFile() {
            return null;
        }

        public String getConfigId() {
            return null;
        }
    }
}
