/*
 * Socket implementation whose streams are one end of a PipePair. accept builds it with a pair, and
 * it then uses the left side. An impl built empty gets its pair on connect: it looks up the
 * PipeServerSocket registered under the port, waits in nextPipe, and then uses the right side. The
 * host part of an address is ignored; only the port selects the server.
 */
package com.welneria.terminal.pipe;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.net.SocketImpl;

public class PipeSocketImpl extends SocketImpl
{
   private PipePair pipe;
   /**
    * true selects the pair's left streams, false its right streams.
    */
   private boolean fromPipe;
   
   public PipeSocketImpl()
   {
   }
   
   public PipeSocketImpl(PipePair pipe)
   {
      this.pipe = pipe;
      this.fromPipe = true;
   }

   @Override
   protected void create(boolean stream) throws IOException
   {
   }

   private synchronized void connectPipe(int port) throws IOException
   {
      // A pair that is already present means the connection exists, so connect returns at once.
      if (pipe == null)
      {
         PipeServerSocket server = DefaultServerSocketFactory.lookup(port);
         if (server == null)
            throw new IOException("pipe " + port + " not bound");
         // Blocks until that server's accept offers a pair or the server closes.
         pipe = server.nextPipe();
      }
   }

   @Override
   protected void connect(String host, int port) throws IOException
   {
      connectPipe(port);
   }

   @Override
   protected void connect(InetAddress address, int port) throws IOException
   {
      connectPipe(port);
   }

   @Override
   protected void connect(SocketAddress address, int timeout) throws IOException
   {
      if (address instanceof InetSocketAddress)
      {
         InetSocketAddress sa = (InetSocketAddress) address;
         connectPipe(sa.getPort());
      }
      else
         throw new IOException("unknown address " + address);
   }

   @Override
   protected void bind(InetAddress host, int port) throws IOException
   {
   }

   @Override
   protected void listen(int backlog) throws IOException
   {
   }

   @Override
   protected void accept(SocketImpl s) throws IOException
   {
   }

   @Override
   protected synchronized InputStream getInputStream() throws IOException
   {
      // Before connect there is no pair, so both stream getters return null and available reports
      // 0.
      if (pipe != null)
         return pipe.getInput(fromPipe);
      else
         return null;
   }

   @Override
   protected synchronized OutputStream getOutputStream() throws IOException
   {
      if (pipe != null)
         return pipe.getOutput(fromPipe);
      else
         return null;
   }

   @Override
   protected int available() throws IOException
   {
      InputStream in = getInputStream();
      return in == null ? 0 : in.available();
   }

   @Override
   protected void close() throws IOException
   {
      // Closes all four streams, which ends both directions for both ends of the connection.
      pipe.closeAll();
   }

   @Override
   protected void sendUrgentData(int data) throws IOException
   {
      throw new UnsupportedOperationException();
   }

   @Override
   public void setOption(int optID, Object value) throws SocketException
   {
   }

   @Override
   public Object getOption(int optID) throws SocketException
   {
      return null;
   }
}
