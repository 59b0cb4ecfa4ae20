/*
 * Runs inside the elevated helper process, reading frames from standard input and answering on
 * standard output. After writing the start token, serve creates a session per exec frame through
 * RemoteCommand and routes later data, end-of-input and close frames to it by channel until a
 * close on channel 0 arrives. Every write goes through the synchronized writeOut, shared by the
 * serve loop, worker threads and a ten-second ping, and a broken output makes the helper exit.
 */
package com.zendeno.frontend.elevated;

import com.zendeno.attach.ProfilerPaths;
import it.unimi.dsi.fastutil.ints.Int2ObjectMap;
import it.unimi.dsi.fastutil.ints.Int2ObjectOpenHashMap;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

class HelperServer {

   /**
    * Frame types shared with HelperConnection, so both ends must agree on these values.
    */
   static byte TYPE_EXEC = 1;
   static byte TYPE_CLOSE = 2;
   static byte TYPE_OK = 3;
   static byte TYPE_END = 4;
   static byte TYPE_DATA = 5;
   static byte TYPE_ERROR = 6;
   static byte TYPE_STATUS = 7;

   private static final Object debugLock = new Object();
   private static PrintWriter debugWriter;
   /**
    * Written first so the client can tell when the helper is running.
    */
   static final byte[] START_TOKEN = "JPPKEXECSTART\n".getBytes(StandardCharsets.UTF_8);
   static final int BUFFER_SIZE = 16 * 1024;

   private final ScheduledExecutorService scheduler = Executors.newScheduledThreadPool(0);
   final ExecutorService workers = Executors.newCachedThreadPool();

   public HelperServer() {
      scheduler.scheduleWithFixedDelay(this::sendPing, 10, 10, TimeUnit.SECONDS);
   }

   private void sendPing() {
      sendStatus((short) 0, TYPE_STATUS, 0);
   }

   public void serve() throws IOException {
      writeOut(START_TOKEN, 0, START_TOKEN.length);
      DataInputStream is = new DataInputStream(new BufferedInputStream(System.in));
      Int2ObjectMap<ChannelSession> channels = new Int2ObjectOpenHashMap<>();
      while(true) {
         byte type = is.readByte();
         short channelId = is.readShort();
         int length = is.readInt();
         // Every incoming frame carries a payload of its length, with -1 and other negative
         // lengths read as none.
         byte[] data = new byte[Math.max(length, 0)];
         is.readFully(data);
         if (type == TYPE_CLOSE && channelId == 0) {
            break;
         }
         if (type == TYPE_EXEC) {
            try {
               RemoteCommand command = RemoteCommand.readCommand(new DataInputStream(new ByteArrayInputStream(data)));
               // Any exception here, such as a class that fails the location check or a missing
               // file, is reported on the channel instead of ending the loop.
               channels.put(channelId, command.createSession(this, channelId));
            } catch (Exception ex) {
               byte[] message = ex.toString().getBytes(StandardCharsets.UTF_8);
               // The message length goes in the status header and the message follows as its
               // payload, which HelperConnection reads as a normal frame.
               sendStatus(channelId, TYPE_ERROR, message.length);
               writeOut(message, 0, message.length);
            }
         } else {
            ChannelSession session = channels.get(channelId);
            if (session == null) {
               // Unknown channels get a close with exit code 1 so the client's process completes.
               sendStatus(channelId, TYPE_CLOSE, 1);
            } else if (type == TYPE_CLOSE) {
               session.close();
               channels.remove(channelId);
            } else {
               if (length == -1) {
                  session.signalEof();
               } else {
                  session.write(data);
               }
            }
         }
      }
      for (ChannelSession session : channels.values()) {
         session.close();
      }
   }

   void sendStatus(short channelId, byte type, int data) {
      // Seven bytes of type, big-endian channel and big-endian int, matching what DataInputStream
      // reads on the client; for example -1 becomes FF FF FF FF.
      byte[] buffer = new byte[7];
      buffer[0] = type;
      writeShort(buffer, 1, channelId);
      writeInt(buffer, 3, data);
      writeOut(buffer, 0, 7);
   }

   static void writeInt(byte[] data, int index, int value) {
      data[index] = (byte) (value >>> 24 & 255);
      data[index + 1] = (byte) (value >>> 16 & 255);
      data[index + 2] = (byte) (value >>> 8 & 255);
      data[index + 3] = (byte) (value & 255);
   }

   static void writeShort(byte[] data, int index, int value) {
      data[index] = (byte) (value >>> 8 & 255);
      data[index + 1] = (byte) (value & 255);
   }

   synchronized void writeOut(byte[] data, int offset, int length) {
      System.out.write(data, offset, length);
      if (System.out.checkError()) {
         // the connection to the parent process is broken
         exitHelper();
      }
   }

   private void exitHelper() {
      // Exit code 10 tells a lost parent apart from the 0 or 1 that main uses.
      System.exit(10);
   }

   public static void debugLog(String msg) {
      synchronized(debugLock) {
         try {
            if (debugWriter == null) {
               // Opened once per process, and FileWriter without append replaces earlier contents.
               debugWriter = new PrintWriter(new FileWriter("/tmp/pkexecserver.debug"));
            }
            debugWriter.println(msg);
            debugWriter.flush();
         } catch (IOException ex) {
            ex.printStackTrace();
         }
      }
   }

   public static void main(String[] args) {
      int exitCode = 0;
      try {
         ProfilerPaths.initialize();
         new HelperServer().serve();
      } catch (Throwable thr) {
         exitCode = 1;
         thr.printStackTrace();
      }
      // Exiting explicitly is needed because the default-factory pool threads are not daemons and
      // would keep the JVM running.
      System.exit(exitCode);
   }

}
