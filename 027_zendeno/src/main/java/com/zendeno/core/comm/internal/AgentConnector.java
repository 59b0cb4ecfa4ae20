package com.zendeno.core.comm.internal;

import com.zendeno.agent.AgentOptions;
import com.zendeno.core.comm.event.AgentComEvent;
import com.zendeno.core.comm.event.AgentEventType;
import com.zendeno.core.comm.event.AgentComListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Random;

/**
 * Attempts to connect to the agent.
 */
public abstract class AgentConnector extends AgentCommunication {

    private static final int RETRY_DELAY_MS           = 1000;
    private static final int PORT_RANGE_START         = 31000;
    private static final int PORT_RANGE_END           = 35000;

    private enum ConnectResult {
        SUCCESS,
        IOEXCEPTION,
        UNKNOWNHOSTEXCEPTION,
        NO_VALID_PORT
    }

    /**
     * Shared by all connectors and guarded by the lock on random. The pre-increment below makes
     * 31757 the first port tried.
     */
    private static int lastPort = PORT_RANGE_START + 756;
    private static final Random random = new Random(System.currentTimeMillis());

    private Socket socket;

    private String host;
    private int port;
    private int maxRetries;
    private int retryCount = 0;

    /**
     * @return The next free port after the last one handed out.
     */
    public static int findNextFreePort() {
        // Both port finders lock on random, so concurrent callers never advance lastPort or draw
        // from the generator at the same time.
        synchronized(random) {
            boolean success = false;
            do {
                try {
                    // A port counts as free once a ServerSocket binds to it; it is closed again at
                    // once. The loop has no attempt limit and ends only on a successful bind.
                    new ServerSocket(++lastPort).close();
                    success = true;
                } catch (IOException ignored) {
                }
            } while (!success);
        }
        return lastPort;
    }

    /**
     * Try up to 100 times to find a free port in the port range 31000-35000.
     * @return -1 if no port could be found, otherwise the new port
     */
    public static int findRandomFreePort() {
        synchronized(random) {
            for (int i = 0; i < 100; i++) {
                ServerSocket serverSocket = null;
                // nextFloat is in [0, 1), so ports fall in [31000, 35000), e.g. 0.5 gives 33000;
                // 35000 itself is never chosen.
                int port = PORT_RANGE_START + (int)(random.nextFloat()*(PORT_RANGE_END-PORT_RANGE_START));
                try {
                    serverSocket = new ServerSocket();
                    serverSocket.bind(new InetSocketAddress("127.0.0.1", port));

                    // The finally block still runs and closes the probe socket, so the caller gets
                    // a port that is unbound again.
                    return serverSocket.getLocalPort();
                } catch (IOException e) {
                } finally {
                    if (serverSocket != null)
                        try {
                            serverSocket.close();
                        } catch (IOException ex) { }
                }
            }
            // After 100 failed binds; openSocket turns a negative port into NO_VALID_PORT.
            return -1;
        }
    }

    public void initPort() {
        // Always overrides any host given to the constructor with loopback.
        host = "127.0.0.1";
        if (AgentOptions.useRandomPort())
            port = findRandomFreePort();
        else
            port = findNextFreePort();
    }

    /**
     * Creates a connector for a host and a port.
     * @param acListener the AgentComListener for commands and events
     * @param host the host name or IP address for the connection
     * @param port the port for the connection
     * @param maxRetries the maximum retry count after a failed connection attempt
     * @param analog flag passed on to AgentCommunication
     */
    public AgentConnector(AgentComListener acListener, String host, int port, int maxRetries, boolean analog) {
        super(acListener, analog);
        this.host = host;
        this.port = port;
        this.maxRetries = maxRetries;
    }

    public void setHost(String host) {
        this.host = host;
    }
    
    public void setPort(int port) {
        this.port = port;
    }
    
    /**
     * Establishes a connection.
     *
     * @return true if a connection was established, false otherwise
     */
    protected boolean connect() {
        boolean exceptionOccured = false;
        // Stops on cancel, on an open socket, on a non-retryable error, or when retries are used
        // up. retryCount is a field and is never reset, so maxRetries + 1 attempts is the total
        // for all calls. With 10000 retries and a 1 s delay, that is about 2.8 hours of waiting.
        while (!isCancelRequested() && socket == null && retryCount <= maxRetries && !exceptionOccured) {
            ConnectResult result = openSocket();
            switch (result) {
                // A missing port and an unknown host are final and are not retried.
                case NO_VALID_PORT:
                    postToListener(new AgentComEvent(this, AgentEventType.NO_VALID_PORT, null));
                    exceptionOccured = true;
                    break;
                case UNKNOWNHOSTEXCEPTION:
                    postToListener(new AgentComEvent(this, AgentEventType.UNKNOWN_HOST, null));
                    exceptionOccured = true;
                    break;
                // Only plain I/O failures are retried, each after a RETRY_DELAY_MS pause.
                case IOEXCEPTION:
                    postToListener(new AgentComEvent(this, AgentEventType.RETRYING, null));
                    retryCount++;
                    sleepQuietly(RETRY_DELAY_MS);
                    break;
                case SUCCESS:
                    retryCount++;
                    break;
            }
        } // end while

        // A cancel wins even if a socket was opened in the last pass.
        if (isCancelRequested()) return false;

        // TIMED_OUT is posted only when every attempt failed without a socket.
        if (socket == null && retryCount > maxRetries) {
            postToListener(new AgentComEvent(this, AgentEventType.TIMED_OUT, null));
        }

        if (socket != null) {
            try {
                setStreams(new DataOutputStream(socket.getOutputStream()), socket.getInputStream());
                return true;
            } catch (IOException eIO) {
                // A stream setup failure drops the socket and is not retried.
                socket = null;

                postToListener(new AgentComEvent(this, AgentEventType.UNRECOVERABLE_ERROR, null));

                return false;
            }
        }

        return false;
    }

    protected boolean isAttachAllowed() {
        // Needs a connected socket. Attach is allowed only if the local end of the connection is a
        // loopback address.
        return socket.getLocalAddress().isLoopbackAddress();
    }

    /**
     * Close all streams and the socket
     */
    protected void closeStreams() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException ex) {
            }
        }
        // Clearing the socket lets a later connect() open a new one, within the remaining retry
        // count.
        socket = null;
    }

    /**
     * Open the socket connection.
     *
     * @return an <code>AgentConnector.ConnectResult</code> code that indicates success
     *         or specifies the error
     */
    private synchronized ConnectResult openSocket() {
        if (port < 0)
            return ConnectResult.NO_VALID_PORT;
        try {
            // UnknownHostException is a subclass of IOException, so it must be caught first to be
            // reported separately.
            socket = new Socket(host, port);
            return ConnectResult.SUCCESS;
        } catch (UnknownHostException ex) {
            return ConnectResult.UNKNOWNHOSTEXCEPTION;
        } catch (IOException ex) {
            return ConnectResult.IOEXCEPTION;
        }
    }

    /**
     * Returns the port for this connection attempt, -1 if there is no connection possible.
     *
     * @return the port
     */
    public int getPort() {
        return this.port;
    }

}
