/*
 * Socket connection to an agent started with the nowait option. During the handshake it fetches
 * the agent's LoadInfo and lets a LoadInfoHandler choose the SnapshotFilesMessage parameters to
 * send. It also starts a 500 ms timer that polls the VM state. Agent responses report
 * class-retransformation progress, connection and license events, and heap dump files. Each heap
 * dump file is opened as a HeapAnalysis and installed as the backend in place of the previous one.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.serial.DataReader;
import com.zendeno.agent.serial.StreamDataReader;
import com.zendeno.agent.serial.StreamDataWriter;
import com.zendeno.agent.serial.DataWriter;
import com.zendeno.core.analysis.HeapAnalysis;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.EvalRequestType;
import com.zendeno.core.comm.AgentInterface;
import com.zendeno.core.comm.c.request.FlagsRequest;
import com.zendeno.core.comm.command.FlagRequest;
import com.zendeno.core.comm.command.SnapshotFilesMessage;
import com.zendeno.core.comm.event.AgentComEvent;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.event.AgentEventType;
import com.zendeno.core.comm.event.LoadInfoHandler;
import com.zendeno.core.comm.event.ProgressState;
import com.zendeno.core.comm.response.HeapDumpSetData;
import com.zendeno.core.comm.response.LoadInfo;
import com.zendeno.core.comm.response.TempHeapDumpMessage;
import com.zendeno.core.comm.response.ProfilingData;
import com.zendeno.core.comm.response.ResultCode;
import com.zendeno.core.comm.response.SnapshotStoreTask;

import java.io.IOException;
import java.util.Timer;

public class LoadInfoConnection extends RetryingSocketConnection {
    private SnapshotFilesMessage parameters;
    private LoadInfoHandler handler;
    private Timer pollTimer;
    /**
     * Stays -1 until a SET_CONNECTION_PARAMETERS response carries the real total of classes to
     * retransform.
     */
    private int retransformCount = -1;

    public LoadInfoConnection(String hostName, int port, int timeout, LoadInfoHandler handler, AgentComListener parentListener, CommConfig commandSource) {
        super(parentListener, commandSource, hostName, port, timeout, false);
        this.handler = handler;
    }

    @Override
    protected boolean extendHandshake(StreamDataWriter out, StreamDataReader in) throws IOException {
        // Request header: the command id followed by a zero int.
        out.writeInt(EvalRequestType.GET_LOAD_INFO_INITIAL.getId());
        out.writeInt(0);
        out.flush();
        // The reply begins with a long and an int that are read only to move past them before the
        // LoadInfo body.
        in.readLong();
        in.readInt();
        LoadInfo info = new LoadInfo();
        info.read(in, this.getLibraryVersion());
        // A null from the handler means the user declined, so the extended handshake reports
        // failure.
        this.parameters = this.handler.handleLoadInfo(info);
        return this.parameters != null;
    }

    @Override
    protected boolean handshake() throws IOException {
        boolean result = true;
        // Before initialization the parameters are mandatory. Without them the connection cannot
        // proceed, so the error is both printed and thrown.
        if (this.getConnectionState() == ConnectionState.UNINITIALIZED) {
            if (this.parameters == null) {
                System.err.println("Error: can only connect to profiling agents started with the nowait option");
                throw new IOException("Error: can only connect to profiling agents started with the nowait option.");
            }

            this.send(EvalRequestType.SET_CONNECTION_PARAMETERS, this.parameters);
            // Returning false here and in the JVMTI11 branch signals that the handshake is not yet
            // complete until the SET_CONNECTION_PARAMETERS reply arrives.
            result = false;
        } else if (this.getProtocol() == AgentInterface.JVMTI11) {
            this.send(EvalRequestType.SET_CONNECTION_PARAMETERS, this.parameters);
            result = false;
        } else if (this.parameters != null) {
            // Later protocol versions skip resending the parameters. They only enable triggers,
            // using the compression flag, and initialize recordings when settings are present.
            this.send(EvalRequestType.ENABLE_TRIGGERS, new FlagRequest(this.parameters.isCompressed()));
            if (this.parameters.getSettings() != null) {
                this.send(EvalRequestType.INIT_RECORDINGS, this.parameters.getSettings());
            }
        }

        if (this.parameters != null) {
            this.send(EvalRequestType.GET_PARAMETER_DATA);
        }

        // A daemon Timer with the first poll at once and then every 500 ms; closeConnection
        // cancels it.
        this.pollTimer = new Timer(true);
        this.pollTimer.schedule(new LoadInfoPollTask(this), 0L, 500L);
        return result;
    }

    public int getRetransformCount() {
        return this.retransformCount;
    }

    @Override
    public ProfilingData createResponse(EvalRequestType commandType, DataReader reader) throws IOException {
        switch (commandType) {
            case SET_CONNECTION_PARAMETERS:
                reader.readLong();
                // The phase value is only passed on to progress listeners.
                int phase = reader.readInt();
                this.retransformCount = reader.readInt();

                // Progress entries repeat while the leading boolean is true. The percentage is
                // retransformed * 100 / retransformCount; for example 50 of 200 classes gives 25.
                // A zero count with any progress entry would raise ArithmeticException.
                while (reader.readBoolean()) {
                    int retransformed = reader.readInt();
                    this.notifyProgressDetail(ProgressState.RETRANSFORMING_CLASSES, retransformed * 100 / this.retransformCount, phase, "");
                }

                // CONNECTION_ESTABLISHED is fired before the two flags below are read, so
                // listeners learn of the connection even when retransformation or the license
                // later fails.
                this.dispatchEvent(new AgentComEvent(this, AgentEventType.CONNECTION_ESTABLISHED, null));
                if (!reader.readBoolean()) {
                    this.dispatchEvent(new AgentComEvent(this, AgentEventType.RETRANSFORMATION_INCOMPLETE, null));
                }

                if (!reader.readBoolean()) {
                    // The second flag is the license check; a false value fires INVALID_LICENSE
                    // instead of PARAMETERS_SET.
                    this.dispatchEvent(new AgentComEvent(this, AgentEventType.INVALID_LICENSE, null));
                } else {
                    this.dispatchEvent(new AgentComEvent(this, AgentEventType.PARAMETERS_SET, null));
                }

                return null;
            case GET_LOAD_INFO_CONNECTED:
                // No payload is read for this command; an empty LoadInfo is returned.
                return new LoadInfo();
            default:
                return super.createResponse(commandType, reader);
        }
    }

    @Override
    protected void closeConnection() {
        if (this.pollTimer != null) {
            // The poll timer is stopped before the socket closes so no further GET_VM_STATE is
            // queued on a closing connection.
            this.pollTimer.cancel();
        }

        super.closeConnection();
    }

    @Override
    protected ProfilingData processResponse(ProfilingData response, CommandRequest command) throws IOException {
        // The superclass result is the default; it is replaced only in the two cases below.
        ProfilingData result = super.processResponse(response, command);
        // Only active flag requests that return TempHeapDumpMessage trigger a heap dump load; the cast
        // assumes such a command carries a FlagsRequest.
        if ((response instanceof TempHeapDumpMessage)  && ((FlagsRequest)command.stream).isActive()) {
            TempHeapDumpMessage probe = (TempHeapDumpMessage)response;
            if (probe.getResultCode() != ResultCode.ERROR_OK) {
                // A non-OK result code yields a HeapDumpSetData built from true instead of opening
                // the file.
                result = new HeapDumpSetData(true);
            } else {
                // The previous backend is closed before the new dump opens, so only one analysis
                // is held at a time.
                this.closeBackend();
                this.setCurrentEventId(response.getEventId());

                try {
                    HeapAnalysis an = HeapAnalysis.open(probe.getFile(), this, this.getCommandSource());
                    this.setBackend(an);
                    result = an.getSettings();
                } catch (Throwable e) {
                    // A fatalError recorded elsewhere during the open takes precedence over the
                    // caught throwable and is cleared so it is reported only once. Only a
                    // throwable with no recorded fatalError is printed.
                    Throwable th = e;
                    if (this.fatalError != null) {
                        th = this.fatalError;
                        this.fatalError = null;
                    } else {
                        e.printStackTrace();
                    }

                    result = new HeapDumpSetData(th);
                }
            }

            // Whatever result was chosen, it carries the original response's command type, event
            // id and time stamp.
            result.setCommandType(response.getCommandType());
            result.setEventId(response.getEventId());
            result.setTimeStamp(response.getTimeStamp());
        } else if (response instanceof SnapshotStoreTask && this.eventProcessor != null) {
            SnapshotStoreTask task = (SnapshotStoreTask)response;

            try {
                // A failure to set the export directory is only printed; the output file is still
                // copied into the task afterwards.
                this.eventProcessor.setExportDir(task.getFile());
            } catch (IOException e) {
                e.printStackTrace();
            }

            task.setOutputFile(this.eventProcessor.getOutputFile());
        }

        return result;
    }
}
