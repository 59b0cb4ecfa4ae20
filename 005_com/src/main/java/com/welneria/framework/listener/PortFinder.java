/*
 * Probes ports by binding a ServerSocket and closing it straight away: port 0 lets the system
 * choose a free port whose number is returned, and a given port counts as available when binding
 * succeeds. The socket is closed before the number is returned.
 */
package com.welneria.framework.listener;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;

public class PortFinder {
   public static synchronized int findFreePort() {
      return tryBindPort(0);
   }

   public static boolean isPortAvailable(int port) {
      return tryBindPort(port) != -1;
   }

   // returns the bound local port, or -1 if the port could not be bound
   private static int tryBindPort(int port) {
      ServerSocket serverSocket = null;

      int localPort;
      try {
         // Windows and macOS bind only the loopback address; other systems bind all interfaces.
         if (!OperatingSystem.isWindows() && !OperatingSystem.isMac()) {
            serverSocket = new ServerSocket(port);
            serverSocket.setReuseAddress(true);
            localPort = serverSocket.getLocalPort();
            // The finally block still closes the socket after this return.
            return localPort;
         }

         serverSocket = new ServerSocket();
         serverSocket.bind(new InetSocketAddress("127.0.0.1", port));
         serverSocket.setReuseAddress(true);
         localPort = serverSocket.getLocalPort();
      } catch (IOException e) {
         return -1;
      } finally {
         if (serverSocket != null) {
            try {
               serverSocket.close();
            } catch (IOException ignored) {
            }
         }

      }

      return localPort;
   }
}
