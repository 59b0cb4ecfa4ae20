/*
 * Collects the element names, attribute names and literal values used to read the trigger
 * configuration tree, so the loader, the trigger classes and the action factory all match against
 * one set of strings. The groups follow the config layout: sessions and their triggers, log
 * targets, trigger kinds with their timing attributes, and action element names with their
 * attributes.
 */
package com.zendeno.agent.trigger;

public interface ConfigKeys {
    
    /**
     * Container elements: sessions holds session entries matched by an id attribute, and each of
     * these holds a triggers element.
     */
    String KEY_SESSIONS = "sessions";
    String KEY_SESSION = "session";
    String KEY_TRIGGERS = "triggers";

    String KEY_FILE = "file";
    String KEY_STDERR = "stderr";
    String KEY_STDOUT = "stdout";
    /**
     * logTarget is compared with file and stderr; any other value keeps the standard output
     * writer.
     */
    String KEY_LOG_TARGET = "logTarget";
    String KEY_LOG_FILE = "logFile";
    
    String KEY_ACTIONS = "actions";

    String KEY_ENABLED = "enabled";

    String KEY_CPU_THRESHOLD = "cpuThreshold";
    String KEY_HEAP_THRESHOLD = "heapThreshold";

    /**
     * Trigger element names: TriggerInitializer routes methodInvocation, timer and oom itself and
     * passes every other enabled trigger to ThresholdRegistry, which accepts only cpuThreshold and
     * heapThreshold.
     */
    String KEY_METHOD_INVOCATION = "methodInvocation";
    String KEY_IGNORE_RECURSIVE_CALLS = "ignoreRecursiveCalls";
    String KEY_METHODS = "methods";
    String KEY_METHOD = "method";

    String KEY_OOM = "oom";

    String KEY_THRESHOLD = "threshold";
    String KEY_MINIMUM_TIME = "minimumTime";
    String KEY_MINIMUM_TIME_UNIT = "minimumTimeUnit";
    String KEY_USE_BELOW_TIME = "useBelowTime";
    String KEY_MINIMUM_BELOW_TIME = "minimumBelowTime";
    String KEY_MINIMUM_BELOW_TIME_UNIT = "minimumBelowTimeUnit";
    String KEY_INHIBIT_DUPLICATE_TIME = "inhibitDuplicateTime";
    String KEY_INHIBIT_DUPLICATE_TIME_UNIT = "inhibitDuplicateTimeUnit";

    String KEY_TIMER = "timer";
    String KEY_OFFSET_TIME = "offsetTime";
    String KEY_OFFSET_TIME_UNIT = "offsetTimeUnit";
    String KEY_INTERVAL_TIME = "intervalTime";
    String KEY_INTERVAL_TIME_UNIT = "intervalTimeUnit";
    String KEY_TYPE = "type";
    String KEY_COUNT = "count";
    String KEY_LIMITED = "limited";
    String KEY_UNLIMITED = "unlimited";
    /**
     * Unit values read by TriggerInitializer.toMillis; anything other than h or m is treated as
     * seconds.
     */
    String KEY_HOURS = "h";
    String KEY_MINUTES = "m";
    String KEY_SECONDS = "s";

    String KEY_CLASS_NAME = "className";
    String KEY_METHOD_NAME = "methodName";
    String KEY_SIGNATURE = "signature";

    String KEY_ADD_BOOKMARK = "addBookmark";
    String KEY_DESCRIPTION = "description";

    String KEY_HPROF_HEAPDUMP = "hprofHeapdump";

    String KEY_INVOKE_INTERCEPTOR = "invokeInterceptor";
    /**
     * Holds the same string as KEY_CLASS_NAME, so both read the same attribute.
     */
    String KEY_CLASS_NAME_ALT = "className";

    String KEY_OVERRIDE_THREAD_STATUS = "overrideThreadStatus";
    String KEY_THREAD_STATUS = "threadStatus";

    String KEY_PRINT_MESSAGE = "printMessage";
    String KEY_MESSAGE = "message";

    String KEY_PRINT_METHOD_INVOCATION = "printMethodInvocation";
    
    String KEY_START_RECORDING = "startRecording";
    String KEY_RESET_DATA = "resetData";

    String KEY_STOP_RECORDING = "stopRecording";
    String KEY_TELEMETRY = "telemetry";
    String KEY_THREAD = "thread";
    String KEY_ALLOCATION = "allocation";
    String KEY_CPU = "cpu";

    String KEY_SAVE_SNAPSHOT = "saveSnapshot";
    /**
     * Holds the same string as KEY_FILE.
     */
    String KEY_FILE_ALT = "file";

    String KEY_NUMBER = "number";
    String KEY_SLEEP = "sleep";
    String KEY_TIME = "time";
    String KEY_TIME_UNIT = "timeUnit";

    String KEY_TRIGGER_HEAPDUMP = "triggerHeapdump";
    String KEY_FULL_GC = "fullGc";
    String KEY_ONLY_RECORDED_OBJECTS = "onlyRecordedObjects";
    String KEY_RECORD_PRIMITIVE_DATA = "recordPrimitiveData";

    /**
     * This element becomes a NoOpAction, the marker that splits entry from exit actions or above
     * from below actions.
     */
    String KEY_WAIT_FOR_FINISH = "waitForFinish";

    String KEY_DESCRIPTION_TYPE = "descriptionType";
    String KEY_MANUAL_DESCRIPTION = "manualDescription";
}
