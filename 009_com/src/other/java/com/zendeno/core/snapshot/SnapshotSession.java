/*
 * Opens a snapshot file and turns the asynchronous ProfileSource built by SourceFactory into
 * blocking calls. Each command goes through execute, which resets a one-shot CountDownLatch, sends
 * the command and waits until comEventRaised counts the latch down on a data or error event. The
 * result comes back through lastResult and any failure through failed. The load methods fill the
 * SessionState lazily, and each is guarded by a flag so a repeat call does nothing. The latch,
 * current command and result are single fields, so they hold the state of one command at a time.
 */
package com.zendeno.core.snapshot;

import com.zendeno.agent.command.CommandContext;
import com.zendeno.agent.probe.ProbeDescription;
import com.zendeno.agent.probe.structures.ProbeStructure;
import com.zendeno.agent.util.data.telemetry.TelemetryRecord;
import com.zendeno.core.Messages;
import com.zendeno.core.config.AgentMode;
import com.zendeno.core.heap.MatchContext;
import com.zendeno.core.heap.ThreadSnapshot;
import com.zendeno.core.model.FeedHost;
import com.zendeno.core.model.FeedLine;
import com.zendeno.core.model.ProbeTelemetryData;
import com.zendeno.core.model.SessionState;
import com.zendeno.core.model.ThreadData;
import com.zendeno.core.datafeed.DataFeed;
import com.zendeno.core.datafeed.ProbeTelemetryFeed;
import com.zendeno.core.source.CommandType;
import com.zendeno.core.source.LoadOptions;
import com.zendeno.core.source.ProfileSource;
import com.zendeno.core.source.SnapshotConfig;
import com.zendeno.core.source.SourceFactory;
import com.zendeno.core.source.data.CallTreeEvent;
import com.zendeno.core.source.data.EventStore;
import com.zendeno.core.source.data.ModelAdapter;
import com.zendeno.core.source.data.ProbeBuffer;
import com.zendeno.core.source.data.ProbeDescriptionsResult;
import com.zendeno.core.source.data.ProbeTelemetriesResult;
import com.zendeno.core.source.data.SessionEvent;
import com.zendeno.core.source.data.SessionModel;
import com.zendeno.core.source.data.ThreadDescriptionsResult;
import com.zendeno.core.source.event.CoreEvent;
import com.zendeno.core.source.event.ErrorListener;
import com.zendeno.core.source.event.EventHolder;
import com.zendeno.core.source.event.ProgressEvent;
import com.zendeno.core.source.event.SourceContext;
import com.zendeno.core.source.filter.RecordingMode;
import com.zendeno.core.session.PayloadReader;
import com.zendeno.core.source.listener.SnapshotEventListener;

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

public class SnapshotSession implements SourceContext, SnapshotEventListener, FeedHost {

    public MatchContext getStats() {
        return session.getSummary();
    }

    public File getFile() {
        return snapshotFile;
    }

    public SessionState getDataModel() {
        return dataModel;
    }

    @Override
    public SnapshotConfig getConfig() {
        return session.getConfig();
    }

    @Override
    public SessionModel getHeader() {
        return session.getIndex();
    }

    @Override
    public ModelAdapter getThreads() {
        return session.getMetadata();
    }
    
    public Map<Integer, String> getSymbolNames() {
        return session.getNameTable();
    }

    public Collection<ProbeDescription> getProbes() {
        return session.getProbes().values();
    }

    public ProbeDescription getProbe(String id) {
        return session.getProbes().get(id);
    }

    /**
     * Runs TELEMETRY_DATA for its effect on the source and then reads the source's pending list.
     * The command's own result is not used.
     */
    public List<ProbeBuffer.TelemetryData> getTelemetryData() {
        execute(CommandType.TELEMETRY_DATA, null);
        return session.getPending();
    }

    /**
     * Pauses the source rather than releasing it. An I/O error or an interruption is only printed.
     */
    public void close() {
        try {
            session.setPaused(true);
        } catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses default load options, no generation, AgentMode.NONE, no attach path and no error
     * listener.
     */
    public static SnapshotSession open(File snapshot, String callback) throws SnapshotException {
        return open(snapshot, new LoadOptions(), false, AgentMode.NONE, null, callback, null);
    }

    public static SnapshotSession open(File snapshot, LoadOptions loadOptions, boolean forGeneration,
        AgentMode agentMode, File dynamicAttachStartPath, String callback, ErrorListener errorListener)
        throws SnapshotException {
        // The file is checked before any source is built, so a corrupt file fails with its own
        // message.
        if (!PayloadReader.isValid(snapshot)) {
            throw new SnapshotException(
                Messages.getMessage("snapshot.corrupted.alert", "The snapshot file\n\n{0}\n\nis corrupted.").format(snapshot.getPath()));
        }

        SnapshotSession session =
            new SnapshotSession(snapshot, agentMode, dynamicAttachStartPath, errorListener);
        session.load(loadOptions, callback, forGeneration);
        return session;
    }

    private SnapshotSession(File file, AgentMode agentMode, File dynamicAttachStartPath, ErrorListener errorListener) {
        snapshotFile = file;
        this.loadOption = agentMode;
        indexFile = dynamicAttachStartPath;
        listener = errorListener;
        // The data model is created before load so that load can hand it to the source factory.
        dataModel = new SessionState(null, this);
    }

    private void load(LoadOptions loadOptions, String callback, boolean forGeneration) throws SnapshotException {
        // A null source means the factory did not recognise the file format.
        session = SourceFactory.createFromFile(this, forGeneration, snapshotFile, loadOptions, dataModel, null, callback,
            false, loadOption, indexFile);
        if (session != null) {
            // The latch must exist before the source is called. Otherwise a callback arriving at
            // once would miss it, and the wait that follows would not be released.
            resetLatch();
            session.shutdown();
            awaitResult();
            // failed is set while waiting, either by an UNRECOVERABLE_ERROR event or by a
            // call-tree event that reports an error.
            if (failed) {
                throw new SnapshotException(
                    Messages.getMessage("snapshot.not.loaded.alert", "The snapshot file\n\n{0}\n\ncould not be loaded.").format(
                        snapshotFile.getPath()));
            }
        } else {
            throw new SnapshotException(Messages
                .getMessage("snapshot.wrong.file.format.alert",
                    "The file + \n\n{0}\n\ndoes not have a valid snapshot file format.")
                .format(snapshotFile.getPath()));
        }
    }

    public void loadClasses() {
        // The flag is set only after execute returns. A failed command throws and leaves the flag
        // clear, so a later call retries.
        if (classesLoaded) return;
        execute(CommandType.GET_CLASSES, null);
        classesLoaded = true;
    }

    public void loadThreadDescriptions() {
        // threadsLoaded may already be true, because handleEvent applies thread descriptions that
        // arrive unrequested.
        if (threadsLoaded) return;
        applyThreadDescriptions((ThreadDescriptionsResult) execute(CommandType.THREAD_DESCRIPTIONS, null));
    }

    /**
     * Merges by thread ID: a known thread is updated in place, and an unknown one is appended to
     * the model's thread list. The flag is checked again here because both the explicit load and
     * the event callback reach this method.
     */
    private void applyThreadDescriptions(ThreadDescriptionsResult result) {
        if (threadsLoaded) return;
        List<ThreadData> threads = dataModel.getThreadList();
        for (ThreadSnapshot snapshot : result.getDescriptions()) {
            long threadId = snapshot.getThreadId();
            ThreadData threadData = dataModel.findThread(threadId);
            if (threadData != null) {
                threadData.update(snapshot);
            } else {
                threads.add(new ThreadData(snapshot));
            }
        }
        threadsLoaded = true;
    }

    public void attachTelemetry() {
        if (telemetryLoaded) return;
        // One EventHolder over the returned buffer is shared by every data feed in the model.
        ProbeBuffer buffer = (ProbeBuffer)execute(CommandType.TELEMETRY_DATA, null);
        DataFeed[] feeds = dataModel.getDataFeeds();
        EventHolder holder = new EventHolder(this, buffer);
        for (DataFeed feed : feeds) {
            feed.attach(holder);
        }
        telemetryLoaded = true;
    }

    public void loadProbeTelemetry() {
        if (probesLoaded) return;
        // Running this as the current command lets handleEvent keep the probe description result
        // instead of dropping it. The probes are then read from the source.
        execute(CommandType.GET_PROBE_DESCRIPTIONS, null);
        ProbeTelemetriesResult result =
            (ProbeTelemetriesResult) execute(CommandType.GET_PROBE_TELEMETRIES_DATA, null);
        Collection<ProbeDescription> probes = getProbes();

        for (ProbeDescription probeDescription : probes) {
            String probeId = probeDescription.getId();
            ProbeTelemetryData probeData = dataModel.getProbeTelemetryData(probeId, probeDescription);
            ProbeTelemetriesResult.ProbeTelemetry probeTelemetry =
                findTelemetry(probeId, result);
            // Probes with no telemetry in the result are left untouched.
            if (probeTelemetry != null) {
                List<ProbeTelemetryFeed> listFeeds = probeData.getFeeds();
                // Feeds are built from the probe's telemetry structure only when the list is
                // empty; otherwise the existing feeds are reused.
                if (listFeeds.isEmpty()) {
                    buildBlocks(listFeeds, telemetriesOf(probeDescription));
                }
                // shift the time values by the recording start time
                int baseTime = (int)(getStartTime() / 10_000);
                int[] buildFeeds = probeTelemetry.getTimeline().getTimes();
                // Times are shifted in place inside the result's timeline. Example: a start time
                // of 1_234_560_000 gives a base of 123_456, so a stored time of 50 becomes
                // 123_506.
                Arrays.setAll(buildFeeds, k -> buildFeeds[k] + baseTime);

                // The records for all feeds of a probe sit in one array, so fidx carries the
                // offset from one feed to the next.
                int fidx = 0;
                for (ProbeTelemetryFeed feed : listFeeds) {
                    LinkedHashMap<Integer, FeedLine> feedLines = feed.getLines();
                    TelemetryRecord[] segments = probeTelemetry.getRecords();
                    int size = feedLines.size();
                    for (int i = 0; i < size; i++) {
                        TelemetryRecord block = segments[fidx + i];
                        FeedLine feedLine = feedLines.get(i);
                        if (feedLine != feed.getTotalLine()) {
                            feedLine.setData(block.getValues(), buildFeeds, probeTelemetry.getCount());
                            size--;
                        }
                    }
                    fidx += size;
                }
            }
        }

        probesLoaded = true;
    }

    @Override
    public EventStore getEventStore() {
        return session.getHeapInfo();
    }

    private List<ProbeStructure> telemetriesOf(ProbeDescription probeDescription) {
        return probeDescription.getTelemetries();
    }

    /**
     * Splits the telemetries into feed blocks. A level-0 entry opens a new block and sets its
     * format flag but is not added to it, and the deeper entries that follow join that block.
     * Deeper entries seen before any level-0 entry each get a block of their own. Example: levels
     * 1, 0, 1, 1, 0 give [first], then [third, fourth] with the second's flag, then an empty block
     * with the fifth's flag.
     */
    private void buildBlocks(List<ProbeTelemetryFeed> listFeeds, List<ProbeStructure> telemetries) {
        List<ProbeStructure> buffer = null;
        boolean isFormat = false;
        for (ProbeStructure telemetry : telemetries) {
            if (telemetry.getLevel() == 0) {
                flushBlock(buffer, listFeeds, isFormat);
                buffer = new ArrayList<>();
                isFormat = telemetry.isFormat();
            } else if (buffer != null) {
                buffer.add(telemetry);
            } else {
                addBlock(listFeeds, Collections.singletonList(telemetry), false);
            }
        }
        flushBlock(buffer, listFeeds, isFormat);
    }

    /**
     * A null buffer means no level-0 entry has opened a block yet, so there is nothing to add.
     */
    private void flushBlock(List<ProbeStructure> buffer, List<ProbeTelemetryFeed> listFeeds, boolean isFormat) {
        if (buffer != null) {
            addBlock(listFeeds, buffer, isFormat);
        }
    }

    /**
     * Stacking is taken from the block's first telemetry. An empty block is not stacked.
     */
    private void addBlock(List<ProbeTelemetryFeed> listFeeds, List<ProbeStructure> probeTelemetries, boolean isFormat) {
        boolean stacked = false;
        if (!probeTelemetries.isEmpty()) {
            stacked = probeTelemetries.getFirst().isStacked();
        }
        listFeeds.add(new ProbeTelemetryFeed(probeTelemetries, isFormat, stacked, getSession()));
    }

    /**
     * Linear search by probe ID. Returns null when the result has no entry for that probe.
     */
    private ProbeTelemetriesResult.ProbeTelemetry findTelemetry(String probeId, ProbeTelemetriesResult result) {
        for (ProbeTelemetriesResult.ProbeTelemetry telemetry : result.getTelemetries()) {
            if (telemetry.getProbeId().equals(probeId)) return telemetry;
        }
        return null;
    }

    @Override
    public SessionEvent execute(CommandType command, CommandContext context) {
        lastResult = null;
        currentCommand = command;
        resetLatch();
        session.execute(command, context);
        awaitResult();
        if (failed) {
            throw new RuntimeException("an error occurred during execution of command " + command.getName());
        }
        return lastResult;
    }

    public long getStartTime() {
        return session.getStartTime();
    }

    public long getEndTime() {
        return session.getEndTime();
    }

    /**
     * A new one-count latch is made for each command, since a CountDownLatch can't be reset once
     * it reaches zero.
     */
    private void resetLatch() {
        latch = new CountDownLatch(1);
    }

    /**
     * On interruption the trace is printed and the method returns whether or not a result has
     * arrived.
     */
    private void awaitResult() {
        try {
            latch.await();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void comEventRaised(CoreEvent event) {
        switch (event.getType()) {
            case DATA_AVAILABLE -> handleEvent(event);
            case PROGRESS_INFO -> handleProgress(event);
            case UNRECOVERABLE_ERROR -> {
                failed = true;
                latch.countDown();
            }
        }
    }

    private void handleEvent(CoreEvent event) {
        SessionEvent result = event.getData();

        // A probe description result is discarded unless that command is running. The latch is not
        // released, so the running command keeps waiting for its own result.
        if (currentCommand != CommandType.GET_PROBE_DESCRIPTIONS
            && result instanceof ProbeDescriptionsResult) return;

        // Thread descriptions arriving during another command are applied to the model at once,
        // and they also leave the latch untouched.
        if (currentCommand != CommandType.THREAD_DESCRIPTIONS && result instanceof ThreadDescriptionsResult) {
            applyThreadDescriptions((ThreadDescriptionsResult)result);
            return;
        }

        if (result instanceof CallTreeEvent) {
            CallTreeEvent callTreeEvent = (CallTreeEvent) result;
            // New events are appended to the model's event list, and the call tree's error flag
            // becomes the command's failure state.
            List events = callTreeEvent.getNewEvents();
            dataModel.getEvents().addAll(events);
            telemetryInfo = callTreeEvent.getTelemetryInfo();
            extendedData = callTreeEvent.isExtended();
            failed = result.isError();
        } else {
            lastResult = result;
        }
        latch.countDown();
    }

    private void handleProgress(CoreEvent event) {
        // Progress is forwarded only when an error listener was supplied and the event carries
        // progress.
        if (listener != null) {
            ProgressEvent progressEvent = event.getProgress();
            if (progressEvent != null) {
                listener.progressAvailable(progressEvent);
            }
        }
    }

    @Override
    public boolean isBusy() {
        return session.isSymbolized();
    }

    public boolean hasExtendedData() {
        return extendedData;
    }

    @Override
    public ProfileSource getSession() {
        return session;
    }
    
    public CallTreeEvent.EventFilterItem getTelemetryInfo() {
        return telemetryInfo;
    }
    
    public RecordingMode getSummary() {
        return session.getFilter();
    }

    /**
     * Lazy-load flags: each load method returns early once its flag is set.
     */
    private boolean threadsLoaded = false;
    private boolean classesLoaded = false;
    private boolean telemetryLoaded = false;
    private boolean probesLoaded = false;
    private final AgentMode loadOption;
    private final File indexFile;
    private ErrorListener listener;
    private CallTreeEvent.EventFilterItem telemetryInfo;
    private File snapshotFile;
    private ProfileSource session;
    private SessionState dataModel;
    private CountDownLatch latch;
    /**
     * This and the fields below are written on the callback side and read by the waiting thread
     * after the latch opens. They are volatile so that thread sees the latest write.
     */
    private volatile boolean failed = false;
    private volatile boolean extendedData = false;
    private volatile SessionEvent lastResult;
    /**
     * Lets handleEvent tell the running command's result apart from unrequested ones.
     */
    private volatile CommandType currentCommand;
}
