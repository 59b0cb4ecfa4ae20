/*
 * Connects to a running profiling agent over a socket, optionally through an SSH tunnel whose
 * local port replaces the configured one before connecting. The handshake sends an initial
 * load-info request, and a LoadInfoHandler turns the agent's answer into connection parameters; no
 * parameters means the handshake fails. initializeSession then chooses, from the agent state and
 * the read-only setting, which parameter, trigger, allocation and recording commands to send. It
 * also starts a timer that polls the VM state until the socket closes. Heap dump and snapshot-save
 * responses are finished locally before being returned.
 */
package com.zendeno.core.connection.command;

import com.zendeno.agent.io.ProtocolInput;
import com.zendeno.agent.io.ProtocolOutput;
import com.zendeno.agent.io.ResponseInput;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.connection.CommandType;
import com.zendeno.core.connection.ConnectionState;
import com.zendeno.core.connection.SshTunnel;
import com.zendeno.core.connection.command.Endianness;
import com.zendeno.core.connection.event.ConnectionEvent;
import com.zendeno.core.connection.event.ConnectionHost;
import com.zendeno.core.connection.event.LoadInfoHandler;
import com.zendeno.core.connection.event.ProgressStep;
import com.zendeno.core.connection.factory.CommandFactories;
import com.zendeno.core.connection.factory.CommandFactory;
import com.zendeno.core.connection.response.CommandResponse;
import com.zendeno.core.connection.response.DumpResponse;
import com.zendeno.core.connection.response.HeapDumpResponse;
import com.zendeno.core.connection.response.HeapDumpResult;
import com.zendeno.core.connection.response.LoadInfoResponse;
import com.zendeno.core.connection.data.SnapshotSaver;
import com.zendeno.core.connection.settings.ConnectionParameters;
import com.zendeno.core.connection.settings.TriggerParameters;
import com.zendeno.core.connection.settings.VmExitParameters;
import com.zendeno.core.io.DumpWriter;
import com.zendeno.core.e.heap.HeapFileReader;

import java.io.IOException;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

public class RemoteLoad extends SocketConnector {
    /**
     * Endpoint settings held in final fields: host, port, socket factory and an optional SSH
     * tunnel.
     */
    public static class ConnectionConfig {
        public final String host;
        public final int port;
        public final SocketFactory socketFactory;
        public final SshTunnel sshConfig;

        public ConnectionConfig(String host, SocketFactory socketFactory, int port, SshTunnel sshConfig) {
            this.host=host;
            this.port=port;
            this.socketFactory=socketFactory;
            this.sshConfig=sshConfig;
        }
    }

    /**
     * Parameters produced during the handshake; null before it runs or when the handler declined.
     */
    private ConnectionParameters loadInfo;
    private LoadInfoHandler connector;
    private SshTunnel sshTunnel;
    /**
     * Sent to the agent in the handshake, right after the initial load-info command id.
     */
    private final boolean nowait;
    private ThreadIdConsumer collectionListener;
    private Timer loadTimer;
    /**
     * Latest VM state from an MSG_VM_STATE progress message; -1 until one arrives.
     */
    private int vmState=-1;

    public RemoteLoad(ConnectionConfig connectionConfig, int maxSize, LoadInfoHandler connector,
            ConnectionHost connection, boolean nowait, ThreadIdConsumer collectionListener)
    {
        super(connection, connectionConfig.host, connectionConfig.port, maxSize, false,
                connectionConfig.socketFactory);
        this.connector=connector;
        this.sshTunnel=connectionConfig.sshConfig;
        this.nowait=nowait;
        this.collectionListener=collectionListener;
    }

    @Override
    public void flush() {
        super.flush();
        // After a flush, thread ids received later are no longer delivered.
        collectionListener=null;
    }

    @Override protected void onThreadIdsReceived(Collection<Long> ids) {
        // Reads the field once, so a flush that clears it between the check and the call cannot
        // cause a null dereference.
        ThreadIdConsumer l=collectionListener;
        if (l!=null)
            l.accept(ids);
    }

    @Override protected boolean connectWithRetries() {
        if (sshTunnel!=null) {
            try {
                // The tunnel's resolved port replaces the configured port before any connection
                // attempt.
                setPort(sshTunnel.resolvePort());
            } catch (IOException e) {
                // On an I/O failure the event carries a readable error text and no socket
                // connection is tried; cancellation likewise returns false.
                fireEvent(new ConnectionEvent(this, ConnectionEvent.Type.SSH_ERROR, null, describeError(e)));
                return false;
            } catch (SshTunnel.CancelledException e) {
                fireEvent(new ConnectionEvent(this, ConnectionEvent.Type.SSH_CANCEL, null));
                return false;
            }
        }
        return super.connectWithRetries();
    }

    private String describeError(IOException e) {
        String s= e.getClass().getSimpleName()+": "+ e.getMessage();
        // A distinct cause adds a second line: the localized caused-by text naming the cause's
        // simple class name, then the cause's message.
        if (e.getCause()!=null && e.getCause()!= e) {
            s+="\n"+ CoreMessages.getString("caused.by.0",
                    new Object[]{e.getCause().getClass().getSimpleName()})+" "+ e.getCause().getMessage();
        }
        return s;
    }

    @Override protected boolean validateHandshake(ProtocolOutput out, ProtocolInput in) throws IOException {
        out.writeInt(CommandType.GET_LOAD_INFO_INITIAL.getId());
        out.writeBoolean(nowait);
        out.flush();
        // The long that precedes the load-info payload is read and discarded.
        in.readLong();
        LoadInfoResponse loadResponse=new LoadInfoResponse();
        loadResponse.read(in, getDataFormat());
        // Remaining handshake data is consumed before the handler runs, so the stream is
        // positioned past it.
        readExtraData(in);

        loadInfo= connector.handleLoadInfo(loadResponse);
        // A null result from the handler rejects the connection.
        return loadInfo!=null;
    }

    @Override protected boolean initializeSession() throws IOException {
        // Returned at the end. It stays true only when the agent is already initialized and this
        // connection is not read-only.
        boolean loadSnapshot=true;
        if (loadInfo!=null && loadInfo.getVmExitHandling()!=null)
            execute(CommandType.SET_VM_EXIT_HANDLING, new VmExitParameters(loadInfo.getVmExitHandling().getMode()));
        sendPreliminaryCommands();
        requestAgentState();
        // An uninitialized agent is configured from the handshake parameters, which it requires;
        // without them the session fails with an IOException.
        if (getConnectionState()== ConnectionState.UNINITIALIZED) {
            if (loadInfo==null) {
                System.err.println("Error: can only connect to profiling agents started with the nowait option");
                throw new IOException("Error: can only connect to profiling agents started with the nowait option.");
            }

            execute(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
            loadSnapshot=false;
        }
        else {
            // A read-only connection only sends the parameters and does not ask for a snapshot
            // load.
            if (getConnectionSettings().isReadOnly()) {
                execute(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
                loadSnapshot=false;
            } else {
                if (loadInfo!=null) {
                    // Reconnecting to an initialized agent re-sends the parameters flagged as a
                    // reconnect, then the triggers, then the allocation and recording settings
                    // when present.
                    loadInfo.setReconnect(true);
                    execute(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
                    execute(CommandType.ENABLE_TRIGGERS, new TriggerParameters(loadInfo.getTriggers()));
                    if (loadInfo.getAllocationSettings()!=null)
                        execute(CommandType.CHANGE_ALLOCATION_SETTINGS, loadInfo.getAllocationSettings());
                    if (loadInfo.getRecordingSettings()!=null)
                        execute(CommandType.INIT_RECORDINGS, loadInfo.getRecordingSettings());
                }
            }
        }

        // polls the VM state twice a second while connected
        loadTimer=new Timer(true);
        // The timer runs on a daemon thread, starts with no delay and is cancelled in closeSocket.
        loadTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isConnected())
                    sendCommand(CommandType.GET_VM_STATE);
            }
        }, 0, 500);
        return loadSnapshot;
    }

    public int getVmState() {
        return vmState;
    }

    /**
     * Message ids in the progress stream parsed by readProtocolMessages; MSG_END stops the parse.
     */
    private static final int MSG_TOTAL=1;
    private static final int MSG_SCANNING=2;
    private static final int MSG_VM_STATE=3;
    private static final int MSG_RETRANSFORMING=4;
    private static final int MSG_END=5;

    @Override public CommandResponse createCommandResponse(Command command) throws IOException {
        switch (command.type) {
            case SET_CONNECTION_PARAMETERS:
                return new CommandResponse() {
                    @Override public void read(ResponseInput input, int version) throws IOException {
                        // A true first flag means no progress stream follows: only the license
                        // flag is read, and PARAMETERS_SET is not fired.
                        if (input.readBoolean()) {
                            fireEvent(new ConnectionEvent(this, ConnectionEvent.Type.CONNECTION_ESTABLISHED, null));
                            boolean isLicenseValid=input.readBoolean();
                            if (!isLicenseValid)
                                fireEvent(new ConnectionEvent(this, ConnectionEvent.Type.INVALID_LICENSE, null));
                        }
                        else {
                            // Progress messages are consumed up to MSG_END. The completion flag,
                            // connection info and license flag follow and must be read in this
                            // order.
                            readProtocolMessages(input, command);

                            boolean complete=input.readBoolean();
                            readConnectionInfo(input);
                            fireEvent(new ConnectionEvent(this, ConnectionEvent.Type.CONNECTION_ESTABLISHED, null));
                            // On this path the connection is reported established even when
                            // retransformation was incomplete, which gets its own event.
                            if (!complete)
                                fireEvent(new ConnectionEvent(this, ConnectionEvent.Type.RETRANSFORMATION_INCOMPLETE, null));
                            final boolean isLicenseValid=input.readBoolean();
                            if (!isLicenseValid)
                                fireEvent(new ConnectionEvent(this, ConnectionEvent.Type.INVALID_LICENSE, null));
                            else
                                fireEvent(new ConnectionEvent(this, ConnectionEvent.Type.PARAMETERS_SET, null));
                        }
                    }

                    // Connection parameters are neither retried nor cancellable, and are marked as
                    // a connection command.
                    @Override public boolean isRetryable() {
                        return false;
                    }

                    @Override public boolean isCancellable() {
                        return false;
                    }

                    @Override public boolean isConnectionCommand() {
                        return true;
                    }
                };
            case GET_LOAD_INFO_CONNECTED:
                return new LoadInfoResponse();

            default:
                return super.createCommandResponse(command);
        }
    }

    private void readProtocolMessages(ResponseInput input, Command command) throws IOException {
        // Holds the total from the latest MSG_TOTAL or MSG_VM_STATE message and is the divisor for
        // progress percentages.
        int timerTickCount=0;
        while (true) {
            // Unknown ids fall through the switch, and the loop reads the next byte without
            // consuming a payload.
            byte messageId= input.readByte();

            switch (messageId) {
                case MSG_TOTAL:
                    timerTickCount= input.readInt();
                    break;
                case MSG_VM_STATE:
                    timerTickCount= input.readInt();
                    // A VM state message also becomes the progress total, besides being stored as
                    // the VM state.
                    vmState= timerTickCount;
                    break;
                case MSG_SCANNING:
                    reportProgress(input, command, timerTickCount, ProgressStep.SCANNING_CLASSES);
                    break;
                case MSG_RETRANSFORMING:
                    reportProgress(input, command, timerTickCount, ProgressStep.RETRANSFORMING_CLASSES);
                    break;

                case MSG_END:
                    return;
            }
        }
    }

    /**
     * Always reads the count so the stream stays aligned, and reports only when the total is
     * positive. A total of 200 and a count of 50 report 50*100/200 = 25 percent.
     */
    private void reportProgress(ResponseInput input, Command command, int timerTicks, ProgressStep step) throws IOException {
        int x=input.readInt();
        if (timerTicks>0)
            fireProgress(step, x*100/timerTicks, command, true);
    }

    @Override protected void closeSocket() {
        // Stops the VM-state polling before the socket closes; the timer is null when no session
        // was initialized.
        if (loadTimer!=null)
            loadTimer.cancel();
        super.closeSocket();
    }

    @Override protected CommandResponse processResponse(CommandResponse response, Command command) throws IOException {
        if (response instanceof HeapDumpResponse) {
            HeapDumpResponse loadResponse=(HeapDumpResponse)response;
            HeapDumpResult result;
            // A failed dump status yields a result built with true, and no file is opened.
            if (loadResponse.getStatus()!= DumpResponse.Status.OK) {
                result=new HeapDumpResult(true);
            } else {
                // The dump file is opened as a non-cancellable command and becomes the handler
                // that produces the result.
                setCancellable(false);
                beginCommand(command);
                try {
                    DumpWriter dw= HeapFileReader.open(loadResponse.getFile(), this);
                    setHandler(dw);
                    result=dw.createResult();
                } catch (Throwable t) {
                    // On any failure the file is kept in tempFile, and the throwable is wrapped in
                    // the result instead of propagating.
                    tempFile=loadResponse.getFile();
                    t.printStackTrace();
                    result=new HeapDumpResult(t);
                }
            }
            // Both outcomes carry the response's timestamp.
            result.setTimestamp(response.getTimestamp());
            return result;
        }
        else if (response instanceof SnapshotSaver) {
            // Saving only happens when an agent handler exists and the saver has no file yet;
            // otherwise the response is returned unchanged.
            if (agentHandler!=null) {
                SnapshotSaver saver=(SnapshotSaver)response;
                if (!saver.hasSavedFile()) {
                    // With a frontend the snapshot goes to a temp file; otherwise it is written to
                    // the saver's target file, with or without the heap dump. Save errors are
                    // printed, and the handler's file is still recorded on the saver.
                    if (saver.hasFrontend()) {
                        try {
                            agentHandler.saveTempSnapshot();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        saver.setTempFile(agentHandler.getTempFile());
                    }
                    else {
                        try {
                            agentHandler.saveSnapshot(saver.getTargetFile(), saver.isHeapDumpIncluded());
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                        saver.setSnapshotFile(agentHandler.getSnapshotFile());
                    }
                }
            }

            return response;
        }

        return super.processResponse(response, command);
    }

    @Override protected void onEndianness(Endianness endianness) {
        this.endianness=endianness;
    }

    @Override protected CommandFactory createCommandFactory() {
        return CommandFactories.createDefault();
    }

    public boolean isAttached() {
        return attached;
    }

    public ConnectionConfig getConnectionConfig() {
        // Builds a fresh config on each call from this connection's current getters and SSH
        // tunnel.
        return new ConnectionConfig(getHost(), getSocketFactory(), getMaxSize(), sshTunnel);
    }
}
