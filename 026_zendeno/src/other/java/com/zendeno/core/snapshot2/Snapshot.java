/*
 * Opens a snapshot file through a session and turns the session's event-driven replies into
 * blocking calls. The static factories check the file, build the Session via SessionFactory with
 * this object as its listener, and wait until the session reports loading finished. Each later
 * request goes through execute, which installs a fresh one-count latch, sends the command and
 * waits until comEventRaised releases it with a reply or an error. The load methods run their
 * requests once each, guarded by flags, and fold the replies into the SnapshotOptions model.
 * Latch, command and result are single shared fields, so requests must be issued one at a time.
 */
package com.zendeno.core.snapshot2;

import com.zendeno.agent.commands.CommandContext;
import com.zendeno.agent.common.telemetry.TelemetryCounter;
import com.zendeno.agent.common.collections.LongHashMap;
import com.zendeno.agent.common.collections.LongMap;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.probe.structures.ProbeTelemetry;
import com.zendeno.core.Messages;
import com.zendeno.core.settings.naming.NameMaker;
import com.zendeno.core.settings.data.classes.ClassIndex;
import com.zendeno.core.settings.data.ClassStore;
import com.zendeno.core.settings.data.DataSummary;
import com.zendeno.core.settings.data.MethodStore;
import com.zendeno.core.settings.data.ProbeDescriptionsReply;
import com.zendeno.core.settings.data.ProbeTelemetryReply;
import com.zendeno.core.settings.data.LoadData;
import com.zendeno.core.settings.data.LoadDataRequest;
import com.zendeno.core.settings.data.TelemetryReply;
import com.zendeno.core.settings.data.SnapshotData;
import com.zendeno.core.settings.data.DataContext;
import com.zendeno.core.settings.RequestType;
import com.zendeno.core.settings.SessionAccess;
import com.zendeno.core.settings.SessionFactory;
import com.zendeno.core.settings.SessionSettings;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.settings.events.AgentComEventListener;
import com.zendeno.core.settings.events.ProgressInfo;
import com.zendeno.core.settings.events.ProgressListener;
import com.zendeno.core.settings.events.TelemetryCreator;
import com.zendeno.core.settings.provider.DataProvider;
import com.zendeno.core.settings.snapshot.CancelledException;
import com.zendeno.core.settings.snapshot.SnapshotFiles;
import com.zendeno.core.settings.snapshot.Session;
import com.zendeno.core.settings.stats.SnapshotStats;
import com.zendeno.core.settings.ProbeConfig;
import com.zendeno.core.deobfuscation.Deobfuscator;
import com.zendeno.core.model.telemetry.TelemetryField;
import com.zendeno.core.model.telemetry.TelemetrySegment;
import com.zendeno.core.model.TelemetryCurve;
import com.zendeno.core.model.SnapshotOptions;
import com.zendeno.core.model.ProbeModel;
import com.zendeno.core.model.ModelOwner;
import com.zendeno.core.model.ThreadEntry;
import com.zendeno.core.descriptors.MethodInfo;
import com.zendeno.core.descriptors.ThreadInfo;
import com.zendeno.core.descriptors.ClassDesc;
import com.zendeno.core.descriptors.MethodData;
import com.zendeno.core.descriptors.SessionInfo;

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
import java.util.function.Consumer;
import java.util.function.Predicate;

public class Snapshot implements AgentComEventListener, DataProvider, ModelOwner
{
    /**
     * Each flag is set once its load method has run, so later calls return without a new request;
     * threadsLoaded is also set when thread descriptions arrive unasked.
     */
    private boolean threadsLoaded = false;
    private boolean classesLoaded = false;
    private boolean telemetryLoaded = false;
    private boolean probesLoaded = false;
    /**
     * Stays -1 until loadTelemetry copies the duration from the telemetry reply.
     */
    private long duration = -1;
    /**
     * Written from the listener when a LoadDataRequest arrives, hence volatile.
     */
    private volatile String description = "";

    private final Deobfuscator parseMode;
    private final File indexFile;
    private final ProgressListener progressListener;

    private Session session;
    private SnapshotOptions model;

    // command/response handling
    private CountDownLatch loadLatch;
    /**
     * Written by the listener before it counts the latch down, and read by the waiting caller
     * afterwards.
     */
    private volatile boolean failed = false;
    private volatile boolean complete = false;
    /**
     * Reply to the latest command; execute clears it first so that a reply to an earlier command
     * is not returned.
     */
    private volatile LoadData result;

    /**
     * Request in progress, which handleDataEvent uses to decide whether a probe description or
     * thread description reply answers it or arrives unasked.
     */
    private volatile RequestType command;

    /**
     * Opens with a default ProbeConfig, no reload, no index file, no progress listener and parse
     * mode NONE.
     */
    public static Snapshot open(File file, String xserverURL) throws SnapshotException {
        Snapshot snapshot = openWithOptions(file, new ProbeConfig(),
                                            false, Deobfuscator.NONE, null,
                                            xserverURL, null);
        return snapshot;
    }

    /**
     * Fails fast with a message naming the file when SnapshotFiles.isValid rejects it. Otherwise
     * it constructs the snapshot and blocks inside load until the session has loaded or failed.
     */
    public static Snapshot openWithOptions(File file, ProbeConfig options,
                                           boolean reloadFile, Deobfuscator parseMode,
                                           File indexFile, String xserverURL,
                                           ProgressListener progressListener) throws SnapshotException {
        if (!SnapshotFiles.isValid(file))
            throw new SnapshotException(Messages.getMessage("snapshot.corrupted.alert",
                                                            "The snapshot file\n\n{0}\n\n" +
                                                                    "is corrupted.").format(file.getPath()));
        Snapshot snapshot = new Snapshot(file, parseMode, indexFile, progressListener);
        snapshot.load(options, xserverURL, reloadFile);
        return snapshot;
    }

    /**
     * Each method looks up session when called, so the context works only after load has set it,
     * and it always reads the current session's stores.
     */
    private final DataContext snapshotContext = new DataContext() {
        public SessionInfo getSessionInfo() {
            return session.getSessionInfo();
        }

        public ClassIndex getClassIndex() {
            return session.getClassStore().getClassIndex();
        }

        public ClassDesc lookupClassDesc(long i) {
            return session.getClassStore().lookupClassDesc(i);
        }

        public ClassDesc findClassDesc(Predicate<ClassDesc> predicate) {
            return session.getClassStore().findClassDesc(predicate);
        }

        public void forEachClassDesc(Consumer<ClassDesc> consumer) {
            session.getClassStore().forEachClassDesc(consumer);
        }

        public List<ClassDesc> filterClassDesc(Predicate<ClassDesc> predicate) {
            return session.getClassStore().filterClassDesc(predicate);
        }

        public ClassDesc getClassDesc(long i) {
            return session.getClassStore().getClassDesc(i);
        }

        public List<Object> findObjects(String s) {
            return List.of();
        }

        public String formatName(String s, NameMaker nameMaker) {
            return "";
        }

        public MethodInfo getMethod(long methodId) {
            return session.getMethodStore().getMethod(methodId);
        }

        public MethodData getMethodData(long methodId) {
            return session.getMethodStore().getMethodData(methodId);
        }

        public void forEachMethodData(Consumer<MethodData> consumer) {
            session.getMethodStore().forEachMethodData(consumer);
        }

        public MethodInfo lookupMethod(long methodId) {
            return session.getMethodStore().lookupMethod(methodId);
        }

        public MethodInfo findMethod(Predicate<MethodInfo> predicate) {
            return session.getMethodStore().findMethod(predicate);
        }
    };

    /**
     * Loading of classes and threads must be performed after loading the object.
     */
    private Snapshot(File file, Deobfuscator parseMode, File indexFile, ProgressListener progressListener) {
        super();
        this.file = file;
        this.parseMode = parseMode;
        this.indexFile = indexFile;
        this.progressListener = progressListener;
        // The model is created with this snapshot as owner before any session exists; load then
        // passes it to SessionFactory.
        model = new SnapshotOptions(null, this);
    }

    public SessionInfo getSessionInfo() {
        return session.getSessionInfo();
    }

    public File getFile() {
        return file;
    }

    public SnapshotOptions getModel() {
        return model;
    }

    @Override
    public SessionSettings getSettings() {
        return session.getSettings();
    }

    @Override
    public ClassStore getClassStore() {
        return session.getClassStore();
    }

    @Override
    public MethodStore getMethodStore() {
        return session.getMethodStore();
    }

    public DataContext getContext() {
        return snapshotContext;
    }

    public Map<Integer, String> getNameMap() {
        return session.getNameMap();
    }

    public Collection<ProbeDescriptor> getProbes() {
        return session.getProbeMap().values();
    }

    public ProbeDescriptor getProbe(String classname) {
        return session.getProbeMap().get(classname);
    }

    /**
     * Sends a TELEMETRY_DATA request on every call and returns the series held by the session
     * rather than the reply.
     */
    public List<TelemetryReply.Series> getTelemetries() {
        execute(RequestType.TELEMETRY_DATA, null);
        return session.getTelemetries();
    }

    /**
     * The first call blocks on the telemetry request; later calls return the stored value.
     */
    public long getDuration() {
        loadTelemetry();
        return duration;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Failures while storing are printed and are not passed to the caller.
     */
    public void store() {
        try {
            session.store(true);
        }
        catch (IOException | InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * SessionFactory returns null when the file is not in a snapshot format it recognises, and
     * that becomes a SnapshotException.
     */
    private void load(ProbeConfig options, String xserverURL, boolean reloadFile) throws SnapshotException {
        session = SessionFactory.create(this, reloadFile, file, options, model, null,
                                                   xserverURL, false, parseMode, indexFile);
        if (session == null)
            throw new SnapshotException(Messages.getMessage("snapshot.wrong.file.format.alert",
                                                            "The file + \n\n{0}\n\n" +
                                                                    "does not have a valid snapshot file format.").format(file.getPath()));
        // The latch is created before loading starts so that a release arriving before awaitLatch
        // is not lost. The wait ends on a data reply or an unrecoverable error.
        createLatch();
        session.startLoading();
        awaitLatch();
        if (failed)
            throw new SnapshotException(Messages.getMessage("snapshot.not.loaded.alert",
                                                            "The snapshot file\n\n{0}\n\n" +
                                                                    "could not be loaded.").format(file.getPath()));
    }

    public void loadClasses() {
        if (classesLoaded) return;
        // The reply is discarded; the flag only stops the request from being sent twice.
        execute(RequestType.GET_CLASSES, null);
        classesLoaded = true;
    }

    public void loadThreads() {
        if (threadsLoaded) return;
        // While THREAD_DESCRIPTIONS is the current command, handleDataEvent stores the
        // SnapshotData as the result instead of applying it, so it is applied here.
        SnapshotData data = (SnapshotData)execute(RequestType.THREAD_DESCRIPTIONS, null);
        applyThreadDescriptions(data);
    }

    /**
     * Merges the reported thread descriptions into the thread list of the model.
     */
    private void applyThreadDescriptions(SnapshotData reply) {
        // Runs from loadThreads or from the listener for an unasked reply; the flag makes only the
        // first application take effect.
        if (threadsLoaded) return;
        List<ThreadEntry> threads = model.getThreads();
        // Indexes existing entries by thread id, skipping those without ThreadInfo, then updates
        // each matching entry and appends the rest. Example: entries for threads 1 and 2 and a
        // reply with 2 and 3 leave 1 as it is, update 2 and add 3.
        LongMap<Long, ThreadEntry> longMap = new LongHashMap<>();
        for (ThreadEntry groupInfo : threads) {
            ThreadInfo threadInfo = groupInfo.getThreadInfo();
            if (threadInfo != null) {
                longMap.put(threadInfo.getThreadId(), groupInfo);
            }
        }

        for (ThreadInfo agentThread : reply.getThreads()) {
            long id = agentThread.getThreadId();
            ThreadEntry groupInfo = longMap.get(id);
            if (groupInfo != null) {
                groupInfo.update(agentThread);
            } else {
                groupInfo = new ThreadEntry(agentThread);
                threads.add(groupInfo);
                // Putting the new entry into the index means a repeated id later in the same reply
                // updates it rather than adding a duplicate.
                longMap.put(id, groupInfo);
            }
        }

        threadsLoaded = true;
    }

    public void loadTelemetry() {
        if (telemetryLoaded) return;
        // Every telemetry field of the model is initialized from this one reply through a shared
        // TelemetryCreator.
        TelemetryReply result = (TelemetryReply)execute(RequestType.TELEMETRY_DATA, null);
        TelemetryField[] fields = model.getTelemetryFields();
        final TelemetryCreator creator = new TelemetryCreator(this, result);
        for (TelemetryField field : fields) {
            field.initialize(creator);
        }
        duration = result.getDuration();
        telemetryLoaded = true;
    }

    /**
     * Sends two requests: probe descriptions, whose reply is not used here, then probe
     * telemetries. For each probe that has data in the second reply, it builds the model's
     * segments on first use, shifts the timeline and hands the counters to the segments' curves in
     * order.
     */
    public void loadProbes() {
        if (probesLoaded) return;
        execute(RequestType.GET_PROBE_DESCRIPTIONS, null);
        ProbeTelemetryReply result = (ProbeTelemetryReply)execute(RequestType.GET_PROBE_TELEMETRIES_DATA, null);
        for (ProbeDescriptor probe : getProbes()) {
            String identifier = probe.getIdentifier();
            ProbeModel vm = model.getProbeModel(identifier, probe);
            ProbeTelemetryReply.ProbeData data = findProbeTelemetry(identifier, result);
            if (data != null) {
                int base = 0;
                List<TelemetrySegment> segments = vm.getSegments();
                if (segments.isEmpty()) {
                    buildSegments(segments, telemetriesOf(probe));
                }
                // Adds the start time divided by 10000 to each timeline value, changing the
                // reply's array in place. Example: a start time of 1,234,560,000 adds 123456 to
                // every value.
                int time = (int)(getStartTime() / 10000);
                int[] timestamps = data.getTimeline().getValues();
                Arrays.setAll(timestamps, x -> timestamps[x] + time);

                // base is the index of the current segment's first counter within the probe's flat
                // counter array; a segment's derived curve receives no data.
                for (TelemetrySegment segment : segments) {
                    LinkedHashMap map = segment.getCurves();
                    TelemetryCounter[] counters = data.getCounters();
                    int count = map.size();
                    for (int i = 0; i < count; i++) {
                        TelemetryCounter counter = counters[base + i];
                        TelemetryCurve curve = (TelemetryCurve) map.get(i);
                        if (curve != segment.getDerivedCurve()) {
                            curve.setData(counter.getValues(), timestamps, data.getCount());
                            count = count - 1;
                        }
                    }
                    base = base + count;
                }
            }
        }

        probesLoaded = true;
    }

    @Override
    public DataSummary getSummary() {
        return session.getSummary();
    }

    private List<ProbeTelemetry> telemetriesOf(ProbeDescriptor probe) {
        return probe.getTelemetries();
    }

    /**
     * Breaks the flat list of telemetries into several telemetry segments
     */
    private void buildSegments(List<TelemetrySegment> segments, List<ProbeTelemetry> probeTelemetries) {
        // Telemetries at depth 0 start a new group and give it their stacked flag, but are not
        // added themselves. Deeper ones join the open group, or become a single unstacked segment
        // when no group is open yet. Example: a(1), H(0, stacked), b(1), c(1) gives segments [a]
        // unstacked and [b, c] stacked. A header with no children yields an empty segment.
        List<ProbeTelemetry> curvesPart = null;
        boolean stacked = false;
        for (ProbeTelemetry telemetry : probeTelemetries) {
            if (telemetry.getDepth() == 0) {
                flushSegment(curvesPart, segments, stacked);
                curvesPart = new ArrayList<>();
                stacked = telemetry.isStacked();
                continue;
            }
            if (curvesPart != null) {
                curvesPart.add(telemetry);
            } else {
                List<ProbeTelemetry> singleton = Collections.singletonList(telemetry);
                addSegment(segments, singleton, false);
            }
        }

        flushSegment(curvesPart, segments, stacked);
    }

    private void flushSegment(List<ProbeTelemetry> curvesPart, List<TelemetrySegment> segments,
                              boolean stacked) {
        if (curvesPart != null) {
            addSegment(segments, curvesPart, stacked);
        }
    }

    private void addSegment(List<TelemetrySegment> segments, List<ProbeTelemetry> curves, boolean
            stacked) {
        // A segment is a detail segment when its first curve is one; an empty segment never is.
        boolean asDetail = !curves.isEmpty() ? curves.getFirst().isDetail() : false;
        segments.add(new TelemetrySegment(curves, stacked, asDetail, this.getSession()));
    }

    /**
     * Linear search by identifier; null means the probe has no telemetry in the reply, and
     * loadProbes then skips it.
     */
    private ProbeTelemetryReply.ProbeData findProbeTelemetry(String identifier, ProbeTelemetryReply model) {
        for (ProbeTelemetryReply.ProbeData data : model.getProbeData()) {
            if (data.getIdentifier().equals(identifier)) return data;
        }
        return null;
    }

    /**
     * Blocks until the listener answers. If the answer was a LoadDataRequest, result stays null
     * and null is returned; a failure raises an unchecked exception naming the command.
     */
    @Override
    public LoadData execute(RequestType command, CommandContext context) {
        result = null;
        this.command = command;
        createLatch();
        session.execute(command, context);
        awaitLatch();
        if (failed) {
            throw new RuntimeException("an error occurred during execution of command " + command.getName());
        }
        return result;
    }

    public long getStartTime() {
        return session.getStartTime();
    }

    public long getDataSize() {
        return session.getDataSize();
    }

    private void createLatch() {
        loadLatch = new CountDownLatch(1);
    }

    /**
     * An interrupt is caught and the method returns, so the caller goes on with whatever result
     * and failed hold at that moment.
     */
    private void awaitLatch() {
        try {
            loadLatch.await();
        }
        catch (InterruptedException ie) {
            // ignore
        }
    }

    // AgentComEventListener interface

    @Override
    public void comEventRaised(AgentComEvent event) {
        // Event types other than these three are ignored and do not release the latch.
        switch (event.getEventType()) {
            case DATA_AVAILABLE:
                handleDataEvent(event);
                break;
            case PROGRESS_INFO:
                handleProgress(event);
                break;
            case UNRECOVERABLE_ERROR:
                // failed is set before the count down, so the released caller sees it and throws.
                failed = true;
                loadLatch.countDown();
                break;
        }
    }

    /**
     * Routes a reply. A probe description reply outside its own request is dropped, and a thread
     * description reply outside its own request is applied to the model; neither releases the
     * latch. A LoadDataRequest updates capabilities, info type, completion, description and the
     * failed flag, and any other data becomes the result. Example: during load the command is
     * null, so a LoadDataRequest marked complete sets complete and lets load return.
     */
    private void handleDataEvent(AgentComEvent event) {
        LoadData data = event.getData();
        if (command != RequestType.GET_PROBE_DESCRIPTIONS && data instanceof ProbeDescriptionsReply) {
            return;
        }
        if (command != RequestType.THREAD_DESCRIPTIONS && data instanceof SnapshotData) {
            applyThreadDescriptions((SnapshotData)data);
            return;
        }
        if (data instanceof LoadDataRequest) {
            LoadDataRequest raw = (LoadDataRequest) data;
            List capabilities = raw.getCapabilities();
            model.getCapabilities().addAll(capabilities);
            infoType = raw.getInfoType();
            complete = raw.isComplete();
            description = raw.getDescription();
            failed = data.isFailed();
        }
        else {
            result = data;
        }
        loadLatch.countDown();
    }

    /**
     * Progress is ignored when there is no listener; a listener that throws CancelledException
     * makes the session cancel.
     */
    private void handleProgress(AgentComEvent event) {
        if (progressListener == null) return;
        ProgressInfo progressInfo = event.getProgressInfo();
        if (progressInfo != null) {
            try {
                progressListener.progressAvailable(progressInfo);
            }
            catch (CancelledException e) {
                session.cancel();
            }
        }
    }

    @Override
    public boolean isAlive() {
        return session.isAlive();
    }

    /**
     * Reflects the completion flag of the last LoadDataRequest received.
     */
    public boolean isComplete() {
        return complete;
    }

    private File file;
    /**
     * Set from the last LoadDataRequest; null until one arrives.
     */
    private LoadDataRequest.InfoType infoType;

    public Session getSession() {
        return session;
    }

    public LoadDataRequest.InfoType getInfo() {
        return infoType;
    }

    public SnapshotStats getStats() {
        return session.getStats();
    }

	/**
	 * Returns the session itself as its SessionAccess view.
	 */
	@Override
	public SessionAccess getSessionAccess() {
		return getSession();
	}
}
