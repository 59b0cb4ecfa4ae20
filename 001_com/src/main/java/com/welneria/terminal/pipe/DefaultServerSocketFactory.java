/*
 * Creates in-process PipeServerSocket objects in place of network sockets, and keeps them in a
 * static map by a made-up port number so that PipeSocketImpl can find them on connect. Numbers
 * start at 1000 and rise by one per socket with no reuse: the first socket gets 1000, the second
 * 1001. Every overload ignores the requested port, backlog and address.
 */
package com.welneria.terminal.pipe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;

import javax.net.ServerSocketFactory;

public class DefaultServerSocketFactory extends ServerSocketFactory
{
   private static int nextPort = 1000;
   private static Map<Integer, PipeServerSocket> servers = new HashMap<>();
   
   /**
    * Called when a pipe server closes; like creation and lookup, it holds the class lock.
    */
   public static synchronized void unregister(int port)
   {
      servers.remove(port);
   }
   
   public static synchronized PipeServerSocket lookup(int port)
   {
      return servers.get(port);
   }

   private static synchronized ServerSocket createPipeSocket() throws IOException
   {
      int p = nextPort++;
      PipeServerSocket s = new PipeServerSocket(p);
      servers.put(p, s);
      return s;
   }

   @Override
   public ServerSocket createServerSocket() throws IOException
   {
      return createPipeSocket();
   }

   @Override
   public ServerSocket createServerSocket(int port) throws IOException
   {
      return createServerSocket();
   }

   @Override
   public ServerSocket createServerSocket(int port, int backlog) throws IOException
   {
      return createServerSocket();
   }

   @Override
   public ServerSocket createServerSocket(int port, int backlog, InetAddress ifAddress) throws IOException
   {
      return createServerSocket();
   }
}
