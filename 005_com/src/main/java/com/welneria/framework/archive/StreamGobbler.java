package com.welneria.framework.archive;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/**
 * Reads a process stream to its end on its own thread, so the process never blocks on a full pipe.
 * Each line is echoed to the given print stream, prefixed with the tag when one is set.
 */
public class StreamGobbler extends Thread {

   private final InputStream stream;
   private final String tag;
   private final PrintStream out;

   public StreamGobbler(InputStream stream, String tag, PrintStream out) {
      this.stream = stream;
      this.tag = tag;
      this.out = out;
      setDaemon(true);
   }

   @Override
   public void run() {
      try (BufferedReader reader = new BufferedReader(new InputStreamReader(stream))) {
         String line;
         while ((line = reader.readLine()) != null) {
            if (out != null) {
               out.println(tag == null ? line : tag + ": " + line);
            }
         }
      } catch (IOException ignored) {
      }
   }

   /**
    * Hands the captured text to the consumer once the stream has ended, waiting at most the
    * timeout. Nothing is scheduled for a null consumer.
    */
   public static void scheduleCallback(StreamCapture capture, Consumer<String> consumer, Duration timeout) {
      if (consumer == null) {
         return;
      }
      Thread thread = new Thread(() -> {
         String text = capture.awaitString(timeout);
         if (!text.isEmpty()) {
            consumer.accept(text);
         }
      }, "stream callback");
      thread.setDaemon(true);
      thread.start();
   }

   /**
    * Reads stdout and stderr together, so neither pipe can fill up while the other is read. The
    * stderr text also goes to the consumer when one is given.
    */
   public static CapturedOutput capture(InputStream stdout, InputStream stderr, Consumer<String> stderrConsumer, Duration timeout) {
      StreamCapture outCapture = new StreamCapture(stdout, false, true);
      StreamCapture errCapture = new StreamCapture(stderr, false, true);
      String out = outCapture.awaitString(timeout);
      String err = errCapture.awaitString(timeout);
      if (stderrConsumer != null && !err.isEmpty()) {
         stderrConsumer.accept(err);
      }
      return new CapturedOutput(out, err);
   }

   public static class CapturedOutput {
      public final String stdout;
      public final String stderr;

      public CapturedOutput(String stdout, String stderr) {
         this.stdout = stdout;
         this.stderr = stderr;
      }
   }

   /**
    * Collects everything a stream delivers on a daemon thread. With echo, the bytes are copied to
    * System.err as they arrive; with utf8 the text is decoded as UTF-8, otherwise with the platform
    * charset.
    */
   public static class StreamCapture {
      private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      private final CountDownLatch done = new CountDownLatch(1);
      private final Charset charset;

      public StreamCapture(InputStream stream, boolean echo, boolean utf8) {
         this.charset = utf8 ? StandardCharsets.UTF_8 : Charset.defaultCharset();
         Thread thread = new Thread(() -> {
            byte[] bytes = new byte[4096];
            try {
               int count;
               while ((count = stream.read(bytes)) != -1) {
                  synchronized (buffer) {
                     buffer.write(bytes, 0, count);
                  }
                  if (echo) {
                     System.err.write(bytes, 0, count);
                     System.err.flush();
                  }
               }
            } catch (IOException ignored) {
            } finally {
               done.countDown();
            }
         }, "stream capture");
         thread.setDaemon(true);
         thread.start();
      }

      /**
       * The text captured so far; the stream may still be open.
       */
      public String getText() {
         synchronized (buffer) {
            return new String(buffer.toByteArray(), charset);
         }
      }

      /**
       * Waits until the stream has ended and returns all of its text.
       */
      public String awaitString() {
         try {
            done.await();
         } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
         }
         return getText();
      }

      /**
       * Waits at most the timeout for the end of the stream and returns the text captured by then;
       * a zero timeout waits without limit.
       */
      public String awaitString(Duration timeout) {
         if (timeout.isZero()) {
            return awaitString();
         }
         try {
            done.await(timeout.toMillis(), TimeUnit.MILLISECONDS);
         } catch (InterruptedException ex) {
            Thread.currentThread().interrupt();
         }
         return getText();
      }
   }
}
