/*
 * Opens and manages a client TCP socket to an agent at a set host and port, then hands its streams
 * to the AgentCommunication superclass. isReady connects with a bounded number of retries and
 * reports each outcome to the listener as an Event. onDisconnect drops the socket so a later
 * isReady can connect again. The static findFreePort probes upward from a shared counter for a
 * bindable local port, which useLocalDefaults uses to target loopback.
 */
package com.zendeno.core.comm;

import com.zendeno.core.comm.reply.ClassLoadResponse;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.List;

public abstract class AgentConnection extends AgentCommunication {
    private static int seed = -889270259;

    /**
     * Starts one past the last port found and binds a ServerSocket on each successive port,
     * closing it at once; the first bind that succeeds ends the loop and is stored in nextPort.
     * Example: with nextPort 31756 and 31757 in use, it returns 31758 and the next call starts at
     * 31759.
     */
    public static int findFreePort() {
        int port = nextPort;
        boolean freeFound = false;
        do {
            try {
                ServerSocket ss = new ServerSocket(++port);
                ss.close();
                freeFound = true;
            } catch (IOException e) {
                // skip
            }
        } while (!freeFound);

        return nextPort = port;
    }

    private enum ConnectResult {
        SUCCESS,
        IOEXCEPTION,
        UNKNOWNHOSTEXCEPTION
    }

    private static int nextPort = 31756;
    private static final int RETRY_DELAY_MS = 1000;
    private String host;
    private int port;
    private int maxRetries;
    private int retryCount = 0;
    private Socket socket;
    private List<ClassLoadResponse.SampleEntry> telemetryInfos;

    /**
     * The descriptions of the extra telemetries, kept from the last class load answer that had any.
     */
    public List<ClassLoadResponse.SampleEntry> getTelemetryInfos() {
        return telemetryInfos;
    }

    public void setTelemetryInfos(List<ClassLoadResponse.SampleEntry> telemetryInfos) {
        this.telemetryInfos = telemetryInfos;
    }

    public void useLocalDefaults() {
        host = "127.0.0.1";
        port = findFreePort();
    }

    public AgentConnection(AgentListener listener, String host, int port, int maxRetries, boolean primaryFlag) {
        super(listener, primaryFlag);
        this.host = host;
        this.port = port;
        this.maxRetries = maxRetries;
    }

    /**
     * Each failed connect costs one retry and a RETRY_DELAY_MS pause, while an unknown host ends
     * the loop at once. Example: maxRetries 2 allows attempts at retryCount 0, 1 and 2, then
     * TIMED_OUT. Returns true only with a connected socket whose streams were set.
     */
    protected boolean isReady() {
        boolean b = false;
        while (!isStopRequested() && socket == null && retryCount <= maxRetries && !b) {
            ConnectResult e = tryConnect();
            if (e == ConnectResult.SUCCESS) {
                retryCount++;
            } else if (e == ConnectResult.UNKNOWNHOSTEXCEPTION) {
                notifyListener(new Event(this, Event.AgentEventType.UNKNOWN_HOST, null));
                b = true;
            } else if (e == ConnectResult.IOEXCEPTION) {
                notifyListener(new Event(this, Event.AgentEventType.RETRYING, null));
                retryCount++;
                pauseFor(RETRY_DELAY_MS);
            }
        }

        if (isStopRequested()) return false;

        if (socket == null && retryCount > maxRetries) {
            notifyListener(new Event(this, Event.AgentEventType.TIMED_OUT, null));
        }
        if (socket != null) {
            try {
                setStreams(new DataOutputStream(socket.getOutputStream()), socket.getInputStream());
            } catch (IOException e) {
                socket = null;
                notifyListener(new Event(this, Event.AgentEventType.UNRECOVERABLE_ERROR, null));
                return false;
            }
            return true;
        } else return false;
    }

    /**
     * socket is cleared even when close fails, because isReady only tries to connect while socket
     * is null.
     */
    protected void onDisconnect() {
        if (socket != null) {
            try {
                socket.close();
            } catch (IOException e) {
                // skip
            }
        }
        socket = null;
    }

    /**
     * UnknownHostException is caught before IOException because it is a subclass; the reverse
     * order would report a bad host as a retryable error.
     */
    private synchronized ConnectResult tryConnect() {
        try {
            socket = new Socket(host, port);
            return ConnectResult.SUCCESS;
        } catch (UnknownHostException e) {
            return ConnectResult.UNKNOWNHOSTEXCEPTION;
        } catch (IOException e) {
            return ConnectResult.IOEXCEPTION;
        }
    }

    public int getPort() {
        return port;
    }

    /**
     * Tells whether the local end is a loopback address; needs a connected socket, so it belongs
     * after isReady returned true.
     */
    protected boolean getLoginInfo() {
        return socket.getLocalAddress().isLoopbackAddress();
    }
}
