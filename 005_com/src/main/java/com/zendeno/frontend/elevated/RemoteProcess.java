/*
 * Presents one helper channel as a local Process. HelperConnection's read thread feeds standard
 * output and error into 16 KiB pipes, wakes writers through wakeWaiters and sets the exit code
 * through complete. Writes to standard input go out as data frames that each wait for an
 * acknowledgement. The channel stays registered with the connection until the exit code and both
 * ends of output have arrived.
 */
package com.zendeno.frontend.elevated;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;

class RemoteProcess extends Process {

   private static final int BUFFER_SIZE = HelperServer.BUFFER_SIZE;

   private final HelperConnection connection;
   private final short channelId;

   private final OutputStream outputStream;
   private final PipedOutputStream stdoutSink = new PipedOutputStream();
   private final PipedOutputStream stderrSink = new PipedOutputStream();
   private final PipedInputStream stdoutStream;
   private final PipedInputStream stderrStream;
   private volatile boolean inputDone;
   private volatile boolean errorDone;

   private volatile Integer exitCode;
   private final Object lock = new Object();

   public RemoteProcess(HelperConnection conn, short channelId) throws IOException {
      this.connection = conn;
      this.channelId = channelId;
      // A pipe blocks its writer, the connection's single read thread, once 16 KiB are unread, so
      // callers should drain both streams.
      this.stdoutStream = new PipedInputStream(stdoutSink, BUFFER_SIZE);
      this.stderrStream = new PipedInputStream(stderrSink, BUFFER_SIZE);
      this.outputStream = createOutputStream();
   }

   @Override
   public OutputStream getOutputStream() {
      return outputStream;
   }

   private BufferedOutputStream createOutputStream() {
      return new BufferedOutputStream(new OutputStream() {
         @Override
         public void write(int b) throws IOException {
            write(new byte[] { (byte) b});
         }

         @Override
         public void write(byte[] b, int off, int len) throws IOException {
            // Holding lock while sending keeps one write in flight per channel and lets
            // awaitSignal wait on its monitor.
            synchronized (lock) {
               connection.sendData(channelId, b, off, len);
               awaitSignal();
            }
         }

         @Override
         public void close() throws IOException {
            synchronized (lock) {
               connection.sendEnd(channelId);
               awaitSignal();
            }
         }
      });
   }

   private void awaitSignal() {
      // Skips waiting after exit; otherwise waits up to ten seconds for an acknowledgement or
      // completion, both of which notify lock.
      if (isAlive()) {
         try {
            lock.wait(10_000);
         } catch(InterruptedException ex) {
            ex.printStackTrace();
         }
      }
   }

   public void wakeWaiters() {
      synchronized(lock) {
         lock.notifyAll();
      }
   }

   @Override
   public InputStream getInputStream() {
      return stdoutStream;
   }

   @Override
   public InputStream getErrorStream() {
      return stderrStream;
   }

   @Override
   public int waitFor() throws InterruptedException {
      // complete notifies this monitor after setting exitCode, and the loop rechecks after each
      // wake.
      while(exitCode == null) {
         synchronized(this) {
            wait();
         }
      }
      return exitCode;
   }

   void complete(int exitCode) {
      // Set before the wakeups so that waiters and blocked writers see the process as finished.
      this.exitCode = exitCode;
      tryFinish();
      synchronized(this) {
         notifyAll();
      }
      wakeWaiters();
   }

   @Override
   public int exitValue() {
      Integer c = exitCode;
      if (c == null) {
         throw new IllegalThreadStateException();
      }
      return c;
   }

   @Override
   public boolean isAlive() {
      return exitCode == null;
   }

   @Override
   public void destroy() {
      // Only asks the helper to close the channel; isAlive stays true until a close frame delivers
      // an exit code.
      connection.closeChannel(channelId);
   }

   public void writeInput(boolean error, byte[] data) throws IOException {
      PipedOutputStream stream = selectPipe(error);
      stream.write(data);
      // Flushing wakes readers blocked on the pipe.
      stream.flush();
   }

   private PipedOutputStream selectPipe(boolean error) {
      return error ? stderrSink : stdoutSink;
   }

   public void closeInput(boolean error) throws IOException {
      try {
         selectPipe(error).close();
      } finally {
         // The flags are set even when closing fails, so the channel can still be released.
         if (error) {
            errorDone = true;
         } else  {
            inputDone = true;
         }
         tryFinish();
      }
   }

   private void tryFinish() {
      if (exitCode != null && inputDone && errorDone) {
         connection.removeChannel(channelId);
      }
   }

}
