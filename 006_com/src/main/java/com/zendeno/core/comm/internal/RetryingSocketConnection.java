package com.zendeno.core.comm.internal;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.core.comm.CommConfig;
import com.zendeno.core.comm.event.AgentComEvent;
import com.zendeno.core.comm.event.AgentComListener;
import com.zendeno.core.comm.event.AgentEventType;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * A socket-based agent connection that retries connecting until a timeout is
 * reached.
 */
public abstract class RetryingSocketConnection extends AbstractConnection {
    /**
     * Pause between connection attempts after an I/O failure, so maxRetries of N waits up to
     * roughly N seconds before timing out.
     */
    private static final int RETRY_DELAY_MS = 1000;
    private static final int PORT_RANGE_MIN = 31000;
    private static final int PORT_RANGE_MAX = 35000;
    /**
     * Also the lock shared by both port searches, so they never probe ports concurrently within
     * this class.
     */
    private static final Random random = new Random(System.currentTimeMillis());
    /**
     * Counter for the sequential search; it is pre-incremented, so the first port probed is one
     * above this value, e.g. 31757.
     */
    private static int lastPort = 31756;

    /**
     * @return an unused port from a high range.
     */
    public static int findFreePort() {
        // On Windows, random ports from the range are probed instead of counting up.
        if (AgentEnvironment.isWindows()) {
            return findFreePortRandom();
        } else {
            return negotiate();
        }
    }

    /**
     * Attempts to bind to a port and returns that port.
     *
     * @return the port.
     */
    private static int negotiate() {
        // Guards lastPort so two callers never get the same counted-up port from this search.
        synchronized (random) {
            boolean failed = false;
            do {
                try {
                    lastPort++;
                    // Binding on all interfaces proves the port is free at this moment; the socket
                    // is closed at once, so another process may still take it before it is used.
                    ServerSocket serverSocket = new ServerSocket(lastPort);
                    serverSocket.setReuseAddress(true);
                    serverSocket.close();
                    // The flag ends the loop on success even though it is named as a failure; the
                    // loop ends only once a bind succeeds.
                    failed = true;
                } catch (IOException ignored) {
                    // we failed, try again with another port
                }
            } while (!failed);
        }
        // Read outside the lock, so a concurrent caller may already have advanced lastPort past
        // the port this call found.
        return lastPort;
    }

    /**
     * This algorithm tries some ports into the same bigger range to find a free
     * port. The maximum of retries is 100 (hardcoded).
     *
     * @return an unused port, or -1 if none was found.
     */
    private static int findFreePortRandom() {
        synchronized (random) {
            for (int i = 0; i < 100; i++) {
                ServerSocket serverSocket = null;
                // Uniform in [PORT_RANGE_MIN, PORT_RANGE_MAX); nextFloat() is below 1, so the
                // result is at most 34999, e.g. 0.5 gives 33000.
                int tryport = PORT_RANGE_MIN + (int) ((PORT_RANGE_MAX - PORT_RANGE_MIN) * random
                        .nextFloat());
                try {
                    serverSocket = new ServerSocket();
                    // Binds to loopback only, so a port used solely on another interface can still
                    // count as free.
                    serverSocket.bind(new InetSocketAddress("127.0.0.1", tryport));
                    serverSocket.setReuseAddress(true);
                    // The port is returned before finally runs, so the probe socket is always
                    // closed and the caller gets the port unbound.
                    return serverSocket.getLocalPort();
                } catch (IOException ioe) {
                    // we failed, try again with another port
                } finally {
                    if (serverSocket != null) {
                        try {
                            serverSocket.close();
                        } catch (IOException ignored) {
                        }
                    }
                }
            }
        }
        // All 100 random probes failed; -1 makes tryConnect report NO_VALID_PORT.
        return -1;
    }

    private String host;
    private int port, maxRetries, retryCount = 0;
    private Socket socket;

    /**
     * @param ocl              the communication listener.
     * @param host             host name, e.g. to pass to the agent.
     * @param port             port, e.g. to pass to the agent.
     * @param maxRetries       maximum number of retries.
     */
    protected RetryingSocketConnection(AgentComListener ocl, CommConfig config, String host,
            int port,
            int maxRetries, boolean initiatorConnect) {
        super(ocl, config, initiatorConnect);
        this.host = host;
        this.port = port;
        this.maxRetries = maxRetries;
        // A port of -1 means none was given; the host is then replaced by loopback and a free
        // local port is picked.
        if (port == -1) {
            writeFiller();
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Sets the host to the local address and picks a free port.
     */
    protected void writeFiller() {
        host = "127.0.0.1";
        port = findFreePort();
    }

    @Override
    protected boolean openConnection() {
        boolean failed = false;
        // Stops on interrupt, a connected socket, too many retries, or a non-retriable error; up
        // to maxRetries + 1 attempts are made.
        while (!isInterrupted() && socket == null && retryCount <= maxRetries && !failed) {
            ConnectResult cr = tryConnect();
            switch (cr) {
                case NO_VALID_PORT:
                    dispatchEvent(new AgentComEvent(this, AgentEventType.NO_VALID_PORT, null));
                    failed = true;
                    break;
                case UNKNOWNHOSTEXCEPTION:
                    dispatchEvent(new AgentComEvent(this, AgentEventType.UNKNOWN_HOST, null));
                    failed = true;
                    break;
                case IOEXCEPTION:
                    dispatchEvent(new AgentComEvent(this, AgentEventType.RETRYING, null));
                    // Only I/O failures count toward the retry limit and wait; host and port
                    // errors end the loop at once.
                    retryCount++;
                    pause(RETRY_DELAY_MS);
                    break;
                case SUCCESS:
                    // Socket is now set, so the loop condition ends the loop.
                    retryCount++;
            }
        }
        // An interrupt returns false without any timeout or error event.
        if (isInterrupted()) {
            return false;
        }
        // TIMED_OUT fires only when retries ran out, not after NO_VALID_PORT or UNKNOWN_HOST.
        if (socket == null && retryCount > maxRetries) {
            dispatchEvent(new AgentComEvent(this, AgentEventType.TIMED_OUT, null));
        }
        if (socket != null) {
            try {
                DataOutputStream dos = new DataOutputStream(socket.getOutputStream());
                InputStream in = socket.getInputStream();
                setStreams(dos, in);
                return true;
            } catch (IOException ex) {
                // Dropped so closeConnection and later attempts do not see a half-attached socket;
                // the socket itself is not closed here.
                socket = null;
                dispatchEvent(new AgentComEvent(this, AgentEventType.UNRECOVERABLE_ERROR, null));
                return false;
            }
        }
        return false;
    }

    @Override
    protected void closeConnection() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ignored) {
            }
        }
        socket = null;
    }

    private synchronized ConnectResult tryConnect() {
        // Catches the -1 from a failed random port search.
        if (port < 0) {
            return ConnectResult.NO_VALID_PORT;
        }
        try {
            // Optional system property that fixes the local port of the outgoing socket.
            Integer localPort = Integer.getInteger("zendeno.localPort");
            if (localPort != null && isReady()) {
                try {
                    // Binds the fixed local port on the wildcard address; if that bind fails the
                    // connection is retried below with an ephemeral port.
                    socket = new Socket(host, port, null, localPort);
                } catch (IOException e) {
                    // fall back to a socket without a fixed local port
                    socket = new Socket(host, port);
                }
            } else {
                socket = new Socket(host, port);
            }
            return ConnectResult.SUCCESS;
        } catch (UnknownHostException ex) {
            return ConnectResult.UNKNOWNHOSTEXCEPTION;
        } catch (IOException ex) {
            return ConnectResult.IOEXCEPTION;
        }
    }

    @Override
    public int getPort() {
        return port;
    }

    @Override
    protected boolean getStateFlags() {
        // Throws if called before a socket has connected.
        return socket.getLocalAddress().isLoopbackAddress();
    }

}
