/*
 * Holds the element and attribute names used in the agent's XML session configuration, plus static
 * helpers that read that XML. findChild and getChild look up direct children of a parsed element,
 * and getCompiledClassName uses getChild to read an action's compiled class name. probeClassName
 * turns a numeric built-in probe id into a "builtin." name, and createProbe turns such a name into
 * a probe configuration object. The class is abstract and has only static members, so callers use
 * it without creating instances.
 */
package com.zendeno.agent.config;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.embedded.SplitConfig;
import com.zendeno.agent.probe.jdbc.ExceptionProbeConfig;
import com.zendeno.agent.probe.jdbc.FileProbeConfig;
import com.zendeno.agent.probe.hooks.PreparedStatementConfig;
import com.zendeno.agent.probe.hooks.JmsProbeConfig;
import com.zendeno.agent.probe.hooks.MongoProbeSettings;
import com.zendeno.agent.probe.jdbc.RequestResolverConfig;
import com.zendeno.agent.probe.jdbc.RmiProbeConfig;
import com.zendeno.agent.probe.hibernate.JpaSettings;
import com.zendeno.agent.probe.hooks.TrackingSettings;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public abstract class ConfigElements {
	/**
	 * Each constant is the literal text of an XML element name, attribute name or attribute value,
	 * so changing a value changes which configuration files are understood.
	 */
	public static final String sessions = "sessions";
	public static final String session = "session";
	public static final String compiledScripts = "compiledScripts";
	public static final String triggers = "triggers";

	public static final String file = "file";
	public static final String stderr = "stderr";
	public static final String stdout = "stdout";
	public static final String logTarget = "logTarget";
	public static final String logFile = "logFile";
	public static final String compiledClassName = "compiledClassName";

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
	 * Time unit attribute values are single letters for hours, minutes and seconds.
	 */
	public static final String hoursUnit = "h";
	public static final String minutesUnit = "m";
	public static final String secondsUnit = "s";

	public static final String className = "className";
	public static final String methodName = "methodName";
	public static final String signature = "signature";

	public static final String addBookmark = "addBookmark";
	public static final String description = "description";
	public static final String useCustomColor = "useCustomColor";
	public static final String customColor = "customColor";
	public static final String dashed = "dashed";
	/**
	 * Has the same value as dashed, so both constants match the same attribute text.
	 */
	public static final String dashedStyle = "dashed";
	public static final String solid = "solid";
	public static final String none = "none";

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
	public static final String telemetry = "telemetry";
	public static final String thread = "thread";
	public static final String allocation = "allocation";
	public static final String cpu = "cpu";
	public static final String methodStats = "methodStats";
	public static final String complexity = "complexity";
	public static final String monitors = "monitors";

	public static final String saveSnapshot = "saveSnapshot";
	/**
	 * Same value as file; a snapshot's output file uses the same attribute name as other file
	 * settings.
	 */
	public static final String snapshotFile = "file";

	public static final String number = "number";
	public static final String runGc = "runGc";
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
	public static final String calculateRetainedSizes = "calculateRetainedSizes";

	public static final String triggerThreadDump = "triggerThreadDump";
	public static final String markHeap = "markHeap";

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
	public static final String scriptProbes = "scriptProbes";
	public static final String scriptProbe = "scriptProbe";
	public static final String action = "action";

	public static final String payloadCap = "payloadCap";
	public static final String perThreadEventCap = "perThreadEventCap";
	public static final String descriptorCap = "descriptorCap";
	public static final String hotspotPayloadCap = "hotspotPayloadCap";
	public static final String retainStackForHotspotConsolidation = "retainStackForHotspotConsolidation";

	public static final String java = "java";

	public static final String startProbeTracking = "startProbeTracking";
	public static final String stopProbeTracking = "stopProbeTracking";

	/**
	 * Same value as description, so telemetry entries and other elements share one attribute name.
	 */
	public static final String telemetryDescription = "description";
	public static final String value = "value";
	public static final String objectType = "objectType";
	public static final String valueType = "valueType";

	public static final String customTelemetries = "customTelemetries";
	/**
	 * Same value as telemetry: a custom telemetry entry uses the same tag text as the telemetry
	 * setting.
	 */
	public static final String customTelemetry = "telemetry";
	public static final String mbeanLine = "mbeanLine";
	public static final String scriptLine = "scriptLine";
	public static final String unit = "unit";
	public static final String scale = "scale";
	public static final String groupAveraged = "groupAveraged";
	public static final String stacked = "stacked";
	public static final String beanName = "beanName";
	public static final String attributePath = "attributePath";

	public static final String entry = "entry";

	public static final String splitMethods = "splitMethods";
	public static final String complexityMethods = "complexityMethods";

	public static final String annotateCustomPayloads = "annotateCustomPayloads";

	/**
	 * Required lookup: a missing child raises IOException, so this never returns null.
	 */
	public static XMLElement getChild(XMLElement parentElement, String childName) throws IOException {
		return findChild(parentElement, childName, true);
	}

	public static XMLElement findChild(XMLElement parentElement, String childName, boolean required)
			throws IOException {
		// Only direct children are searched, in document order, and the first exact,
		// case-sensitive name match wins; deeper descendants with the same name are not found.
		for (XMLElement child : (Vector<XMLElement>) parentElement.getChildren()) {
			if (child.getName().equals(childName))
				return child;
		}

		// With required false, absence yields null and callers must check for it.
		if (required) {
			throw new IOException("Could not find element " + childName + " in " + parentElement.getName());
		} else {
			return null;
		}
	}

	/**
	 * Built-in probe ids are negative and not contiguous: gaps such as -6 to -8 and -15 to -18
	 * have no case and fall to the exception, as do all positive ids. For example -19 gives
	 * "builtin.ExceptionProbe", while 5 throws RuntimeException.
	 */
	public static String probeClassName(int probeId) {
		switch (probeId) {
		case -1:
			return "builtin.JdbcProbe";
		case -2:
			return "builtin.JmsProbe";
		case -4:
			return "builtin.ServletProbe";
		case -3:
			return "builtin.JndiProbe";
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
		case -32:
			return "builtin.RmiProbe";
		case -33:
			return "builtin.WsProbe";
		case -35:
			return "builtin.MongoDbProbe";
		case -36:
			return "builtin.CassandraProbe";
		case -37:
			return "builtin.HbaseProbe";
		case -40:
			return "builtin.EmbeddedProbe";
		case -41:
			return "builtin.AllCustom";
		default:
			throw new RuntimeException("probe id " + probeId + " is unknown.");
		}
	}

	/**
	 * Only ten names produce a configuration object; other names, including some that
	 * probeClassName returns such as "builtin.JndiProbe" or "builtin.SocketProbe", yield null. A
	 * null className throws NullPointerException at the first equals call.
	 */
	public static Probe2 createProbe(String className) {
		Probe2 probe = null;
		if (className.equals("builtin.ServletProbe")) {
			probe = new RequestResolverConfig();
		} else if (className.equals("builtin.JdbcProbe")) {
			probe = new PreparedStatementConfig();
		} else if (className.equals("builtin.PersistenceProbe")) {
			probe = new JpaSettings();
		} else if (className.equals("builtin.MongoDbProbe")) {
			probe = new MongoProbeSettings();
		} else if (className.equals("builtin.JmsProbe")) {
			probe = new JmsProbeConfig();
		} else if (className.equals("builtin.FileProbe")) {
			probe = new FileProbeConfig();
		} else if (className.equals("builtin.RmiProbe")) {
			probe = new RmiProbeConfig();
		} else if (className.equals("builtin.TrackingInterceptor")) {
			probe = new TrackingSettings();
		} else if (className.equals("builtin.EmbeddedProbe")) {
			probe = new SplitConfig();
		} else if (className.equals("builtin.ExceptionProbe")) {
			probe = new ExceptionProbeConfig();
		}
		return probe;
	}

	/**
	 * Returns "" in three cases: the action element is missing, it is disabled, or it has no
	 * compiledClassName attribute.
	 */
	public static String getCompiledClassName(XMLElement parent, String actionName) {
		try {
			XMLElement action = ConfigElements.getChild(parent, actionName);
			// enabled defaults to true when the attribute is absent, so only an explicit false
			// disables the action.
			if (!action.getBooleanAttribute(ConfigElements.enabled, true))
				return "";
			return action.getStringAttribute(ConfigElements.compiledClassName, "");
		} catch (IOException e) {
			e.printStackTrace();
			return "";
		}
	}

	/**
	 * Any Throwable from deleteOnExit, such as a SecurityException, is swallowed, so the caller
	 * gets no signal that the file will not be removed.
	 */
	public static void deleteOnExit(File file) {
		try {
			file.deleteOnExit();
		} catch (Throwable ignore) {
		}
	}
}
