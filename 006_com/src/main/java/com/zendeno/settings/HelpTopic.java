/*
 * Lists the messages and questions whose display the user can toggle, each with a persistence key
 * and a human-readable description. MessageSetting uses the key as the attribute name that stores
 * its enabled flag, and shows the description as its text. toString here yields the key.
 */
package com.zendeno.settings;

/**
 * Messages and questions whose display can be enabled or disabled.
 */
public enum HelpTopic {

    /**
     * The key, not the constant name, is what gets stored. Renaming a constant keeps saved
     * settings, but changing a key leaves earlier saved values unread, so the topic falls back to
     * enabled.
     */
    SESSION_OPEN_WARNING("sessionOpenWarning", "Warning when modifying profiling settings while the session is active"),

    APPLY_PROFILING_SETTINGS_QUESTION("applyProfilingSettingsQuestion",
            "Question on whether to apply modified profiling settings for an active session"),

    EMPTY_CLASSPATH_WARNING("emptyClassPathWarning", "Warning for empty class path"),

    PARSE_PATH_WARNING("parsePathWarning", "Question when parsing a class path from the clipboard"),

    VM_EXIT_WARNING("vmExitWarning", "Warning when the profiled JVM exits"),

    VM_CRASH_WARNING("vmCrashWarning", "Warning when the profiled JVM crashes"),

    RECORD_MEMORY_WARNING("recordMemoryWarning", "Message when recording allocations"),

    CONFIG_SYNC_WARNING("configSyncWarning",
            "Warning that config file synchronization is only necessary for older JVMs"),

    CONFIG_SYNC_MESSAGE("configSyncMessage", "Message when the config file was synchronized to a remote location"),

    CALL_TRACER_WARNING("callTracerWarning", "Message when starting call tracing"),

    RECORDED_OBJECTS_COMPARISON_WARNING("recordedObjectsComparisonWarning",
            "Warning when creating an allocation comparison from an \"all objects\" comparison"),

    HEAPWALKER_OBJECTS_COMPARISON_WARNING("heapwalkerObjectsComparisonWarning",
            "Warning when creating an allocation comparison from a \"heap snapshots objects\" comparison"),

    /**
     * Here and in the next few constants the key drops the Warning suffix of the constant name;
     * stored attributes use the string shown.
     */
    CLOSE_SESSION_WARNING("closeSession", "Question when closing a live session"),

    EXIT_APPLICATION_WARNING("exitApplication", "Question when exiting ZendeNo"),

    CLOSE_SNAPSHOT_WARNING("closeSnapshot", "Question when closing a snapshot"),

    CLOSE_COMPARISONS("closeComparisons", "Question when closing a snapshot comparison window"),

    HIDE_NODE("hideNode", "Confirmation when hiding a node"),

    HPROF_COMPARISON("hprofComparison", "Show information about available comparisons when comparing HPROF heap dumps"),

    /**
     * The key is plural while the constant name is singular.
     */
    NODE_OF_INTEREST_MESSAGE("nodesOfInterestMessage",
            "Inform that not all monitor events of interest will contain marked nodes of interest"),

    JPANALYZE_INFO("jpanalyzeInfo",
            "Inform about the jpanalyze command line utility when opening offline or HPROF snapshots without a cached heap dump analysis"),

    SELECTION_STEPS_EXPORT("selectionStepsExport",
            "Inform about the name of the additional file to which heap walker selection steps are exported"),

    QUICK_ATTACH_SAVE_SESSION("quickAttachSaveSession",
            "Ask whether to save a session when a quick attach session is closed"),

    CALL_TRACER_ATTACH_WARNING("callTracerAttachWarning",
            "Warning about missing exits in the call tracer when using local attach mode"),

    TO_STRING_MESSAGE("toStringMessage",
            "Inform about the one-time nature of the action when displaying toString values in the heap walker"),

    ADD_FILTER_MESSAGE("addFilterMessage", "Inform how to revert a context-sensitive filter addition"),

    ADD_IGNORED_MESSAGE("addIgnoredMessage", "Inform how to revert a context-sensitive addition of an ignored method"),

    /**
     * The semicolon ends the constant list, so a new topic goes before it. Its key should differ
     * from every other key, so that two MessageSetting objects writing to one element never share
     * an attribute.
     */
    CPU_ALLOC_WARNING("cpuAllocWarning", "Warn when recording CPU and allocation call stack data at the same time");

    /**
     * Fixed per constant by the constructor and never reassigned.
     */
    private String key;
    private String description;

    HelpTopic(String key, String description) {
        this.key = key;
        this.description = description;
    }

    public String getKey() {
        return key;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns the key rather than the description, so anything that renders a topic through
     * toString shows the key; MessageSetting.toString is the one that yields the description.
     */
    @Override
    public String toString() {
        return key;
    }

}
