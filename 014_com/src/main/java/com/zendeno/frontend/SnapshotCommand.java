/*
 * A base for command-line snapshot tools that run non-interactively. parseProperties passes the
 * remaining arguments to the subclass's handleArguments before the base parser, so subclasses
 * consume their own arguments first. The helpers expand wildcard file arguments and validate a
 * single snapshot path, ending the process with status 1 on failure. They also print the list of
 * accepted extensions.
 */
package com.zendeno.frontend;

import com.zendeno.cli.CliApplication;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;

public abstract class SnapshotCommand extends CliApplication {
   protected abstract void handleArguments(LinkedList<String> remaining);

   @Override
   protected boolean isInteractive() {
      return false;
   }

   @Override
   protected void parseProperties(LinkedList<String> remaining) {
      this.handleArguments(remaining);
      super.parseProperties(remaining);
   }

   // A "*" in the file name is treated as a wildcard within the parent directory
   protected Collection<File> expandSnapshotFiles(String argument) throws IOException {
      // With a "*", matches are returned without validateSnapshotFile, so neither the extension
      // nor existence is checked. When the directory cannot be listed, listFiles() gives null and
      // the result is empty.
      if (argument.contains("*")) {
         List<File> result = new ArrayList<>();
         File file = new File(argument);
         File parent = file.getParentFile();
         File dir = parent == null ? new File(System.getProperty("user.dir")) : parent;
         File[] items = dir.getCanonicalFile().listFiles();
         // Example: "dumps/run*.hprof" becomes the regex "run.*\.hprof". matches() must cover the
         // whole name, so "run1.hprof" is kept and "run1.hprof.bak" is not. Only ".", "(" and ")"
         // are escaped before "*" is widened.
         String pattern = file.getName().replace(".", "\\.").replace("(", "\\(").replace(")", "\\)").replace("*", ".*");
         if (items != null) {
            File[] candidates = items;
            int count = items.length;

            for(int i = 0; i < count; ++i) {
               File item = candidates[i];
               if (item.getName().matches(pattern)) {
                  result.add(item);
               }
            }
         }

         return result;
      } else {
         return Collections.singleton(this.validateSnapshotFile(argument));
      }
   }

   protected File validateSnapshotFile(String fileName) {
      // Both failures end the process instead of returning, so a caller only ever receives an
      // existing file with a supported extension.
      if (!SnapshotType.isSupportedFile(fileName)) {
         System.err.println("Error: " + fileName + " is not a valid snapshot file. Snapshot files have extensions: " + SnapshotType.extensionList);
         System.exit(1);
      }

      File f = new File(fileName);
      if (!f.exists()) {
         System.err.println("The snapshot file " + f + " does not exist.");
         System.exit(1);
      }

      return f;
   }

   protected void printSnapshotUsage() {
      System.out.println("where \"snapshot file\" is a snapshot file with one of the extensions:");
      System.out.println("           " + SnapshotType.extensionList);
   }
}
