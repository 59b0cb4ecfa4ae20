/*
 * Connects to an agent over a socket at the given host and port, blocking until connected or
 * failing with IOException. The three constructors differ in data output, state listener and
 * whether a startup option of false is sent afterwards; only the first sends it.
 */
package com.zendeno.core.comm.connection;

import com.zendeno.core.comm.ArchiveFormat;
import com.zendeno.core.comm.CommandType;
import com.zendeno.core.comm.SnapshotSessionFactory;
import com.zendeno.core.comm.commands.BooleanRequest;
import com.zendeno.core.comm.events.DataOutput2;
import com.zendeno.core.comm.internal.AgentCommThread;
import com.zendeno.core.comm.internal.RemoteConnection;

import java.io.IOException;

public class SocketConnection extends ProfilerConnection {

    public SocketConnection(String hostOrIpAddress, int port, int timeoutInSeconds) throws IOException {
        agent = SnapshotSessionFactory.createSocketSession(hostOrIpAddress, port, timeoutInSeconds, null, this, ArchiveFormat.NONE);
        connectSync();
        agent.sendCommand(CommandType.STARTUP_OPTION, new BooleanRequest(false));
    }

    public SocketConnection(String hostOrIpAddress, int port, int timeoutInSeconds, DataOutput2 dataOutput, StateListener stateListener) throws IOException {
        // Registering the listener here lets close and error events reach it; the other
        // constructors leave it null.
        super(stateListener);
        agent = SnapshotSessionFactory.createSocketSession(hostOrIpAddress, port, timeoutInSeconds, dataOutput, this, ArchiveFormat.NONE);
        connectSync();
    }

    public SocketConnection(String hostOrIpAddress, int port, int timeoutInSeconds, DataOutput2 dataOutput) throws IOException {
        agent = SnapshotSessionFactory.createSocketSession(hostOrIpAddress, port, timeoutInSeconds, dataOutput, this, ArchiveFormat.NONE);
        connectSync();
    }

    /**
     * Requires the session to be a RemoteConnection, and isAgentAlive requires an AgentCommThread;
     * any other session type raises ClassCastException.
     */
    public int getThreadCount() {
        return ((RemoteConnection)agent).getThreadCount();
    }

    public boolean isAgentAlive() {
        return ((AgentCommThread)agent).isAlive();
    }
}
