package com.zendeno.agent;

import com.zendeno.agent.complexity.ComplexityRecorder;
import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.hooks.ThreadingTrackingProbe;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.util.FileContentReader;
import com.zendeno.agent.util.TempFileCleaner;
import com.zendeno.api.agent.HeapDumpOptions;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.TrackingOptions;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.List;

/**
 * Contains the agent-side implementation of the ZendeNo controller.
 *
 */
public class ControllerImpl {
  /**
   * Printed when the native library or agent classes are missing, so controller calls degrade to a
   * no-op instead of failing the application.
   */
  private static final String ERROR_MESSAGE = "ZendeNo> Native library not found. " +
      "Ignoring controller call.";

  /**
   * This holds the snapshot file, if we want to save a snapshot on VM exit.
   */
  private static volatile File shutdownSnapshotFile = null;

  /**
   * Read once from the system property at class load; setPublicControllerDisabled can change it
   * later.
   */
  private static boolean publicControllerDisabled = Boolean.getBoolean("zendeno.disableController");

  /**
   * Starts CPU recording in the native library.
   * @param resetCollectedData whether to reset the stored data
   */
  private static native void startCPURecording0(boolean resetCollectedData);

  /**
   * Stops CPU recording in the native library.
   */
  private static native void stopCPURecording0();

  /**
   * Starts allocation recording in the native library.
   * @param tracing whether allocation tracing or normal allocation recording is started
   */
  private static native void startAllocRecording0(boolean tracing);

  /**
   * Stops allocation recording in the native library.
   */
  private static native void stopAllocRecording0();

  /**
   * Start a heap dump in the native library.
   */
  private static native void triggerHeapDump0(boolean fullGc,
                                              boolean retainSoftReferences,
                                              boolean retainWeakReferences,
                                              boolean retainPhantomReferences,
                                              boolean retainFinalizerReferences,
                                              boolean selectRecordedObjects,
                                              boolean primitiveDetails,
                                              boolean calculateRetainedSizes);

  /**
   * Triggers a thread dump.
   */
  private static native void triggerThreadDump0();

  /**
   * Saves a snapshot in the native library.
   */
  private static native void saveSnapshot0(byte[] fileName, Object collector);

  /**
   * Starts thread profiling in the native library.
   */
  private static native void startThreadProfiling0();

  /**
   * Stops thread profiling in the native library.
   */
  private static native void stopThreadProfiling0();

  /**
   * Starts recording VM telemetry data in the native library.
   */
  private static native void startVMTelemetryRecording0();

  /**
   * Stops recording VM telemetry data in the native library.
   */
  private static native void stopVMTelemetryRecording0();

  /**
   * Start method call recording
   */
  private static native void startCallTracer0(int recordKind, boolean excludeOwnCode, boolean excludeEmptyRoots);

  /**
   * Stop method call recording
   */
  private static native void stopCallTracer0();

  /**
   * Start method statistics recording
   */
  private static native void startMethodStatsRecording0();

  /**
   * Stop method statistics recording
   */
  private static native void stopMethodStatsRecording0();

  /**
   * Start monitor recording
   */
  private static native void startMonitorRecording0(int samplingInterval, int threshold);

  /**
   * Stop monitor recording
   */
  private static native void stopMonitorRecording0();

  /**
   * Mark the current heap state with a time stamp.
   */
  private static native void markHeap0();

  /**
   * Returns whether the public controller is disabled
   * @return whether the public controller is disabled
   */
  public static boolean isPublicControllerDisabled() {
    return publicControllerDisabled;
  }

  /**
   * Sets whether the public controller is disabled
   * @param value whether the public controller is disabled
   */
  public static void setPublicControllerDisabled(boolean value) {
    publicControllerDisabled = value;
  }

  /**
   * Starts CPU recording in the native library.
   * @param resetCollectedData whether to reset the stored data
   */
  public static synchronized void startCPURecording(boolean resetCollectedData) {
    try {
      Agent.initFromController();
      if (resetCollectedData) {
        // Java-side probe data is cleared before native recording restarts, so both sides reset
        // together.
        ProbeHandler.reset();
      }
      startCPURecording0(resetCollectedData);
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Probe categories are set before recording starts so the first recorded events already use
   * them.
   */
  public static synchronized void startCPURecording(boolean resetCollectedData, List<Integer> probeIds) {
    ThreadingTrackingProbe.setEnabledCategories(probeIds);
    startCPURecording(resetCollectedData);
  }

  public static synchronized void startCPURecording(boolean resetCollectedData, TrackingOptions trackingOptions) {
    ThreadingTrackingProbe.configure(trackingOptions);
    startCPURecording(resetCollectedData);
  }

  /**
   * Stops CPU recording in the native library.
   */
  public static synchronized void stopCPURecording() {
    try {
      Agent.initFromController();
      stopCPURecording0();
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static synchronized void startAllocRecording(boolean tracing, TrackingOptions trackingOptions) {
    ThreadingTrackingProbe.configure(trackingOptions);
    startAllocRecording(tracing);
  }

  /**
   * Starts allocation recording in the native library.
   * @param tracing whether allocation tracing or normal allocation recording is started
   */
  public static synchronized void startAllocRecording(boolean tracing) {
    try {
      Agent.initFromController();
      startAllocRecording0(tracing);
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Stops allocation recording in the native library.
   */
  public static synchronized void stopAllocRecording() {
    try {
      Agent.initFromController();
      stopAllocRecording0();
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Adds a bookmark to the timeline.
   * @param bookmark the bookmark to be added
   */
  public static synchronized void addBookmark(String bookmark) {
    addBookmark(bookmark, null, false);
  }

  /**
   * Adds a bookmark to the timeline.
   * @param bookmark the bookmark to be added
   * @param bookmarkColor bookmark color or null
   * @param dashedBookmarkLine whether the bookmark line is dashed
   */
  public static synchronized void addBookmark(String bookmark, Integer bookmarkColor, boolean dashedBookmarkLine) {
    StringBuilder sb = new StringBuilder();
    // A style prefix "{#color,line,}" is only added when a color or dashed line is requested; e.g.
    // color 0xFF0000 with dashed gives "{#ff0000,dashed,}label".
    if (bookmarkColor != null || dashedBookmarkLine) {
      sb.append("{#");
      if (bookmarkColor != null) {
        // Masked to 24 bits so alpha bits are dropped and the hex has at most six digits; leading
        // zeros are not padded, e.g. 0xff gives "ff".
        sb.append(Integer.toHexString(bookmarkColor & 0xffffff));
      } else {
        sb.append("none");
      }
      sb.append(",");
      sb.append(dashedBookmarkLine ? "dashed" : "solid");
      sb.append(",}");
    }
    if (bookmark != null) {
      sb.append(bookmark);
    }

    try {
      Agent.initFromController();
      Agent.addBookmark(sb.toString());
    }
    catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    }
    catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Triggers a thread dump.
   */
  public static synchronized void triggerThreadDump() {
    try {
      triggerThreadDump0();
    }
    catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    }
    catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static synchronized void triggerHeapDump(final HeapDumpOptions options) {
    try {
      Agent.initFromController();
      // The dump runs on a separate named thread and the caller waits for it, so the caller's
      // thread never does the native work itself.
      Thread communicationThread = new Thread("_zendeno_offline_comm") {
        @Override
        public void run() {
          triggerHeapDumpInternal(options);
        }
      };
      communicationThread.start();
      communicationThread.join();
    }
    catch (InterruptedException err) {
      err.printStackTrace();
    }
  }

  /**
   * Triggers a heap dump on the calling thread.
   */
  public static synchronized void triggerHeapDumpImmediate(HeapDumpOptions options) {
    triggerHeapDumpInternal(options);
  }

  private static void triggerHeapDumpInternal(HeapDumpOptions options) {
    try {
      triggerHeapDump0(
          options.isFullGc(),
          options.isRetainSoftReferences(),
          options.isRetainWeakReferences(),
          options.isRetainPhantomReferences(),
          options.isRetainFinalizerReferences(),
          options.isSelectRecorded(),
          options.isPrimitiveData(),
          options.isCalculateRetainedSizes());
    }
    catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    }
    catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Mark the current heap state with a time stamp.
   */
  public static synchronized void markHeap() {
    try {
      Agent.initFromController();
      Thread communicationThread = new Thread("_zendeno_offline_comm") {
        @Override
        public void run() {
          try {
            markHeap0();
          }
          catch (UnsatisfiedLinkError err) {
            System.err.println(ERROR_MESSAGE);
          }
          catch (NoClassDefFoundError err) {
            System.err.println(ERROR_MESSAGE);
          }
        }
      };
      communicationThread.start();
      communicationThread.join();
    }
    catch (InterruptedException err) {
      err.printStackTrace();
    }
  }

  /**
   * Save a snapshot to a file.
   * @param snapshotFilePath the path of the snapshot file
   */
  public static synchronized void saveSnapshot(File snapshotFilePath) {
    saveSnapshot(snapshotFilePath, false);
  }

  /**
   * Save a snapshot to a file.
   * @param snapshotFile the file object representing the snapshot
   * @param calledFromAgentThread whether to save directly on the calling thread
   * @return a File object that represents the snapshot
   */
  public static synchronized File saveSnapshot(final File snapshotFile, final boolean calledFromAgentThread) {
    if (snapshotFile == null) {
      return null;
    }

    try {
      Agent.initFromController();
      if (calledFromAgentThread) {
        // Saving directly avoids starting and joining a thread when already on an agent thread,
        // e.g. during shutdown.
        return saveSnapshotNow(snapshotFile);
      } else {
        // A one-element array carries the result out of the anonymous thread, since locals
        // captured by it must be final.
        final File[] snapshotFile1 = new File[1];
        Thread communicationThread = new Thread("_zendeno_offline_comm") {
          @Override
          public void run() {
            snapshotFile1[0] = saveSnapshotNow(snapshotFile);
          }
        };
        communicationThread.start();
        communicationThread.join();
        // Null if the save thread failed before assigning its result.
        return snapshotFile1[0];
      }
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (InterruptedException err) {
      err.printStackTrace();
    }

    return null;
  }

  private static File saveSnapshotNow(File snapshotFile) {
    if (snapshotFile != null) {
      try {
        snapshotFile = snapshotFile.getAbsoluteFile();

        if (snapshotFile.isDirectory()) {
          // Every invalid target is replaced by a temporary file, so a snapshot is still written
          // and the returned file may differ from the one requested.
          snapshotFile = displaySnapshotError(snapshotFile, "is a directory");
        } else if (snapshotFile.getParentFile() == null || !snapshotFile.getParentFile().isDirectory()) {
          snapshotFile = displaySnapshotError(snapshotFile, "has no existing parent directory");
        } else if (!isWritable(snapshotFile)) {
          snapshotFile = displaySnapshotError(snapshotFile, "cannot be written");
        }

        // The native side receives the path as bytes from FileContentReader together with the Java
        // probe collector.
        saveSnapshot0(FileContentReader.toBytes(snapshotFile, true), ProbeHandler.getJavaCollector());
      } catch (Throwable t) {
        System.err.println("ZendeNo> Could not save snapshot");
        t.printStackTrace();
      }
      TempFileCleaner.onSnapshotSaved(snapshotFile);
    }
    return snapshotFile;
  }

  private static boolean isWritable(File file) {
    try {
      // Opening in "rw" mode creates the file if it does not exist, so this check can leave an
      // empty file behind.
      new RandomAccessFile(file, "rw").close();
      return true;
    } catch (Throwable t) {
      return false;
    }
  }

  public static File displaySnapshotError(File file, String message) throws IOException {
    System.err.println("ZendeNo> " + file.getAbsolutePath() + " " + message + ". Using temporary file.");
    // Throws IOException if the temporary file cannot be created; callers inside saveSnapshotNow
    // catch it.
    return File.createTempFile("snap", ".jps", AgentEnvironment.getTempDir());
  }

  /**
   * Start recording method calls.
   */
  public static void startCallTracer(int recordKind, boolean excludeOwnCode, boolean excludeEmptyRoots) {
    try {
      Agent.initFromController();
      startCallTracer0(recordKind, excludeOwnCode, excludeEmptyRoots);
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Stop recording method calls.
   */
  public static void stopCallTracer() {
    try {
      Agent.initFromController();
      stopCallTracer0();
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Starts method statistics recording.
   */
  public static void startMethodStatsRecording() {
    try {
      Agent.initFromController();
      startMethodStatsRecording0();
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Stops method statistics recording.
   */
  public static void stopMethodStatsRecording() {
    try {
      Agent.initFromController();
      stopMethodStatsRecording0();
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Sets complexity recording.
   * @param recording whether complexity recording should be active.
   */
  public static void setComplexityRecording(boolean recording) {
    try {
      Agent.initFromController();
      ComplexityRecorder.setEnabled(recording);
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Starts thread profiling.
   */
  public static void startThreadProfiling() {
    try {
      Agent.initFromController();
      startThreadProfiling0();
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Stops thread profiling.
   */
  public static void stopThreadProfiling() {
    try {
      Agent.initFromController();
      stopThreadProfiling0();
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Start monitor recording
   */
  public static void startMonitorRecording(int samplingInterval, int primaryThreshold) {
    try {
      Agent.initFromController();
      startMonitorRecording0(samplingInterval, primaryThreshold);
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Start monitor recording with default settings
   */
  public static void startMonitorRecording() {
    // Defaults: sampling interval 100 and threshold 100000, passed unchanged to the native side.
    startMonitorRecording(100, 100000);
  }

  /**
   * Stop monitor recording
   */
  public static void stopMonitorRecording() {
    try {
      Agent.initFromController();
      stopMonitorRecording0();
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Starts VM telemetry recording.
   */
  public static void startVMTelemetryRecording() {
    try {
      Agent.initFromController();
      startVMTelemetryRecording0();
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Stops VM telemetry recording.
   */
  public static void stopVMTelemetryRecording() {
    try {
      Agent.initFromController();
      stopVMTelemetryRecording0();
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Saves a snapshot to the specified file on VM exit. A later call replaces the file.
   * @param saveSnapshot the file where the snapshot is saved.
   */
  public static void saveSnapshotOnExit(File saveSnapshot) {
    if (saveSnapshot == null) {
      return;
    }
    // Shutdown actions are registered with the agent only on the first non-null file; later calls
    // just replace the target.
    if (shutdownSnapshotFile == null) {
      shutdownSnapshotFile = saveSnapshot;
      Agent.setHasShutdownActions(true);
    } else {
      shutdownSnapshotFile = saveSnapshot;
    }
  }

  /**
   * Handle the shutdown actions
   */
  static void handleShutdownActions() {
    // Read once into a local so a concurrent replacement cannot change the file between the check
    // and the save.
    File theSnapshotFile = shutdownSnapshotFile;
    if (theSnapshotFile != null) {
      // Saves on the calling thread because it runs during shutdown.
      saveSnapshot(theSnapshotFile, true);
    }
  }

  /**
   * Start probe recording.
   */
  public static void startProbeRecording(String id, boolean betweenMarkerMethods, boolean... methodRecordingEnabled) {
    setProbeRecording(id, true, betweenMarkerMethods, methodRecordingEnabled);
  }

  /**
   * Stop probe recording.
   */
  public static void stopProbeRecording(String id) {
    // Stopping passes null for per-method flags, so they are only meaningful when enabling.
    setProbeRecording(id, false, false, null);
  }

  /**
   * Start probe tracking.
   */
  public static void startProbeTracking(String id, String[] extraArgs, ProbeObjectType objectType, ProbeValueType valueType) {
    setProbeTracking(id, extraArgs, objectType, valueType, true);
  }

  /**
   * Stop probe tracking.
   */
  public static void stopProbeTracking(String id, String[] extraArgs, ProbeObjectType objectType, ProbeValueType valueType) {
    setProbeTracking(id, extraArgs, objectType, valueType, false);
  }

  private static synchronized void setProbeTracking(String probeId, String[] extraArgs, ProbeObjectType objectType, ProbeValueType valueType, boolean track) {
    try {
      Agent.initFromController();
      Agent.setProbeTracking(probeId, new TrackingInfo(extraArgs, objectType, valueType), track, true);
    } catch (IllegalArgumentException e) {
      System.err.println("ZendeNo> Tracking " + valueType + " of " + objectType + " for " + probeId + " is not available");
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Starts or stops probe recording.
   */
  public static synchronized void setProbeRecording(String id, boolean enable, boolean betweenMarkerMethods, boolean[] methodRecordingEnabled) {
    try {
      Agent.initFromController();
      Agent.setProbeRecording(id, enable, betweenMarkerMethods, methodRecordingEnabled, true);
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Enable or disable all triggers in a trigger group.
   * @param enable whether to enable the group
   * @param group the group name
   */
  public static void enableTriggerGroup(boolean enable, String group) {
    try {
      // Unlike most controller calls this does not call initFromController first.
      TriggerManager.setGroupEnabled(enable, group);
    } catch (UnsatisfiedLinkError err) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError err) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  /**
   * Globally enable or disable the entire trigger framework.
   * @param enable whether the triggers should be enabled
   */
  public static void enableTriggers(boolean enable) {
    // Sets the flag directly without initialization or error handling.
    TriggerManager.globalEnabled = enable;
  }

  /**
   * Static-only class; not instantiated.
   */
  private ControllerImpl() {
  }
}
