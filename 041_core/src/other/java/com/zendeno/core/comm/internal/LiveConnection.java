/*
 * Talks to a running agent over a socket: readInitialInfo fetches load info and lets the
 * ParameterProvider choose connection parameters, afterConnect sends them and starts a VM-state
 * poll, and respond decodes the agent's reply into progress and status events. processResponse
 * opens a HeapAnalysis on the file named in a heap dump reply and relocates that analysis on a
 * heap file reply. closeSocket stops the poll before closing the socket.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.ConnectionMode;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.PointerReader;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.model.events.AgentComEvent;
import com.zendeno.core.comm.event.ConnectionListener;
import com.zendeno.core.comm.event.ConnectionProgress;
import com.zendeno.core.comm.event.ParameterProvider;
import com.zendeno.core.comm.messages.ConnectionParameters;
import com.zendeno.core.comm.response.ErrorCodes;
import com.zendeno.core.comm.response.ErrorResponse;
import com.zendeno.core.comm.response.HeapDumpResponse;
import com.zendeno.core.comm.response.HeapFileResponse;
import com.zendeno.core.comm.response.LoadInfoResponse;
import com.zendeno.core.comm.response.Response;
import com.zendeno.core.heap.HeapAnalysis;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

public class LiveConnection extends SocketConnection {

    private ConnectionParameters parameters;

    private ParameterProvider parameterProvider;

    private Timer pollTimer;

    /**
     * Stays -1 until a SET_CONNECTION_PARAMETERS reply arrives; respond also divides
     * retransformation progress by it.
     */
    private int vmState = -1;

    public LiveConnection(String host, int port, int maxRetries, ParameterProvider parameterProvider, ConnectionListener connectionListener, ConnectionMode connectionMode) {
        super(connectionListener, connectionMode, host, port, maxRetries, false);
        this.parameterProvider = parameterProvider;
    }

    @Override
    protected boolean readInitialInfo(PointerOutputStream out, PointerInputStream in) throws IOException {
        // Sends the command code and then a zero int, flushed before this thread blocks reading
        // the reply.
        out.writeInt(CommandType.GET_LOAD_INFO_INITIAL.getCode());
        out.writeInt(0);
        out.flush();
        // skip the response header
        in.readLong();
        in.readInt();
        LoadInfoResponse response = new LoadInfoResponse();
        response.readFrom(in);
        // A null choice from the provider makes this method return false.
        parameters = parameterProvider.provideParameters(response);
        if (parameters == null)
            return false;
        return true;
    }

    @Override
    protected boolean afterConnect() throws IOException {
        boolean parametersSet = true;
        // An uninitialized agent needs parameters: without them the connection fails with an
        // IOException, and with them they are sent. Otherwise they go out only if needsParameters
        // says so.
        if (getState() == ConnectionState.UNINITIALIZED) {
            //agent was not started with the nowait option
            if (parameters == null) {
                System.err.println("Error: can only connect to profiling agents started with the nowait option");
                throw new IOException("Error: can only connect to profiling agents started with the nowait option.");
            } else {
                sendCommand(CommandType.SET_CONNECTION_PARAMETERS, parameters);
                parametersSet = false;
            }
        } else if (needsParameters()) {
            sendCommand(CommandType.SET_CONNECTION_PARAMETERS, parameters);
            parametersSet = false;
        }
        if (parameters != null)
            request(CommandType.GET_PARAMETER_DATA);

        // The timer is a daemon, so it never keeps the JVM alive. It sends GET_VM_STATE at once
        // and then every 500 ms while isAlive holds.
        pollTimer = new Timer(true);
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                if (isAlive()) {
                    send(CommandType.GET_VM_STATE);
                }
            }
        }, 0, 500);
        // False whenever SET_CONNECTION_PARAMETERS went out in this call; PARAMETERS_SET or
        // INVALID_LICENSE then arrives through respond.
        return parametersSet;
    }

    public int getVmState() {
        return vmState;
    }

    @Override
    public Response respond(CommandType requestType, PointerReader in) throws IOException {
        Response response;
        switch (requestType) {
            case SET_CONNECTION_PARAMETERS:
                // The reply is read in a fixed order: a skipped long, a status int, the state int,
                // boolean-led done counts, then two flags. Any change must match the order in
                // which the agent writes them.
                in.readLong();
                int status = in.readInt();
                vmState = in.readInt();
                while (in.readBoolean()) {
                    int done = in.readInt();
                    // Uses integer math, so done 30 with vmState 120 gives 25 percent.
                    fireProgress(ConnectionProgress.RETRANSFORMING_CLASSES, done * 100 / vmState, status,
                            "");
                }
                fireEvent(new AgentComEvent(this, AgentComEvent.EventType.CONNECTION_ESTABLISHED, null));
                if (!in.readBoolean()) {
                    fireEvent(new AgentComEvent(this, AgentComEvent.EventType.RETRANSFORMATION_INCOMPLETE, null));
                }
                // CONNECTION_ESTABLISHED has already fired whatever these flags say. A false
                // second flag fires INVALID_LICENSE instead of PARAMETERS_SET, and null is
                // returned either way.
                if (!in.readBoolean()) {
                    fireEvent(new AgentComEvent(this, AgentComEvent.EventType.INVALID_LICENSE, null));
                } else {
                    fireEvent(new AgentComEvent(this, AgentComEvent.EventType.PARAMETERS_SET, null));
                }
                response = null;
                break;
            case GET_LOAD_INFO_CONNECTED:
                response = new LoadInfoResponse();
                break;
            default:
                response = super.respond(requestType, in);
        }
        return response;
    }

    @Override
    protected void closeSocket() {
        if (pollTimer != null) {
            pollTimer.cancel();
        }
        super.closeSocket();
    }

    @Override
    protected Response processResponse(Response response) throws IOException {
        Response result = super.processResponse(response);
        if (response instanceof HeapDumpResponse) {
            HeapDumpResponse heapDumpResponse = (HeapDumpResponse) response;
            // Any code but ERROR_OK yields ErrorResponse(true), and no dump is opened.
            if (heapDumpResponse.getErrorCode() != ErrorCodes.ErrorCode.ERROR_OK) {
                result = new ErrorResponse(true);
            } else {
                // The previous dump is closed and the request id is taken from this response
                // before the new file is opened.
                closeHeapDump();
                setRequestId(response.getId());
                try {
                    HeapAnalysis heap = HeapAnalysis.open(heapDumpResponse.getFile(),
                      this, getConnectionMode());
                    setHeapDump(heap);
                    result = heap.createHeapDump();
                } catch (Throwable ex) {
                    Throwable relevantError;
                    // A pendingError takes precedence over the caught exception and is cleared, so
                    // it is reported once; only a directly caught exception is printed.
                    if (pendingError != null) {
                        relevantError = pendingError;
                        pendingError = null;
                    } else {
                        relevantError = ex;
                        relevantError.printStackTrace();
                    }
                    result = new ErrorResponse(relevantError);
                }
            }
            // Success and error results alike take over the incoming type, id and status.
            result.setType(response.getType());
            result.setId(response.getId());
            result.setStatus(response.getStatus());
        } else if (response instanceof HeapFileResponse) {
            if (heapAnalysis != null) {
                HeapFileResponse heapFileResponse = (HeapFileResponse) response;
                try {
                    heapAnalysis.relocate(heapFileResponse.getFile());
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
                // Set even when relocate failed and only printed its IOException; skipped entirely
                // when no analysis is open.
                heapFileResponse.setBackupFile(heapAnalysis.getBackupFile());
            }
        }
        return result;

    }

}
