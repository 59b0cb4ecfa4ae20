/*
 * Manages a live socket session with a remote profiling agent. connect may first resolve the port
 * through an SSH tunnel. handshake then sends the initial load-info request and lets
 * loadInfoHandler turn the agent's reply into the ConnectionParameters kept in loadInfo.
 * initializeSession pushes those parameters, plus triggers and settings when rejoining a running
 * session, and starts a daemon timer that polls the VM state. Replies are parsed through
 * createResponse, while handleMessage loads heap dump replies as analyses and streams snapshot
 * chunks to snapshotWriter; disconnect cancels the timer and disconnect2 drops the collection
 * listener.
 */
package com.zendeno.core.client;

import com.zendeno.agent.io.ProtocolInput;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.base.client.listener.ClientListener;
import com.zendeno.core.events.ProgressState;
import com.zendeno.core.base.request.ConnectionParameters;
import com.zendeno.core.calltree.request.RecordAllocationRequest;
import com.zendeno.core.calltree.request.VmExitSettings;
import com.zendeno.core.snapshot.AbstractChunkReader.ReadStatus;
import com.zendeno.core.snapshot.HeapDumpFileResponse;
import com.zendeno.core.base.snapshot.LoadInfo;
import com.zendeno.core.snapshot.ProfilingData;
import com.zendeno.core.snapshot.SnapshotOptions;
import com.zendeno.core.snapshot.SnapshotWriter;
import com.zendeno.core.engine.HeapAnalysis;
import com.zendeno.core.engine.loading.AnalysisLoader;

import java.io.IOException;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

/**
 * An open connection to a profiling agent.
 */
public class AgentConnection extends SocketClient {
    /**
     * Parameters produced by loadInfoHandler in handshake; a null value makes handshake return
     * false, and initializeSession reads it for VM exit handling, triggers and settings.
     */
    private ConnectionParameters loadInfo;
    private com.zendeno.core.events.LoadInfoHandler loadInfoHandler;
    /**
     * When set, connect asks it for the port to use instead of the configured one.
     */
    private com.zendeno.core.base.SshTunnel sshTunnel;
    private final boolean useNoWait;
    /**
     * Receives collected results through notifyCollected; disconnect2 clears it, so later results
     * are dropped.
     */
    private CollectionListener collectionListener;
    private Timer stateTimer;
    /**
     * Starts at -1 and is set only when a status stream from the agent carries a TAG_VM_INDEX
     * entry.
     */
    private int vmState = -1;

    /**
     * Tag bytes of the status stream read by readStatusMessages: TAG_END stops the loop, TAG_PARAM
     * and TAG_VM_INDEX carry a total, and the two progress tags carry a processed count.
     */
    private static final int TAG_PARAM = 1;
    private static final int TAG_SCAN_PROGRESS = 2;
    private static final int TAG_VM_INDEX = 3;
    private static final int TAG_RETRANSFORM_PROGRESS = 4;
    private static final int TAG_END = 5;


    /** Connection parameters. */
    public static class ConnectionSettings {
        public final String host;
        public final int port;
        public final SocketFactory socketFactory;
        public final com.zendeno.core.base.SshTunnel sshConfig;

        /**
         * The argument order is host, socket factory, port, tunnel, which differs from the field
         * order; getSettings relies on this order.
         */
        public ConnectionSettings(String host,
                                  SocketFactory socketFactory,
                                  int port,
                                  com.zendeno.core.base.SshTunnel sshConfig) {
            this.host = host;
            this.port = port;
            this.socketFactory = socketFactory;
            this.sshConfig = sshConfig;
        }
    }

    /**
     * The port in settings is only a starting value: connect replaces it with the tunnel's port
     * when settings carry an SSH tunnel.
     */
    public AgentConnection(ConnectionSettings settings,
                     int responseTimeOut,
                     com.zendeno.core.events.LoadInfoHandler loadInfoHandler,
                     com.zendeno.core.events.AgentConfig agentConfig,
                     boolean useNoWait,
                     CollectionListener collectionListener) {

        super(agentConfig, settings.host, settings.port, responseTimeOut, false, settings.socketFactory);
        this.loadInfoHandler = loadInfoHandler;
        this.sshTunnel = settings.sshConfig;
        this.useNoWait = useNoWait;
        this.collectionListener = collectionListener;
    }

    @Override
    public void disconnect2() {
        super.disconnect2();
        collectionListener = null;
    }

    @Override
    protected void notifyCollected(Collection<Long> profilingResults) {
        // Read into a local once, so that disconnect2 nulling the field between the check and the
        // call cannot cause a NullPointerException.
        CollectionListener collectionListener = this.collectionListener;
        if (collectionListener != null) {
            collectionListener.accept(profilingResults);
        }
    }

    @Override
    protected boolean connect() {
        // The tunnel port must be resolved before the socket connect in super.connect; an I/O
        // failure or a cancel fires its own SSH event and returns false without trying the socket.
        if (sshTunnel != null) {
            try {
                setPort(sshTunnel.resolvePort());
            } catch (IOException e) {
                fireEvent(new com.zendeno.core.events.AgentComEvent(this, com.zendeno.core.events.AgentComEvent.EventType.SSH_ERROR, null, describeError(e)));
                return false;
            } catch (com.zendeno.core.base.SshTunnel.CancelledException ignored) {
                fireEvent(new com.zendeno.core.events.AgentComEvent(this, com.zendeno.core.events.AgentComEvent.EventType.SSH_CANCEL, null));
                return false;
            }
        }

        return super.connect();
    }

    /**
     * Builds a message such as "ConnectException: Connection refused", followed on a new line by
     * the localized caused-by text naming the cause's class and then its message; the cause line
     * is left out when there is no cause or the exception is its own cause.
     */
    private String describeError(IOException e) {
        String result = e.getClass().getSimpleName() + ": " + e.getMessage();
        if (e.getCause() != null && e.getCause() != e) {
            result += "\n" + CoreMessages.getString("caused.by.0", new Object[]{e.getCause().getClass().getSimpleName()}) + " " + e.getCause().getMessage();
        }
        return result;
    }

    /**
     * The reply must be read in the order the agent writes it: a long that is read and discarded,
     * the LoadInfo, then the agent info. The connection goes ahead only when loadInfoHandler
     * returns parameters; a null result makes this return false.
     */
    @Override
    protected boolean handshake(RequestOutput output, ReplyInput input) throws IOException {
        output.writeInt(CommandType.GET_LOAD_INFO_INITIAL.getId());
        output.writeBoolean(useNoWait);
        output.flush();

        input.readLong();

        LoadInfo loadInfoResponse = new LoadInfo();
        loadInfoResponse.read(input, getResponseTimeout());

        readAgentInfo(input);

        loadInfo = loadInfoHandler.handleLoadInfo(loadInfoResponse);

        return loadInfo != null;
    }

    @Override
    protected boolean initializeSession() throws IOException {
        boolean result = true;

        // VM exit handling is configured before the session is prepared and started.
        if (loadInfo != null && loadInfo.getVmExitConfig() != null) {
            execute(CommandType.SET_VM_EXIT_HANDLING, new VmExitSettings(loadInfo.getVmExitConfig().getAction()));
        }

        prepareSession();
        startSession();

        // Three cases: an uninitialized agent needs loadInfo and gets the parameters, a stopped
        // session gets them too, and both return false; a running session with parameters is
        // treated as a reconnect and keeps the result true.
        if (getState() == com.zendeno.core.base.ConnectionState.UNINITIALIZED) {
            if (loadInfo == null) {
                System.err.println("Error: can only connect to profiling agents started with the nowait option"); // NON-NLS
                throw new IOException("Error: can only connect to profiling agents started with the nowait option."); // NON-NLS
            }

            execute(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
            result = false;
        } else {
            if (getSessionState().isStopped()) {
                execute(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
                result = false;
            } else if (loadInfo != null){
                // The reconnecting flag is set before sending, so the agent receives it with the
                // parameters; triggers and any non-null allocation or recording settings are then
                // re-sent.
                loadInfo.setReconnecting(true);
                execute(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
                execute(CommandType.ENABLE_TRIGGERS, new RecordAllocationRequest(loadInfo.getTriggers()));
                if (loadInfo.getAllocationSettings() != null) execute(CommandType.CHANGE_ALLOCATION_SETTINGS, loadInfo.getAllocationSettings());
                if (loadInfo.getRecordingSettings() != null) execute(CommandType.INIT_RECORDINGS, loadInfo.getRecordingSettings());
            }
        }

        // polls the VM state every 500 ms
        stateTimer = new Timer(true);
        stateTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isAlive()) sendAsync(CommandType.GET_VM_STATE);
            }
        }, 0, 500L);

        return result;
    }

    public int getVmState() {
        return vmState;
    }

    @Override
    public ProfilingData createResponse(final ClientRequest request) throws IOException {
        switch (request.command) {
            case SET_CONNECTION_PARAMETERS:
                // Inside this anonymous async response, this refers to the response object, so the
                // events it fires carry that object as their source.
                return new ProfilingData() {
                    @Override
                    public void read(ProtocolInput input, int timeOut) throws IOException {
                        // A true first flag means the short form: connection established, then a
                        // license flag. Otherwise status messages, a retransformation flag and
                        // connection info come first. Events then fire as established,
                        // retransformation incomplete if applicable, then either invalid license
                        // or parameters set, so PARAMETERS_SET fires only in the long form.
                        if (input.readBoolean()) {
                            fireEvent(new com.zendeno.core.events.AgentComEvent(this, com.zendeno.core.events.AgentComEvent.EventType.CONNECTION_ESTABLISHED, null));
                            boolean validEval = input.readBoolean();
                            if (!validEval) fireEvent(new com.zendeno.core.events.AgentComEvent(this, com.zendeno.core.events.AgentComEvent.EventType.INVALID_LICENSE, null));
                        } else {
                            readStatusMessages(input, request);
                            boolean transformed = input.readBoolean();
                            readConnectionInfo(input);
                            fireEvent(new com.zendeno.core.events.AgentComEvent(this, com.zendeno.core.events.AgentComEvent.EventType.CONNECTION_ESTABLISHED, null));
                            if (!transformed) fireEvent(new com.zendeno.core.events.AgentComEvent(this, com.zendeno.core.events.AgentComEvent.EventType.RETRANSFORMATION_INCOMPLETE, null));

                            boolean validEval = input.readBoolean();
                            if (!validEval) {
                                fireEvent(new com.zendeno.core.events.AgentComEvent(this, com.zendeno.core.events.AgentComEvent.EventType.INVALID_LICENSE, null));
                            } else {
                                fireEvent(new com.zendeno.core.events.AgentComEvent(this, com.zendeno.core.events.AgentComEvent.EventType.PARAMETERS_SET, null));
                            }
                        }
                    }

                    @Override
                    public boolean expectsResponse() {
                        return false;
                    }

                    @Override
                    public boolean isRequest() {
                        return false;
                    }

                    @Override
                    public boolean isAsync() {
                        return true;
                    }
                };
            case GET_LOAD_INFO_CONNECTED:
                return new LoadInfo();
            default:
                return super.createResponse(request);
        }
    }

    /**
     * Reads tagged entries until TAG_END. totalItems carries across entries, so a TAG_PARAM must
     * come before the progress entries it scales; a tag outside the listed ones consumes only its
     * byte.
     */
    private void readStatusMessages(ProtocolInput input, ClientRequest req) throws IOException {
        byte tag;
        int totalItems = 0;

        while ((tag = input.readByte()) != TAG_END) {
            switch (tag) {
                case TAG_SCAN_PROGRESS -> reportProgress(input, req, totalItems, ProgressState.SCANNING_CLASSES);
                case TAG_RETRANSFORM_PROGRESS -> reportProgress(input, req, totalItems, ProgressState.RETRANSFORMING_CLASSES);
                case TAG_PARAM -> totalItems = input.readInt();
                // The value becomes both the stored VM state and the total used by the progress
                // entries that follow.
                case TAG_VM_INDEX -> vmState = totalItems = input.readInt();
            }
        }
    }

    /**
     * Always consumes the processed count, even when nothing is reported. Example: a total of 400
     * with 100 processed gives 100 * 100 / 400 = 25 percent; a total of 0 or less fires no
     * progress, which also avoids dividing by zero.
     */
    private void reportProgress(ProtocolInput input, ClientRequest req, int totalItems, ProgressState state) throws IOException {
        int itemsProcessed = input.readInt();
        if (totalItems > 0) fireProgress(state, itemsProcessed * 100 / totalItems, req, true);
    }

    @Override
    protected void disconnect() {
        if (stateTimer != null) stateTimer.cancel();
        super.disconnect();
    }

    @Override
    protected ProfilingData handleMessage(ProfilingData response, ClientRequest pendingRequest) throws IOException {
        // A heap dump reply with a non-OK status becomes an error result. An OK one first clears
        // the busy flag and completes the pending request, then loads and registers the analysis;
        // any Throwable during loading is printed, its result id is kept in lastResultId, and it
        // is wrapped in the result. The response id is copied in every case so the result matches
        // its request.
        if (response instanceof HeapDumpFileResponse hdf) {
            SnapshotOptions result;
            if (hdf.getStatus() != ReadStatus.OK) {
                result = new SnapshotOptions(true);
            } else {
                setBusy(false);
                completeRequest(pendingRequest);

                try {
                    HeapAnalysis analysis = AnalysisLoader.load(hdf.getResultId(), this);
                    registerAnalysis(analysis);
                    result = analysis.createDefaultResult();
                } catch (Throwable t) {
                    lastResultId = hdf.getResultId();
                    t.printStackTrace();
                    result = new SnapshotOptions(t);
                }
            }
            result.setResponseId(response.getResponseId());
            return result;
        } else if (response instanceof SnapshotWriter) {
            // Chunks are handled only while snapshotWriter is open and the chunk is not skipped:
            // the last chunk closes the file and reports it, and other chunks append their data
            // and report the running size. Write and close failures are printed, not thrown, and
            // the same response is returned.
            if (snapshotWriter != null) {
                SnapshotWriter writer = (SnapshotWriter) response;
                if (!writer.isSkipped()) {
                    if (writer.isLastChunk()) {
                        try {
                            snapshotWriter.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        writer.setFile(snapshotWriter.getFile());
                    } else {
                        try {
                            snapshotWriter.write(writer.getData(), writer.getLength());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        writer.setSize(snapshotWriter.getSize());
                    }

                }
            }
            return response;
        } else {
            return super.handleMessage(response, pendingRequest);
        }
    }

    @Override
    protected void setListener(ClientListener listener) {
        this.listener = listener;
    }

    @Override
    protected com.zendeno.core.base.config.ClientConfig createConfig() {
        return com.zendeno.core.base.config.ClientConfigs.getDefault();
    }

    public boolean isConnected() {
        return connected;
    }

    /**
     * Returns a fresh copy built from the current host, factory and port, so after an SSH connect
     * it holds the tunnel's resolved port.
     */
    public ConnectionSettings getSettings() {
        return new ConnectionSettings(getHost(), getSocketFactory(), getPort(), sshTunnel);
    }
}
