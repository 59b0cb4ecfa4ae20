/*
 * Opens a TCP socket to a host and port through a SocketFactory, retrying after I/O failures, and
 * passes the socket's streams to the parent connection. connectWithRetries calls connectOnce in a
 * loop and turns each outcome into a ConnectionEvent. On success it wraps the socket streams with
 * initStreams. closeSocket drops the socket so that a later call connects again. A port of -1 at
 * construction switches to the loopback host and a free port chosen through NetUtil.
 */
package com.zendeno.core.connection.command;

import com.welneria.framework.net.NetUtil;
import com.zendeno.core.connection.event.ConnectionEvent;
import com.zendeno.core.connection.event.ConnectionEvent.EventKind;
import com.zendeno.core.connection.event.ConnectionHost;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public abstract class SocketConnector extends LibraryConnection {
    private static enum ConnectResult {
        SUCCESS,
        IOEXCEPTION,
        UNKNOWNHOSTEXCEPTION,
        NO_VALID_PORT
    }

    public static final SocketFactory DEFAULT_FACTORY = SocketFactory.getDefault();

    private static final int RETRY_DELAY_MS = 1000;

    private String host;
    private int port;
    private int maxRetries;
    private final SocketFactory socketFactory;
    /**
     * Counts tries across every call to connectWithRetries and is only ever incremented here, so
     * maxRetries bounds the total tries of this connector.
     */
    private int attempts = 0;
    private Socket socket;

    protected SocketConnector(ConnectionHost connectionHost, String host, int port, int maxRetries, boolean offline, SocketFactory socketFactory) {
        super(connectionHost, offline);
        this.host = host;
        this.port = port;
        this.maxRetries = maxRetries;
        this.socketFactory = socketFactory;
        if (port == -1) {
            takeNextCommand();
        }
    }

    public void setHost(String host) {
        this.host = host;
    }

    protected String getHost() {
        return host;
    }

    protected SocketFactory getSocketFactory() {
        return socketFactory;
    }

    protected void takeNextCommand() {
        connect();
        port = NetUtil.getFreePort();
    }

    protected void connect() {
        host = "127.0.0.1";
    }

    @Override
    protected boolean connectWithRetries() {
        boolean done = false;
        // retry until connected, cancelled, out of attempts or failed for good
        while (! isCancelRequested() && socket == null && attempts <= maxRetries && !done) {
            ConnectResult result = connectOnce();
            switch (result) {
            case NO_VALID_PORT:
                dispatchEvent(new ConnectionEvent(this, EventKind.NO_VALID_PORT, null));
                // A missing port or an unknown host is reported once and ends the loop at once,
                // without counting an attempt.
                done = true;
                break;
            case UNKNOWNHOSTEXCEPTION:
                dispatchEvent(new ConnectionEvent(this, EventKind.UNKNOWN_HOST, null));
                done = true;
                break;
            case IOEXCEPTION:
                dispatchEvent(new ConnectionEvent(this, EventKind.RETRYING, null));
                attempts++;
                sleepQuietly(RETRY_DELAY_MS);
                break;
            case SUCCESS:
                // The loop condition then fails because socket is no longer null.
                attempts++;
                break;
            default:
                break;
            }
        }
        // Cancellation overrides every other outcome and sends no event, even when a socket was
        // opened.
        if (isCancelRequested())
            return false;

        // Reached when attempts have passed maxRetries without a socket, whether in this call or
        // an earlier one; NO_VALID_PORT and UNKNOWN_HOST leave attempts within range.
        if (socket == null && attempts > maxRetries)
            dispatchEvent(new ConnectionEvent(this, EventKind.TIMED_OUT, null));
        if (socket != null) {
            try {
                initStreams(new DataOutputStream(socket.getOutputStream()), socket.getInputStream());
                return true;
            } catch (IOException e) {
                // Clearing the socket makes the stream failure final for this call, which then
                // returns false.
                socket = null;
                dispatchEvent(new ConnectionEvent(this, EventKind.UNRECOVERABLE_ERROR, null));
            }
        }
        return false;
    }

    @Override
    protected void closeSocket() {
        // Close failures are ignored, and the field is cleared in every case so the next
        // connectWithRetries opens a fresh socket.
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }
        socket = null;
    }

    /**
     * Makes a single connection try. UnknownHostException is caught before IOException because it
     * is a subclass, so a bad host name is reported as such instead of being retried.
     */
    private synchronized ConnectResult connectOnce() {
        if (port < 0)
            return ConnectResult.NO_VALID_PORT;

        try {
            Integer localPort = Integer.getInteger("zendeno.localPort");
            // The system property zendeno.localPort binds the local end; if that bind fails it
            // falls back to any local port.
            if (localPort != null && isEnabled()) {
                try {
                    socket = socketFactory.createSocket(host, port, null, localPort);
                } catch (IOException e) {
                    socket = socketFactory.createSocket(host, port);
                }
            } else {
                socket = socketFactory.createSocket(host, port);
            }
            // A failure to set TCP_NODELAY is printed but does not fail the connection.
            try {
                socket.setTcpNoDelay(true);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return ConnectResult.SUCCESS;
        } catch (UnknownHostException e) {
            return ConnectResult.UNKNOWNHOSTEXCEPTION;
        } catch (IOException e) {
            return ConnectResult.IOEXCEPTION;
        }
    }

    @Override
    public int getMaxSize() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    @Override
    protected boolean isLoopbackConnection() {
        return socketFactory == DEFAULT_FACTORY && socket.getLocalAddress().isLoopbackAddress();
    }

}
