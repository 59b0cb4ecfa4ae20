/*
 * Connects to an agent over a socket, sends connection commands and profiling settings, then polls
 * the agent's status every 500 ms while connected. A heap dump reply whose transfer succeeded is
 * turned into a heap reader session opened on the transferred file. The session's first snapshot
 * reply then replaces the raw reply. A failed transfer becomes a StatusReply. closeStreams stops
 * the poll timer before the socket is closed.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.ConnectionState;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.message.ProfilingSettings;
import com.zendeno.core.comm.reply.FileTransferResponse;
import com.zendeno.core.comm.reply.HeapDumpReply;
import com.zendeno.core.comm.reply.Response;
import com.zendeno.core.comm.reply.StatusReply;
import com.zendeno.core.data2.AbstractHeapReader;

import java.io.IOException;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Connects to an agent that runs with the nowait parameter.
 *
 */
public class NowaitConnector extends AgentConnector {
    private ProfilingSettings collector;
    private Timer pollTimer;

    /**
     * Creates a connection to an agent running with the nowait option.
     *
     * @param host host of the jvm to connect to
     * @param port the port to connect to
     * @param maxRetries maximum number of retries
     * @param collector the profiling settings sent when connecting
     * @param acLister callback for communication events
     */
    public NowaitConnector(String host, int port, int maxRetries, ProfilingSettings collector, AgentComListener acLister) {
        super(acLister, host, port, maxRetries, false);
        this.collector = collector;
    }


    protected void initialize() throws IOException {
        // In the NOWAIT state the settings are mandatory; otherwise CONNECT is sent only when
        // isHandshakeFlagB is set, and then possibly with null settings.
        if (getConnectionState() == ConnectionState.NOWAIT) {
            if (collector == null) {
                System.err.println("Error: can only connect to profiling agents started with the nowait option");
                throw new IOException("Error: can only connect to profiling agents started with the nowait option.");
            }
            addCommand(CommandType.CONNECT, collector);
        } else
        if(isHandshakeFlagB()) {
            addCommand(CommandType.CONNECT, collector);
        }
        
        if (collector != null)
            queueCommand(CommandType.SEND_SETTINGS);

        // The timer runs as a daemon, so it does not keep the JVM alive, and the first poll runs
        // at once.
        pollTimer = new Timer(true);
        pollTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks while disconnected queue nothing.
                if (isConnected()) queueSingleCommand(CommandType.POLL_STATUS);
            }
        }, 0, 500);
    }

    @Override
    protected void closeStreams() {
        if (pollTimer != null) pollTimer.cancel();
        super.closeStreams();
    }

    @Override
    protected Response processResponse(Response reply) throws IOException {
        Response reply2 = super.processResponse(reply);

        // Tests the raw reply, not the one returned by super.processResponse.
        if (reply instanceof HeapDumpReply) {
            HeapDumpReply response = (HeapDumpReply) reply;
            if (response.getResult() != FileTransferResponse.ErrorCode.OK)
                reply2 = new StatusReply(true);
            else {
                // The previous session is released before the new file is opened.
                releaseSession();

                setCurrentEventId(reply.getEventId());
                try {
                    AbstractHeapReader session = AbstractHeapReader.open(response.getFile(), this);
                    setSession(session);
                    reply2 = session.getFirstSnapshotReply();
                } catch (Throwable t) {
                    Throwable t2 = t;
                    // A stored error is reported instead of t and cleared, so it is reported only
                    // once.
                    if (error != null) {
                        // a stored error takes precedence
                        t2 = error;
                        error = null;
                    } else t2.printStackTrace();
                    reply2 = new StatusReply(t2);
                }
            }
            // Copies timestamp, event id and command type, so the replacement carries the same
            // identifying data as the reply it replaces.
            reply2.setTimestamp(reply.getTimestamp());
            reply2.setEventId(reply.getEventId());
            reply2.setCommandType(reply.getCommandType());
        }

        return reply2;
    }
}
