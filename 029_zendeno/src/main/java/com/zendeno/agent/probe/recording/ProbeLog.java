/*
 * Static logging front end for probes that forwards calls to a replaceable backend, which by
 * default writes through MessageUtil. The system property zendeno.probeDebug enables throwable
 * output for any value other than "off". The value "fail" makes logThrowable() and log(String) end
 * the JVM after logging.
 */
package com.zendeno.agent.probe.recording;

import com.zendeno.agent.util.logging.LogCategory;
import com.zendeno.agent.util.logging.MessageUtil;

public class ProbeLog {
   /**
    * When the property is absent it defaults to "off", so debug output is disabled.
    */
   private static boolean debugEnabled = !"off".equals(System.getProperty("zendeno.probeDebug", "off"));
   private static boolean failOnError = "fail".equals(System.getProperty("zendeno.probeDebug"));
   /**
    * Volatile, so a backend replaced through setBackend() is seen by all threads.
    */
   private static volatile LogBackend backend = new DefaultLogBackend();

   public static void setBackend(LogBackend newBackend) {
      backend = newBackend;
   }

   public static boolean isEnabled() {
      return backend.isEnabled();
   }

   public static void log(LogCategory category, int level, String message) {
      backend.log(category, level, message);
   }

   public static void logThrowable(Throwable throwable) {
      backend.logThrowable(throwable);
      if (failOnError) {
         // Exits with status 1 after the throwable is logged. The category-and-level log() never
         // exits.
         System.exit(1);
      }

   }

   public static void log(String message) {
      backend.log(LogCategory.COMMON, 0, message);
      if (failOnError) {
         System.exit(1);
      }

   }

   public static boolean isDebug() {
      return backend.isDebug();
   }

   public static boolean isLogged(LogCategory category, int level) {
      return backend.isLogged(category, level);
   }

   static boolean isDebugEnabled() {
      return debugEnabled;
   }

   public interface LogBackend {
      boolean isEnabled();

      void log(LogCategory category, int level, String message);

      boolean isLogged(LogCategory category, int level);

      void logThrowable(Throwable throwable);

      boolean isDebug();
   }

   private static class DefaultLogBackend implements LogBackend {
      @Override
      public void log(LogCategory category, int level, String message) {
         if (MessageUtil.isLogged(category, level)) {
            // Writes the message with a trailing newline, and only when its category and level are
            // enabled.
            MessageUtil.debugOut0(message + "\n");
         }

      }

      @Override
      public boolean isLogged(LogCategory category, int level) {
         return MessageUtil.isLogged(category, level);
      }

      @Override
      public void logThrowable(Throwable throwable) {
         if (ProbeLog.isDebugEnabled()) {
            // Throwables are printed only when debug is enabled, whatever their category.
            MessageUtil.debugOut(throwable);
         }

      }

      @Override
      public boolean isDebug() {
         return true;
      }

      @Override
      public boolean isEnabled() {
         return true;
      }
   }
}
