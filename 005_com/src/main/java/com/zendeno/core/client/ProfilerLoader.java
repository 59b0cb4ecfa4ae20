/*
 * Loads profiling data from a local directory by running a load performer on its own thread, then
 * acting as a socket client on localhost. The constructor builds the performer with a callback
 * that takes a port, sets it and starts the client. run blocks until an outcome is queued through
 * reportError, then either fires an unrecoverable-error event or continues into the inherited
 * client loop. A GET_LOAD_DATA request is answered locally with a SnapshotReader over the session
 * and performer, and processMessage copies that reader's version, method id map and recorded state
 * into this object. awaitResult and setHeapAnalysis share one lock so a caller can block until a
 * heap analysis source is set.
 */
package com.zendeno.core.client;

import com.zendeno.agent.probe.ProbeBitmap;
import com.zendeno.agent.probe.ProbeDescriptor;
import com.zendeno.agent.util.collections.primitives.MethodIdMap;
import com.zendeno.core.base.AgentType;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.TraceOptions;
import com.zendeno.core.analysis.BaseConnection;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.events.AgentComEvent.EventType;
import com.zendeno.core.events.AgentConfig;
import com.zendeno.core.snapshot.ExceptionData;
import com.zendeno.core.snapshot.MethodDescStore;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.engine.SnapshotSource;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.profile.GcSnapshot;
import com.zendeno.core.model.ModelListener;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.SocketFactory;

public class ProfilerLoader extends SocketClient {
    /**
     * Guards the heap analysis handoff: setHeapAnalysis sets and notifies under it and awaitResult
     * checks and waits under it, so a notify cannot fall between the null check and the wait.
     */
    private final Object lock = new Object();
    protected ProfilingTask performer;
    protected GcSnapshot session;
    protected int protocolVersion;
    private MethodIdMap methodIds;
    /**
     * Capacity one: offer in reportError drops any further outcome until run takes the first, so
     * only the first report decides how run proceeds.
     */
    private ArrayBlockingQueue<LoadOutcome> outcomes = new ArrayBlockingQueue<>(1);
    /**
     * Recorded state of the last SnapshotReader seen by processMessage; null until one arrives.
     */
    private SnapshotReader.RecordedState loadData;
    /**
     * When true, createProbe forces every new probe to be created disabled.
     */
    private boolean loadDisabled;

    public ProfilerLoader(AgentConfig ag, boolean complete, File dir, TraceOptions to, GcSnapshot snapshot, File file, String s1, boolean demand, ObfuscatorType tp, File file2) {
        // A null host and port -1 make SocketClient pick a free local port; 10000 is the attempt
        // limit used by connect.
        super(ag, null, -1, 10000, false, SocketFactory.getDefault());
        this.useLocalhost();
        // The callback's argument becomes the port; errors from setting it or starting are
        // printed, not rethrown.
        this.performer = createPerformer(dir, to, complete, file, s1, demand, tp, file2, disabled -> {
            try {
                this.setPort(disabled);
                this.start();
            } catch (Throwable e) {
                e.printStackTrace();
            }
        });
        this.session = snapshot;
    }

    @Override
    public void startLoading() {
        // The performer runs on its own named thread; the client itself is started only from the
        // callback passed to createPerformer.
        new Thread(this.performer, "zendeno_LoadPerformer").start();
    }

    public void reportError(String s, Throwable t, boolean retry) {
        this.outcomes.offer(new LoadOutcome(s, t, retry));
    }

    @Override
    public void run() {
        try {
            // Waits for the load performer to report how loading ended
            LoadOutcome outcome = this.outcomes.take();
            // An outcome with a message or a throwable counts as a failure; the event bundles both
            // with the load directory.
            if (outcome.cause != null || outcome.detail != null) {
                if (outcome.cause != null) {
                    outcome.cause.printStackTrace();
                }

                this.fireEvent(new AgentComEvent(this, EventType.UNRECOVERABLE_ERROR, new ExceptionData(outcome.detail, outcome.cause, this.loadDirectory)));
            } else if (!outcome.resumable) {
                super.run();
            }
        } catch (Throwable e) {
            e.printStackTrace();
        }

    }

    public int getProtocolVersion() {
        return this.protocolVersion;
    }

    public File getCacheFile() {
        return this.performer.getFile();
    }

    public boolean isModernProtocol() {
        // Versions above 10000 count as modern: 10001 gives true, 10000 gives false.
        return this.protocolVersion > 10000;
    }

    public AgentType getProfilerType() {
        return AgentType.ZENDENO;
    }

    public boolean isDataReady() {
        return this.performer.matches();
    }

    protected ProfilingTask createPerformer(File f, TraceOptions to, boolean z, File f2, String s, boolean b, ObfuscatorType t, File f3, ProfilingTask.ProgressListener l) {
        // Factory hook for subclasses to supply another ProfilingTask; the loader passes itself to
        // the performer it builds.
        return new LocalLoadPerformer(f, this, to, f2, s, z, b, t, f3, l);
    }

    @Override
    protected boolean requestLoadData() {
        // Only publishes the command; the reply itself is built in dispatchRequest's GET_LOAD_DATA
        // case.
        this.publishEvent(CommandType.GET_LOAD_DATA);
        return true;
    }

    @Override
    protected ProfilingData processMessage(ProfilingData data, ClientRequest request) throws IOException {
        ProfilingData data2 = super.processMessage(data, request);
        // Only a SnapshotReader reply updates the version, method id map and recorded state, and
        // the performer processes it before those are read back.
        if (data2 instanceof SnapshotReader) {
            SnapshotReader reader = (SnapshotReader)data2;
            this.protocolVersion = reader.getVersion();
            this.performer.process(reader);
            this.methodIds = reader.getReverseTimeMap();
            this.loadData = reader.getRecordedState();
        }

        return data2;
    }

    @Override
    protected void applyMethodIds(MethodDescStore mdc) {
        // Runs once per processed reader: methodIds is cleared at the end, so later calls do
        // nothing until processMessage sees another SnapshotReader.
        if (this.methodIds != null) {
            Long2ObjectOpenHashMap<MethodDescriptor2> newmap = new Long2ObjectOpenHashMap<>();
            mdc.forEachMethodDesc(md -> {
                // Null descriptors, those without a signature, and ids that the map turns into 0
                // are left out of the override map.
                if (md != null && md.getMethodSignature() != null) {
                    long id = this.methodIds.map(md.getMethodId());
                    if (id != 0L) {
                        newmap.put(id, md);
                    }

                }
            });
            mdc.setOverrideMethods(newmap);
            this.methodIds = null;
        }

    }

    @Override
    public void setHeapAnalysis(SnapshotSource h) {
        synchronized(this.lock) {
            super.setHeapAnalysis(h);
            this.lock.notifyAll();
        }
    }

    @Override
    protected SnapshotSource awaitResult() {
        synchronized(this.lock) {
            // Waits only while no source is set; because setHeapAnalysis notifies under the same
            // lock, a source set before this check is seen without waiting.
            if (super.awaitResult() == null) {
                try {
                    this.lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }

            return super.awaitResult();
        }
    }

    @Override
    protected ProbeDescriptor createProbe(int pid, boolean enabled) {
        // A probe is enabled only if asked for and loading is not disabled; enabled=true with
        // loadDisabled=true yields a disabled probe.
        return super.createProbe(pid, enabled && !this.loadDisabled);
    }

    public void setLoadDisabled(boolean disabled) {
        this.loadDisabled = disabled;
    }

    @Override
    public ProfilingData dispatchRequest(ClientRequest request) throws IOException {
        switch(request.commandType) {
            case GET_LOAD_DATA:
                // The session gets this loader as its ModelListener before the reader is built
                // over it.
                this.session.initContext((ModelListener) this);
                return new SnapshotReader(this.session, this.performer, this);
            default:
                return super.dispatchRequest(request);
        }
    }

    @Override
    public boolean shouldReconnect() {
        // A loader never reconnects. This also makes tryConnect ignore the zendeno.localPort
        // property.
        return false;
    }

    public File getLoadDirectory() {
        return this.loadDirectory;
    }

    public void readResponse(DataInput in, int loadSubMode) throws IOException {
        this.reader.read(in, loadSubMode);
    }

    public SnapshotReader.RecordedState getLoadData() {
        return this.loadData;
    }

    public void setListener(BaseConnection.Mode m) {
        this.listener = m;
    }

    public void setStatusHandler(ProbeBitmap p) {
        this.probeRemover = p;
    }

    @Override
    protected void afterDispatch(ClientRequest request) {
        super.afterDispatch(request);
        // Older protocol versions need the request completed explicitly
        if (this.protocolVersion < 61) {
            this.finishRequest(request);
        }

    }

    /**
     * Outcome handed to reportError: a message, a throwable and whether loading can resume; a null
     * message and throwable together mean success.
     */
    private static class LoadOutcome {
        private final Throwable cause;
        private final String detail;
        private final boolean resumable;

        private LoadOutcome(String s, Throwable t, boolean retry) {
            this.cause = t;
            this.detail = s;
            this.resumable = retry;
        }
    }
}
