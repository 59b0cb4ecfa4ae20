/*
 * Opens a TCP connection through a socket factory, retrying on I/O failures and reporting each
 * kind of failure as an AgentComEvent. connect loops over tryConnect until a socket exists, the
 * client is stopped, the attempt limit is passed, or a host or port error ends it. On success it
 * hands the socket's streams to the base class. A port of -1 at construction is replaced by a free
 * local port, and any negative port makes each attempt return NO_VALID_PORT. disconnect closes and
 * clears the socket so a later connect opens a new one.
 */
package com.zendeno.core.client;

import com.welneria.framework.listener.PortFinder;
import com.zendeno.core.events.AgentComEvent;
import com.zendeno.core.events.AgentComEvent.EventType;
import com.zendeno.core.events.AgentConfig;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public abstract class SocketClient extends ClientBase {
    public static final SocketFactory DEFAULT_FACTORY = SocketFactory.getDefault();
    private static final int RETRY_DELAY_MS = 1000;
    private String host;
    private int port;
    private int maxAttempts;
    private final SocketFactory socketFactory;
    /**
     * Counts attempts across connect calls, including a successful one; disconnect does not reset
     * it.
     */
    private int attempts;
    private Socket socket;

    protected SocketClient(AgentConfig ag, String h, int pt, int max, boolean color, SocketFactory sf) {
        super(ag, color);
        this.attempts = 0;
        this.host = h;
        this.port = pt;
        this.maxAttempts = max;
        this.socketFactory = sf;
        if (pt == -1) {
            this.assignFreePort();
        }

    }

    public void setHost(String host) {
        this.host = host;
    }

    protected String getHost() {
        return this.host;
    }

    protected SocketFactory getSocketFactory() {
        return this.socketFactory;
    }

    protected void assignFreePort() {
        this.useLocalhost();
        this.port = PortFinder.findFreePort();
    }

    protected void useLocalhost() {
        this.host = "127.0.0.1";
    }

    @Override
    protected boolean connect() {
        boolean done = false;

        // attempts starts at 0 and is compared with <=, so up to maxAttempts + 1 failing attempts
        // run; with a limit of 10000 that is 10001 attempts, each I/O failure followed by a 1000
        // ms pause.
        while(!this.isStopped() && this.socket == null && this.attempts <= this.maxAttempts && !done) {
            switch(this.tryConnect()) {
                case IOEXCEPTION:
                    this.fireEvent(new AgentComEvent(this, EventType.RETRYING, null));
                    ++this.attempts;
                    pause(1000);
                    break;
                case UNKNOWNHOSTEXCEPTION:
                    this.fireEvent(new AgentComEvent(this, EventType.UNKNOWN_HOST, null));
                    done = true;
                    break;
                case NO_VALID_PORT:
                    this.fireEvent(new AgentComEvent(this, EventType.NO_VALID_PORT, null));
                    done = true;
                    break;
                // Last case, so no break is needed; the socket now set ends the loop.
                case SUCCESS:
                    ++this.attempts;
            }
        }

        // A stop during the loop returns false even if a socket was opened.
        if (this.isStopped()) {
            return false;
        } else {
            // Only passing the attempt limit fires TIMED_OUT; host and port failures already fired
            // their own events.
            if (this.socket == null && this.attempts > this.maxAttempts) {
                this.fireEvent(new AgentComEvent(this, EventType.TIMED_OUT, null));
            }

            if (this.socket != null) {
                try {
                    this.setStreams(new DataOutputStream(this.socket.getOutputStream()), this.socket.getInputStream());
                    return true;
                } catch (IOException e) {
                    // The socket is cleared so the next connect call tries a new one.
                    this.socket = null;
                    this.fireEvent(new AgentComEvent(this, EventType.UNRECOVERABLE_ERROR, null));
                    return false;
                }
            } else {
                return false;
            }
        }
    }

    @Override
    protected void disconnect() {
        if (this.socket != null) {
            try {
                this.socket.close();
            } catch (IOException e) {
            }
        }

        // Cleared even when close throws; close errors are ignored.
        this.socket = null;
    }

    private synchronized SocketClient.ConnectResult tryConnect() {
        if (this.port < 0) {
            return SocketClient.ConnectResult.NO_VALID_PORT;
        } else {
            try {
                Integer localPort = Integer.getInteger("zendeno.localPort");
                // The zendeno.localPort system property binds a fixed local port only for clients
                // that reconnect; if that bind fails, the attempt is repeated once with any local
                // port.
                if (localPort == null || !this.shouldReconnect()) {
                    this.socket = this.socketFactory.createSocket(this.host, this.port);
                } else {
                    try {
                        this.socket = this.socketFactory.createSocket(this.host, this.port, null, localPort);
                    } catch (IOException e) {
                        this.socket = this.socketFactory.createSocket(this.host, this.port);
                    }
                }

                // Failure to set TCP_NODELAY is printed but the attempt still counts as a success.
                try {
                    this.socket.setTcpNoDelay(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return SocketClient.ConnectResult.SUCCESS;
            } catch (UnknownHostException e) {
                return SocketClient.ConnectResult.UNKNOWNHOSTEXCEPTION;
            } catch (IOException e) {
                return SocketClient.ConnectResult.IOEXCEPTION;
            }
        }
    }

    @Override
    public int getPort() {
        return this.port;
    }

    public void setPort(int pt) {
        this.port = pt;
    }

    @Override
    protected boolean isLoopbackConnection() {
        // Needs a connected socket; true only with the default factory and a loopback local
        // address, so a custom factory never counts as loopback.
        return this.socketFactory == DEFAULT_FACTORY && this.socket.getLocalAddress().isLoopbackAddress();
    }

    /**
     * Result of one tryConnect call, which connect maps to an event and a retry decision.
     */
    private static enum ConnectResult {
        SUCCESS,
        IOEXCEPTION,
        UNKNOWNHOSTEXCEPTION,
        NO_VALID_PORT;
    }
}
