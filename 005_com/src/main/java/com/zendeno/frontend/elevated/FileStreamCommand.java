/*
 * Streams a regular file from the elevated helper back to the caller over one channel, optionally
 * deleting it afterwards. On the helper side the session acknowledges the request and closes the
 * error stream at once. It then hands the file to a worker thread that pumps it as standard
 * output, deletes the file if asked and closes the session.
 */
package com.zendeno.frontend.elevated;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;

public class FileStreamCommand extends RemoteCommand {

   private final String path;
   private final boolean deleteAfter;

   public FileStreamCommand(String path, boolean deleteAfter) {
      this.path = path;
      this.deleteAfter = deleteAfter;
   }

   public FileStreamCommand(List<String> args) {
      this.path = args.get(0);
      // Arguments arrive in the order getArgs writes them, and any text other than "true" in any
      // case yields false.
      this.deleteAfter = Boolean.parseBoolean(args.get(1));
   }

   @Override
   public ChannelSession createSession(HelperServer server, short channelId) throws IOException {
      File file = new File(path);
      return new ChannelSession(server, channelId) {
         private volatile InputStream stream;
         {
            // Thrown from the initializer, so the helper's serve loop catches it and replies with
            // an error frame instead of registering a session.
            if (!file.isFile()) {
               throw new FileNotFoundException(file.getAbsolutePath());
            }
            server.sendStatus(channelId, HelperServer.TYPE_EXEC, 0);
            // Length -1 marks end of stream, so the client closes its error pipe before any file
            // data arrives.
            server.sendStatus(channelId, HelperServer.TYPE_END, -1);
            stream = new BufferedInputStream(new FileInputStream(file));
            server.workers.submit(() -> {
               try (InputStream in = stream) {
                  pumpStream(in, HelperServer.TYPE_OK);
               } catch (IOException ex) {
                  ex.printStackTrace();
               } finally {
                  cleanup();
                  super.close();
               }
            });
         }

         @Override
         public void close() {
            try {
               stream.close();
            } catch (IOException ex) {
            }
            cleanup();
            super.close();
         }

         private void cleanup() {
            // Runs from both the worker and close; once the file is gone, a second call neither
            // deletes nor schedules anything.
            if (deleteAfter && !file.delete() && file.isFile()) {
               file.deleteOnExit();
            }
         }
      };
   }

   @Override
   protected List<String> getArgs() {
      return Arrays.asList(new String[] {path, String.valueOf(deleteAfter) });
   }

   @Override
   public Process startProcess() throws IOException {
      throw new UnsupportedOperationException();
   }

}
