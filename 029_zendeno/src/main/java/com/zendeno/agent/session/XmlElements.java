/*
 * Collects the element and attribute names of the session XML configuration, along with static
 * helpers that keep no state. findChild looks up a direct child element by name. probeIdToName
 * maps the listed negative probe ids to built-in probe names. createProbe builds a fresh
 * configuration object for a built-in probe name. getCompiledClassName reads the compiledClassName
 * attribute of a child element, but only when that child is enabled.
 */
package com.zendeno.agent.session;

import com.zendeno.agent.probe.ProbeConfiguration;
import com.zendeno.agent.probe.jdbc.ExceptionConfiguration;
import com.zendeno.agent.probe.jdbc.FileFilterConfig;
import com.zendeno.agent.probe.jdbc.JdbcProbeConfiguration;
import com.zendeno.agent.probe.jdbc.JmsProbeConfiguration;
import com.zendeno.agent.probe.ai.AiProbeConfig;
import com.zendeno.agent.probe.hibernate.JpaProbeConfiguration;
import com.zendeno.agent.probe.builtin.http.HttpClientProbeConfiguration;
import com.zendeno.agent.probe.kafka.KafkaRecordProbe;
import com.zendeno.agent.probe.kafka.KafkaSplitConfig;
import com.zendeno.agent.probe.mongo.MongoProbeConfig;
import com.zendeno.agent.probe.grpc.GrpcProbeConfiguration;
import com.zendeno.agent.probe.builtin.remote.RmiProbeConfiguration;
import com.zendeno.agent.probe.servlet.request.ServletProbeConfiguration;
import com.zendeno.agent.probe.embedded.EmbeddedProbeConfiguration;
import com.zendeno.agent.probe.remote.TrackingConfiguration;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

/**
 * Declared abstract, and every member is static, so the class is used only through its static
 * members.
 */
public abstract class XmlElements {
    /**
     * Same text that ClassInstantiator's findSessionElement passes to findChild when it locates
     * the list of sessions.
     */
    public static final String sessions = "sessions";

    public static final String session = "session";

    /**
     * ClassInstantiator looks up the payload element with this same literal text.
     */
    public static final String compiledScripts = "compiledScripts";

    /**
     * Equals the literal that ClassInstantiator's loadSession uses to find the triggers section.
     */
    public static final String triggers = "triggers";

    /**
     * Has the same text as fileAttribute. Two names let element lookups and attribute reads stay
     * distinct in code, although they compare equal.
     */
    public static final String fileElement = "file";

    public static final String stderr = "stderr";

    public static final String stdout = "stdout";

    public static final String logTarget = "logTarget";

    public static final String logFile = "logFile";

    /**
     * getCompiledClassName reads this attribute name with a literal that has the same text.
     */
    public static final String compiledClassName = "compiledClassName";

    /**
     * getCompiledClassName checks this attribute with a default of true, matching defaultEnabled.
     */
    public static final String enabled = "enabled";

    public static final String actions = "actions";

    public static final String useGroupId = "useGroupId";

    public static final String groupId = "groupId";

    public static final String cpuThreshold = "cpuThreshold";

    public static final String heapThreshold = "heapThreshold";

    public static final String methodInvocation = "methodInvocation";

    public static final String ignoreRecursiveCalls = "ignoreRecursiveCalls";

    public static final String methods = "methods";

    public static final String method = "method";

    public static final String oom = "oom";

    public static final String jvmStart = "jvmStart";

    public static final String jvmStop = "jvmStop";

    public static final String threshold = "threshold";

    public static final String minimumTime = "minimumTime";

    public static final String minimumTimeUnit = "minimumTimeUnit";

    public static final String useBelowTime = "useBelowTime";

    public static final String minimumBelowTime = "minimumBelowTime";

    public static final String minimumBelowTimeUnit = "minimumBelowTimeUnit";

    public static final String inhibitDuplicateTime = "inhibitDuplicateTime";

    public static final String inhibitDuplicateTimeUnit = "inhibitDuplicateTimeUnit";

    public static final String timer = "timer";

    public static final String offsetTime = "offsetTime";

    public static final String offsetTimeUnit = "offsetTimeUnit";

    public static final String intervalTime = "intervalTime";

    public static final String intervalTimeUnit = "intervalTimeUnit";

    public static final String type = "type";

    public static final String name = "name";

    public static final String count = "count";

    public static final String limited = "limited";

    public static final String unlimited = "unlimited";

    /**
     * Together with minuteUnit and secondUnit, these are single-letter strings, so comparisons
     * against them are exact and case-sensitive.
     */
    public static final String hourUnit = "h";

    public static final String minuteUnit = "m";

    public static final String secondUnit = "s";

    public static final String className = "className";

    public static final String methodName = "methodName";

    public static final String signature = "signature";

    public static final String addBookmark = "addBookmark";

    /**
     * Same text as descriptionElement, so an element and an attribute with this name cannot be
     * told apart by the string alone.
     */
    public static final String descriptionAttr = "description";

    public static final String useCustomColor = "useCustomColor";

    public static final String customColor = "customColor";

    /**
     * dashedStyle and dashedLineStyle hold identical text, so either one matches the same value.
     */
    public static final String dashedStyle = "dashed";

    public static final String dashedLineStyle = "dashed";

    public static final String solidStyle = "solid";

    public static final String noneStyle = "none";

    public static final String hprofHeapdump = "hprofHeapdump";

    public static final String overrideThreadStatus = "overrideThreadStatus";

    public static final String threadStatus = "threadStatus";

    public static final String printMessage = "printMessage";

    public static final String message = "message";

    public static final String runScript = "runScript";

    public static final String script = "script";

    public static final String printMethodInvocation = "printMethodInvocation";

    public static final String printStackTrace = "printStackTrace";

    public static final String runInterceptorScript = "runInterceptorScript";

    public static final String enterScript = "enterScript";

    public static final String exitScript = "exitScript";

    public static final String exceptionScript = "exceptionScript";

    public static final String startRecording = "startRecording";

    public static final String resetData = "resetData";

    public static final String stopRecording = "stopRecording";

    /**
     * Same text as telemetryEntry, so both constants match the same element name.
     */
    public static final String telemetryElement = "telemetry";

    public static final String thread = "thread";

    public static final String allocation = "allocation";

    public static final String cpu = "cpu";

    public static final String complexity = "complexity";

    public static final String monitors = "monitors";

    public static final String saveSnapshot = "saveSnapshot";

    /**
     * Identical to fileElement, so element and attribute names of "file" compare equal.
     */
    public static final String fileAttribute = "file";

    public static final String number = "number";

    public static final String label = "label";

    public static final String emptyValue = "";

    public static final String includeVirtualThreads = "includeVirtualThreads";

    public static final String runGc = "runGc";

    public static final String monitorDump = "monitorDump";

    public static final String sleep = "sleep";

    public static final String time = "time";

    public static final String timeUnit = "timeUnit";

    public static final String triggerHeapdump = "triggerHeapdump";

    public static final String fullGc = "fullGc";

    public static final String retainSoftReferences = "retainSoftReferences";

    public static final String retainWeakReferences = "retainWeakReferences";

    public static final String retainPhantomReferences = "retainPhantomReferences";

    public static final String retainFinalizerReferences = "retainFinalizerReferences";

    public static final String onlyRecordedObjects = "onlyRecordedObjects";

    public static final String recordPrimitiveData = "recordPrimitiveData";

    public static final String primitiveData = "primitiveData";

    public static final String calculateRetainedSizes = "calculateRetainedSizes";

    public static final String triggerThreadDump = "triggerThreadDump";

    public static final String triggerAllObjectsDump = "triggerAllObjectsDump";

    public static final String markHeap = "markHeap";

    public static final String triggerMBeanSnapshot = "triggerMBeanSnapshot";

    public static final String regexp = "regexp";

    public static final String emptyText = "";

    public static final String waitForFinish = "waitForFinish";

    public static final String descriptionType = "descriptionType";

    public static final String manualDescription = "manualDescription";

    public static final String startCallTracer = "startCallTracer";

    public static final String cap = "cap";

    public static final String recordFiltered = "recordFiltered";

    public static final String stopCallTracer = "stopCallTracer";

    public static final String startMonitorRecording = "startMonitorRecording";

    public static final String blockingThreshold = "blockingThreshold";

    public static final String waitingThreshold = "waitingThreshold";

    public static final String stopMonitorRecording = "stopMonitorRecording";

    public static final String startProbeRecording = "startProbeRecording";

    public static final String events = "events";

    public static final String annotatePayloads = "annotatePayloads";

    public static final String recordSpecial = "recordSpecial";

    public static final String stopProbeRecording = "stopProbeRecording";

    public static final String probes = "probes";

    public static final String probe = "probe";

    /**
     * The element name that loadSession resolves before handing its children to XmlProbeLoader.
     */
    public static final String scriptProbes = "scriptProbes";

    public static final String scriptProbe = "scriptProbe";

    public static final String action = "action";

    public static final String payloadCap = "payloadCap";

    public static final String descriptorCap = "descriptorCap";

    public static final String hotspotPayloadCap = "hotspotPayloadCap";

    public static final String probeFileMBCap = "probeFileMBCap";

    public static final String retainStackForHotspotConsolidation = "retainStackForHotspotConsolidation";

    public static final String java = "java";

    public static final String startProbeTracking = "startProbeTracking";

    public static final String stopProbeTracking = "stopProbeTracking";

    /**
     * Same string as descriptionAttr.
     */
    public static final String descriptionElement = "description";

    public static final String value = "value";

    public static final String objectType = "objectType";

    public static final String valueType = "valueType";

    public static final String customTelemetries = "customTelemetries";

    /**
     * Same string as telemetryElement.
     */
    public static final String telemetryEntry = "telemetry";

    public static final String mbeanLine = "mbeanLine";

    public static final String scriptLine = "scriptLine";

    public static final String unit = "unit";

    public static final String scale = "scale";

    public static final String groupAveraged = "groupAveraged";

    public static final String stacked = "stacked";

    public static final String beanName = "beanName";

    public static final String attributePath = "attributePath";

    public static final String entry = "entry";

    /**
     * Equals the literal loadSession uses for the split method section. complexityMethods plays
     * the same role for the complexity section.
     */
    public static final String splitMethods = "splitMethods";

    public static final String complexityMethods = "complexityMethods";

    public static final String annotateCustomPayloads = "annotateCustomPayloads";

    public static final String enableTriggersOnStartup = "enableTriggersOnStartup";

    /**
     * Matches the default that getCompiledClassName passes when reading the enabled attribute.
     */
    public static final boolean defaultEnabled = true;

    /**
     * Scans only direct children, in document order, and returns the first whose name matches
     * exactly and case-sensitively. It returns null when there is no such child and never searches
     * deeper levels.
     */
    public static XMLElement findChild(XMLElement parent, String childName) throws IOException {
        Vector children = parent.getChildren();
        for (XMLElement child : (Vector<XMLElement>) children) {
            if (child.getName().equals(childName))
                return child;
        }
        return null;
    }

    /**
     * Only the listed ids resolve. For example, -33 gives "builtin.WsProbe". Every other value,
     * including gaps between listed ids and any positive id, throws a RuntimeException.
     */
    public static String probeIdToName(int probeId) {
        switch (probeId) {
            case -1:
                return "builtin.JdbcProbe";
            case -2:
                return "builtin.JmsProbe";
            case -3:
                return "builtin.JndiProbe";
            case -4:
                return "builtin.HttpServerProbe";
            case -5:
                return "builtin.ClassLoaderProbe";
            case -9:
                return "builtin.TrackingInterceptor";
            case -10:
                return "builtin.FileProbe";
            case -11:
                return "builtin.SocketProbe";
            case -12:
                return "builtin.ProcessProbe";
            case -13:
                return "builtin.PojoProbe";
            case -14:
                return "builtin.PersistenceProbe";
            case -19:
                return "builtin.ExceptionProbe";
            case -21:
                return "builtin.HttpClientProbe";
            case -32:
                return "builtin.RmiProbe";
            case -33:
                return "builtin.WsProbe";
            case -35:
                return "builtin.MongoDbProbe";
            case -36:
                return "builtin.CassandraProbe";
            case -40:
                return "builtin.EmbeddedProbe";
            case -41:
                return "builtin.AllCustom";
            case -46:
                return "builtin.GCProbe";
            case -47:
                return "builtin.GrpcProbe";
            case -48:
                return "builtin.KafkaProducerProbe";
            case -49:
                return "builtin.KafkaConsumerProbe";
            case -50:
                return "builtin.AiProbe";
        }
        throw new RuntimeException("probe id " + probeId + " is unknown.");
    }

    /**
     * Each call returns a new instance. Both "builtin.HttpServerProbe" and "builtin.ServletProbe"
     * produce a ServletProbeConfiguration. Names that probeIdToName can produce but that have no
     * case here, such as "builtin.JndiProbe" or "builtin.WsProbe", return null. A null probeName
     * throws NullPointerException, as any switch on a null String does.
     */
    public static ProbeConfiguration createProbe(String probeName) {
        switch (probeName) {
            case "builtin.HttpClientProbe":
                return new HttpClientProbeConfiguration();
            case "builtin.HttpServerProbe":
            case "builtin.ServletProbe":
                return new ServletProbeConfiguration();
            case "builtin.GrpcProbe":
                return new GrpcProbeConfiguration();
            case "builtin.KafkaProducerProbe":
                return new KafkaRecordProbe();
            case "builtin.KafkaConsumerProbe":
                return new KafkaSplitConfig();
            case "builtin.PersistenceProbe":
                return new JpaProbeConfiguration();
            case "builtin.JdbcProbe":
                return new JdbcProbeConfiguration();
            case "builtin.AiProbe":
                return new AiProbeConfig();
            case "builtin.MongoDbProbe":
                return new MongoProbeConfig();
            case "builtin.JmsProbe":
                return new JmsProbeConfiguration();
            case "builtin.FileProbe":
                return new FileFilterConfig();
            case "builtin.TrackingInterceptor":
                return new TrackingConfiguration();
            case "builtin.RmiProbe":
                return new RmiProbeConfiguration();
            case "builtin.EmbeddedProbe":
                return new EmbeddedProbeConfiguration();
            case "builtin.ExceptionProbe":
                return new ExceptionConfiguration();
        }
        return null;
    }

    /**
     * An empty string means no compiled class. That result comes from a missing child, a child
     * whose enabled attribute is false, a child without compiledClassName, or a caught
     * IOException. Otherwise the method returns the attribute value.
     */
    public static String getCompiledClassName(XMLElement parent, String childName) {
        try {
            XMLElement child = findChild(parent, childName);
            // A child without an enabled attribute counts as enabled.
            if (child == null || !child.getBooleanAttribute("enabled", true))
                return "";
            return child.getStringAttribute("compiledClassName", "");
        } catch (IOException e) {

            e.printStackTrace();
            return "";
        }
    }

    /**
     * deleteOnExit only registers the file for deletion when the JVM exits normally. Any
     * Throwable, such as a SecurityException, is swallowed, so a failure to schedule the deletion
     * is silent.
     */
    public static void scheduleDelete(File file) {
        try {
            file.deleteOnExit();
        } catch (Throwable throwable) {
        }
    }
}
