/*
 * Load task that hands the source file to a native loader and later turns snapshot files into
 * loaders. A static initializer loads the native library, optionally sets a native debug level and
 * installs a logging module helper. run loads the symbol table, wraps it in a MappingTransformer
 * when it holds mappings, then calls the native loadSnapshot; a false result ends the process
 * after printing or showing a license error. handleEvent builds a loader from each unhandled event
 * whose file exists.
 */
package com.zendeno.core.session;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.agent.util.AgentUtils;
import com.zendeno.agent.util.ModuleHelper;
import com.zendeno.agent.util.WrappedInputStream;
import com.zendeno.core.loader.zendeno.ZendeNoLoaderFactory;
import com.zendeno.core.mapping.AgentMode;
import com.zendeno.core.mapping.MethodMapping;
import com.zendeno.core.mapping.SymbolTable;
import com.zendeno.core.source.LoadOptions;
import com.zendeno.core.source.event.CallTreeEvent;
import com.zendeno.core.util.NativeLoader;

import java.awt.GraphicsEnvironment;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class NativeLoadTask extends LoadTask {
   private final File snapshotFile;
   private final String snapshotTitle;
   /**
    * Passed to the loader factory in handleEvent.
    */
   private final boolean sampling;

   /**
    * Paths are passed as encoded byte arrays; a false return is treated as a license failure by
    * run.
    */
   private static native boolean loadSnapshot(Object progress, byte[] sourcePath, int flags, Object collector, Object transformer, byte[] snapshotPath, String title, boolean sampleAgent, byte[] tempDir);

   private static native void setDebugLevel(int level, String targetClass, String targetClassloader);

   public NativeLoadTask(File source, ZendeNoSource session, LoadOptions options, File snapshot, String title, boolean sampling, boolean checked, AgentMode mode, File mapping, LoadTask.Listener listener) {
      super(source, session, options, checked, mode, mapping, listener);
      this.snapshotFile = snapshot;
      this.snapshotTitle = title;
      this.sampling = sampling;
   }

   @Override
   public void run() {
      // Outside Windows the task pauses 500 ms before loading; an interrupt only cuts the pause
      // short.
      if (!AgentEnvironment.isWindows()) {
         try {
            Thread.sleep(500L);
         } catch (InterruptedException e) {
         }
      }

      MappingTransformer transformer = null;

      try {
         SymbolTable symbolTable = this.loadSymbolTable();
         // The transformer stays null when the table holds no mappings, so null is passed to the
         // native call.
         if (symbolTable.hasMappings()) {
            transformer = new MappingTransformer(symbolTable);
         }
      } catch (Throwable exception) {
         exception.printStackTrace();
         session.log("Deobfuscation mapping file could not be loaded:\t\n" + this.describe(), exception, false);
         // Unlike FileLoadTask, a failed table also reports progress -1 here before the task ends.
         this.progress.run(-1);
         return;
      }

      session.log(null, null, false);
      // Sampling mode for the native call comes from a boolean system property, false unless it is
      // set to true.
      if (!loadSnapshot(this.progress, AgentUtils.encode(this.sourceFile, true), this.getSettings().getFlags(), this.collector, transformer, AgentUtils.encode(this.snapshotFile, true), this.snapshotTitle, Boolean.getBoolean("zendeno.sampleAgent"), AgentUtils.encode(AgentEnvironment.getTempDir(), true))) {
         // Without a display the error goes to stderr and the process exits with status 1 at once.
         if (GraphicsEnvironment.isHeadless()) {
            System.err.println("License error: aborting");
            System.exit(1);
         } else {
            // With a display the message dialog runs on the Swing event thread and the exit
            // follows once it is dismissed.
            SwingUtilities.invokeLater(() -> {
               try {
                  JOptionPane.showMessageDialog(null, "License error. Please check your ZendeNo license key and restart the application.");
                  System.err.println("License error: aborting");
                  System.exit(1);
               } catch (Throwable e) {
                  e.printStackTrace();
               }

            });
         }
      }

   }

   @Override
   public JavaCollector getCollector() {
      return this.collector;
   }

   /**
    * Accepts gzip-compressed or plain files and reports them valid when the version read is at
    * least 6; any I/O error yields false.
    */
   static boolean isValidSnapshot(File file) {
      try {
         DataInputStream stream;
          try {
              // GZIPInputStream reads the header on construction, so a plain file throws here and
              // is reopened uncompressed.
              stream = new DataInputStream(new GZIPInputStream(new WrappedInputStream(new FileInputStream(file))));
          }
          catch (IOException e) {
              // not compressed, read the file as is
              stream = new DataInputStream(new WrappedInputStream(new FileInputStream(file)));
          }

          try {
              return SnapshotFormat.readVersion(stream) >= 6;
          } finally {
              // Closed in finally so the stream is released whether the version check passes,
              // fails or throws.
              stream.close();
          }
      } catch (IOException e) {
         e.printStackTrace();
         return false;
      }
   }

   @Override
   public void handleEvent(CallTreeEvent event) throws IOException {
      // Events already handled, or without an existing regular file, are ignored.
      if (!event.isHandled() && event.getFile() != null && event.getFile().isFile()) {
         // The span must exceed 2: start 10 and end 12 give 2, so no loader is built and a
         // temporary file is deleted.
         if (event.getEndTime() - event.getStartTime() > 2L) {
            try {
               this.setLoader(ZendeNoLoaderFactory.create(event.getFile(), event.getStartTime(), event.getEndTime(), event.isTemporary(), session, event, event.getSelection(), this.sampling, this.getSettings().getOptions(), this.sourceFile, this.reporter));
            } catch (Throwable e) {
               // Cancellation is not printed, but every failure, cancellation included, is
               // recorded on the event.
               if (!(e instanceof CancelException)) {
                  e.printStackTrace();
               }

               event.setError(e, session.getErrorHandler());
            }
         } else if (event.isTemporary()) {
            event.getFile().delete();
         }

      }
   }

   static {
      NativeLoader.load(NativeLoadTask.class, 1);
      // Defaults to -1, so the native debug level is set only when the property is 0 or more.
      int level = Integer.getInteger("zendeno.snapshotDebug", -1);
      if (level > -1) {
         setDebugLevel(level, (String)null, (String)null);
      }

      ModuleHelper.setImplementation(new NativeLoadTask.ModuleLogger());
   }

   /**
    * Adapter passed to the native loader that looks up mapped names in the symbol table; each
    * method returns null when nothing changes.
    */
   private static class MappingTransformer {
      private SymbolTable deobfuscator;

      public MappingTransformer(SymbolTable deobfuscator) {
         this.deobfuscator = deobfuscator;
      }

      public String transformClass(String className) {
         // Slash-separated names are turned into dotted ones before lookup, so a/b/C is looked up
         // as a.b.C.
         String dottedName = className.replace('/', '.');
         String mappedName = this.deobfuscator.mapClass(dottedName);
         return !dottedName.equals(mappedName) ? mappedName : null;
      }

      public String transformField(String className, String fieldName) {
         try {
            String dottedName = className.replace('/', '.');
            String mappedName = this.deobfuscator.mapField(dottedName, true, fieldName);
            // Returns null for an unchanged name, and also when the lookup throws IOException.
            return fieldName.equals(mappedName) ? null : mappedName;
         } catch (IOException e) {
            return null;
         }
      }

      public String[] transformMethod(String className, String methodName, String descriptor) {
         try {
            String dottedName = className.replace('/', '.');
            MethodMapping mapping = this.deobfuscator.mapMethod(dottedName, true, methodName, descriptor);
            if (mapping == null) {
               return null;
            } else {
               boolean nameChanged = !methodName.equals(mapping.getName());
               boolean descriptorChanged = !descriptor.equals(mapping.getDescriptor());
               // Only the changed parts are filled in: a new name with the same descriptor returns
               // {name, null}.
               if (nameChanged || descriptorChanged) {
                  String mappedName = nameChanged ? mapping.getName() : null;
                  String mappedDescriptor = descriptorChanged ? mapping.getDescriptor() : null;
                  return new String[]{mappedName, mappedDescriptor};
               } else {
                  return null;
               }
            }
         } catch (IOException e) {
            return null;
         }
      }

      public void close() {
         // Drops the reference after closing, so no transform may run afterwards.
         this.deobfuscator.close();
         this.deobfuscator = null;
      }
   }

   /**
    * Prints each module request to stderr without performing it; addReadsUnnamed reports false.
    */
   private static class ModuleLogger implements ModuleHelper.Implementation {
      private ModuleLogger() {
      }

      @Override
      public void addOpens(Class target, String packageName) {
         System.err.println("add opens called from agent for " + target + ": " + packageName);
      }

      @Override
      public void addExports(Class target, String packageName) {
         System.err.println("add exports called from agent for " + target + ": " + packageName);
      }

      @Override
      public boolean addReadsUnnamed(Object module, ClassLoader loader) {
         System.err.println("add reads unnamed called from agent for " + module + ": " + loader);
         return false;
      }

      @Override
      public void addReads(Object module, Object other) {
         System.err.println("add reads called from agent for " + module + ": " + other);
      }

      @Override
      public boolean isEnabled() {
         return true;
      }
   }
}
