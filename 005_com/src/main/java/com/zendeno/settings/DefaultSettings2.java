/*
 * Central table of default values for recording, view, snapshot and UI settings, exposed as public
 * static final fields with no behaviour of their own.
 */
package com.zendeno.settings;

import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.calltree.request.TimeType;
import com.zendeno.core.calltree.request.VmExitHandling;
import com.zendeno.core.alloctree.AllocTreeRecordingType;

/**
 * Default values for settings.
 */
public class DefaultSettings2 {
    
    /**
     * Enum-typed defaults are looked up at run time, but the primitive constants below are
     * compile-time constants that javac copies into every class reading them, so changing one
     * requires recompiling those classes.
     */
    public static final MethodCallRecordingType defaultRecordingMode = MethodCallRecordingType.SAMPLING;
    
    public static final boolean includeIdleThreads = false;
    
    public static final boolean autoStartRecording = false;
    
    public static final int sampleIntervalMs = 5;
    
    public static final TimeType defaultTimeMode = TimeType.ELAPSED;
    
    public static final boolean showHiddenMethods = false;
    
    public static final boolean mergeSimilarCalls = true;
    
    public static final boolean trackSynchronization = true;
    
    public static final AllocTreeRecordingType defaultSnapshotScope = AllocTreeRecordingType.LIVE_ONLY;
    
    public static final boolean recordAllocations = false;
    
    public static final boolean collapseRecursion = true;
    
    public static final boolean showThreadNames = false;
    
    public static final boolean recordGcEvents = false;
    
    public static final boolean recordClassLoading = false;
    
    public static final boolean autoSaveSnapshot = true;
    
    public static final int maxStackDepth = 128;
    
    public static final int maxCallDepth = 5;
    
    public static final int threadPoolSize = 4;
    
    public static final boolean enableProbes = true;
    
    public static final int maxTriggerCount = 100;
    
    public static final int refreshIntervalSec = 10;
    
    public static final boolean showTimeline = true;
    
    public static final boolean keepOldSnapshots = false;
    
    /**
     * defaultSnapshotAction and defaultExitAction share the VmExitHandling type but start from
     * different values, NONE and SAVE_SNAPSHOT; keep them apart when editing.
     */
    public static final VmExitHandling defaultSnapshotAction = VmExitHandling.NONE;
    
    public static final VmExitHandling defaultExitAction = VmExitHandling.SAVE_SNAPSHOT;
    
    public static final boolean enableFilters = true;
    
    public static final int historyLength = 10;
    
    public static final boolean compressSnapshots = false;
    
    public static final boolean showTooltips = true;
    
    public static final boolean logVerbose = false;
    
    /**
     * Same value as maxTriggerCount but a separate constant, so each can be changed alone.
     */
    public static final int maxRecordedCalls = 100;
    
    public static final boolean confirmOnExit = true;
    
    public static final boolean showStatusBar = true;
    
    public static final boolean autoExpandTree = true;
    
    public static final boolean highlightHotspots = true;
    
    public static final boolean sortByTotalTime = true;
}
