/*
 * Connects to a live profiling agent over a socket, first asking an SSH tunnel, when one is given,
 * for the port to use. Once the connection is prepared, requestLoadInfo sends
 * GET_LOAD_INFO_INITIAL and turns the reply into LoadInfo through the handler. The handshake then
 * sends exit handling, connection parameters, triggers, allocation settings and recordings as the
 * agent state requires, and starts a polling timer. The reply to SET_CONNECTION_PARAMETERS is
 * decoded by an anonymous handler that reads a stream of progress records before firing session
 * events. Input requests from the agent are sliced into analyses and answered, archive chunks are
 * written to the shared archive until it is finished, and closeConnection stops the timer.
 */
package com.zendeno.core.communication;

import com.zendeno.agent.io.DataReader;
import com.zendeno.agent.io.DataSink;
import com.zendeno.agent.io.DataSource;
import com.zendeno.core.CoreMessages;
import com.zendeno.core.analysis.AbstractHeapAnalysis;
import com.zendeno.core.analysis.slicing.SnapshotSlicer;
import com.zendeno.core.config.AgentState;
import com.zendeno.core.config.CommandType;
import com.zendeno.core.comm.SshTunnel;
import com.zendeno.core.comm.connection.format.ByteOrder;
import com.zendeno.core.comm.event.CommandPayload;
import com.zendeno.core.comm.event.LoadInfoHandler;
import com.zendeno.core.comm.event.ProgressStage;
import com.zendeno.core.comm.event.SessionEvent;
import com.zendeno.core.comm.event.SessionEvent.SessionEventType;
import com.zendeno.core.comm.message.ActionMenuItem;
import com.zendeno.core.comm.message.ArchiveWriter;
import com.zendeno.core.comm.message.LoadInfoResponse;
import com.zendeno.core.comm.message.Response;
import com.zendeno.core.comm.message.ResultResponse;
import com.zendeno.core.comm.message.ResultStatus;
import com.zendeno.core.comm.protocol.ProtocolHandler;
import com.zendeno.core.comm.protocol.ProtocolHandlers;
import com.zendeno.core.comm.request.ExitHandlingRequest;
import com.zendeno.core.comm.request.LoadInfo;
import com.zendeno.core.comm.request.TriggerRequest;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.Timer;
import java.util.TimerTask;

import javax.net.SocketFactory;

/** A socket connection to a running profiling agent, optionally tunneled over SSH. */
public class SshConnection extends SocketConnection {
    /**
     * Sent to the agent in the initial load info request.
     */
    private final boolean nowaitEnabled;
    /**
     * Daemon timer created in handshake that polls the VM state; closeConnection cancels it.
     */
    private Timer pollTimer;
    /**
     * Nulled by releaseBuffers, after which class id notifications are dropped.
     */
    private ObjectIdConsumer classIdConsumer;
    /**
     * Result of the load info handler; when it is null, requestLoadInfo reports failure.
     */
    private LoadInfo loadInfo;
    private LoadInfoHandler loadHandler;
    private SshTunnel sshTunnel;
    /**
     * -1 until a PROGRESS_STAGE record arrives in the connection parameters reply.
     */
    private int agentStage = -1;

    /**
     * Subtype bytes of the progress records read by readResponse; PROGRESS_END closes the
     * sequence.
     */
    private static final int PROGRESS_COUNT = 1;
    private static final int PROGRESS_SCAN = 2;
    private static final int PROGRESS_STAGE = 3;
    private static final int PROGRESS_RETRANSFORM = 4;
    private static final int PROGRESS_END = 5;

    public SshConnection(String host, int port, int bufSize, LoadInfoHandler loadHandler, CommandPayload commandPayload, SocketFactory socketFactory, SshTunnel sshTunnel, boolean nowaitEnabled, ObjectIdConsumer objectIdsCallback) {
        super(commandPayload, host, port, bufSize, false, socketFactory);

        this.loadHandler = loadHandler;
        this.sshTunnel = sshTunnel;
        this.nowaitEnabled = nowaitEnabled;
        classIdConsumer = objectIdsCallback;
    }

    @Override
    public void releaseBuffers() {
        super.releaseBuffers();
        classIdConsumer = null;
    }

    @Override
    protected void notifyClassIds(Collection<Long> loadedClasses) {
        // Read into a local once, so a concurrent releaseBuffers cannot null the field between the
        // check and the call.
        ObjectIdConsumer classIdConsumer = this.classIdConsumer;
        if (classIdConsumer != null)
            classIdConsumer.accept(loadedClasses);
    }

    @Override
    protected boolean prepareConnection() {
        // With a tunnel, its resolved port replaces the constructor's port; an I/O failure and a
        // cancellation each fire their own event and abort the connection.
        if (sshTunnel != null) {
            try {
                setPort(sshTunnel.resolvePort());
            } catch (IOException exc) {
                dispatchEventNoCommand(new SessionEvent(this, SessionEventType.SSH_ERROR, null, describeException(exc)));
                return false;
            } catch (SshTunnel.CancelledException ignored) {
                dispatchEventNoCommand(new SessionEvent(this, SessionEventType.SSH_CANCEL, null));
                return false;
            }
        }

        return super.prepareConnection();
    }

    private String describeException(IOException exc) {
        // Builds the exception's simple class name and message, plus a second line with the
        // localized caused-by text, the cause's class name and its message when a distinct cause
        // exists.
        String ret = exc.getClass().getSimpleName() + ": " + exc.getMessage();
        if (exc.getCause() != null && exc.getCause() != exc)
            ret += "\n" + CoreMessages.getString("caused.by.0", exc.getCause().getClass().getSimpleName()) + " " + exc.getCause().getMessage();

        return ret;
    }

    @Override
    protected boolean requestLoadInfo(DataSink out, DataSource in) throws IOException {
        // The request is the command id, an int 0 and the nowait flag; the reply starts with a
        // long and an int that are read and discarded before the LoadInfoResponse body and
        // trailer.
        out.writeInt(CommandType.GET_LOAD_INFO_INITIAL.getCommandId());
        out.writeInt(0);
        out.writeBoolean(nowaitEnabled);
        out.flush();

        in.readLong();
        in.readInt();
        LoadInfoResponse loadInfoResponse = new LoadInfoResponse();
        loadInfoResponse.read(in, getBufferSize());
        readTrailer(in);

        loadInfo = loadHandler.handleLoadInfo(loadInfoResponse);
        return loadInfo != null;
    }

    @Override
    protected boolean handshake() throws IOException {
        boolean ret = true;
        // Exit handling is sent before anything else whenever the load info carries it.
        if (loadInfo != null && loadInfo.getVmExit() != null)
            sendRequest(CommandType.SET_VM_EXIT_HANDLING, new ExitHandlingRequest(loadInfo.getVmExit().getMode()));

        disableCancel();
        checkInterrupt();

        // Three cases. An uninitialized agent requires load info and gets only connection
        // parameters, and a pending transport also gets only parameters, with loadInfo possibly
        // null. Otherwise, when load info exists, the connection is marked connected and
        // parameters, triggers and the optional allocation settings and recordings follow. The
        // first two cases return false and all others return true.
        if (getConnectionState() == AgentState.UNINITIALIZED) {
            if (loadInfo == null) {
                // The error is printed and then thrown, which ends the handshake before the timer
                // is created.
                System.err.println("Error: can only connect to profiling agents started with the nowait option");
                throw new IOException("Error: can only connect to profiling agents started with the nowait option.");
            }

            sendRequest(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
            ret = false;
        } else if (getTransportKind().isPending()) {
            sendRequest(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
            ret = false;
        } else if (loadInfo != null) {
            loadInfo.setConnected(true);
            sendRequest(CommandType.SET_CONNECTION_PARAMETERS, loadInfo);
            sendRequest(CommandType.ENABLE_TRIGGERS, new TriggerRequest(loadInfo.getTriggers()));

            if (loadInfo.getAllocationSettings() != null)
                sendRequest(CommandType.CHANGE_ALLOCATION_SETTINGS, loadInfo.getAllocationSettings());

            if (loadInfo.getRecordings() != null)
                sendRequest(CommandType.INIT_RECORDINGS, loadInfo.getRecordings());

        }

        // Daemon timer, so it does not keep the JVM alive; every 500 ms, starting at once, it asks
        // for the VM state while the connected flag is set.
        pollTimer = new Timer(true);
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isConnectedFlag())
                    requestCommand(CommandType.GET_VM_STATE);
            }
        }, 0L, 500L);

        return ret;
    }

    public int getAgentStage() {
        return agentStage;
    }

    @Override
    public Response createCommandHandler(CommandType type) throws IOException {
        switch (type) {
            case SET_CONNECTION_PARAMETERS:
                return new Response() {
                    @Override
                    public void readPayload(DataReader in, int size) throws IOException {
                        super.readPayload(in, size);
                        // The first boolean picks the reply form. If it is true, only the license
                        // flag follows. If it is false, progress records, the retransformation
                        // flag and connection info come first, and PARAMETERS_SET is fired only
                        // when the license flag is true.
                        if (in.readBoolean()) {
                            dispatchEventNoCommand(new SessionEvent(this, SessionEventType.CONNECTION_ESTABLISHED, null));
                            if (!in.readBoolean())
                                dispatchEventNoCommand(new SessionEvent(this, SessionEventType.INVALID_LICENSE, null));
                        } else {
                            readResponse(in, getCommandId());
                            boolean retransformationComplete = in.readBoolean();
                            readConnectionInfo(in);
                            dispatchEventNoCommand(new SessionEvent(this, SessionEventType.CONNECTION_ESTABLISHED, null));
                            if (!retransformationComplete)
                                dispatchEventNoCommand(new SessionEvent(this, SessionEventType.RETRANSFORMATION_INCOMPLETE, null));
                            if (!in.readBoolean())
                                dispatchEventNoCommand(new SessionEvent(this, SessionEventType.INVALID_LICENSE, null));
                            else
                                dispatchEventNoCommand(new SessionEvent(this, SessionEventType.PARAMETERS_SET, null));
                        }
                    }

                    @Override
                    public boolean isRetryable() {
                        return false;
                    }

                    @Override
                    public boolean isStreaming() {
                        return false;
                    }

                    @Override
                    public boolean isComplete() {
                        return true;
                    }
                };
            case GET_LOAD_INFO_CONNECTED:
                // Later load info replies are decoded by a plain LoadInfoResponse.
                return new LoadInfoResponse();
            default:
                return super.createCommandHandler(type);
        }
    }

    private void readResponse(DataReader in, int id) throws IOException {
        boolean done = false;
        int count = 0;
        // Reads subtype bytes until PROGRESS_END. PROGRESS_COUNT and PROGRESS_STAGE both set the
        // total used by later percentages, and a stage also sets agentStage; an unknown subtype
        // consumes only its byte.
        while (!done) {
            byte subtype = in.readByte();
            switch (subtype) {
                case PROGRESS_COUNT:
                    count = in.readInt();
                    break;
                case PROGRESS_SCAN:
                    // Percentages use the most recent total; e.g. after a count of 200, a scan
                    // value of 50 reports 50 * 100 / 200 = 25.
                    reportProgress(in, id, count, ProgressStage.SCANNING_CLASSES);
                    break;
                case PROGRESS_STAGE:
                    count = in.readInt();
                    this.agentStage = count;
                    break;
                case PROGRESS_RETRANSFORM:
                    reportProgress(in, id, count, ProgressStage.RETRANSFORMING_CLASSES);
                    break;
                case PROGRESS_END:
                    done = true;
                    break;
            }
        }
    }

    private void reportProgress(DataReader in, int id, int count, ProgressStage stage) throws IOException {
        // The done value is always consumed so the stream stays aligned; with a total of 0 nothing
        // is reported.
        int done = in.readInt();
        if (count > 0)
            notifyProgress(stage, done * 100 / count, id, true);
    }

    @Override
    protected void closeConnection() {
        if (pollTimer != null)
            pollTimer.cancel();

        super.closeConnection();
    }

    @Override
    protected Response handleResponse(Response response, Command command) throws IOException {
        if (response instanceof ActionMenuItem) {
            ActionMenuItem inputRequest = (ActionMenuItem)response;
            ResultResponse ret;
            // An input request with a non-OK status is answered with ResultResponse(true) and is
            // not sliced.
            if (inputRequest.getStatus() != ResultStatus.Code.OK)
                ret = new ResultResponse(true);
            else {
                // Cancellation is reset and the command id recorded before slicing, which is given
                // this connection.
                setCancelled(false);
                setCommandId(response.getCommandId());
                try {
                    AbstractHeapAnalysis analysis = SnapshotSlicer.slice(inputRequest.getInput(), this);
                    sendCommand(analysis);
                    ret = analysis.createRootResult();
                } catch (Throwable exc) {
                    lastFailedInput = inputRequest.getInput();
                    exc.printStackTrace();
                    ret = new ResultResponse(exc);
                }
            }

            // The request's request id, command id and sequence number are copied onto the reply,
            // which replaces the response returned to the caller.
            ret.setRequestId(response.getRequestId());
            ret.setCommandId(response.getCommandId());
            ret.setSequenceNo(response.getSequenceNo());
            response = ret;
        } else if (response instanceof ArchiveWriter) {
            // Archive chunks are ignored when there is no archive or once the writer is done. A
            // finish message finishes the archive and returns its result even if finishing threw;
            // any other message writes the chunk and returns the archive's count.
            if (archive != null) {
                ArchiveWriter writer = (ArchiveWriter) response;
                if (!writer.isDone()) {
                    if (writer.isFinish()) {
                        try {
                            archive.finish();
                        } catch (IOException exc) {
                            exc.printStackTrace();
                        }

                        writer.setResult(archive.getResult());
                    } else {
                        try {
                            archive.write(writer.getData(), writer.getLength());
                        } catch (IOException exc) {
                            exc.printStackTrace();
                        }
                        writer.setCount(archive.getCount());
                    }
                }
            }
        } else
            response = super.handleResponse(response, command);

        return response;
    }

    @Override
    protected void setByteOrder(ByteOrder byteOrder) {
        // Overrides the superclass so that the order is only stored in the field.
        this.byteOrder = byteOrder;
    }

    @Override
    public File getCacheFile() {
        // A live connection has no cache file.
        return null;
    }

    @Override
    protected ProtocolHandler createProtocolHandler() {
        return ProtocolHandlers.create();
    }

    public boolean isRecording2() {
        return recording;
    }

}
