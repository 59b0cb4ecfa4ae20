/*
 * Opens a client socket to a host and port with retries, firing an AgentComEvent for each outcome,
 * and picks free local ports for local connections. connect loops over tryConnect until a socket
 * exists, a hard failure occurs, the connection is stopped or the retry budget is spent, and then
 * hands the socket's streams to initStreams. The port search is either random within a fixed range
 * on the loopback address or sequential from a shared static counter, and both are serialized on
 * the shared Random.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.core.comm.ConnectionMode;
import com.zendeno.core.model.events.AgentComEvent;
import com.zendeno.core.comm.event.ConnectionListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;

public abstract class SocketConnection extends AbstractConnection {

    private static final int DEFAULT_TIMEOUT = 1000;

    //range for randomly chosen local ports
    private static final int PORT_RANGE_START = 31000;
    private static final int PORT_RANGE_END = 35000;
    /**
     * Also serves as the lock for both port searches, which guards the shared lastPort.
     */
    private static final Random random = new Random(System.currentTimeMillis());

    //the sequential search starts with the port after this one
    private static int lastPort = 31756;

    private String host;
    private int port;
    private int maxRetries;
    private int retryCount = 0;
    private Socket socket;

    public static int findFreePort() {
        if (AgentEnvironment.isEmbedded()) {
            return findRandomFreePort();
        } else {
            return findFreePortSequential();
        }
    }

    private static int findFreePortSequential() {
        // Walks upward from lastPort + 1 with no upper limit until a ServerSocket can be opened;
        // lastPort keeps the port found, so the next search starts after it.
        synchronized (random) {
            boolean found = false;
            do {
                try {
                    new ServerSocket(++lastPort).close();
                    found = true;
                } catch (IOException ex) {
                    // try next port
                }
            } while (!found);
        }
        return lastPort;
    }

    private static int findRandomFreePort() {
        synchronized (random) {
            for (int i = 0; i < 100; ++i) {
                ServerSocket s = null;
                // nextFloat lies in [0, 1), so ports fall between 31000 and 34999; for example,
                // 0.5 gives 33000.
                int port = PORT_RANGE_START + (int)(random.nextFloat() * (PORT_RANGE_END - PORT_RANGE_START));
                try {
                    s = new ServerSocket();
                    s.bind(new InetSocketAddress("127.0.0.1", port));
                    // The socket is closed in finally before the port is returned, so the port is
                    // only known to have been free; after 100 failed binds the result is -1.
                    return s.getLocalPort();
                } catch (IOException ex) {
                    // try next port
                } finally {
                    if (s != null) {
                        try {
                            s.close();
                        } catch (IOException ex) {
                            // ignore
                        }
                    }
                }
            }
        }
        return -1;
    }

    protected SocketConnection(ConnectionListener listener, ConnectionMode connectionMode, String host, int port, int maxRetries, boolean isServer) {
        super(listener, connectionMode, isServer);
        this.host = host;
        this.port = port;
        this.maxRetries = maxRetries;
        // A port of -1 means no target was given, so a loopback host and a found port are used. A
        // subclass that overrides useLocalDefaults gets its override called here, before its own
        // fields are set.
        if (port == -1)
            useLocalDefaults();
    }

    public void setHost(String host) {
        this.host = host;
    }

    protected void useLocalDefaults() {
        host = "127.0.0.1";
        port = findFreePort();
    }

    @Override
    protected boolean connect() {
        boolean failed = false;
        // retryCount is never reset, so a second connect call continues the same retry budget.
        // With maxRetries 10000 and a one-second pause, IO failures allow up to 10001 attempts,
        // about 2.8 hours.
        while (!isStopped() && socket == null && retryCount <= maxRetries && !failed) {
            ConnectResult result = tryConnect();
            switch (result) {
                case NO_VALID_PORT:
                    fireEvent(new AgentComEvent(this, AgentComEvent.EventType.NO_VALID_PORT, null));
                    failed = true;
                    break;
                case UNKNOWNHOSTEXCEPTION:
                    fireEvent(new AgentComEvent(this, AgentComEvent.EventType.UNKNOWN_HOST, null));
                    failed = true;
                    break;
                case IOEXCEPTION:
                    fireEvent(new AgentComEvent(this, AgentComEvent.EventType.RETRYING, null));
                    ++retryCount;
                    pause(DEFAULT_TIMEOUT);
                    break;
                case SUCCESS:
                    // SUCCESS also counts as an attempt; the non-null socket then ends the loop.
                    ++retryCount;
            }
        }
        if (isStopped()) {
            return false;
        }
        // TIMED_OUT fires only when the budget ran out without a socket, not after NO_VALID_PORT
        // or UNKNOWN_HOST, which have already fired their own events.
        if (socket == null && retryCount > maxRetries) {
            fireEvent(new AgentComEvent(this, AgentComEvent.EventType.TIMED_OUT, null));
        }
        if (socket != null) {
            try {
                initStreams(new DataOutputStream(socket.getOutputStream()), socket.getInputStream());
                return true;
            }
            catch (IOException ex) {
                // If the streams cannot be obtained, the socket reference is dropped and the
                // failure is reported as unrecoverable.
                socket = null;
                fireEvent(new AgentComEvent(this, AgentComEvent.EventType.UNRECOVERABLE_ERROR, null));
                return false;
            }
        }
        return false;
    }

    @Override
    protected void closeSocket() {
        if (socket != null) {
            try {
                socket.close();
            }
            catch (IOException ex) {
                // ignore
            }
        }
        socket = null;
    }

    private synchronized ConnectResult tryConnect() {
        // A negative port, such as the -1 left by a failed random search, fails at once without
        // touching the network.
        if (port < 0)
            return ConnectResult.NO_VALID_PORT;
        try {
            // The system property zendeno.localPort pins the local port when the subclass allows
            // it. If binding that port fails, the code falls back to an ephemeral port instead of
            // failing.
            final Integer localPort = Integer.getInteger("zendeno.localPort");
            if (localPort != null && useLocalPort()) {
                try {
                    socket = new Socket(host, port, null, localPort.intValue());
                } catch (IOException ex) {
                    socket = new Socket(host, port);
                }
            }
            else {
                socket = new Socket(host, port);
            }
            return ConnectResult.SUCCESS;
        }
        catch (UnknownHostException ex) {
            return ConnectResult.UNKNOWNHOSTEXCEPTION;
        }
        catch (IOException ex) {
            return ConnectResult.IOEXCEPTION;
        }
    }

    public int getPort() {
        return port;
    }

    @Override
    protected boolean isLocalConnection() {
        return socket.getLocalAddress().isLoopbackAddress();
    }

    private static enum ConnectResult {
        SUCCESS, IOEXCEPTION, UNKNOWNHOSTEXCEPTION, NO_VALID_PORT
    }

}
