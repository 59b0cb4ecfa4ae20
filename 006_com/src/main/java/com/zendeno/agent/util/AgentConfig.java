/*
 * Holds string constants that name configuration elements, attributes and values, plus static
 * helpers that read that configuration and map probe identifiers. getChildElement finds a named
 * child of an XMLElement and either throws or returns null when it is absent. getCompiledClassName
 * builds on it to read one attribute of a child, turning every failure into an empty string.
 * probeNameForId turns a numeric probe id into a builtin probe name, and any name it returns is a
 * valid input for createProbe, though only some names yield an object. Only static members are
 * shown, so the abstract class is used without instances.
 */
package com.zendeno.agent.util;

import com.zendeno.agent.probe.Probe2;
import com.zendeno.agent.probe.hibernate.JpaSettings;
import com.zendeno.agent.probe.hooks.JmsProbeConfig;
import com.zendeno.agent.probe.hooks.MongoProbeSettings;
import com.zendeno.agent.probe.hooks.PreparedStatementConfig;
import com.zendeno.agent.probe.hooks.RmiSettings;
import com.zendeno.agent.probe.hooks.ServletProbeConfig;
import com.zendeno.agent.probe.hooks.TrackingSettings;
import com.zendeno.agent.triggers.nanoxml.XMLElement;

import java.io.File;
import java.io.IOException;
import java.util.Vector;

public abstract class AgentConfig {

	/**
	 * The constants below are plain strings, and getChildElement matches element names against
	 * them with equals, so spelling and case must agree exactly with the configuration text.
	 */
	public static final String sessionsElement = "sessions";
	public static final String sessionElement = "session";

	public static final String triggersElement = "triggers";
	/**
	 * Several constants share one string: fileAttr and fileNode are both "file", classNameAttr and
	 * classNameElement are both "className", and dashedStyle and dashedValue are both "dashed", so
	 * either name finds the same node or value.
	 */
	public static final String fileAttr = "file";
	public static final String stderrElement = "stderr";
	public static final String stdoutElement = "stdout";
	public static final String logTargetAttr = "logTarget";
	public static final String logFileAttr = "logFile";
	/**
	 * getCompiledClassName reads this attribute with an empty-string default.
	 */
	public static final String compiledClassNameAttr = "compiledClassName";
	/**
	 * getCompiledClassName reads this with a default of true, so an element without the attribute
	 * counts as enabled.
	 */
	public static final String enabledAttr = "enabled";
	public static final String actionsElement = "actions";
	public static final String useGroupIdAttr = "useGroupId";
	public static final String groupIdAttr = "groupId";
	public static final String cpuThresholdAttr = "cpuThreshold";
	public static final String heapThresholdAttr = "heapThreshold";
	public static final String methodInvocationElement = "methodInvocation";
	public static final String ignoreRecursiveCallsAttr = "ignoreRecursiveCalls";
	public static final String methodsElement = "methods";
	public static final String methodElement = "method";
	public static final String oomElement = "oom";
	public static final String jvmStartElement = "jvmStart";
	public static final String jvmStopElement = "jvmStop";
	public static final String thresholdAttr = "threshold";
	public static final String minimumTimeAttr = "minimumTime";
	public static final String minimumTimeUnitAttr = "minimumTimeUnit";
	public static final String useBelowTimeAttr = "useBelowTime";
	public static final String minimumBelowTimeAttr = "minimumBelowTime";
	public static final String minimumBelowTimeUnitAttr = "minimumBelowTimeUnit";
	public static final String inhibitDuplicateTimeAttr = "inhibitDuplicateTime";
	public static final String inhibitDuplicateTimeUnitAttr = "inhibitDuplicateTimeUnit";
	public static final String timerElement = "timer";
	public static final String offsetTimeAttr = "offsetTime";
	public static final String offsetTimeUnitAttr = "offsetTimeUnit";
	public static final String intervalTimeAttr = "intervalTime";
	public static final String intervalTimeUnitAttr = "intervalTimeUnit";
	public static final String typeAttr = "type";
	public static final String nameAttr = "name";
	public static final String countAttr = "count";
	public static final String limitedValue = "limited";
	public static final String unlimitedValue = "unlimited";
	public static final String hoursUnit = "h";
	public static final String minutesUnit = "m";
	public static final String secondsUnit = "s";
	public static final String classNameAttr = "className";
	public static final String methodNameAttr = "methodName";
	public static final String signatureAttr = "signature";
	public static final String addBookmarkElement = "addBookmark";
	public static final String descriptionElement = "description";
	public static final String useCustomColorAttr = "useCustomColor";
	public static final String customColorAttr = "customColor";
	public static final String dashedStyle = "dashed";
	public static final String dashedValue = "dashed";
	public static final String solidStyle = "solid";
	public static final String noneValue = "none";
	public static final String hprofHeapdumpElement = "hprofHeapdump";
	public static final String invokeInterceptorElement = "invokeInterceptor";
	public static final String classNameElement = "className";
	public static final String overrideThreadStatusAttr = "overrideThreadStatus";
	public static final String threadStatusAttr = "threadStatus";
	public static final String printMessageElement = "printMessage";
	public static final String messageAttr = "message";
	public static final String runScriptElement = "runScript";
	public static final String scriptAttr = "script";
	public static final String printMethodInvocationElement = "printMethodInvocation";
	public static final String printStackTraceElement = "printStackTrace";
	public static final String runInterceptorScriptElement = "runInterceptorScript";
	public static final String enterScriptElement = "enterScript";
	public static final String exitScriptElement = "exitScript";
	public static final String exceptionScriptElement = "exceptionScript";
	public static final String metaDataScriptElement = "metaDataScript";
	public static final String telemetryDataScriptElement = "telemetryDataScript";
	public static final String startRecordingElement = "startRecording";
	public static final String resetDataElement = "resetData";
	public static final String stopRecordingElement = "stopRecording";
	public static final String telemetryElement = "telemetry";
	public static final String threadElement = "thread";
	public static final String allocationElement = "allocation";
	public static final String cpuElement = "cpu";
	public static final String methodStatsElement = "methodStats";
	public static final String monitorsElement = "monitors";
	public static final String saveSnapshotElement = "saveSnapshot";
	public static final String fileNode = "file";
	public static final String numberAttr = "number";
	public static final String sleepElement = "sleep";
	public static final String timeAttr = "time";
	public static final String timeUnitAttr = "timeUnit";
	public static final String triggerHeapdumpElement = "triggerHeapdump";
	public static final String fullGcElement = "fullGc";
	public static final String onlyRecordedObjectsElement = "onlyRecordedObjects";
	public static final String recordPrimitiveDataElement = "recordPrimitiveData";
	public static final String calculateRetainedSizesElement = "calculateRetainedSizes";
	public static final String triggerThreadDumpElement = "triggerThreadDump";
	public static final String waitForFinishElement = "waitForFinish";
	public static final String descriptionTypeElement = "descriptionType";
	public static final String manualDescriptionElement = "manualDescription";
	public static final String startCallTracerElement = "startCallTracer";
	public static final String capAttr = "cap";
	public static final String recordFilteredElement = "recordFiltered";
	public static final String stopCallTracerElement = "stopCallTracer";
	public static final String startMonitorRecordingElement = "startMonitorRecording";
	public static final String blockingThresholdElement = "blockingThreshold";
	public static final String waitingThresholdElement = "waitingThreshold";
	public static final String stopMonitorRecordingElement = "stopMonitorRecording";
	public static final String startProbeRecordingElement = "startProbeRecording";
	public static final String eventsElement = "events";
	public static final String annotatePayloadsElement = "annotatePayloads";
	public static final String stopProbeRecordingElement = "stopProbeRecording";
	public static final String probesElement = "probes";
	public static final String probeElement = "probe";
	public static final String customProbesElement = "customProbes";
	public static final String customProbeElement = "customProbe";
	public static final String methodGroupElement = "methodGroup";
	public static final String actionElement = "action";
	public static final String payloadCapAttr = "payloadCap";
	public static final String perThreadEventCapAttr = "perThreadEventCap";
	public static final String javaValue = "java";
	public static final String startProbeTrackingElement = "startProbeTracking";
	public static final String stopProbeTrackingElement = "stopProbeTracking";
	
	public static final String descriptionAttr = "description";
	public static final String valueAttr = "value";
	public static final String objectTypeAttr = "objectType";
	public static final String valueTypeAttr = "valueType";

	/**
	 * Passes warn=true, so a missing child raises IOException instead of returning null; callers
	 * that accept absence must use the three-argument form.
	 */
	public static XMLElement getChildElement(XMLElement el, String childElementName) throws IOException {
		return getChildElement(el, childElementName, true);
	}

	/**
	 * Scans only the direct children in document order and returns the first whose name equals
	 * childElementName, so later duplicates are never seen and grandchildren are not searched.
	 * With warn set, absence throws an IOException naming both the wanted child and the parent;
	 * with warn clear it returns null, which the caller must check.
	 */
	public static XMLElement getChildElement(XMLElement el, String childElementName, boolean warn) throws IOException {
		Vector children = el.getChildren();
		for (int i = 0; i < children.size(); i++) {
			// The vector is untyped, so each entry is cast, and an entry that is not an XMLElement
			// would fail here with ClassCastException.
			XMLElement child = (XMLElement) children.get(i);
			if (child.getName().equals(childElementName))
				return child;
		}
		if (warn)
			throw new IOException("Could not find element " + childElementName + " in " + el.getName());
		return null;
	}

	/**
	 * The ids have gaps (-6 to -8, -15 to -31 and -34 have no case), and any id without a case,
	 * including every non-negative one, throws RuntimeException instead of returning null.
	 * Example: -1 gives builtin.JdbcProbe, while -34 throws.
	 */
	public static String probeNameForId(int probeId) {
		switch (probeId) {
		case -14:
			return "builtin.PersistenceProbe";
		case -13:
			return "builtin.PojoProbe";
		case -36:
			return "builtin.CassandraProbe";
		case -37:
			return "builtin.HbaseProbe";
		case -35:
			return "builtin.MongoDbProbe";
		case -10:
			return "builtin.FileProbe";
		case -11:
			return "builtin.SocketProbe";
		case -1:
			return "builtin.JdbcProbe";
		case -2:
			return "builtin.JmsProbe";
		case -3:
			return "builtin.JndiProbe";
		case -32:
			return "builtin.RmiProbe";
		case -12:
			return "builtin.ProcessProbe";
		case -4:
			return "builtin.ServletProbe";
		case -33:
			return "builtin.WsProbe";
		case -5:
			return "builtin.ClassLoaderProbe";
		case -9:
			return "builtin.TrackingInterceptor";
		default:
			throw new RuntimeException("probe id " + probeId + " is unknown.");
		}
	}

	/**
	 * Returns a fresh settings object for seven builtin names and null for every other string,
	 * including names probeNameForId can return, such as builtin.FileProbe, so callers must
	 * null-check. Matching is exact and case-sensitive, and probeClass must be non-null because
	 * equals is called on it.
	 */
	public static Probe2 createProbe(String probeClass) {
		Probe2 probe = null;
		if (probeClass.equals("builtin.ServletProbe")) {
			probe = new ServletProbeConfig();
		} else if (probeClass.equals("builtin.JdbcProbe")) {
			probe = new PreparedStatementConfig();
		} else if (probeClass.equals("builtin.PersistenceProbe")) {
			probe = new JpaSettings();
		} else if (probeClass.equals("builtin.MongoDbProbe")) {
			probe = new MongoProbeSettings();
		} else if (probeClass.equals("builtin.JmsProbe")) {
			probe = new JmsProbeConfig();
		} else if (probeClass.equals("builtin.RmiProbe")) { 
			probe = new RmiSettings();
		} else if (probeClass.equals("builtin.TrackingInterceptor")) { 
			probe = new TrackingSettings();
		}
		return probe;
	}

	/**
	 * Returns an empty string in three cases: the child is missing (the IOException is printed and
	 * swallowed), its enabled attribute is false, or compiledClassName is absent. Example: <x
	 * enabled="false" compiledClassName="A"/> yields "", while <x compiledClassName="A"/> yields
	 * "A" because enabled defaults to true. Callers cannot tell a disabled element from a missing
	 * one.
	 */
	public static String getCompiledClassName(XMLElement el, String elementName)  {
		try {
			XMLElement childElement = getChildElement(el, elementName);
			if(!childElement.getBooleanAttribute(enabledAttr, true))
				return "";
			return childElement.getStringAttribute(compiledClassNameAttr, "");
		} catch (IOException e) {
			e.printStackTrace();
		}
		return "";
	}
	
	/**
	 * Any Throwable is swallowed, including a SecurityException, an Error, or the
	 * NullPointerException from a null argument, so scheduling the deletion never propagates a
	 * failure.
	 */
	public static void deleteOnExitQuietly(File tmpFile) {
		try {
			tmpFile.deleteOnExit();
		} catch (Throwable e) {
			// failure to schedule the deletion is ignored
		}
	}
}
