/*
 * Background task that loads a heap or recording file for a file-backed session. run first loads
 * the symbol table, then picks the reader by session type: an HPROF or PHD session gets a matching
 * loader, while a JFR session opens its recording and keeps the table. Outcomes are reported
 * through session.log, with the cancel flag set only on cancellation.
 */
package com.zendeno.core.session;

import com.zendeno.core.loader.HeapDump;
import com.zendeno.core.loader.hprof.HprofLoader;
import com.zendeno.core.loader.phd.PhdLoader;
import com.zendeno.core.mapping.AgentMode;
import com.zendeno.core.mapping.SymbolTable;
import com.zendeno.core.source.LoadOptions;
import com.zendeno.core.source.event.CallTreeEvent;

import java.io.File;
import java.io.IOException;

public class FileLoadTask extends LoadTask {
   private boolean verbose;

   public FileLoadTask(File source, SessionBase session, LoadOptions options, boolean verbose, boolean checked, AgentMode mode, File mapping, LoadTask.Listener listener) {
      super(source, session, options, checked, mode, mapping, listener);
      this.verbose = verbose;
   }

   @Override
   public void handleEvent(CallTreeEvent event) throws IOException {
   }

   @Override
   public synchronized void run() {
      this.progress.run(-1);

      SymbolTable symbolTable;
      try {
         symbolTable = this.loadSymbolTable();
      } catch (Throwable exception) {
         exception.printStackTrace();
         session.log("Deobfuscation mapping file could not be loaded:\t\n" + this.describe(), exception, false);
         // A failed symbol table ends the task before any loader is set.
         return;
      }

      // Stays true for every branch except JFR, so the finally block closes the table even after a
      // failure.
      boolean close = true;

      try {
         if (session instanceof HprofSession) {
            this.setLoader(new HprofLoader((HprofSession)session, verbose, this.getSettings().getOptions(), sourceFile, symbolTable, this.reporter));
         } else if (session instanceof PhdSource) {
            this.setLoader(new PhdLoader((PhdSource)session, verbose, this.getSettings().getOptions(), sourceFile, symbolTable, this.reporter));
         } else if (session instanceof JfrSession) {
            ((JfrSession)session).openRecording(sourceFile, this.getSettings().getFeatures(), symbolTable);
            // the recording keeps using the symbol table
            close = false;
         }

         // A null message and exception report success; this also runs when the session matches
         // none of the three types.
         session.log(null, null, false);
      } catch (CancelException exception) {
         this.setLoader((HeapDump)null);
         session.log(null, null, true);
      } catch (Throwable exception) {
         this.setLoader((HeapDump)null);
         session.log(null, exception, false);
      } finally {
         if (close) {
            symbolTable.close();
         }

      }

   }
}
