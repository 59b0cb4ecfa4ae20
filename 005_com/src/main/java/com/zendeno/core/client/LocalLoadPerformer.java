package com.zendeno.core.client;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.probe.JavaCollector;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.agent.util.ModuleHelper;
import com.zendeno.agent.util.UnsafeProxy;
import com.zendeno.core.analysis.MarkerScanner;
import com.zendeno.core.analysis.UnsafeAccess;
import com.zendeno.core.comm.connection.CancelException;
import com.zendeno.core.base.TraceOptions;
import com.zendeno.core.snapshot.SnapshotReader;
import com.zendeno.core.engine.HeapSnapshotSource;
import com.zendeno.core.mapping.ObfuscatorType;
import com.zendeno.core.mapping.RecordingWriter;
import com.zendeno.core.mapping.ResolvedName;
import com.zendeno.core.util.NativeSupport;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class LocalLoadPerformer extends ProfilingTask {
  static {
    // Natives are registered before any native call; a zendeno.snapshotDebug value of 0 or more
    // sets the native debug level, the default -1 leaves it unset.
    NativeSupport.registerAgent(LocalLoadPerformer.class, 1);
    int debugLevel = Integer.getInteger("zendeno.snapshotDebug", -1);
    if (debugLevel > -1) {
      setDebugLevel(debugLevel, null, null);
    }
    ModuleHelper.setImplementation(new ModuleAccessLogger());
  }

  /**
   * run treats a false return as a failed load and ends the process with status 1.
   */
  private static native boolean loadSnapshot(Object listener, byte[] agentHost, int levelName,
                                             Object o, Object resources, byte[] msg, String warn,
                                             boolean message, byte[] url);

  private static native void setDebugLevel(int level, String name, String value);

  /**
   * The second path handed to the native loader, after the session file itself.
   */
  private final File snapshotFile;
  /**
   * Passed to the native loader as its String argument.
   */
  private final String snapshotName;
  /**
   * Used only when opening a dump in process.
   */
  private final boolean sampleAgent;

  public LocalLoadPerformer(File file, ProfilerLoader owner, TraceOptions options, File snapshotFile, String loggerName,
                            boolean sampleAgent, boolean resources, ObfuscatorType mappingMode, File mappingFile,
                            ProgressListener progressListener) {
    super(file, owner, options, resources, mappingMode, mappingFile, progressListener);
    this.snapshotFile = snapshotFile;
    snapshotName = loggerName;
    this.sampleAgent = sampleAgent;
  }

  @Override
  public void run() {
    // On every system except Windows the load first waits half a second; an interrupt just ends
    // the wait early.
    if (!AgentEnvironment.isWindows()) {
      try {
        Thread.sleep(500);
      } catch (InterruptedException ex) {
      }
    }
    MappingTransformer transformer = null;
    // A mapping that fails to load aborts the run: the error is reported, progress gets -1 and
    // nothing is loaded. A disabled mapper leaves the transformer null.
    try {
      RecordingWriter mapper = createMapper();
      if (mapper.isEnabled()) {
        transformer = new MappingTransformer(mapper);
      }
    } catch (Throwable th) {
      th.printStackTrace();
      session.reportError("Deobfuscation mapping file could not be loaded:\t\n" +
                          getMappingFile(), th, false);
      progressListener.run(-1);
      return;
    }
    // Clears any earlier error before the native load starts.
    session.reportError(null, null, false);
    // Paths go in as bytes via AnsiSupport; the boolean comes from the zendeno.sampleAgent
    // system property, not the sampleAgent field.
    if (!loadSnapshot(progressListener, EncodingUtil.toBytes(file, true), getTraceOptions().getDepth(),
            collector, transformer, EncodingUtil.toBytes(snapshotFile, true), snapshotName,
            Boolean.getBoolean("zendeno.sampleAgent"), EncodingUtil.toBytes(AgentEnvironment.getTempDir(), true))) {
      // When headless, the process exits with status 1 at once; otherwise the dialog and the exit
      // run on the Swing event thread.
      if (GraphicsEnvironment.isHeadless()) {
        System.err.println("License error: aborting");
        System.exit(1);
      }
      else {
        SwingUtilities.invokeLater(() -> {
          try {
            JOptionPane.showMessageDialog(null, "License error. Please check your ZendeNo license key and restart the application.");
            System.err.println("License error: aborting");
            System.exit(1);
          } catch (Throwable th) {
            th.printStackTrace();
          }
        });
      }
    }
  }

  @Override
  public JavaCollector getCollector() {
    return collector;
  }

  /**
   * Tries the file as gzip first and falls back to reading it plain when opening the gzip stream
   * throws. The file is compatible when MarkerScanner counts at least 6 markers, so 5 fails and 6
   * passes. Any IO failure, including a missing file, prints the trace and returns false.
   */
  static boolean isCompatibleFile(File file) {
    try {
      DataInputStream inputStream;
      try {
        inputStream = new DataInputStream(new GZIPInputStream(new BufferedInputStream(new FileInputStream(file))));
      } catch (IOException ex) {
        inputStream = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
      }
      try {
        int version = MarkerScanner.countMarkers(inputStream);
        return version >= 6;
      } finally {
        inputStream.close();
      }
    } catch (IOException ex) {
      ex.printStackTrace();
      return false;
    }
  }

  @Override
  public void process(SnapshotReader msg) throws IOException {
    // Only a successful read whose dump file exists as a regular file is handled.
    if (!msg.isFailed() && (msg.getDumpFile() != null) && msg.getDumpFile().isFile()) {
      // The dump is opened only when its length exceeds the heap dump size by more than 2. For
      // example, length 1000 with size 997 opens, while size 998 does not. Otherwise a dump file
      // the reader reports as present is deleted.
      if (msg.getDumpLength() - msg.getHeapDumpSize() > 2) {
        try {
          setAnalysis(HeapSnapshotSource.openDump(msg.getDumpFile(), msg.getHeapDumpSize(), msg.getDumpLength(), msg.hasDump(),
                  msg.getVersion(), sampleAgent, file, enabled));
        } catch (Throwable e) {
          // A cancellation is not printed, but every failure, including a cancellation, is
          // recorded on the reader together with the session's load directory.
          if (!(e instanceof CancelException)) {
            e.printStackTrace();
          }
          msg.setLoadError(e, session.getLoadDirectory());
        }
      }
      else if (msg.hasDump()) {
        msg.getDumpFile().delete();
      }
    }
  }

  /**
   * Installed by the static block. It only logs module requests from the agent, reports
   * reads-unnamed as not done, marks itself as the frontend and returns a new UnsafeAccess on each
   * call.
   */
  private static class ModuleAccessLogger implements ModuleHelper.Implementation {
    @Override
    public void addOpens(Class oClass, String packageName) {
      System.err.println("add opens called from agent for " + oClass + ": " + packageName);
    }

    @Override
    public void addExports(Class oClass, String packageName) {
      System.err.println("add exports called from agent for " + oClass + ": " + packageName);
    }

    @Override
    public boolean addReadsUnnamed(Object o, ClassLoader classLoader) {
      System.err.println("add reads unnamed called from agent for " + o + ": " + classLoader);
      return false;
    }

    @Override
    public void addReads(Object o, Object o1) {
      System.err.println("add reads called from agent for " + o + ": " + o1);
    }

    @Override
    public boolean isFrontend() {
      return true;
    }

    @Override
    public UnsafeProxy getFrontendUnsafeProxy() {
      return new UnsafeAccess();
    }
  }

  // Passed to the native loader, which calls these methods by name.
  @SuppressWarnings("unused")
  private static class MappingTransformer {
    /**
     * Released and set to null by close.
     */
    private RecordingWriter deobfuscator;

    public MappingTransformer(RecordingWriter deobfuscator) {
      this.deobfuscator = deobfuscator;
    }

    @SuppressWarnings("unused")
    public String transformClass(String internalName) {
      internalName = internalName.replace('/', '.');
      String newName = deobfuscator.deobfuscate(internalName);
      return !internalName.equals(newName) ? newName : null;
    }

    @SuppressWarnings("unused")
    public String transformField(String className, String fieldName) {
      // Null means the field keeps its name, and an IO error in the lookup also yields null.
      try {
        className = className.replace('/', '.');
        String newName = deobfuscator.findFieldName(className, true, fieldName);
        return fieldName.equals(newName) ? null : newName;
      } catch(IOException ex) {
        return null;
      }
    }

    @SuppressWarnings("unused")
    public String[] transformMethod(String className, String methodName, String descriptor) {
      try {
        className = className.replace('/', '.');
        ResolvedName newName = deobfuscator.findMethodSignature(className, true, methodName, descriptor);
        // When no signature is found, the method is not renamed.
        if (newName == null) {
          return null;
        }
        boolean nameChanged = !methodName.equals(newName.getNewName());
        boolean descrChanged = !descriptor.equals(newName.getNewDescriptor());
        // Returns a name and descriptor pair in which an unchanged part is null. For example, a
        // change to the descriptor only gives {null, newDescriptor}, and no change at all gives
        // null.
        if (nameChanged || descrChanged) {
          return new String[] { nameChanged ? newName.getNewName() : null, descrChanged ? newName.getNewDescriptor() : null };
        }
        return null;
      } catch(IOException ex) {
        return null;
      }
    }

    @SuppressWarnings("unused")
    public void close() {
      deobfuscator.close();
      deobfuscator = null;
    }
  }
}
