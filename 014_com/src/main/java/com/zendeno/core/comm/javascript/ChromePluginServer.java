/*
 * Runs a WebSocket server on the loopback interface that browser-side code connects to, and feeds
 * what it sends into the shared Environment from EnvironmentFactory. The port is chosen and
 * written to the port file while the constructor runs, before the superclass binds, so a client
 * can read the file to find the server. A message that starts with the version command gets a
 * fixed reply and marks the tree as having data. Any other text is passed to recordStack as a
 * stack record.
 */
package com.zendeno.core.comm.javascript;

import com.welneria.framework.util.PortFinder;

import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.net.InetAddress;
import java.net.InetSocketAddress;

import org.java_websocket.WebSocket;
import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

class ChromePluginServer extends WebSocketServer {
   /**
    * Passed to the Java-WebSocket server as its decoder thread count, so incoming frames are
    * decoded on a single thread.
    */
   private final static int THREAD_COUNT = 1;
   private final static String VERSION_COMMAND = "VERSION";
   /**
    * Read from the zendeno.browserPortPreferred system property when it is set, otherwise the
    * built-in default.
    */
   private static final int PREFERRED_PORT = Integer.getInteger("zendeno.browserPortPreferred", 29341);
   private static final String PROTOCOL_HEADER = "sec-websocket-protocol";
   private static final String PROTOCOL_NAME = "zendeno";

   ChromePluginServer() throws IOException {
      super(new InetSocketAddress(InetAddress.getLoopbackAddress(), choosePort()), THREAD_COUNT);
   }

   /**
    * Clients must request exactly the "zendeno" subprotocol; any other value is rejected with a
    * protocol-error close. The accepted value is echoed back in the handshake.
    */
   @Override public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(WebSocket socket, Draft draft, ClientHandshake request) throws InvalidDataException {
      ServerHandshakeBuilder builder = super.onWebsocketHandshakeReceivedAsServer(socket, draft, request);
      if (!request.getFieldValue(PROTOCOL_HEADER).equals(PROTOCOL_NAME)) {
         throw new InvalidDataException(CloseFrame.PROTOCOL_ERROR);
      }
      builder.put(PROTOCOL_HEADER, PROTOCOL_NAME);
      return builder;
   }

   @Override public void onOpen(WebSocket socket, ClientHandshake clientHandshake) {

   }

   @Override public void onClose(WebSocket socket, int i, String s, boolean b) {

   }

   @Override public void onMessage(WebSocket socket, String s) {
      if (s != null) {
         if (s.startsWith(VERSION_COMMAND)) {
            socket.send("VERSION1");
            EnvironmentFactory.getCallTree().markHasData();
         }
         else {
            EnvironmentFactory.getCallTree().recordStack(s);
         }
      }
   }

   @Override public void onError(WebSocket webSocket, Exception e) {
      e.printStackTrace();
   }

   private static int choosePort() throws IOException {
      int port = PREFERRED_PORT;
      // Falls back to any free port when the preferred one is taken; a non-positive result means
      // none was found, and construction fails.
      if (!PortFinder.isPortAvailable(PREFERRED_PORT)) {
         port = PortFinder.findFreePort();
      }
      if (port <= 0) {
         throw new IOException("could not find unused port for chrome plugin server");
      }
      File portFile = EnvironmentFactory.portFile();
      portFile.getParentFile().mkdirs();
      // A failed write is only printed, so the server still starts on the port even though clients
      // cannot find it through the file.
      try (PrintWriter writer = new PrintWriter(portFile)) {
         writer.println(port);
      }
      catch (IOException ioe) {
         ioe.printStackTrace();
      }
      return port;
   }
}
