/*
 * Client end of the link to an elevated helper started through pkexec, exchanging frames of a type
 * byte, a channel short and a length int over the helper's standard input and output. execute
 * registers a RemoteProcess under a fresh channel, sends the serialized command and blocks until
 * readLoop, on the executor, signals success or an error. readLoop then routes exit codes,
 * acknowledgements and output to each channel's RemoteProcess through the shared pending map,
 * while all writers share the output stream under its lock.
 */
package com.zendeno.frontend.elevated;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.listener.InputWaiter;
import com.welneria.framework.archive.StreamGobbler;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.LongConsumer;

class HelperConnection implements AutoCloseable {

   private final Process process;
   private final DataOutputStream output;
   private final DataInputStream input;
   /**
    * Set by execute and counted down by readLoop; only one request can await its reply at a time,
    * because this and errorMessage are single fields.
    */
   private volatile CountDownLatch responseLatch;
   private volatile String errorMessage;
   private final Int2ObjectMap<RemoteProcess> pending = new Int2ObjectOpenHashMap<>();
   private short nextId = 1;

   final ExecutorService executor = Executors.newCachedThreadPool();

   public HelperConnection(String helperPath) throws PkexecException {
      ProcessBuilder pb = new ProcessBuilder("pkexec", "--disable-internal-agent",
            helperPath, "-jvm=" + System.getProperty("java.home"), "pkexec");
      try {
         process = pb.start();
      } catch (IOException ex) {
         throw new PkexecException(ex.getMessage());
      }
      // Standard error is captured so that a failed start can report what the helper or pkexec
      // printed.
      StreamGobbler.StreamCapture sc = new StreamGobbler.StreamCapture(process.getErrorStream(), false, false);
      try {
         InputWaiter.awaitBytes(process.getInputStream(), HelperServer.START_TOKEN,
               "did not find pkexec start token in ", () -> !process.isAlive());
      } catch (IOException ex) {
         process.destroy();
               String msg = sc.getText();
               if (msg.isBlank()) {
                  msg = ex.getMessage();
               }
               throw new PkexecException(msg.trim());
      }
      output = new DataOutputStream(new BufferedOutputStream(process.getOutputStream()));
      input = new DataInputStream(new BufferedInputStream(process.getInputStream()));
      executor.submit(this::readLoop);
   }

   private void readLoop() {
      try {
         while(process.isAlive()) {
            byte type = input.readByte();
            short channel = input.readShort();
            int length = input.readInt();
            // For close frames the length field carries the exit code rather than a payload
            // length.
            if (type == HelperServer.TYPE_CLOSE) {
               RemoteProcess proc = lookupChannel(channel);
               if (proc != null) {
                  proc.complete(length);
               }
            } else if (type == HelperServer.TYPE_DATA) {
               RemoteProcess proc = lookupChannel(channel);
               if (proc != null) {
                  proc.wakeWaiters();
               }
            } else if (type != HelperServer.TYPE_STATUS) {
               // A length of -1 stands for end of stream and carries no payload, so zero bytes are
               // read.
               byte[] data = new byte[Math.max(length, 0)];
               input.readFully(data);
               if (type == HelperServer.TYPE_EXEC) {
                  errorMessage = null;
                  responseLatch.countDown();
               } else if (type == HelperServer.TYPE_ERROR) {
                  errorMessage = new String(data, StandardCharsets.UTF_8);
                  responseLatch.countDown();
               } else {
                  RemoteProcess proc = lookupChannel(channel);
                  if (proc != null) {
                     // END frames feed standard error and any other type, such as OK, feeds
                     // standard output.
                     boolean error = type == HelperServer.TYPE_END;
                     if (length == -1) {
                        proc.closeInput(error);
                     } else {
                        proc.writeInput(error, data);
                     }
                  }
               }
            }
         }
      } catch (Throwable thr) {
         // Any read failure, including end of stream when the helper exits, kills the helper and
         // ends the loop.
         process.destroy();
      }
   }

   private RemoteProcess lookupChannel(short channelId) {
      RemoteProcess proc;
      synchronized(pending) {
         proc = pending.get(channelId);
      }
      return proc;
   }

   void closeChannel(short channelId) {
      synchronized(output) {
         try {
            output.writeByte(HelperServer.TYPE_CLOSE);
            output.writeShort(channelId);
            output.writeInt(0);
            output.flush();
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }
   }

   public boolean isRunning() {
      return process.isAlive();
   }

   public Process execute(RemoteCommand command) throws IOException {
      // Ids are shorts and wrap: after 32767 comes -32768, and after -1 the next id would be 0,
      // which is skipped so it becomes 1.
      short id = nextId;
      nextId++;
      if (nextId == 0) { // channel 0 is reserved for connection-level messages
         nextId++;
      }
      responseLatch = new CountDownLatch(1);
      try {
         RemoteProcess rp;
         try {
            // The process is registered before the request is sent so that frames the helper sends
            // for this channel right after starting are not dropped by lookupChannel.
            rp = new RemoteProcess(this, id);
            synchronized(pending) {
               pending.put(id, rp);
            }
            ByteArrayOutputStream os = new ByteArrayOutputStream();
            command.writeCommand(new DataOutputStream(os));
            byte[] buffer = os.toByteArray();
            synchronized(output) {
               output.writeByte(HelperServer.TYPE_EXEC);
               output.writeShort(id);
               output.writeInt(buffer.length);
               output.write(buffer);
               output.flush();
            }
            responseLatch.await();
            if (errorMessage != null) {
               throw new IOException(errorMessage);
            }
            return rp;
         } catch (InterruptedException ex) {
            removeChannel(id);
            throw new IOException(ex);
         } catch (IOException|Error|RuntimeException ex) {
            // Unregistering on failure keeps pending from holding a channel that will never
            // complete, which would also stop releaseIfIdle from closing.
            removeChannel(id);
            throw ex;
         }
      } finally {
         responseLatch = null;
         errorMessage = null;
      }
   }

   public void download(String path, File file, boolean deleteAfter, LongConsumer progressReceiver) throws IOException, InterruptedException {
      Process process = execute(new FileStreamCommand(path, deleteAfter));
      try (OutputStream os = new BufferedOutputStream(new FileOutputStream(file))) {
         FileUtils.copy(process.getInputStream(), os, new FileUtils.ProgressListener() {
            private long total;
            @Override
            public void onProgress(long newBytes) throws InterruptedException {
               // Each call reports the running total, for example chunks of 16384 and 1000 bytes
               // report 16384 and then 17384.
               total += newBytes;
               progressReceiver.accept(total);
            }
         });
      } finally {
         // Destroying sends a close frame for the channel, so the helper closes the file stream
         // even if copying failed.
         process.destroy();
      }
   }

   /**
    * Close the connection if it is no longer in use.
    * @return if the connection was closed
    */
   public synchronized boolean releaseIfIdle() {
      boolean closed;
      synchronized(pending) {
         // Only channels still in pending count as in use; they leave it once an exit code and
         // both output ends have arrived, or when execute fails.
         closed = pending.isEmpty();
      }
      if (closed) {
         close();
      }
      return closed;
   }

   @Override
   public void close() {
      try {
         synchronized(output) {
            // A close frame on channel 0 ends the helper's serve loop, which then closes all
            // sessions; failures are ignored because the helper may already be gone.
            output.writeByte(HelperServer.TYPE_CLOSE);
            output.writeShort(0); // close server
            output.writeInt(0);
            output.flush();
         }
      } catch (Exception ex) {
      }
      process.destroy();
      executor.shutdownNow();
      try {
         input.close();
      } catch (IOException ex) {
      }
      try {
         synchronized (output) {
            output.close();
         }
      } catch (IOException ex) {
      }
   }

   void removeChannel(short channelId) {
      synchronized(pending) {
         pending.remove(channelId);
      }
   }

   void sendData(short channelId, byte[] data, int offset, int length) throws IOException {
      synchronized(output) {
         output.writeByte(HelperServer.TYPE_DATA);
         output.writeShort(channelId);
         output.writeInt(length);
         output.write(data, offset, length);
         output.flush();
      }
   }

   void sendEnd(short channelId) throws IOException {
      synchronized(output) {
         output.writeByte(HelperServer.TYPE_DATA);
         output.writeShort(channelId);
         // Length -1 with no payload signals end of input to the helper.
         output.writeInt(-1);
         output.flush();
      }
   }

}
