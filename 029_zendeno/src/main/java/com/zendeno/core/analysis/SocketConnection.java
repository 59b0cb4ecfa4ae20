/*
 * Opens the TCP connection that BaseConnection talks over. connectWithRetries loops over
 * tryConnect until a socket exists, the connection is stopped, the attempt count passes
 * maxAttempts, or an error occurs that cannot be retried. It then hands the socket's streams to
 * openStreams. The host and port are set up front, resolved to a free loopback port when the port
 * is -1, or changed through setHost and setPort before connecting. tryConnect is synchronized and
 * writes the socket field, which closeSocket clears.
 */
package com.zendeno.core.analysis;

import com.welneria.framework.listener.PortFinder;
import com.zendeno.core.model.events.AgentComEvent;
import com.zendeno.core.comm.event.ConnectionListener;

import java.io.DataOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.net.UnknownHostException;

import javax.net.SocketFactory;

public abstract class SocketConnection extends BaseConnection {
   /**
    * Counts every tryConnect call that succeeded or failed with an IO error; no reset appears in
    * this class.
    */
   private int attempts = 0;
   public static final SocketFactory DEFAULT_FACTORY = SocketFactory.getDefault();
   private static final int RETRY_DELAY_MS = 1000;
   private final SocketFactory factory;
   private String host;
   private int port;
   private Socket socket;
   private int maxAttempts;

   private enum ConnectResult {
      SUCCESS,
      IOEXCEPTION,
      UNKNOWNHOSTEXCEPTION,
      NO_VALID_PORT;
   }

   protected SocketConnection(ConnectionListener callback, String host, int port, int maxTries, boolean isLocal, SocketFactory factory) {
      super(callback, isLocal);
      this.host = host;
      this.port = port;
      this.maxAttempts = maxTries;
      this.factory = factory;
      // A port of -1 means no port was supplied, so the loopback host is chosen and a free port is
      // looked up.
      if (port == -1) {
         this.resolvePort();
      }

   }

   public void setHost(String host) {
      this.host = host;
   }

   protected String getHost() {
      return this.host;
   }

   protected SocketFactory getSocketFactory() {
      return this.factory;
   }

   protected void resolvePort() {
      this.useLoopbackHost();
      this.port = PortFinder.findFreePort();
   }

   protected void useLoopbackHost() {
      this.host = "127.0.0.1";
   }

   @Override
   protected boolean connectWithRetries() {
      boolean abort = false;

      // Because the check is attempts <= maxAttempts, up to maxAttempts + 1 tries can be made; the
      // 10000 passed by LoadConnection allows 10001 tries spaced about a second apart on repeated
      // IO errors.
      while(!this.isStopped() && this.socket == null && this.attempts <= this.maxAttempts && !abort) {
         switch(this.tryConnect()) {
         case SUCCESS:
            // A success also counts as an attempt; the loop ends because the socket is now set.
            ++this.attempts;
            break;
         case IOEXCEPTION:
            this.fireEvent(new AgentComEvent(this, AgentComEvent.EventType.RETRYING, null));
            ++this.attempts;
            this.waitMillis(1000);
            break;
         // An unknown host or a missing port cannot be fixed by retrying, so both end the loop
         // after firing their event.
         case UNKNOWNHOSTEXCEPTION:
            this.fireEvent(new AgentComEvent(this, AgentComEvent.EventType.UNKNOWN_HOST, null));
            abort = true;
            break;
         case NO_VALID_PORT:
            this.fireEvent(new AgentComEvent(this, AgentComEvent.EventType.NO_VALID_PORT, null));
            abort = true;
         }
      }

      if (this.isStopped()) {
         return false;
      } else {
         // TIMED_OUT fires only when the retries ran out without a socket, not after an abort.
         if (this.socket == null && this.attempts > this.maxAttempts) {
            this.fireEvent(new AgentComEvent(this, AgentComEvent.EventType.TIMED_OUT, null));
         }

         if (this.socket != null) {
            try {
               // Once the streams are handed over, the caller reads and writes through them rather
               // than through the socket.
               this.openStreams(new DataOutputStream(this.socket.getOutputStream()), this.socket.getInputStream());
               return true;
            } catch (IOException e) {
               // If the streams cannot be opened, the socket reference is dropped and the method
               // reports failure.
               this.socket = null;
               this.fireEvent(new AgentComEvent(this, AgentComEvent.EventType.UNRECOVERABLE_ERROR, null));
            }
         }

         return false;
      }
   }

   @Override
   protected void closeSocket() {
      if (this.socket != null) {
         try {
            this.socket.close();
         } catch (IOException e) {
         }
      }

      // The reference is cleared even when close throws.
      this.socket = null;
   }

   private synchronized ConnectResult tryConnect() {
      // A negative port skips the connect attempt and ends the loop without counting an attempt.
      if (this.port < 0) {
         return ConnectResult.NO_VALID_PORT;
      } else {
         try {
            // With the zendeno.localPort system property set and binding allowed, the connection
            // first tries to bind that local port and falls back to an unbound socket if that
            // throws.
            Integer localPort = Integer.getInteger("zendeno.localPort");
            if (localPort != null && this.bindsLocalPort()) {
               try {
                  this.socket = this.factory.createSocket(this.host, this.port, null, localPort);
               } catch (IOException e) {
                  this.socket = this.factory.createSocket(this.host, this.port);
               }
            } else {
               this.socket = this.factory.createSocket(this.host, this.port);
            }

            try {
               // Failing to turn off Nagle batching is only printed; the connection still counts
               // as a success.
               this.socket.setTcpNoDelay(true);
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
   }

   @Override
   public int getPort() {
      return this.port;
   }

   public void setPort(int port) {
      this.port = port;
   }

   @Override
   protected boolean isLocalLoopback() {
      // Requires an open socket. Only sockets made by the default factory whose local address is
      // loopback count as local loopback.
      return this.factory == DEFAULT_FACTORY && this.socket.getLocalAddress().isLoopbackAddress();
   }
}
