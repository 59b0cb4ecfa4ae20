/*
 * Drives a load whose data arrives over a socket connection that starts once a LoadPerformer
 * reports the port to use. The performer is created in the constructor with a listener that sets
 * that port and starts this connector's thread. run then waits for a posted error event before
 * either reporting an unrecoverable error or entering the normal connection loop. The session
 * requests load data, whose response supplies the protocol version, method id remapping and data
 * info. The snapshot reader handler is shared through a lock: getHandler2 waits until setHandler
 * supplies one.
 */
package com.zendeno.core.connection.command;

import com.zendeno.agent.probe.Probe;
import com.zendeno.agent.probe.ProbeSource;
import com.zendeno.agent.util.collection.primitive.LongLongMap;
import com.zendeno.core.connection.CommandType;
import com.zendeno.core.connection.LoadType;
import com.zendeno.core.connection.SessionOptions;
import com.zendeno.core.connection.command.Endianness;
import com.zendeno.core.connection.event.ConnectionEvent;
import com.zendeno.core.connection.event.ConnectionHost;
import com.zendeno.core.connection.response.CommandResponse;
import com.zendeno.core.connection.response.LoadDataResponse;
import com.zendeno.core.connection.response.ThreadModel;
import com.zendeno.core.connection.response.UnrecoverableError;
import com.zendeno.core.data.DataSink;
import com.zendeno.core.data.LoadDataSource;
import com.zendeno.core.dump.MethodDesc;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.io.SnapshotReader;
import com.zendeno.core.snapshot.DataHandler;
import com.zendeno.core.util.collection.primitive.LongHashMap;

import java.io.DataInput;
import java.io.File;
import java.io.IOException;
import java.util.concurrent.ArrayBlockingQueue;

import javax.net.SocketFactory;

public class SocketLoad extends SocketConnector {
    /**
     * One queued outcome for run: an error and/or message to report, plus a fatal flag.
     */
    private static class ErrorEvent {
        private final Throwable error;
        private final String message;
        private final boolean fatal;

        private ErrorEvent(String message, Throwable error, boolean fatal) {
            this.error=error;
            this.message=message;
            this.fatal=fatal;
        }
    }

    /**
     * Monitor pairing setHandler with getHandler2, so readers can wait for the handler.
     */
    private final Object lock=new Object();
    protected LoadPerformer performer;
    protected DataSink dataSink;
    /**
     * Version from the load-data response; 0 until it arrives.
     */
    protected int protocolVersion2;
    private LongLongMap methodNames;
    /**
     * Capacity one, so offer drops any event posted while one is still queued.
     */
    private ArrayBlockingQueue<ErrorEvent> pendingErrors=new ArrayBlockingQueue<>(1);
    private LoadDataResponse.DataInfo dataInfo;
    private boolean probesDisabled;

    public SocketLoad(ConnectionHost connection, boolean background, File output, SessionOptions
            sessionOptions, DataSink dataSink, File snapshotFile, String snapshotId, boolean fromImport,
            DataHandler dataHandler, File dw)
    {
        // No host yet and port -1; the real port arrives through the performer listener.
        super(connection, null, -1, 10000, false, SocketFactory.getDefault());
        // Runs before the performer exists. Subclasses overriding connect or createPerformer run
        // those overrides before their own field initializers.
        connect();
        // the connection is started once the performer reports its port
        performer=createPerformer(output, sessionOptions, background, snapshotFile, snapshotId,
                fromImport, dataHandler, dw, state -> {
                    try {
                        // Failures while setting the port or starting are printed, not rethrown.
                        setPort(state);
                        start();
                    } catch (Throwable t) {
                        t.printStackTrace();
                    }
                });
        this.dataSink=dataSink;
    }

    @Override public void disconnect() {
        // Disconnecting hands control to the performer on its own named thread rather than closing
        // anything here.
        new Thread(performer, "zendeno_LoadPerformer").start();
    }

    public void postError(String message, Throwable error, boolean fatal) {
        pendingErrors.offer(new ErrorEvent(message, error, fatal));
    }

    @Override public void run() {
        try {
            // Blocks until postError offers an event. postError(null, null, false) is the signal
            // to run the normal loop, while a fatal event without error or message ends quietly.
            ErrorEvent error=pendingErrors.take();
            if (error.error!=null || error.message!=null) {
                if (error.error!=null)
                    error.error.printStackTrace();
                fireEvent(new ConnectionEvent(this, ConnectionEvent.Type.UNRECOVERABLE_ERROR,
                        new UnrecoverableError(error.message, error.error, primaryFile)));
            }
            else {
                if (!error.fatal)
                    super.run();
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    public int getProtocolVersion() {
        return protocolVersion2;
    }

    public File getOutputFile() {
        return performer.getOutputFile();
    }

    public boolean isNewProtocol() {
        // Versions above 10000 count as the new protocol.
        return protocolVersion2>10000;
    }

    public LoadType getLoadType() {
        return LoadType.ZENDENO;
    }

    public boolean isDone() {
        return performer.isDone();
    }

    protected LoadPerformer createPerformer(
            File output, SessionOptions sessionOptions, boolean background,
            File snapshotFile, String snapshotId, boolean fromImport,
            DataHandler dataHandler, File dw, LoadPerformer.Listener listener)
    {
        return new SnapshotLoadPerformer(output, this, sessionOptions, snapshotFile, snapshotId, background, fromImport, dataHandler, dw, listener);
    }

    @Override protected boolean initializeSession() {
        // The only session step is asking for load data, and true is returned unconditionally.
        sendCommand(CommandType.GET_LOAD_DATA);
        return true;
    }

    @Override protected CommandResponse processResponse(CommandResponse response, Command command) throws IOException {
        CommandResponse r=super.processResponse(response, command);
        if (r instanceof LoadDataResponse) {
            LoadDataResponse dataResponse=(LoadDataResponse)r;
            // Version, method id map and data info are captured for later use, and the response is
            // handed to the performer.
            protocolVersion2=dataResponse.getVersion();
            performer.setLoadData(dataResponse);
            methodNames=dataResponse.getMethodIdMap();
            dataInfo=dataResponse.getDataInfo();
        }
        return r;
    }

    @Override protected void onThreadModel(ThreadModel threadModel) {
        // Remaps method descriptors once. Each descriptor with a signature is stored under its new
        // id from the map, e.g. old id 17 mapped to 42 lands at 42, and a lookup result of 0 drops
        // it. Clearing the map stops later thread models from being remapped.
        if (methodNames!=null) {
            LongHashMap<MethodDesc> awithids=new LongHashMap<>();
            threadModel.forEachMethodDesc(method -> {
                if (method==null || method.getSignature()==null)
                    return;
                long newId=methodNames.get(method.getId());
                if (newId!=0)
                    awithids.put(newId, method);
            });
            threadModel.setMethodDescs(awithids);
            methodNames=null;
        }
    }

    @Override public void setHandler(DumpWriter dw) {
        synchronized (lock) {
            super.setHandler(dw);
            // Wakes every thread waiting in getHandler2.
            lock.notifyAll();
        }
    }

    @Override protected SnapshotReader getHandler2() {
        synchronized (lock) {
            // waits until a handler has been set
            if (super.getHandler2()==null) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
            return super.getHandler2();
        }
    }

    @Override
    protected Probe lookupProbe(int probeId, boolean byId) {
        // When probes are disabled, lookup by id is turned off for every call.
        return super.lookupProbe(probeId, byId && !probesDisabled);
    }

    public void setProbesDisabled(boolean probesDisabled) {
        this.probesDisabled=probesDisabled;
    }

    @Override
    public CommandResponse createCommandResponse(Command command) throws IOException {
        switch (command.type) {
            case GET_LOAD_DATA:
                // Attaches this load as the sink's data source before the response that uses both
                // is created.
                dataSink.attach((LoadDataSource)this);
                return new LoadDataResponse(dataSink, performer, this);

            default:
                return super.createCommandResponse(command);
        }
    }

    @Override public boolean isEnabled() {
        return false;
    }

    public File getPrimaryFile() {
        return primaryFile;
    }

    public void readData(DataInput input, int length) throws IOException {
        dataReader.read(input, length);
    }

    public LoadDataResponse.DataInfo getDataInfo() {
        return dataInfo;
    }

    public void setResultHandler(Endianness endianness) {
        this.endianness=endianness;
    }

    public void setProbeSource(ProbeSource offlineProbeSource) {
        this.probeSource=offlineProbeSource;
    }

    @Override protected void prepareCommand(Command command) {
        super.prepareCommand(command);
        // Protocol versions below 61, including 0 before load data arrives, get legacy handling
        // after the normal preparation.
        if (protocolVersion2<61)
            applyLegacyHandling(command);
    }
}
