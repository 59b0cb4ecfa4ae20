package com.welneria.framework.listener;

import com.zendeno.frontend.remote.AbstractAttachSession;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.function.BooleanSupplier;

/**
 * Waits for readable bytes on a stream without blocking in read, so a caller can give up on a
 * timeout or when the other side has gone away.
 */
public class InputWaiter {

   private static final long POLL_MILLIS = 10;

   private InputWaiter() {
   }

   /**
    * Returns true as soon as at least one byte can be read without blocking. Returns false when
    * timeoutMillis have passed or stopRequested answers true with nothing left to read.
    */
   public static boolean awaitReadable(InputStream in, long timeoutMillis, BooleanSupplier stopRequested) throws IOException {
      long deadline = System.currentTimeMillis() + timeoutMillis;
      while (true) {
         if (in.available() > 0) {
            return true;
         }
         if (stopRequested.getAsBoolean()) {
            return in.available() > 0;
         }
         if (System.currentTimeMillis() >= deadline) {
            return false;
         }
         try {
            Thread.sleep(POLL_MILLIS);
         } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
            throw new IOException(ex);
         }
      }
   }

   // Reads byte by byte until the expected sequence has been seen; fails with everything read so far
   public static void awaitBytes(InputStream in, byte[] example, String errorInfo, BooleanSupplier stopRequested) throws IOException {
      // The buffer is fixed at 16384 bytes, so a token has to appear within that many bytes of
      // output.
      byte[] seenBuffer = new byte[16384];
      int pos = 0;
      // Each wait is limited to the remote attach timeout per byte, not for the whole read. A timeout, a
      // stop request or EOF all lead to the exception below.
      while (awaitReadable(in, AbstractAttachSession.attachTimeoutSeconds * 1000L, stopRequested)) {
         int b = in.read();
         if (b == -1) break;
         seenBuffer[pos++] = (byte) b;
         // Every start offset is rescanned after each byte. Example: with a 15-byte token and
         // 20 bytes read, offsets 0 to 5 are checked.
         for (int i = 0; i <= pos - example.length; i++) {
            if (matchesAt(seenBuffer, i, example)) {
               return;
            }
         }
      }
      String seen = "";
      try {
         // The text is decoded only for the error message; if decoding fails, the message just
         // has no seen text.
         seen = new String(seenBuffer, 0, pos, StandardCharsets.UTF_8);
      } catch (Throwable ignored) {
         ignored.printStackTrace();
      }
      throw new IOException(errorInfo + seen);
   }

   private static boolean matchesAt(byte[] seenBuffer, int i, byte[] example) {
      for (int j = 0; j < example.length; j++) {
         if (example[j] != seenBuffer[i + j]) return false;
      }
      return true;
   }
}
