/*
 * Drives a socket connection to a profiling agent, optionally through an SSH forward whose local
 * port replaces the configured port. readLoadInfo sends GET_LOAD_INFO_INITIAL, passes the agent's
 * LoadInfo to a LoadInfoHandler and keeps the returned SessionParameters. initializeAfterLoad then
 * uses those parameters to send setup commands that depend on the agent's state. It also starts a
 * daemon timer that polls GET_VM_STATE until closeSocket cancels it. Replies to
 * SET_CONNECTION_PARAMETERS become connection events and progress reports, and heap dump and
 * snapshot file replies are post-processed in readResponse.
 */
package com.zendeno.core.analysis;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.IndexWriter;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.engine.AbstractHeapAnalysis;
import com.zendeno.core.engine.heap.HeapFactory;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.config.VersionedInt;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.model.SshSession;
import com.zendeno.core.data.DataStreamReader;
import com.zendeno.core.data.HeapDumpResponse;
import com.zendeno.core.data.LoadInfo;
import com.zendeno.core.data.ProfilingData;
import com.zendeno.core.model.data.ResultResponse;
import com.zendeno.core.data.SnapshotFileData;
import com.zendeno.core.b.mbean.BooleanPayload;
import com.zendeno.core.model.events.AgentComEvent;
import com.zendeno.core.model.events.EventSink;
import com.zendeno.core.model.events.LoadInfoHandler;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.model.handler.DefaultEventHandler;
import com.zendeno.core.model.handler.EventHandler;
import com.zendeno.core.messages.SessionParameters;

import java.io.IOException;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

/**
 * Socket connection to a remote profiling agent.
 */
public class RemoteSession extends SocketConnection {

    /**
     * Tags of the status records the agent streams in the long form of a SET_CONNECTION_PARAMETERS
     * reply; readStatus consumes them.
     */
    private static final int CODE_ONE = 1;
    private static final int CODE_TWO = 2;
    private static final int CODE_THREE = 3;
    private static final int CODE_FOUR = 4;
    private static final int CODE_FIVE = 5;

    /**
     * Immutable set of endpoint settings. getConnectionParams builds a fresh one from the
     * connection's current host, socket factory and port.
     */
    public static class ConnectionParams {
        public final String host;
        public final int port;
        public final SocketFactory socketFactory;
        /**
         * Null for a direct connection; otherwise it supplies the SSH forwarding and its local
         * port.
         */
        public final SshSession sshConfig;

        public ConnectionParams(String host, SocketFactory socketFactory, int port, SshSession sshConfig) {
            this.host = host;
            this.port = port;
            this.socketFactory = socketFactory;
            this.sshConfig = sshConfig;
        }
    }

    /**
     * Result of the LoadInfoHandler. When it is null, readLoadInfo returns false, and an
     * uninitialized agent makes initializeAfterLoad throw.
     */
    private SessionParameters loadInfo;
    private LoadInfoHandler loadInfoHandler;
    private SshSession sshSession;
    private final boolean withLoadInfo;
    /**
     * Receives released thread ids; close sets it to null so that later notifications are dropped.
     */
    private IdReleaser listener;
    /**
     * Created in initializeAfterLoad and cancelled in closeSocket.
     */
    private Timer pollTimer;
    /**
     * Stays -1 until a tag-3 status record arrives; tryConnect returns it.
     */
    private int exitCode = -1;

    public RemoteSession(ConnectionParams cp, int agentWaitTimeSeconds,
            LoadInfoHandler loadInfoHandler, EventSink eventHandler, boolean withLoadInfo,
            IdReleaser listener) {

        super(eventHandler, cp.host, cp.port, agentWaitTimeSeconds, false, cp.socketFactory);
        this.loadInfoHandler = loadInfoHandler;
        this.sshSession = cp.sshConfig;
        this.withLoadInfo = withLoadInfo;
        this.listener = listener;
    }

    @Override
    public void close() {
        // The superclass closes first, and only then is the listener dropped.
        super.close();
        listener = null;
    }

    @Override
    protected void prepareConnection() {
        super.prepareConnection();

        // With SSH configured, forwarding is started after the superclass preparation.
        if (sshSession != null) {
            sshSession.startForwarding();
        }
    }

    @Override
    protected void notifyListener(Collection<Long> threadIds) {
        // The field is read once into a local, so a concurrent close that nulls it cannot strike
        // between the null check and the call.
        IdReleaser l = listener;
        if (l != null) {
            l.releaseIds(threadIds);
        }
    }

    @Override
    protected boolean connectWithRetries() {
        // With SSH, the socket targets the forward's local port instead of cp.port. An I/O error
        // or a cancellation there fires SSH_ERROR or SSH_CANCEL and returns false without
        // attempting the socket connection.
        if (sshSession != null) {
            try {
                setPort(sshSession.getLocalPort());
            }
            catch (IOException e) {
                fireEvent(new AgentComEvent(this, AgentComEvent.EventType.SSH_ERROR, null, describeError(e)));
                return false;
            }
            catch (SshSession.CancelledException e) {
                fireEvent(new AgentComEvent(this, AgentComEvent.EventType.SSH_CANCEL, null));
                return false;
            }
        }
        return super.connectWithRetries();
    }

    private String describeError(IOException e) {
        // Builds "SimpleName: message", e.g. "ConnectException: refused". When a distinct cause
        // exists, it adds a second line with the localized caused-by text, the cause's class name
        // and the cause's message.
        String s = e.getClass().getSimpleName() + ": " + e.getMessage();
        if (e.getCause() != null && e.getCause() != e) {
            s += "\n" + CoreMessages.getString("caused.by.0", e.getCause().getClass().getSimpleName()) + " " +
                    e.getCause().getMessage();
        }
        return s;
    }

    @Override
    protected boolean readLoadInfo(IndexWriter writer, DataReader reader) throws IOException {
        // The request is the command id followed by the withLoadInfo flag. The reply starts with a
        // long that is read and discarded, then the LoadInfo body (read with the protocol
        // version), then a header.
        writer.writeInt(CommandType.GET_LOAD_INFO_INITIAL.getCommandId());
        writer.writeBoolean(withLoadInfo);
        writer.flush();
        reader.readLong();
        LoadInfo loadInfo = new LoadInfo();
        loadInfo.read(reader, getProtocolVersion());
        readHeader(reader);

        // A null answer from the handler makes the load stop, because this method then returns
        // false.
        this.loadInfo = loadInfoHandler.handleLoadInfo(loadInfo);
        return (this.loadInfo != null);
    }


    @Override
    protected boolean initializeAfterLoad() throws IOException {
        // Stays true only when the agent is neither uninitialized nor attached. The first two
        // branches below send SET_CONNECTION_PARAMETERS and switch it to false.
        boolean autoConnect = true;
        if (loadInfo != null && loadInfo.getExitHandling() != null) {
            // Exit handling is sent before the session reset, and only when the handler supplied
            // one.
            execute(CommandType.SET_VM_EXIT_HANDLING, new VersionedInt(loadInfo.getExitHandling().getId()));
        }
        resetSession();
        clearPendingCommands();
        // There are three cases. An uninitialized agent needs parameters and fails with an
        // IOException without them. An attached agent receives them unchanged. Any other agent
        // gets them with attach set, then ENABLE_TRIGGERS, then allocation settings and recordings
        // if present.
        if (getProductState() == ConnectionState.UNINITIALIZED) {
            if (loadInfo == null) {
                System.err.println("Error: can only connect to profiling agents started with the nowait option");
                throw new IOException("Error: can only connect to profiling agents started with the nowait option.");
            }
            execute(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
            autoConnect = false;
        }
        else if (isAttached()) {
            execute(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
            autoConnect = false;
        }
        else if (loadInfo != null) {
            loadInfo.setAttach(true);
            execute(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
            execute(CommandType.ENABLE_TRIGGERS, new BooleanPayload(loadInfo.getTriggers()));
            if (loadInfo.getAllocationSettings() != null) {
                execute(CommandType.CHANGE_ALLOCATION_SETTINGS, loadInfo.getAllocationSettings());
            }
            if (loadInfo.getRecordings() != null) {
                execute(CommandType.INIT_RECORDINGS, loadInfo.getRecordings());
            }
        }
        // A daemon timer, so it does not keep the JVM alive. It requests GET_VM_STATE immediately
        // and then every 500 ms, but only while connected.
        pollTimer = new Timer(true);
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isConnected()) {
                    dispatchMessage(CommandType.GET_VM_STATE);
                }
            }
        }, 0, 500);
        return autoConnect;
    }

    /**
     * Returns the count from the last tag-3 status record, or -1 if none arrived.
     */
    public int tryConnect() {
        return exitCode;
    }

    @Override
    public ProfilingData createCommand(Command command) throws IOException {
        ProfilingData handler;
        // SET_CONNECTION_PARAMETERS gets the custom reader below, GET_LOAD_INFO_CONNECTED is
        // answered with a fresh LoadInfo, and every other command uses the superclass handler.
        switch (command.type) {
        case SET_CONNECTION_PARAMETERS:
            handler = new ProfilingData() {
                @Override
                public void read(DataReader reader, int commandSequence) throws IOException {
                    // A true first boolean marks the short reply, which carries only the license
                    // flag. False means status records follow, then a completion flag, the session
                    // state, and the license flag.
                    if (reader.readBoolean()) {
                        fireEvent(new AgentComEvent(this, AgentComEvent.EventType.CONNECTION_ESTABLISHED, null));
                        if (!reader.readBoolean()) {
                            fireEvent(new AgentComEvent(this, AgentComEvent.EventType.INVALID_LICENSE, null));
                        }
                    }
                    else {
                        readStatus(reader, command);

                        boolean executedAllCommands = reader.readBoolean();
                        readSessionState(reader);

                        fireEvent(new AgentComEvent(this, AgentComEvent.EventType.CONNECTION_ESTABLISHED, null));
                        // A false completion flag is reported as RETRANSFORMATION_INCOMPLETE,
                        // after CONNECTION_ESTABLISHED.
                        if (!executedAllCommands) {
                            fireEvent(new AgentComEvent(this, AgentComEvent.EventType.RETRANSFORMATION_INCOMPLETE, null));
                        }
                        // PARAMETERS_SET is fired only in this long form of the reply, and only
                        // with a valid license.
                        if (!reader.readBoolean()) {
                            fireEvent(new AgentComEvent(this, AgentComEvent.EventType.INVALID_LICENSE, null));
                        }
                        else {
                            fireEvent(new AgentComEvent(this, AgentComEvent.EventType.PARAMETERS_SET, null));
                        }
                    }
                }

                @Override
                public boolean hasResult() {
                    return false;
                }

                @Override
                public boolean isReadOnly() {
                    return false;
                }

                @Override
                public boolean isCompressed() {
                    return true;
                }
            };
            break;
        case GET_LOAD_INFO_CONNECTED:
            handler = new LoadInfo();
            break;
        default:
            handler = super.createCommand(command);
            break;
        }
        return handler;
    }

    private void readStatus(DataReader reader, Command command) throws IOException {
        // Reads one tag byte per record until tag 5. Tags 1 and 3 set the class count used for
        // percentages, and tag 3 also stores it in exitCode. Tags 2 and 4 report scanning and
        // retransforming progress. Any other tag is skipped without reading a payload.
        int numClasses = 0;
        readStatus: while (true) {
            switch (reader.readByte()) {
            case CODE_ONE:
                numClasses = reader.readInt();
                break;
            case CODE_TWO:
                readProgress(reader, command, numClasses, ProgressState.SCANNING_CLASSES);
                break;
            case CODE_THREE:
                numClasses = reader.readInt();
                exitCode = numClasses;
                break;
            case CODE_FOUR:
                readProgress(reader, command, numClasses, ProgressState.RETRANSFORMING_CLASSES);
                break;
            case CODE_FIVE:
                break readStatus;
            default:
                break;
            }
        }
    }

    private void readProgress(DataReader reader, Command command, int numClasses, ProgressState phase) throws IOException {
        // Example: 50 of 200 classes gives 50 * 100 / 200 = 25 percent (integer division). While
        // the count is still 0, the value is read but nothing is reported.
        int numRead = reader.readInt();
        if (numClasses > 0) {
            reportProgress(phase, numRead * 100 / numClasses, command, true);
        }
    }

    @Override
    protected void closeSocket() {
        // The timer is stopped before the socket closes; it is null if initializeAfterLoad never
        // ran.
        if (pollTimer != null) {
            pollTimer.cancel();
        }

        super.closeSocket();
    }

    /*
     * Handles SnapshotFileData and HeapDumpResponse.
     */
    @Override
    protected ProfilingData readResponse(ProfilingData result, Command command) throws IOException {
        // The superclass reads the reply first; only HeapDumpResponse and SnapshotFileData results
        // are then replaced or adjusted.
        result = super.readResponse(result, command);
        if (result instanceof HeapDumpResponse) {
            HeapDumpResponse hdr = (HeapDumpResponse) result;
            ResultResponse handler;
            // A failed dump is answered with ResultResponse(true). A good dump marks the
            // connection not ready, prepares the command, and builds, dispatches and converts a
            // heap analysis. Any Throwable from that sequence stores the file in pendingFile and
            // is wrapped in a ResultResponse.
            if (hdr.getStatus() != DataStreamReader.Status.OK) {
                handler = new ResultResponse(true);
            }
            else {
                setReady(false);
                prepareCommand(command);
                try {
                    AbstractHeapAnalysis comm = HeapFactory.create(hdr.getFile(), this);
                    dispatchMessage(comm);
                    handler = comm.toResponse();
                }
                catch (Throwable t) {
                    pendingFile = hdr.getFile();
                    t.printStackTrace();
                    handler = new ResultResponse(t);
                }
            }
            // The replacement takes over the original result's command type.
            handler.setCommandType(result.getCommandType());
            return handler;
        }
        else if (result instanceof SnapshotFileData) {
            SnapshotFileData snapshotFile = (SnapshotFileData) result;
            // Applies only with a session writer and when the heap dump is not already stored. A
            // partial snapshot stores the analysis synchronously and points the report file at the
            // analysis directory. A full one stores it asynchronously and sets the output file. A
            // failed store is printed, and the file is still set.
            if (sessionWriter != null && !snapshotFile.isHeapDumpStored()) {
                if (snapshotFile.isPartialSnapshot()) {
                    try {
                        sessionWriter.storeAnalysis();
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    snapshotFile.setReportFile(sessionWriter.getAnalysisDir());
                }
                else {
                    try {
                        sessionWriter.storeAnalysisAsync(snapshotFile.getFile(), snapshotFile.isComplete());
                    }
                    catch (IOException e) {
                        e.printStackTrace();
                    }
                    snapshotFile.setOutputFile(sessionWriter.getOutputFile());
                }
            }
            return result;
        }
        return result;
    }

    @Override
    protected void setState(Endianness state) {
        this.endianness = state;
    }

    @Override
    protected EventHandler createEventHandler() {
        return DefaultEventHandler.create();
    }

    public boolean isRunning() {
        return running;
    }

    public ConnectionParams getConnectionParams() {
        // Each call builds a new instance from the current host, socket factory and port, plus the
        // same SSH session.
        return new ConnectionParams(getHost(), getSocketFactory(), getPort(), sshSession);
    }

}
