/*
 * Acts as a native messaging host over standard input and output. Each message is a 4-byte length
 * in native byte order followed by that many UTF-8 bytes, and each reply is written back with the
 * same framing. Replies come from the dispatcher's describePort. Diagnostics are appended to a log
 * file only when the zendeno.debugMessageHost system property is true.
 */
package com.zendeno.core.comm.javascript;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Date;

public class MessageHost {
   private static final boolean debugEnabled = Boolean.getBoolean("zendeno.debugMessageHost");
   private PrintWriter logWriter;
   private PortFileReader dispatcher = new PortFileReader();

   public void log(String message) {
      if (debugEnabled) {
         openLog();
         logWriter.println(message);
      }
   }

   public void logError(Throwable t) {
      if (debugEnabled) {
         openLog();
         t.printStackTrace(logWriter);
      }
   }

   private void openLog() {
      // Opened on the first log call, in append mode with auto-flush, and closed by a shutdown
      // hook. If the file cannot be opened, output falls back to standard error.
      if (logWriter == null) {
         try {
            File logFile = new File(System.getProperty("user.home"), "jp-chrome-host.log");
            logWriter = new PrintWriter(new FileWriter(logFile, true), true);
            Runtime.getRuntime().addShutdownHook(new Thread() {
               @Override public void run() {
                  logWriter.close();
               }
            });
         }
         catch (Throwable t) {
            t.printStackTrace();
            logWriter = new PrintWriter(System.err);
         }
      }
   }

   public void runLoop() {
      log("Starting host at " + new Date());
      try {
         ByteBuffer lengthBuffer = ByteBuffer.allocate(4).order(ByteOrder.nativeOrder());
         DataInputStream inputStream = new DataInputStream(System.in);
         for (;;) {
            // Anything other than a full 4-byte length read ends the process with status 0, and so
            // does any exception in the loop.
            if (inputStream.read(lengthBuffer.array()) != 4) {
               log("No further messages");
               System.exit(0);
            }
            int messageLength = lengthBuffer.getInt(0);
            log("Message length: " + messageLength);
            byte[] buffer = new byte[messageLength];
            inputStream.readFully(buffer);
            String messageText = new String(buffer, "UTF-8");
            log("Message: " + messageText);
            String response = dispatcher.describePort(messageText, this);
            log("Response: " + response);
            buffer = response.getBytes("UTF-8");
            // The length buffer is reused for the reply. Absolute get and put leave its position
            // unchanged, and the length is flushed before the body.
            lengthBuffer.putInt(0, buffer.length);
            log("Response length: " + buffer.length);
            System.out.write(lengthBuffer.array());
            System.out.flush();
            System.out.write(buffer);
            System.out.flush();
         }
      }
      catch (Throwable t) {
         logError(t);
         System.exit(0);
      }
   }
}
