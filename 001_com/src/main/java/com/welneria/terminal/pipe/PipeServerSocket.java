/*
 * ServerSocket that hands out in-memory connections instead of listening on the network. accept
 * builds a PipePair and offers it on a SynchronousQueue, and a client waiting in nextPipe takes
 * it, so each successful accept pairs with one nextPipe call. Both sides retry in one-second waits
 * and throw an IOException once the socket is closed, which they notice within about a second.
 * Binding, timeouts and buffer options are accepted but have no effect.
 */
package com.welneria.terminal.pipe;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.concurrent.SynchronousQueue;
import java.util.concurrent.TimeUnit;

public class PipeServerSocket extends ServerSocket
{
   private final int port;
   /**
    * Guarded by closeLock; the accept and poll loops read it through isClosed.
    */
   private boolean closed;
   private final Object closeLock = new Object();
   private final Object acceptLock = new Object();
   private final Object pollLock = new Object();
   /**
    * Has zero capacity: an offer succeeds only while a taker is waiting in poll.
    */
   private final SynchronousQueue<PipePair> pending = new SynchronousQueue<>();

   PipeServerSocket(int port) throws IOException
   {
      this.port = port;
   }

   @Override
   public int getLocalPort()
   {
      return port;
   }

   @Override
   public InetAddress getInetAddress()
   {
      return null;
   }

   @Override
   public SocketAddress getLocalSocketAddress()
   {
      return null;
   }

   @Override
   public boolean isBound()
   {
      return true;
   }

   @Override
   public boolean isClosed()
   {
      synchronized (closeLock)
      {
         return closed;
      }
   }

   @Override
   public void close() throws IOException
   {
      synchronized (closeLock)
      {
         if (!closed)
         {
            closed = true;
            // Removing the registry entry makes later connects to this port fail with "not bound".
            DefaultServerSocketFactory.unregister(port);
         }
      }
   }

   @Override
   public void bind(SocketAddress endpoint, int backlog) throws IOException
   {
   }

   @Override
   public void bind(SocketAddress endpoint) throws IOException
   {
   }

   @Override
   public Socket accept() throws IOException
   {
      // Accepts run one at a time; a second caller waits until the first hands off its pipe or
      // fails.
      synchronized (acceptLock)
      {
         PipePair pipe = new PipePair();
         // Socket(SocketImpl) is protected, hence the anonymous subclass; this impl takes the left
         // side of the pair.
         Socket socket = new Socket(new PipeSocketImpl(pipe)) {};
         while (!isClosed())
         {
            try
            {
               if (pending.offer(pipe, 1, TimeUnit.SECONDS))
               {
                  // The impl already holds its pipe, so this connect neither looks up the registry
                  // nor waits.
                  socket.connect(new InetSocketAddress("localhost", port));
                  return socket;
               }
            }
            catch (InterruptedException ex)
            {
               throw new IOException(ex);
            }
         }
         throw new IOException("closed");
      }
   }

   public PipePair nextPipe() throws IOException
   {
      synchronized (pollLock)
      {
         while (!isClosed())
         {
            try
            {
               PipePair pipe = pending.poll(1, TimeUnit.SECONDS);
               if (pipe != null)
                  return pipe;
            }
            catch (InterruptedException ex)
            {
               throw new IOException(ex);
            }
         }
         throw new IOException("closed");
      }
   }

   public synchronized void setSoTimeout(int timeout) throws SocketException
   {
   }

   public synchronized int getSoTimeout() throws IOException
   {
      return 0;
   }

   public void setReuseAddress(boolean on) throws SocketException
   {
   }

   public boolean getReuseAddress() throws SocketException
   {
      return true;
   }

   public synchronized void setReceiveBufferSize(int size) throws SocketException
   {
   }

   public synchronized int getReceiveBufferSize() throws SocketException
   {
      return 0;
   }

   @Override
   public String toString()
   {
      synchronized (closeLock)
      {
         return "PipeServerSocket{" + "id=" + port + ", closed=" + closed + '}';
      }
   }
}
