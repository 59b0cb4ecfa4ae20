/*
 * Opens a TCP connection to an agent for a communication thread, retrying a bounded number of
 * times and reporting each outcome as an AgentComEvent. connect calls tryOpenSocket repeatedly,
 * classifies each result, and on success hands the socket's streams to the base class through
 * setStreams. closeConnection clears the socket so that a later connect can open a new one. A port
 * of -1 at construction is replaced by a loopback host and PortUtil's default port.
 */
package com.zendeno.core.communication;

import com.welneria.framework.util.PortUtil;
import com.zendeno.core.comm.session.CommandPayload;
import com.zendeno.core.events.AgentComEvent;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public abstract class SocketConnection extends AgentCommunicationThread {
  public static final SocketFactory DEFAULT_SOCKET_FACTORY = SocketFactory.getDefault();

  private static final int RETRY_DELAY_MILLIS = 1000;

  /**
   * Represents the outcome of a single socket connection attempt.
   */
  private enum ConnectResult
  {
    SUCCESS, IOEXCEPTION, UNKNOWNHOSTEXCEPTION, NO_VALID_PORT
  }

  private final SocketFactory socketFactory;

  private String host;
  private int port;
  private int maxAttempts;
  private int attemptCount = 0;
  private Socket socket;

  /**
   * Constructor called by sub-classes.
   *
   * @param host            the host name
   * @param port            the port
   * @param maxAttempts     the maximum number of connection attempts
   * @param socketFactory   the socket factory
   */
  protected SocketConnection(CommandPayload commandQueue, String host, int port,
                             int maxAttempts, boolean disconnect, SocketFactory socketFactory)
  {
    super(commandQueue, disconnect);
    this.host = host;
    this.port = port;
    this.maxAttempts = maxAttempts;
    this.socketFactory = socketFactory;
    // performHandshake can be overridden and runs from this constructor, so an override executes
    // before the subclass's own fields are initialized.
    if (port == -1)
    {
      performHandshake();
    }
  }

  public void setHost(String host) {
    this.host = host;
  }

  protected void performHandshake() {
    sendWrongLengthFiller();
    port = PortUtil.getDefaultPort();
  }

  protected void sendWrongLengthFiller() {
    host = "127.0.0.1";
  }

  @Override
  protected boolean connect() {
    boolean stopAttempt = false;
    // attemptCount is a field that is not reset here, and the test uses <=, so one connect allows
    // maxAttempts+1 tries. For example, with maxAttempts 2 and every try failing with IOException,
    // tries run at counts 0, 1 and 2, the count reaches 3, and TIMED_OUT is dispatched.
    while ((!isPendingStop()) && (socket == null) && (attemptCount <= maxAttempts) && (!stopAttempt))
    {
      ConnectResult result = tryOpenSocket();

      switch (result)
      {
        // The count goes up here too; the loop then ends because the socket is no longer null.
        case SUCCESS:
          attemptCount++;
          break;
        // An unknown host, like an invalid port, ends the loop at once, with no retry and no
        // TIMED_OUT event.
        case UNKNOWNHOSTEXCEPTION:
          dispatchEventNoCommand(new AgentComEvent(this, AgentComEvent.EventType.UNKNOWN_HOST, null));
          stopAttempt = true;
          break;
        case IOEXCEPTION:
          dispatchEventNoCommand(new AgentComEvent(this, AgentComEvent.EventType.RETRYING, null));
          attemptCount++;
          sleepMillis(1000);
          break;
        case NO_VALID_PORT:
          dispatchEventNoCommand(new AgentComEvent(this, AgentComEvent.EventType.NO_VALID_PORT, null));
          stopAttempt = true;
          break;
      }
    }
    // A pending stop overrides every other outcome: no timeout event is sent, and any socket
    // already opened stays assigned for closeConnection.
    if (isPendingStop()) {
      return false;
    }
    if ((socket == null) && (attemptCount > maxAttempts)) {
      dispatchEventNoCommand(new AgentComEvent(this, AgentComEvent.EventType.TIMED_OUT, null));
    }
    if (socket != null) {
      try
      {
        setStreams(new DataOutputStream(socket.getOutputStream()), socket.getInputStream());
        return true;
      }
      catch (IOException unexpected)
      {
        // The reference is dropped so that the next connect loop opens a fresh socket.
        socket = null;
        dispatchEventNoCommand(new AgentComEvent(this, AgentComEvent.EventType.UNRECOVERABLE_ERROR, null));
        return false;
      }
    }
    return false;
  }

  @Override
  protected void closeConnection()
  {
    if (socket != null) {
      try {
        socket.close();
      }
      catch (IOException ignored)
      {
      }
    }
    // Cleared even when close fails, because connect only tries to open a socket while this field
    // is null.
    socket = null;
  }

  private synchronized ConnectResult tryOpenSocket() {
    ConnectResult result;
    // Any negative port, not only -1, ends the attempts with NO_VALID_PORT.
    if (port < 0) {
      return ConnectResult.NO_VALID_PORT;
    }
    try {
      // The zendeno.localPort system property binds the local port only when isInstrumented() is
      // true. If that bind throws any IOException, including UnknownHostException, one unbound
      // attempt follows.
      Integer localPort = Integer.getInteger("zendeno.localPort");
      if ((localPort != null) && (isInstrumented())) {
        try {
          socket = socketFactory.createSocket(host, port, null, localPort.intValue());
        } catch (IOException invalidLocalPort) {
          socket = socketFactory.createSocket(host, port);
        }
      } else {
        socket = socketFactory.createSocket(host, port);
      }
      try {
        // A failure to set TCP_NODELAY is printed but still counts as a successful connection.
        socket.setTcpNoDelay(true);
      } catch (Exception e) {
        e.printStackTrace();
      }
      result = ConnectResult.SUCCESS;
    } catch (UnknownHostException e) {
      result = ConnectResult.UNKNOWNHOSTEXCEPTION;
    } catch (IOException e) {
      result = ConnectResult.IOEXCEPTION;
    }
    return result;
  }

  @Override
  public int isConnectedFlagAlt() {
    return port;
  }

  public void setPort(int port) {
    this.port = port;
  }

  @Override
  protected boolean getAgentFlags() {
    // True only for the default factory with a loopback local address. It reads the open socket,
    // so it is only usable while connected.
    return (socketFactory == DEFAULT_SOCKET_FACTORY) && (socket.getLocalAddress().isLoopbackAddress());
  }
}
