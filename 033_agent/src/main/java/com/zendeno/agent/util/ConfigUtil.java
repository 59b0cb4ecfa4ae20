/*
 * Holds the element and attribute names used to read trigger configuration, along with helpers
 * that search a ConfigElement's direct children. It also maps built-in probe ids to names and
 * names to probe objects. Trigger actions read their settings through these keys.
 * getCompiledClassName turns a script element into the class name the script loading code expects,
 * with an empty string standing for no script.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.hibernate.JmsProbe;
import com.zendeno.agent.probe.hibernate.JpaProbeSettings;
import com.zendeno.agent.probe.hibernate.PersistenceProbe;
import com.zendeno.agent.probe.hibernate.RequestResolverProbe;
import com.zendeno.agent.probe.tracking.TrackingInterceptor;
import com.zendeno.agent.probe.ScriptedProbeBase;
import com.zendeno.agent.triggers.TriggerConfig.ConfigElement;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public abstract class ConfigUtil {
    public static final String SESSIONS = "sessions";
    public static final String SESSION = "session";
    public static final String TRIGGERS = "triggers";

    public static final String FILE_KEY = "file";
    public static final String STDERR = "stderr";
    public static final String STDOUT = "stdout";
    public static final String LOG_TARGET = "logTarget";
    public static final String LOG_FILE = "logFile";

    /**
     * These are the two attributes getCompiledClassName reads from a script element. ENABLED is
     * also checked on each recording child in RecordingTrigger, where it defaults to false instead
     * of true.
     */
    public static final String COMPILED_CLASS_NAME = "compiledClassName";
    public static final String ENABLED = "enabled";
    public static final String ACTIONS = "actions";

    public static final String USE_GROUP_ID = "useGroupId";
    public static final String GROUP_ID = "groupId";
    public static final String CPU_THRESHOLD = "cpuThreshold";
    public static final String HEAP_THRESHOLD = "heapThreshold";
    public static final String METHOD_INVOCATION = "methodInvocation";
    public static final String IGNORE_RECURSIVE_CALLS = "ignoreRecursiveCalls";
    public static final String METHODS = "methods";
    public static final String METHOD = "method";
    public static final String OUT_OF_MEMORY = "oom";
    public static final String JVM_START = "jvmStart";
    public static final String JVM_STOP = "jvmStop";
    public static final String THRESHOLD ="threshold";
    public static final String MINIMUM_TIME = "minimumTime";
    public static final String MINIMUM_TIME_UNIT = "minimumTimeUnit";
    public static final String USE_BELOW_TIME = "useBelowTime";
    public static final String MINIMUM_BELOW_TIME = "minimumBelowTime";
    public static final String MINIMUM_BELOW_TIME_UNIT = "minimumBelowTimeUnit";
    public static final String INHIBIT_DUPLICATE_TIME = "inhibitDuplicateTime";
    public static final String INHIBIT_DUPLICATE_TIME_UNIT = "inhibitDuplicateTimeUnit";
    public static final String TIMER = "timer";
    public static final String OFFSET_TIME = "offsetTime";
    public static final String OFFSET_TIME_UNIT = "offsetTimeUnit";
    public static final String INTERVAL_TIME = "intervalTime";
    public static final String INTERVAL_TIME_UNIT = "intervalTimeUnit";
    public static final String TYPE = "type";
    /**
     * TrackedTrigger reads NAME with an empty-string default.
     */
    public static final String NAME = "name";
    public static final String COUNT = "count";
    public static final String LIMITED = "limited";
    public static final String UNLIMITED = "unlimited";
    public static final String HOURS = "h";
    public static final String MINUTES = "m";
    public static final String SECONDS = "s";
    /**
     * Names the probe class that ProbeTrigger loads through the system class loader.
     */
    public static final String CLASS_NAME = "className";
    public static final String METHOD_NAME = "methodName";
    public static final String SIGNATURE = "signature";
    public static final String ADD_BOOKMARK = "addBookmark";
    public static final String DESCRIPTION = "description";
    public static final String USE_CUSTOM_COLOR = "useCustomColor";
    public static final String CUSTOM_COLOR = "customColor";
    /**
     * DASHED_STYLE_ALT holds the same string as DASHED_STYLE. Likewise, CLASS_NAME_ALT, FILE_ALT,
     * START_PROBE_RECORDING_ALT and DESCRIPTION_ALT equal CLASS_NAME, FILE_KEY,
     * START_PROBE_RECORDING and DESCRIPTION, so either constant of a pair matches the same key.
     */
    public static final String DASHED_STYLE = "dashed";
    public static final String DASHED_STYLE_ALT = "dashed";
    public static final String SOLID = "solid";
    public static final String NONE = "none";
    public static final String HPROF_HEAPDUMP = "hprofHeapdump";
    public static final String INVOKE_INTERCEPTOR = "invokeInterceptor";
    public static final String CLASS_NAME_ALT = "className";
    public static final String OVERRIDE_THREAD_STATUS = "overrideThreadStatus";
    /**
     * SetThreadStatusTrigger reads this as an integer at construction, so a changed value takes
     * effect only for a newly built trigger.
     */
    public static final String THREAD_STATUS = "threadStatus";
    public static final String PRINT_MESSAGE = "printMessage";
    public static final String MESSAGE = "message";
    public static final String RUN_SCRIPT = "runScript";
    public static final String SCRIPT = "script";
    public static final String PRINT_METHOD_INVOCATION = "printMethodInvocation";
    public static final String PRINT_STACK_TRACE = "printStackTrace";
    public static final String RUN_INTERCEPTOR_SCRIPT = "runInterceptorScript";
    /**
     * These name the child elements ScriptTrigger looks up. Each must exist; otherwise
     * getCompiledClassName prints the IOException and yields an empty name.
     */
    public static final String ENTER_SCRIPT = "enterScript";
    public static final String EXIT_SCRIPT = "exitScript";
    public static final String EXCEPTION_SCRIPT = "exceptionScript";
    public static final String META_DATA_SCRIPT = "metaDataScript";
    public static final String TELEMETRY_DATA_SCRIPT = "telemetryDataScript";
    public static final String START_RECORDING = "startRecording";
    /**
     * RESET_DATA is read only on allocation and cpu elements. The five names from TELEMETRY to
     * METHOD_STATS are the feature elements RecordingTrigger recognises; MONITORS is not among
     * them.
     */
    public static final String RESET_DATA = "resetData";
    public static final String STOP_RECORDING = "stopRecording";
    public static final String TELEMETRY = "telemetry";
    public static final String THREAD = "thread";
    public static final String ALLOCATION = "allocation";
    public static final String CPU = "cpu";
    public static final String METHOD_STATS = "methodStats";
    public static final String MONITORS = "monitors";
    public static final String SAVE_SNAPSHOT = "saveSnapshot";
    public static final String FILE_ALT = "file";
    public static final String NUMBER = "number";
    public static final String SLEEP = "sleep";
    /**
     * TIME and TIME_UNIT equal the literal attribute names DelayedTrigger reads for its delay.
     */
    public static final String TIME = "time";
    public static final String TIME_UNIT = "timeUnit";
    public static final String TRIGGER_HEAPDUMP = "triggerHeapdump";
    public static final String FULL_GC = "fullGc";
    public static final String ONLY_RECORDED_OBJECTS = "onlyRecordedObjects";
    public static final String RECORD_PRIMITIVE_DATA = "recordPrimitiveData";
    public static final String CALCULATE_RETAINED_SIZES = "calculateRetainedSizes";
    public static final String TRIGGER_THREAD_DUMP = "triggerThreadDump";
    public static final String WAIT_FOR_FINISH = "waitForFinish";
    public static final String DESCRIPTION_TYPE = "descriptionType";
    public static final String MANUAL_DESCRIPTION = "manualDescription";
    public static final String START_CALL_TRACER = "startCallTracer";
    public static final String CAP = "cap";
    public static final String RECORD_FILTERED = "recordFiltered";
    public static final String STOP_CALL_TRACER = "stopCallTracer";
    public static final String START_MONITOR_RECORDING = "startMonitorRecording";
    public static final String BLOCKING_THRESHOLD = "blockingThreshold";
    public static final String WAITING_THRESHOLD = "waitingThreshold";
    public static final String STOP_MONITOR_RECORDING = "stopMonitorRecording";
    public static final String START_PROBE_RECORDING = "startProbeRecording";
    /**
     * ProbeRecordingTrigger reads EVENTS, defaulting to true.
     */
    public static final String EVENTS = "events";
    public static final String ANNOTATE_PAYLOADS = "annotatePayloads";
    public static final String STOP_PROBE_RECORDING = "stopProbeRecording";
    public static final String PROBES = "probes";
    public static final String PROBE = "probe";
    public static final String START_PROBE_RECORDING_ALT = "startProbeRecording";
    public static final String CUSTOM_PROBES = "customProbes";
    public static final String CUSTOM_PROBE = "customProbe";
    public static final String METHOD_GROUP = "methodGroup";
    public static final String ACTION = "action";
    public static final String PAYLOAD_CAP = "payloadCap";
    public static final String EVENT_CAP = "eventCap";
    public static final String JAVA = "java";
    public static final String START_PROBE_TRACKING = "startProbeTracking";
    public static final String STOP_PROBE_TRACKING = "stopProbeTracking";
    public static final String DESCRIPTION_ALT = "description";
    /**
     * VALUE is read on each description child. OBJECT_TYPE and VALUE_TYPE hold integer codes that
     * TrackingInfo converts to its types.
     */
    public static final String VALUE = "value";
    public static final String OBJECT_TYPE = "objectType";
    public static final String VALUE_TYPE = "valueType";

    /**
     * Runs the same search as findElement, but fails with an IOException naming both the missing
     * element and the parent when no child matches.
     */
    public static ConfigElement requireElement(ConfigElement parent, String elementName) throws IOException {
        return findElement(parent, elementName, true);
    }

    /**
     * Scans only the direct children, in order, and returns the first whose name equals
     * elementName exactly, so any later duplicates are never seen. With require false, a missing
     * child yields null.
     */
    public static ConfigElement findElement(ConfigElement parent, String elementName, boolean require) throws IOException {
        Vector elements = parent.getElements();
        for (int i = 0; i < elements.size(); i++) {
            ConfigElement element = (ConfigElement)elements.get(i);
            if (element.getName().equals(elementName)) {
                return element;
            }
        }
        if (require) {
            throw new IOException("Could not find element " + elementName + " in " + parent.getName());
        }
        return null;
    }

    /**
     * Covers a fixed set of negative ids. -5, -13, zero and every positive id fall to the default
     * and throw a RuntimeException. For example, -9 gives builtin.TrackingInterceptor, a name
     * createBuiltinProbe also understands.
     */
    public static String probeIdToName(int probeId) {
        switch (probeId) {
            case -1: return "builtin.JdbcProbe";
            case -2: return "builtin.JmsProbe";
            case -3: return "builtin.JndiProbe";
            case -4: return "builtin.ServletProbe";
            case -6: return "builtin.ThreadInterceptor";
            case -7: return "builtin.TriggerInterceptor";
            case -8: return "builtin.ExceptionalMethodInterceptor";
            case -9: return "builtin.TrackingInterceptor";
            case -10: return "builtin.FileProbe";
            case -11: return "builtin.SocketProbe";
            case -12: return "builtin.ProcessProbe";
            case -14: return "builtin.PersistenceProbe";
            default: throw new RuntimeException("probe id " + probeId + " is unknown.");
        }
    }

    /**
     * Only five of the names from probeIdToName produce an object. The others, such as
     * builtin.JndiProbe or builtin.FileProbe, and any unknown name return null, while a null name
     * throws a NullPointerException. Each match returns a new instance.
     */
    public static ScriptedProbeBase createBuiltinProbe(String name) {
        ScriptedProbeBase probe = null;
        if (name.equals("builtin.ServletProbe")) {
            probe = new RequestResolverProbe();
        } else if (name.equals("builtin.JdbcProbe")) {
            probe = new JpaProbeSettings();
        } else if (name.equals("builtin.PersistenceProbe")) {
            probe = new PersistenceProbe();
        } else if (name.equals("builtin.JmsProbe")) {
            probe = new JmsProbe();
        } else if (name.equals("builtin.TrackingInterceptor")) {
            probe = new TrackingInterceptor();
        }
        return probe;
    }

    /**
     * If the element is missing, requireElement throws; the stack trace is printed and an empty
     * string returned. The same empty string comes back when enabled is false or compiledClassName
     * is absent. ENABLED defaults to true here, so an element without it counts as enabled.
     */
    public static String getCompiledClassName(ConfigElement parent, String elementName) {
        try {
            ConfigElement scriptElement = requireElement(parent, elementName);
            boolean enabled = scriptElement.getBoolean(ConfigUtil.ENABLED, true);
            if (!enabled) return "";
            return scriptElement.getString(ConfigUtil.COMPILED_CLASS_NAME, "");
        } catch (IOException e) {
            e.printStackTrace();
        }
        return "";
    }

    /**
     * deleteOnExit only registers the file for removal at normal JVM exit. Any throwable from it,
     * such as a security exception, is ignored, so callers never see a failure.
     */
    public static void markForDeletion(File f) {
        try {
            f.deleteOnExit();
        } catch (Throwable t) {
            // ignored
        }
    }
}
