/*
 * Carries out public controller requests, mostly by forwarding start and stop commands to native
 * methods. Most operations first call Agent.initFromController. They turn UnsatisfiedLinkError and
 * NoClassDefFoundError into a printed message, so a missing native library does not break the
 * caller. Heap dumps and snapshots run on a dedicated thread that is joined, so the caller still
 * blocks until they finish. Snapshot-on-exit keeps the target file in a static field behind a
 * single shutdown hook. Trigger control writes straight to TriggerManager.
 */
package com.zendeno.agent;

import com.zendeno.agent.probe.ProbeHandler;
import com.zendeno.agent.probe.interception.TrackingIdReleaser;
import com.zendeno.agent.probe.structures.TrackingInfo;
import com.zendeno.agent.triggers.TriggerManager;
import com.zendeno.agent.util.AnalysisFiles;
import com.zendeno.agent.util.NativeStringCodec;
import com.zendeno.api.agent.HeapDumpOptions;
import com.zendeno.api.agent.ProbeObjectType;
import com.zendeno.api.agent.ProbeValueType;
import com.zendeno.api.agent.TrackingOptions;

import java.io.File;
import java.util.List;

/**
 * Controller operations that are forwarded to the native agent.
 *
 */
@SuppressWarnings("unused")
public
class ControllerImpl {

  private static final String ERROR_MESSAGE = "ZendeNo> Native library not found. Ignoring controller call.";

  /**
   * Non-null once saveSnapshotOnExit has registered its shutdown hook. Later calls only change the
   * file.
   */
  static File shutdownSnapshotFile = null;

  private static native void startCPURecording0(boolean jmx);

  private static native void stopCPURecording0();

  private static native void startAllocRecording0(boolean recordStacks);

  private static native void stopAllocRecording0();

  static native void triggerHeapDump0(boolean gcFirst, boolean live, boolean customTypeAvailable, boolean customTypeDisabled);

  static private native void triggerThreadDump0();

  static native void saveSnapshot0(byte[] fileName, Object javaCollector);

  private static native void startThreadProfiling0();

  private static native void stopThreadProfiling0();

  private static native void startVMTelemetryRecording0();

  private static native void stopVMTelemetryRecording0();

  private static native void startCallTracer0(int depth, boolean excludeSystemClasses, boolean trackMemory);

  private static native void stopCallTracer0();

  private static native void startMethodStatsRecording0();

  private static native void stopMethodStatsRecording0();

  private static native void startMonitorRecording0(int intervalMs, int maxTimeout);

  private static native void stopMonitorRecording0();

  /**
   * Read once at class load through Boolean.getBoolean, so it is true only when the system
   * property's value is "true", ignoring case. Otherwise it starts false.
   */
  private static boolean publicControllerDisabled = Boolean.getBoolean("zendeno.disableController");

  public static boolean isPublicControllerDisabled() {
    return publicControllerDisabled;
  }

  public static void setPublicControllerDisabled(boolean publicControllerDisabled) {
    ControllerImpl.publicControllerDisabled = publicControllerDisabled;
  }

  /**
   * Resets ProbeHandler before native recording starts, and only in the jmx case.
   */
  public static synchronized void startCPURecording(boolean jmx) {
    try {
      Agent.initFromController();
      if (jmx) {
        ProbeHandler.reset();
      }
      startCPURecording0(jmx);
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static synchronized void startCPURecording(boolean jmx, List includeClass) {
    // Registers the tracked classes before recording starts. The nested call re-enters the same
    // class lock, which Java allows.
    TrackingIdReleaser.register(includeClass);
    startCPURecording(jmx);
  }

  public static synchronized void startCPURecording(boolean jmx, TrackingOptions trackingOptions) {
    // Registers the tracking options before recording starts.
    TrackingIdReleaser.register(trackingOptions);
    startCPURecording(jmx);
  }

  public static synchronized void stopCPURecording() {
    try {
      Agent.initFromController();
      stopCPURecording0();
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static synchronized void startAllocRecording(boolean recordStacks, TrackingOptions trackingOptions) {
    // Registers the tracking options before allocation recording starts.
    TrackingIdReleaser.register(trackingOptions);
    startAllocRecording(recordStacks);
  }

  public static synchronized void startAllocRecording(boolean recordStacks) {
    try {
      Agent.initFromController();
      startAllocRecording0(recordStacks);
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static synchronized void stopAllocRecording() {
    try {
      Agent.initFromController();
      stopAllocRecording0();
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static synchronized void addBookmark(String name) {
    addBookmark(name, null, false);
  }

  /**
   * Builds a prefix only when a color or dashing is set. For color 0x80FF0000 with dashed true and
   * name "gc", the result is "{#ff0000,dashed,}gc", because the mask drops the top byte.
   * toHexString adds no leading zeros, so 0x0000FF gives "ff". With no color and dashed true, the
   * prefix is "{#none,dashed,}". A null name adds nothing after the prefix.
   */
  public static synchronized void addBookmark(String name, Integer color, boolean dashed) {
    StringBuilder bookmark = new StringBuilder();
    if (color != null || dashed) {
      bookmark.append("{#");
      if (color != null) {
        bookmark.append(Integer.toHexString(color & 0xFFFFFF));
      } else {
        bookmark.append("none");
      }
      bookmark.append(',');
      bookmark.append(dashed ? "dashed" : "solid");
      bookmark.append(",}");
    }
    if (name != null) {
      bookmark.append(name);
    }
    try {
      Agent.initFromController();
      Agent.addBookmark(bookmark.toString());
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static synchronized void triggerThreadDump() {
    // Calls the native method directly, so a link error reaches the caller.
    triggerThreadDump0();
  }

  public static synchronized void triggerHeapDump(HeapDumpOptions options) {
    try {
      Agent.initFromController();

      // The dump runs on its own thread, and join makes this call block until it ends. An
      // interrupt during the wait is only printed.
      Thread heapDumpThread = new HeapDumpThread("_zendeno_offline_comm", options);
      heapDumpThread.start();
      heapDumpThread.join();
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public static synchronized void saveSnapshot(File projectFile) {
    saveSnapshot(projectFile, false);
  }

  /**
   * With apiCall set, the snapshot is saved on the calling thread, otherwise on a separate thread that is joined.
   */
  public static synchronized void saveSnapshot(File projectFile, boolean apiCall) {
    // A null file does nothing.
    if (projectFile == null) {
      return;
    }
    try {
      Agent.initFromController();

      if (apiCall) {
        // Saves on the calling thread, then calls AnalysisFiles.cleanAnalysis on the same file
        // only after the native save has returned.
        saveSnapshot0(NativeStringCodec.getPathBytes(projectFile, true), ProbeHandler.getJavaCollector());
        AnalysisFiles.cleanAnalysis(projectFile);
      } else {
        // Saves on a separate thread and waits for it, like triggerHeapDump.
        Thread snapshotThread = new SnapshotSaveThread("_zendeno_offline_comm", projectFile);
        snapshotThread.start();
        snapshotThread.join();
      }
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (InterruptedException e) {
      e.printStackTrace();
    }
  }

  public static
  void startCallTracer(int depth, boolean excludeSystemClasses, boolean trackMemory) {
    try {
      Agent.initFromController();
      startCallTracer0(depth, excludeSystemClasses, trackMemory);
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static
  void stopCallTracer() {
    try {
      Agent.initFromController();
      stopCallTracer0();
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static
  void startMethodStatsRecording() {
    try {
      Agent.initFromController();
      startMethodStatsRecording0();
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static
  void stopMethodStatsRecording() {
    try {
      Agent.initFromController();
      stopMethodStatsRecording0();
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static
  void startThreadProfiling() {
    try {
      Agent.initFromController();
      startThreadProfiling0();
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static
  void stopThreadProfiling() {
    try {
      Agent.initFromController();
      stopThreadProfiling0();
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static
  void startMonitorRecording(int intervalMs, int maxTimeoutMs) {
    try {
      Agent.initFromController();
      startMonitorRecording0(intervalMs, maxTimeoutMs);
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static
  void startMonitorRecording() {
    // Uses defaults of 100 for the interval and 100000 for the maximum timeout.
    startMonitorRecording(100, 100000);
  }

  public static
  void stopMonitorRecording() {
    try {
      Agent.initFromController();
      stopMonitorRecording0();
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static
  void startVMTelemetryRecording() {
    try {
      Agent.initFromController();
      startVMTelemetryRecording0();
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static
  void stopVMTelemetryRecording() {
    try {
      Agent.initFromController();
      stopVMTelemetryRecording0();
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static
  void saveSnapshotOnExit(File projectFile) {
    // A null file does nothing.
    if (projectFile == null) {
      return;
    }

    // the shutdown hook is registered only once, later calls just replace the target file
    if (shutdownSnapshotFile == null) {
      shutdownSnapshotFile = projectFile;
      // Only the first non-null call adds a hook, so repeated calls never stack up hooks.
      Runtime.getRuntime().addShutdownHook(new ShutdownSnapshotThread("_zendeno_offline_comm"));
    } else {
      shutdownSnapshotFile = projectFile;
    }
  }

  public static
  void startProbeRecording(String probeId, boolean clean) {
    setProbeRecording(probeId, true, clean);
  }

  public static
  void stopProbeRecording(String probeId) {
    setProbeRecording(probeId, false, false);
  }

  public static
  void startProbeTracking(String probeId, String trackAttributes[], ProbeObjectType objectType, ProbeValueType valueType) {
    setProbeTracking(probeId, trackAttributes, objectType, valueType, true);
  }

  public static 
  void stopProbeTracking(String probeId, String trackAttributes[], ProbeObjectType objectType, ProbeValueType valueType) {
    setProbeTracking(probeId, trackAttributes, objectType, valueType, false);
  }

  private static synchronized
  void setProbeTracking(String probeId, String trackAttributes[], ProbeObjectType objectType, ProbeValueType valueType,
                        boolean enable) {
    try {
      Agent.initFromController();
      // Wraps the attributes and both types in a TrackingInfo. The enable flag chooses between
      // starting and stopping.
      Agent.setProbeTracking(probeId, new TrackingInfo(trackAttributes, objectType, valueType), enable, true);
    } catch (IllegalArgumentException e) {
      // An IllegalArgumentException becomes a message naming the value type, the object type and
      // the probe id.
      System.err.println("ZendeNo> Tracking " + valueType + " of " + objectType +
                         " for " + probeId + " is not available");
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static synchronized
  void setProbeRecording(String probeId, boolean enable, boolean clean) {
    try {
      Agent.initFromController();
      Agent.setProbeRecording(probeId, enable, clean, true);
    } catch (UnsatisfiedLinkError e) {
      System.err.println(ERROR_MESSAGE);
    } catch (NoClassDefFoundError e) {
      System.err.println(ERROR_MESSAGE);
    }
  }

  public static
  void enableTriggerGroup(boolean enable, String group) {
    // Passed straight to TriggerManager without initFromController.
    TriggerManager.setGroupEnabled(enable, group);
  }

  public static
  void enableTriggers(boolean enable) {
    // Writes the global trigger switch directly.
    TriggerManager.globalEnabled = enable;
  }

  /**
   * Blocks instantiation; only the static members are used.
   */
  private ControllerImpl() {
  }
}
