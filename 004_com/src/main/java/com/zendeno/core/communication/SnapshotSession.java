/*
 * Serves a snapshot file through the normal agent socket protocol. The constructor builds a loader
 * task, start2 runs it on its own thread, and the loader's port callback sets the port and starts
 * this connection. The handshake asks for GET_LOAD_DATA, whose handler is a DataRequest built
 * around the progress monitor and the loader. When that reply comes back, the agent version, class
 * id mapper and filter rule are taken from it and the loader is given the request. Analyses arrive
 * through sendCommand, which wakes any thread blocked in getProbeBackend on the shared lock, while
 * run waits for a one-slot queue that postError fills with either a go-ahead or an error.
 */
package com.zendeno.core.communication;

import com.zendeno.agent.probe.ProbeEvent2;
import com.zendeno.agent.probe.ProbeBitmap;
import com.zendeno.agent.util.collection.ids.IdMapper;
import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.analysis.SnapshotDataSource;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.RecordingOptions;
import com.zendeno.core.config.SnapshotFormat;
import com.zendeno.core.comm.connection.format.ByteOrder;
import com.zendeno.core.comm.event.CommandPayload;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.events.AgentComEvent.EventType;
import com.zendeno.core.comm.message.DataRequest;
import com.zendeno.core.comm.message.ErrorDetails;
import com.zendeno.core.comm.message.IdMappingMessage;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.deobfuscation.MappingSource;
import com.zendeno.core.progress.ProgressCallback;
import com.zendeno.core.progress.ProgressMonitor;
import com.zendeno.core.util.collection.primitive.LongKeyHashMap;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.SocketFactory;

public class SnapshotSession extends SocketConnection {
    /**
     * Monitor shared by sendCommand and getProbeBackend; getProbeBackend waits on it until
     * sendCommand has run and called notifyAll.
     */
    private final Object lock = new Object();
    protected ProgressMonitor dataSource;
    protected SnapshotLoadTask loader;
    /**
     * When set, probes are created without retransformation even if the caller asks for it.
     */
    private boolean suppressRetransform;
    /**
     * Set from the load data and consumed by the first applyIdMapping call, which clears it so the
     * remapping is done at most once.
     */
    private IdMapper classIdMapper;
    /**
     * Zero until a DataRequest reply is handled, so until then isLegacyAgent is false and
     * prepareCommand applies debug flags.
     */
    protected int agentVersion;
    private DataRequest.FilterRule loadData;
    /**
     * Capacity one: offer drops any PendingError posted while an earlier one is still waiting, and
     * run takes exactly one.
     */
    private ArrayBlockingQueue<PendingError> pendingResults = new ArrayBlockingQueue<>(1);

    public SnapshotSession(CommandPayload commandPayloadExtra, boolean compatibleCheck, File dataFile, RecordingOptions callback, ProgressMonitor dataSource, File mappingFile, String productType, boolean extractData, MappingSource deobfuscating, File compressedCacheFile) {
        // No host and port -1: the real port is only known once the loader reports it through the
        // callback below.
        super(commandPayloadExtra, null, -1, 10000, false, SocketFactory.getDefault());
        sendWrongLengthFiller();

        // The callback runs when the loader has a port; it sets the port and starts this
        // connection, printing rather than propagating any failure. dataSource is assigned after
        // this call, so an overriding createLoader sees it as null.
        loader = createLoader(dataFile, callback, compatibleCheck, mappingFile, productType, extractData, deobfuscating, compressedCacheFile,
                p -> {
                    try {
                        setPort(p);
                        SnapshotSession.this.start();
                    } catch (Throwable exc) {
                        exc.printStackTrace();
                    }
                });
        this.dataSource = dataSource;
    }

    @Override
    public void start2() {
        // Runs the loader on a separate named thread; the connection itself is started later from
        // the loader's port callback.
        new Thread(loader, "zendeno_LoadPerformer").start();
    }

    /**
     * Because the queue holds one entry and offer does not block, only the first posting is kept
     * while run has not yet taken it.
     */
    public void postError(String message, Throwable exc, boolean ignore) {
        pendingResults.offer(new PendingError(message, exc, ignore));
    }

    @Override
    public void run() {
        try {
            // Blocks until postError supplies an entry. An entry with no message and no cause is a
            // go-ahead: the normal connection loop runs unless its flag is set, in which case
            // nothing happens. Any message or cause is reported as an UNRECOVERABLE_ERROR event
            // that carries the log file.
            PendingError pendingError = pendingResults.take();
            if (pendingError.cause == null && pendingError.message == null) {
                if (!pendingError.recoverable)
                    super.run();
            } else {
                if (pendingError.cause != null)
                    pendingError.cause.printStackTrace();

                dispatchEventNoCommand(new AgentComEvent(this, EventType.UNRECOVERABLE_ERROR, new ErrorDetails(pendingError.message, pendingError.cause, logFile)));
            }
        } catch (Throwable exc) {
            exc.printStackTrace();
        }
    }

    public int getAgentVersion() {
        return agentVersion;
    }

    @Override
    public File getCacheFile() {
        return loader.getDataFile();
    }

    /**
     * True only for reported versions above 10000, e.g. 10001; before load data arrives the
     * version is 0, so this is false.
     */
    public boolean isLegacyAgent() {
        return agentVersion > 10000;
    }

    public SnapshotFormat getProductType() {
        return SnapshotFormat.ZENDENO;
    }

    public boolean isProfilingEnabled() {
        // The loader checks the data file against getProductType, so a subclass that changes the
        // format also changes this result.
        return loader.isProfilingEnabled();
    }

    protected SnapshotLoadTask createLoader(File dataFile, RecordingOptions callback, boolean compatibleCheck, File mappingFile, String productType, boolean extractData, MappingSource deobfuscating, File compressedCacheFile, SnapshotLoadTask.LoadCallback loadCallback) {
        return new AgentSnapshotLoader(dataFile, this, callback, mappingFile, productType, compatibleCheck, extractData, deobfuscating, compressedCacheFile, loadCallback);
    }

    @Override
    protected boolean handshake() {
        // Asking for the load data is the whole handshake; the reply is handled in handleResponse.
        requestCommand(CommandType.GET_LOAD_DATA);
        return true;
    }

    @Override
    protected ProfilingData handleResponse(ProfilingData response, Command command) throws IOException {
        response = super.handleResponse(response, command);
        if (response instanceof DataRequest) {
            DataRequest loadCmd = (DataRequest)response;
            // The version is stored, and the loader is given the request before the mapper and the
            // filter rule are read from it.
            agentVersion = loadCmd.getVersion();
            loader.load(loadCmd);
            classIdMapper = loadCmd.getClassIdMapper();
            loadData = loadCmd.getFilterRule();
        }

        return response;
    }

    @Override
    protected void applyIdMapping(IdMappingMessage idMap) {
        // Entries with no info are dropped, and so are ids that the mapper turns into 0; e.g. an
        // entry whose id maps to 0 never reaches the new map.
        if (classIdMapper != null) {
            LongKeyHashMap objIdToInfoMap = new LongKeyHashMap();
            idMap.getEntries().forEach((id, entry) -> {
                if (entry != null && entry.getInfo() != null) {
                    long i = classIdMapper.map(id);
                    if (i != 0L)
                        objIdToInfoMap.put(i, entry);
                }
            });
            // Replaces the message's map with the remapped one and clears the mapper, so later
            // messages pass through unchanged.
            idMap.setIdMap(objIdToInfoMap);
            classIdMapper = null;
        }
    }

    @Override
    public void sendCommand(AbstractHeapAnalysis analysis) {
        synchronized (lock) {
            // notifyAll runs after the superclass call and wakes any thread waiting in
            // getProbeBackend.
            super.sendCommand(analysis);
            lock.notifyAll();
        }
    }

    @Override
    protected SnapshotDataSource getProbeBackend() {
        synchronized (lock) {
            // Waits once, not in a loop: after a wake-up, or after an interrupt that is only
            // printed, the superclass value is returned even if it is still null.
            if (super.getProbeBackend() == null) {
                try {
                    lock.wait();
                } catch (InterruptedException exc) {
                    exc.printStackTrace();
                }
            }
            return super.getProbeBackend();
        }
    }

    @Override
    protected ProbeEvent2 createProbe(int probeId, boolean retransform) {
        // Retransformation is requested only when the caller asks for it and
        // setSuppressRetransform(true) has not been called.
        return super.createProbe(probeId, retransform && !suppressRetransform);
    }

    public void setSuppressRetransform(boolean suppressRetransform) {
        this.suppressRetransform = suppressRetransform;
    }

    @Override
    public ProfilingData createCommandHandler(CommandType type) throws IOException {
        ProfilingData response;
        switch (type) {
            case GET_LOAD_DATA:
                // The session registers itself as a progress callback with the monitor before
                // building the DataRequest that reads the load data.
                dataSource.register((ProgressCallback) this);
                response = new DataRequest(dataSource, loader, this);
                break;
            default:
                response = super.createCommandHandler(type);
        }

        return response;
    }

    @Override
    public boolean isInstrumented() {
        return false;
    }

    public File getLogFile() {
        return logFile;
    }

    public void readLoadData(DataInput in, int legacyAgentVersion) throws IOException {
        // Delegates to the static reader of AgentSnapshotLoader; no state of this session is
        // touched.
        AgentSnapshotLoader.readLoadData(in, legacyAgentVersion);
    }

    public DataRequest.FilterRule getLoadData() {
        return loadData;
    }

    public void setCallback(ByteOrder byteOrder) {
        // Assigns the superclass byteOrder field directly.
        super.byteOrder = byteOrder;
    }

    public void setProbe(ProbeBitmap probeRegistry) {
        // Assigns the given ProbeBitmap to the superclass agentQueue field.
        super.agentQueue = probeRegistry;
    }

    @Override
    protected void prepareCommand(Command command) {
        super.prepareCommand(command);
        // Debug flags are applied only for agent versions below 61, which includes the 0 seen
        // before load data arrives.
        if (agentVersion < 61)
            applyDebugFlags(command);
    }

    /**
     * One postError call: message and cause are null for a go-ahead, and the third constructor
     * argument becomes recoverable, which run reads to decide whether to skip the connection loop.
     */
    private static class PendingError {
        private final Throwable cause;
        private final String message;
        private final boolean recoverable;

        private PendingError(String message, Throwable cause, boolean recoverable) {
            this.cause = cause;
            this.message = message;
            this.recoverable = recoverable;
        }
    }
}
