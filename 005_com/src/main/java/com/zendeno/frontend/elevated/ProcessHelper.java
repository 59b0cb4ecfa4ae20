/*
 * Static entry point that shares one HelperConnection across callers, starting a new helper when
 * none exists or the previous one has died. setToolsDir must run first, and the first request
 * installs a shutdown hook that closes the connection.
 */
package com.zendeno.frontend.elevated;

import java.io.File;
import java.io.IOException;
import java.util.function.LongConsumer;

public class ProcessHelper {

   private static HelperConnection client;
   private static boolean hookInstalled;
   private static String toolsDir;

   public synchronized static void setToolsDir(File helperDir) {
      toolsDir = new File(helperDir, "helper/jpuser").getAbsolutePath();
   }

   public synchronized static Process execute(RemoteCommand command) throws IOException, PkexecException {
      return getClient().execute(command);
   }

   public static void download(String path, File targetFile, boolean deleteAfter, LongConsumer progressReceiver) throws IOException, PkexecException, InterruptedException {
      getClient().download(path, targetFile, deleteAfter, progressReceiver);
   }

   private synchronized static HelperConnection getClient() throws IOException, PkexecException {
      if (toolsDir == null) {
         throw new IllegalStateException("tools directory not set");
      }
      installShutdownHook();
      if (client == null || !client.isRunning()) {
         client = new HelperConnection(toolsDir);
      }
      return client;
   }

   private static void installShutdownHook() {
      if (!hookInstalled) {
         hookInstalled = true;
         // Installed once even though getClient calls this on every request, since hookInstalled
         // is checked under the class lock.
         Runtime.getRuntime().addShutdownHook(new Thread(ProcessHelper::shutdown));
      }
   }

   private synchronized static void shutdown() {
      if (client != null) {
         client.close();
      }
   }

   public static void startServer() {
      // Runs the helper's serve loop in this process, which ends with System.exit.
      HelperServer.main(new String[0]);
   }

}
