/*
 * Enumerates optional prompts and notices, each pairing a string key with a localized message
 * text. The message is fetched from MessageBundle by its resource id while the enum class
 * initializes, and callers read the pair back through getKey and getMessage. Because toString
 * returns the key rather than the constant name, string conversion, such as concatenation or
 * display in lists, yields the key.
 */
package com.zendeno.settings3;

import com.zendeno.backend.MessageBundle;

public enum Feature {
    /**
     * Each constant's message argument is evaluated once, when the enum class is first
     * initialized. The text is whatever MessageBundle returns at that moment, and constants
     * already built do not pick up later changes to the bundle.
     */
    QUICKSTART("quickstart", MessageBundle.getMessage("optional.message.quickstart")),
    SESSION_OPEN_WARNING("sessionOpenWarning", MessageBundle.getMessage("optional.message.session.open.warning")),
    APPLY_PROFILING_SETTINGS_QUESTION("applyProfilingSettingsQuestion", MessageBundle.getMessage("optional.message.apply.profiling.settings.question")),
    EMPTY_CLASSPATH_WARNING("emptyClassPathWarning", MessageBundle.getMessage("optional.message.empty.classpath.warning")),
    PARSE_PATH_WARNING("parsePathWarning", MessageBundle.getMessage("optional.message.parse.path.warning")),
    VM_EXIT_WARNING("vmExitWarning", MessageBundle.getMessage("optional.message.vm.exit.warning")),
    VM_CRASH_WARNING("vmCrashWarning", MessageBundle.getMessage("optional.message.vm.crash.warning")),
    CONFIG_SYNC_WARNING("configSyncWarning", MessageBundle.getMessage("optional.message.config.sync.warning")),
    CONFIG_SYNC_MESSAGE("configSyncMessage", MessageBundle.getMessage("optional.message.config.sync.message")),
    CALL_TRACER_WARNING("callTracerWarning", MessageBundle.getMessage("optional.message.call.tracer.warning")),
    RECORDED_OBJECTS_COMPARISON_WARNING("recordedObjectsComparisonWarning", MessageBundle.getMessage("optional.message.recorded.objects.comparison.warning")),
    HEAPWALKER_OBJECTS_COMPARISON_WARNING("heapwalkerObjectsComparisonWarning", MessageBundle.getMessage("optional.message.heapwalker.objects.comparison.warning")),
    /**
     * From here on several keys drop the Warning suffix that the constant name carries:
     * CLOSE_SESSION_WARNING has the key closeSession. Code that matches stored keys must therefore
     * use getKey and not name().
     */
    CLOSE_SESSION_WARNING("closeSession", MessageBundle.getMessage("optional.message.close.session.warning")),
    EXIT_APPLICATION_WARNING("exitApplication", MessageBundle.getMessage("optional.message.exit.application.warning")),
    CLOSE_SNAPSHOT_WARNING("closeSnapshot", MessageBundle.getMessage("optional.message.close.snapshot.warning")),
    CLOSE_COMPARISONS("closeComparisons", MessageBundle.getMessage("optional.message.close.comparisons")),
    HIDE_NODE("hideNode", MessageBundle.getMessage("optional.message.hide.node")),
    HPROF_COMPARISON("hprofComparison", MessageBundle.getMessage("optional.message.hprof.comparison")),
    NODE_OF_INTEREST_MESSAGE("nodesOfInterestMessage", MessageBundle.getMessage("optional.message.node.of.interest.message")),
    JPANALYZE_INFO("jpanalyzeInfo", MessageBundle.getMessage("optional.message.jpanalyze.info")),
    SELECTION_STEPS_EXPORT("selectionStepsExport", MessageBundle.getMessage("optional.message.selection.steps.export")),
    QUICK_ATTACH_SAVE_SESSION("quickAttachSaveSession", MessageBundle.getMessage("optional.message.quick.attach.save.session")),
    CALL_TRACER_ATTACH_WARNING("callTracerAttachWarning", MessageBundle.getMessage("optional.message.call.tracer.attach.warning")),
    TO_STRING_MESSAGE("toStringMessage", MessageBundle.getMessage("optional.message.to.string.message")),
    ADD_FILTER_MESSAGE("addFilterMessage", MessageBundle.getMessage("optional.message.add.filter.message")),
    ADD_IGNORED_MESSAGE("addIgnoredMessage", MessageBundle.getMessage("optional.message.add.ignore.message")),
    CPU_ALLOC_WARNING("cpuAllocWarning", MessageBundle.getMessage("optional.message.cpu.alloc.warning")),
    SNAPSHOT_TYPE_WARNING("snapshotTypeWarning", MessageBundle.getMessage("optional.message.snapshot.type.warning")),
    SNAPSHOT_SESSION_SETTINGS("snapshotSessionSettings", MessageBundle.getMessage("optional.message.snapshot.session.settings")),
    SNAPSHOT_TELEMETRY_SETTINGS("snapshotTelemetrySettings", MessageBundle.getMessage("optional.message.snapshot.telemetry.settings")),
    UI_32BIT_WARNING("ui32BitWarning", MessageBundle.getMessage("optional.message.ui.32bit.warning")),
    NO_EXCEPTIONAL_METHODS_FOR_VTHREADS("noExceptionalMethodsForVthreads", MessageBundle.getMessage("optional.message.no.exceptional.methods.for.vthreads")),
    JFR_SNAPSHOT_ON_NETWORK_DRIVE("jfrSnapshotOnNetworkDrive", MessageBundle.getMessage("optional.message.jfr.snapshot.on.network.drive")),
    SAVE_SNAPSHOT_ON_DETACH("saveSnapshotOnDetach", MessageBundle.getMessage("optional.message.save.snapshot.on.detach")),
    SAVE_SNAPSHOT_ON_STOP("saveSnapshotOnStop", MessageBundle.getMessage("optional.message.save.snapshot.on.stop"));
    
    /**
     * The feature's key string, distinct both from name(), which returns the Java constant name,
     * and from the resource id used to look up the message.
     */
    private final String key;
    /**
     * Localized text resolved at class initialization; because the field is final, it is never
     * reloaded afterwards.
     */
    private final String message;
    
    private Feature(final String key, final String message) {
        this.key = key;
        this.message = message;
    }
    
    public String getKey() {
        return this.key;
    }
    
    public String getMessage() {
        return this.message;
    }
    
    /**
     * Because this returns the key, its result cannot be passed back to valueOf, which expects the
     * constant name: QUICKSTART.toString() gives quickstart, and valueOf("quickstart") throws
     * IllegalArgumentException.
     */
    @Override
    public String toString() {
        return this.key;
    }
}
