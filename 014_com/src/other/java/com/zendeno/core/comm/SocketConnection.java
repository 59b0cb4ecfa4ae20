/*
 * Opens the TCP socket for an agent connection and hands its streams to AgentCommunication. It
 * retries on I/O failures and gives up at once on an unknown host or a negative port. Subclasses
 * may change the host and port before the loop runs.
 */
package com.zendeno.core.comm;

import com.welneria.framework.util.PortFinder;
import com.zendeno.core.comm.event.ConnectionContext;
import com.zendeno.core.comm.event.ConnectionEvent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

abstract public class SocketConnection extends AgentCommunication {

  private static final int RETRY_DELAY = 1000;

  private final SocketFactory socketFactory;
  private Socket socket;
  private String host;
  private int port;
  private int maxRetries;

  private static enum ConnectResult {
    SUCCESS,            // socket opened
    IOEXCEPTION,        // exception during socket open, retry
    UNKNOWNHOSTEXCEPTION, // give up
    NO_VALID_PORT,      // give up
  }

  /**
   * Counts every attempt, successful or not, and is never reset, so the count carries over between
   * calls on the same instance.
   */
  private int attempts = 0;


  protected SocketConnection(ConnectionContext context, String host, int port, int maxRetries, boolean offline, SocketFactory socketFactory) {
    super(context, offline);
    this.host = host;
    this.port = port;
    this.maxRetries = maxRetries;
    this.socketFactory = socketFactory;
    // Port -1 selects the loopback host and a free port from PortFinder.
    if (port == -1) useLocalPort();
  }


  public void setHost(String host) {
    this.host = host;
  }


  protected void useLocalPort() {
    useLocalHost();
    port = PortFinder.findPort();
  }


  protected void useLocalHost() {
    host = "127.0.0.1";
  }


  @Override
  protected boolean isReadyToConnect() {
    boolean giveUp = false;
    // Each retry pauses RETRY_DELAY ms, so a maxRetries of 10000 allows up to 10001 attempts,
    // about 10001 seconds before TIMED_OUT.
    while (!isStopRequested() && socket == null && attempts <= maxRetries && !giveUp) {
      switch (tryOpenSocket()) {
        case NO_VALID_PORT: {
          dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.NO_VALID_PORT, null));
          giveUp = true;
          break;
        }
        case UNKNOWNHOSTEXCEPTION:
          dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.UNKNOWN_HOST, null));
          giveUp = true;
          break;
        case IOEXCEPTION:
          dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.RETRYING, null));
          attempts++;
          sleepFor(RETRY_DELAY);
          break;
        case SUCCESS:
          attempts++;
          break;
      }
    }

    // A stop request returns false without any further event.
    if (isStopRequested()) return false;

    if (socket == null && attempts > maxRetries) {
      dispatchEvent(new ConnectionEvent(this, ConnectionEvent.EventType.TIMED_OUT, null));
    }

    if (socket != null) {
      try {
        // If the streams cannot be obtained, the socket reference is dropped and the error is
        // treated as unrecoverable.
        setStreams(new DataOutputStream(socket.getOutputStream()), socket.getInputStream());
        return true;
      } catch (IOException e) {
        socket = null;
        dispatchEvent(new ConnectionEvent(this,  ConnectionEvent.EventType.UNRECOVERABLE_ERROR, null));
        return false;
      }
    } else {
      return false;
    }
  }


  @Override
  protected void closeSocket() {
    if (socket != null) {
      try {
        socket.close();
      } catch (IOException ignored) {
      }
    }
    // Close errors are ignored, and the field is cleared in every case so the next connect opens a
    // new socket.
    socket = null;
  }


  private synchronized ConnectResult tryOpenSocket() {
    // A negative port fails without any connection attempt.
    if (port < 0) return ConnectResult.NO_VALID_PORT;
    try {
      Integer localPort = Integer.getInteger("zendeno.localPort");
      // The zendeno.localPort system property binds the local port only when temp files are
      // used. If that bind fails, an unbound socket is created instead.
      if (localPort != null && isUsingTempFiles()) {
        try {
          socket = socketFactory.createSocket(host, port, null, localPort);
        } catch (IOException e) {
          socket = socketFactory.createSocket(host, port);
        }
      } else {
        socket = socketFactory.createSocket(host, port);
      }
      try {
        // If Nagle's algorithm cannot be turned off, the error is printed but the open still
        // counts as a success.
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
  public int getPort() {
    return port;
  }


  public void setPort(int port) {
    this.port = port;
  }

  
  @Override
  protected boolean getStateFlags() {
    // Needs an open socket, and reports whether the local end is a loopback address.
    return socket.getLocalAddress().isLoopbackAddress();
  }
}
