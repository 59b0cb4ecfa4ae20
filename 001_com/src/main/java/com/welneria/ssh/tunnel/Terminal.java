/*
 * Running terminal process seen through its input, output and error streams, an exit-code future
 * and kill/isAlive. TerminalProvider holds one process-wide factory and shell, set through
 * setFactory. open fails with an IOException until a factory is set; otherwise it passes the
 * command, shell and environment lookup to that factory.
 */
package com.welneria.ssh.tunnel;

import com.install4j.runtime.util.DaemonThreadFactory;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Function;

public interface Terminal extends Closeable
{
   public static class TerminalProvider
   {
      private static volatile TerminalFactory factory;
      private static volatile String shell;

      public static void setFactory(TerminalFactory factory, String shell)
      {
         TerminalProvider.factory = factory;
         TerminalProvider.shell = shell;
      }

      public static Terminal open(List<String> command, Function<String, String> envValue) throws IOException
      {
         if (factory == null)
            throw new IOException("no terminal supplier");
         return factory.create(command, shell, envValue);
      }

      public static boolean isAvailable()
      {
         return factory != null;
      }
   }

   public static interface TerminalFactory
   {
      public Terminal create(List<String> command, String shell, Function<String, String> envValue) throws IOException;
   }

   /**
    * Interface fields are implicitly public static final, so this cached pool, built by a
    * DaemonThreadFactory given the prefix terminal-, is shared by every implementation.
    */
   final static ExecutorService executor = Executors.newCachedThreadPool(new DaemonThreadFactory("terminal-"));

   public CompletableFuture<Integer> exitCodeFuture();

   public OutputStream getOutputStream();

   public InputStream getInputStream();

   public InputStream getErrorStream();

   public void kill();

   public boolean isAlive();
}
