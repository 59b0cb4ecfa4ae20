/*
 * Holds the profiling settings this class adds to SessionConfig, writes them to XML and reads them
 * back, copies them to another session by category, and reports which kinds of change separate two
 * sessions. Scalar values go through writeAdvancedSettings and readSettings as tag, value and
 * default triples, while complexity methods, view filters and compiled scripts go in their own
 * child elements. getChangedCategories compares many inherited settings, script lists, telemetries
 * and builtin probe configs and collects ChangeKind values in an EnumSet. Whether CPU or
 * allocation recording is on is worked out from the recording profile that recordingProfileId
 * names.
 */
package com.zendeno.settings;

import com.zendeno.agent.config.ChangeKind;
import com.zendeno.b.a.signature.ScriptMethodList;
import com.zendeno.b.probe.ProbeConfig;
import com.zendeno.config.ComplexitySettings;
import com.zendeno.settings2.CompilationMode;
import com.zendeno.settings2.JavaVersion;
import com.zendeno.settings2.JdkMode;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings3.ProfileFilter;

import java.util.EnumSet;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jdom2.Element;

public class ProfileSettings extends SessionConfig {

	private static final String AUTO_UPDATE_ALLOCATION_VIEWS_TAG = "autoUpdateAllocationViews";
	private static final String JDK_NAME_TAG = "jdkName";
	private static final String JDK_ID_TAG = "jdkId";
	private static final String JDK_MODE_TAG = "jdkMode";
	private static final String COMPILATION_MODE_TAG = "compilationMode";
	private static final String COMPILATION_TARGET_TAG = "compilationTarget";
	private static final String RECORDING_PROFILE_ID_TAG = "recordingProfileId";
	private static final String MONITOR_BLOCKING_THRESHOLD_TAG = "monitorBlockingThreshold";
	private static final String MONITOR_WAITING_THRESHOLD_TAG = "monitorWaitingThreshold";
	private static final String CALL_TRACER_CAP_TAG = "callTracerCap";
	private static final String CALL_TRACER_RECORD_FILTERED_TAG = "callTracerRecordFiltered";

	/**
	 * Public, so other code can refer to these defaults; both are also what writeAdvancedSettings
	 * compares the current thresholds against.
	 */
	public static final int DEFAULT_BLOCKING_THRESHOLD = 1000;
	public static final int DEFAULT_WAITING_THRESHOLD = 100_000;
	private static final boolean DEFAULT_AUTO_UPDATE = false;
	private static final String DEFAULT_JDK_NAME = "";
	private static final String DEFAULT_JDK_ID = "";
	private static final JdkMode DEFAULT_JDK_MODE = JdkMode.DEFAULT;
	private static final CompilationMode DEFAULT_COMPILATION_MODE= CompilationMode.AUTO;
	/**
	 * The first constant in JavaVersion's declaration order, so reordering that enum changes this
	 * default.
	 */
	private static final JavaVersion DEFAULT_COMPILATION_TARGET = JavaVersion.values()[0];
	private static final String DEFAULT_RECORDING_PROFILE_ID = "";
	private static final int DEFAULT_CALL_TRACER_CAP = 100_000;
	private static final boolean DEFAULT_CALL_TRACER_RECORD_FILTERED = false;

	/**
	 * Every field starts at its DEFAULT_ constant, and the same constant is passed to the matching
	 * write call, so a new field needs a constant, a write call, a read call and a copy line in
	 * copyTo.
	 */
	private boolean autoUpdateAllocationViews = DEFAULT_AUTO_UPDATE;
	private String jdkName = DEFAULT_JDK_NAME;
	private String jdkId = DEFAULT_JDK_ID;
	private JdkMode jdkMode = DEFAULT_JDK_MODE;
	private CompilationMode compilationMode = DEFAULT_COMPILATION_MODE;
	private JavaVersion compilationTarget = DEFAULT_COMPILATION_TARGET;
	private String recordingProfileId = DEFAULT_RECORDING_PROFILE_ID;
	private int monitorBlockingThreshold = DEFAULT_BLOCKING_THRESHOLD;
	private int monitorWaitingThreshold = DEFAULT_WAITING_THRESHOLD;
	private int callTracerCap = DEFAULT_CALL_TRACER_CAP;
	private boolean callTracerRecordFiltered = DEFAULT_CALL_TRACER_RECORD_FILTERED;

	/**
	 * Stored as the text of a compiledScripts element; an empty string writes no element unless
	 * expanded mode is on.
	 */
	protected String compiledScripts = "";

	/**
	 * Read from and written to a child named "complexityMethods"; readComplexityMethods and
	 * writeSettings must keep that name the same.
	 */
	private ComplexitySettings complexityMethods = new ComplexitySettings();

	/**
	 * Copied with fresh lists in copyTo, so two sessions never share filter lists.
	 */
	private ViewFilters viewFilters = new ViewFilters();

	public boolean isAutoUpdateAllocationViews() {
		return autoUpdateAllocationViews;
	}

	public void setAutoUpdateAllocationViews(boolean autoUpdateAllocationViews) {
		this.autoUpdateAllocationViews = autoUpdateAllocationViews;
	}

	public String getJdkName() {
		return jdkName;
	}

	public String getJdkId() {
		return jdkId;
	}

	/**
	 * Name and id are always set together from the same JdkInfo; the id comes from its key.
	 */
	public void setJdkFrom(JdkInfo jdkInfo) {
		jdkName = jdkInfo.getName();
		jdkId = jdkInfo.getKey();
	}

	public JdkMode getJdkMode() {
		return jdkMode;
	}

	public void setJdkMode(JdkMode mode) {
		jdkMode = mode;
	}

	public CompilationMode getCompilationMode() {
		return compilationMode;
	}

	public void setCompilationMode(CompilationMode compilationMode) {
		this.compilationMode = compilationMode;
	}

	public JavaVersion getCompilationTarget() {
		return compilationTarget;
	}

	public void setCompilationTarget(JavaVersion compilationTarget) {
		this.compilationTarget = compilationTarget;
	}

	public String getRecordingProfileId() {
		return recordingProfileId;
	}

	public void setRecordingProfileId(String id) {
		this.recordingProfileId = id;
	}

	public boolean isCpuProfiling() {
		return isProfiled("cpu");
	}

	public boolean isAllocProfiling() {
		return isProfiled("alloc");
	}

	/**
	 * Looks up the recording profile named by recordingProfileId in the shared settings store each
	 * time it is called; if the lookup gives null the answer is false.
	 */
	public boolean isProfiled(String id) {
		return hasSetting(id, ConfigManager.getInstance().getSettingsStore().getRecordingProfile(recordingProfileId));
	}

	/**
	 * A null filter reports false for every id; otherwise the answer is whether the filter holds
	 * that action key.
	 */
	protected boolean hasSetting(String id, ProfileFilter profileFilter) {
		if (profileFilter == null) {
			return false;
		}
		return profileFilter.containsActionKey(id);
	}

	public ComplexitySettings getComplexityMethods() {
		return complexityMethods;
	}

	public int getMonitorBlockingThreshold() {
		return monitorBlockingThreshold;
	}

	public void setMonitorBlockingThreshold(int monitorBlockingThreshold) {
		this.monitorBlockingThreshold = monitorBlockingThreshold;
	}

	public int getMonitorWaitingThreshold() {
		return monitorWaitingThreshold;
	}

	public void setMonitorWaitingThreshold(int monitorWaitingThreshold) {
		this.monitorWaitingThreshold = monitorWaitingThreshold;
	}

	public int getCallTracerCap() {
		return callTracerCap;
	}

	public void setCallTracerCap(int callTracerCap) {
		this.callTracerCap = callTracerCap;
	}

	public boolean isCallTracerRecordFiltered() {
		return callTracerRecordFiltered;
	}

	public void setCallTracerRecordFiltered(boolean callTracerRecordFiltered) {
		this.callTracerRecordFiltered = callTracerRecordFiltered;
	}

	public ViewFilters getViewFilters() {
		return viewFilters;
	}

	/**
	 * Base settings are written first, then complexity methods, view filters and compiled scripts
	 * as child elements of the same element.
	 */
	@Override
	public void writeSettings(Element element) {
		super.writeSettings(element);

		complexityMethods.writeChild(element, "complexityMethods");
		viewFilters.writeXml(element);

		// The text is written only when there is some, or always in expanded mode; readSettings
		// leaves compiledScripts unchanged when the element is missing.
		if (!compiledScripts.isEmpty() || isExpandedMode()) {
			Element compiledScriptsElement = new Element("compiledScripts");
			compiledScriptsElement.setText(compiledScripts);
			element.addContent(compiledScriptsElement);
		}
	}

	/**
	 * Each scalar is passed together with its DEFAULT_ constant, so adding a field without a
	 * default here leaves its write inconsistent with its start value.
	 */
	@Override
	protected void writeAdvancedSettings(Element element) {
		super.writeAdvancedSettings(element);

		writeBooleanIfChanged(element, AUTO_UPDATE_ALLOCATION_VIEWS_TAG, autoUpdateAllocationViews, DEFAULT_AUTO_UPDATE);
		writeAttributeIfChanged(element, JDK_NAME_TAG, jdkName, DEFAULT_JDK_NAME);
		writeAttributeIfChanged(element, JDK_ID_TAG, jdkId, DEFAULT_JDK_ID);
		writeEnumIfChanged(element, JDK_MODE_TAG, jdkMode, DEFAULT_JDK_MODE);
		writeEnumIfChanged(element, COMPILATION_MODE_TAG, compilationMode, DEFAULT_COMPILATION_MODE);
		writeEnumIfChanged(element, COMPILATION_TARGET_TAG, compilationTarget, DEFAULT_COMPILATION_TARGET);
		writeAttributeIfChanged(element, RECORDING_PROFILE_ID_TAG, recordingProfileId, DEFAULT_RECORDING_PROFILE_ID);
		writeIntIfChanged(element, MONITOR_BLOCKING_THRESHOLD_TAG, monitorBlockingThreshold, DEFAULT_BLOCKING_THRESHOLD);
		writeIntIfChanged(element, MONITOR_WAITING_THRESHOLD_TAG, monitorWaitingThreshold, DEFAULT_WAITING_THRESHOLD);
		writeIntIfChanged(element, CALL_TRACER_CAP_TAG, callTracerCap, DEFAULT_CALL_TRACER_CAP);
		writeBooleanIfChanged(element, CALL_TRACER_RECORD_FILTERED_TAG, callTracerRecordFiltered, DEFAULT_CALL_TRACER_RECORD_FILTERED);
	}

	/**
	 * Each read passes the field's current value as its last argument, so a tag absent from the
	 * element has the current value to fall back on.
	 */
	@Override
	public void readSettings(Element element) {
		super.readSettings(element);

		autoUpdateAllocationViews = readBoolean(element, AUTO_UPDATE_ALLOCATION_VIEWS_TAG, autoUpdateAllocationViews);
		jdkName = readString(element, JDK_NAME_TAG, jdkName);
		jdkId = readString(element, JDK_ID_TAG, jdkId);
		// readEnum is cast back to the field's own enum type, so each call must name the tag of a
		// field of that type.
		jdkMode = (JdkMode)readEnum(element, JDK_MODE_TAG, jdkMode);
		compilationMode = (CompilationMode)readEnum(element, COMPILATION_MODE_TAG, compilationMode);
		compilationTarget = (JavaVersion)readEnum(element, COMPILATION_TARGET_TAG, compilationTarget);
		recordingProfileId = readString(element, RECORDING_PROFILE_ID_TAG, recordingProfileId);
		monitorBlockingThreshold = readInt(element, MONITOR_BLOCKING_THRESHOLD_TAG, monitorBlockingThreshold);
		monitorWaitingThreshold = readInt(element, MONITOR_WAITING_THRESHOLD_TAG, monitorWaitingThreshold);
		callTracerCap = readInt(element, CALL_TRACER_CAP_TAG, callTracerCap);
		callTracerRecordFiltered = readBoolean(element, CALL_TRACER_RECORD_FILTERED_TAG, callTracerRecordFiltered);

		// Complexity methods are read after the scalars and before the view filters and compiled
		// scripts, the same groups writeSettings writes.
		readComplexityMethods(element);

		viewFilters.readXml(element);

		Element compiledScriptsElement = element.getChild("compiledScripts");
		if (compiledScriptsElement != null) {
			compiledScripts = compiledScriptsElement.getText();
		}
	}

	/**
	 * A missing child leaves complexityMethods as it was instead of resetting it.
	 */
	private void readComplexityMethods(Element element) {
		Element complexityMethodsElement = element.getChild("complexityMethods");
		if (complexityMethodsElement != null) {
			complexityMethods.readSettings(complexityMethodsElement);
		}
	}

	/**
	 * Does nothing beyond the base copy unless the target is also a ProfileSettings; the two
	 * category checks are independent, so either group, both or neither may be copied.
	 */
	@Override
	public void copyTo(SessionConfig session, java.util.Set<SettingsCategory> categories) {
		super.copyTo(session, categories);

		if (session instanceof ProfileSettings ps) {
			if (SettingsCategory.hasUiView(categories)) {
				ps.setRecordingProfileId(recordingProfileId);
				ps.setCallTracerCap(callTracerCap);
				ps.autoUpdateAllocationViews = autoUpdateAllocationViews;
				ps.jdkName = jdkName;
				ps.jdkId = jdkId;
				ps.jdkMode = jdkMode;
				ps.compilationMode = compilationMode;
				ps.compilationTarget = compilationTarget;
				ps.recordingProfileId = recordingProfileId;
				ps.compiledScripts = compiledScripts;
				ps.monitorBlockingThreshold = monitorBlockingThreshold;
				ps.monitorWaitingThreshold = monitorWaitingThreshold;
				ps.callTracerCap = callTracerCap;
				ps.callTracerRecordFiltered = callTracerRecordFiltered;
				// ViewFilters.copyTo replaces the target's map with new list copies.
				viewFilters.copyTo(ps.viewFilters);
			}
			if (SettingsCategory.hasAgentView(categories)) {
				// Complexity methods are copied through copyXml, only for the agent view category.
				copyXml(complexityMethods, ps.complexityMethods);
			}
		}
	}

	/**
	 * Compares this session with profileSettings and returns the kinds of change between them; an
	 * empty set means none of the compared settings differ.
	 */
	public EnumSet<ChangeKind> getChangedCategories(ProfileSettings profileSettings) {
		EnumSet<ChangeKind> result = EnumSet.noneOf(ChangeKind.class);

		// True only when every term holds: each value is equal and accepts reports true for its
		// name. If any term fails, CORE is added below.
		boolean coreChange =
			isComponentDetection() == profileSettings.isComponentDetection() && accepts("componentDetectionEnabled") &&
			getTimeType() == profileSettings.getTimeType() && accepts("timeType") &&
			isDisableCPUProfiling() == profileSettings.isDisableCPUProfiling() && accepts("disableCPUProfiling") &&
			getAllocTreeRecordingType() == profileSettings.getAllocTreeRecordingType() && accepts("allocTreeRecordingType") &&
			isShowSystemThreads() == profileSettings.isShowSystemThreads() && accepts("showSystemThreads") &&
			isUtilConcurrentHandling() == profileSettings.isUtilConcurrentHandling() && accepts("showSystemThreads") &&
			isDisableMonitorContentions() == profileSettings.isDisableMonitorContentions() && accepts("disableMonitorContentions") &&
			getMethodCallRecordingType() == profileSettings.getMethodCallRecordingType() && accepts("methodCallRecordingType") &&
			isSamplingNoFilters() == profileSettings.isSamplingNoFilters() && accepts("samplingNoFilters") &&
			internalExcludes == profileSettings.internalExcludes && accepts("internalExcludes") &&
			isLineNumbers() == profileSettings.isLineNumbers() && accepts("lineNumbers") &&
			getSamplingFrequency() == profileSettings.getSamplingFrequency() && accepts("callStackSamplingMilliSecs") &&
			isChronoHeap() == profileSettings.isChronoHeap() && accepts("chronoHeap") &&
			isAllUrls() == profileSettings.isAllUrls() && accepts("allUrls") &&
			getPayloadCap() == profileSettings.getPayloadCap() && accepts("payloadCap") &&
			getPerThreadEventCap() == profileSettings.getPerThreadEventCap() && accepts("eventCap") &&
			getDescriptorCap() == profileSettings.getDescriptorCap() && accepts("descriptorCap") &&
			getHotspotPayloadCap() == profileSettings.getHotspotPayloadCap() && accepts("hotspotPayloadCap") &&
			isRetainStackForHotspotConsolidation() == profileSettings.isRetainStackForHotspotConsolidation() && accepts("retainStackForHotspotConsolidation") &&
			getSplittingCap() == profileSettings.getSplittingCap() && accepts("splittingCap") &&
			getExceptionalCap() == profileSettings.getExceptionalCap() && accepts("exceptionalCap") &&
			getExceptionalTimeType() == profileSettings.getExceptionalTimeType() && accepts("exceptionalTimeType") &&
			getAutoTuneMinPerMille() == profileSettings.getAutoTuneMinPerMille() && accepts("autoTuneMinPerMille") &&
			getAutoTuneMaxAverage() == profileSettings.getAutoTuneMaxAverage() && accepts("autoTuneMaxAverage") &&
			isAsyncThreadResolution() == profileSettings.isAsyncThreadResolution() && accepts("asyncThreadResolution") &&
			isAsyncNativeSampling() == profileSettings.isAsyncNativeSampling() && accepts("asyncNativeSampling") &&
			getAsyncBufferPercentage() == profileSettings.getAsyncBufferPercentage() && accepts("asyncBufferPercentage") &&
			isSamplingPayloadCallStacks() == profileSettings.isSamplingPayloadCallStacks() && accepts("samplingPayloadCallStacks") &&
			isInstrumentNativeMethods() == profileSettings.isInstrumentNativeMethods() && accepts("instrumentNativeMethods") &&
			isAutoTuneInstrumentation() == profileSettings.isAutoTuneInstrumentation() && accepts("autoTuneInstrumentation") &&
			isAnnotateCustomPayloads() == profileSettings.isAnnotateCustomPayloads() && accepts("annotateCustomPayloads") &&
			getFiltersConfig().getFilters().equals(profileSettings.getFiltersConfig().getFilters()) && accepts("filtersConfig") &&
			getExceptionalMethods().getMethods().equals(profileSettings.getExceptionalMethods().getMethods()) && accepts("exceptionalMethodsConfig") &&
			getIgnoredMethods().getMethods().equals(profileSettings.getIgnoredMethods().getMethods()) && accepts("ignoredMethodsConfig");

		if (!coreChange) {
			result.add(ChangeKind.CORE);
		}

		// Allocation frequency has its own kind and does not raise CORE.
		if (getAllocationFrequency() != profileSettings.getAllocationFrequency()) {
			result.add(ChangeKind.ALLOC_FREQUENCY);
		}

		// Split method lists report their differences under CORE, complexity methods under
		// COMPLEXITY_METHODS; the EnumSet keeps each kind once however often it is added.
		result.addAll(ScriptMethodList.compareScriptLists(ChangeKind.CORE, getSplitMethods(), profileSettings.getSplitMethods()));
		result.addAll(ScriptMethodList.compareScriptLists(ChangeKind.COMPLEXITY_METHODS, getComplexityMethods(), profileSettings.getComplexityMethods()));
		result.addAll(getCustomTelemetries().getChangedTypes(profileSettings.getCustomTelemetries()));

		// Takes the union of the keys starting with "builtin." from both sessions, so a probe
		// present on only one side is still compared.
		Set<String> builtinProbes = Stream.concat(getProbeConfigs().keySet().stream(), profileSettings.getProbeConfigs().keySet().stream())
				.filter(key -> key.startsWith("builtin.")).collect(Collectors.toSet());
		for (String probeType : builtinProbes) {
			// A side missing the probe is compared as a new ProbeConfig built from the key: if
			// only this session has "builtin.a", the other side becomes new
			// ProbeConfig("builtin.a").
			ProbeConfig lhs = getBuiltinOrDefault(probeType, getProbeConfigs().get(probeType));
			ProbeConfig rhs = getBuiltinOrDefault(probeType, profileSettings.getProbeConfigs().get(probeType));
			result.addAll(ProbeConfig.diff(lhs, rhs));
		}

		return result;
	}

	/**
	 * The default is built only when config is null; description receives the probe key.
	 */
	private ProbeConfig getBuiltinOrDefault(String description, ProbeConfig config) {
		return Objects.requireNonNullElseGet(config, () -> new ProbeConfig(description));
	}
}
