package com.zendeno.model;

import com.zendeno.core.comm.command.AllocTreeCollection;
import com.zendeno.core.comm.command.RecordingType;
import com.zendeno.filter.FilterRootConfig;
import com.zendeno.interception.hook.MethodSelection;
import com.zendeno.launch.JavaVersion;
import com.zendeno.launch.SessionKind;
import com.zendeno.launch.SyncMode;
import com.zendeno.launch.TargetVersionMode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * Settings of one profiling session: how it is started or attached, what it records from the
 * start and how the recorded data is limited. The main window, the session panels and the IDE
 * link read and fill it.
 */
public class FilterSettings extends ConfigNode {
	private static final int DEFAULT_PORT = 8849;
	private static final int DEFAULT_SAMPLING_FREQUENCY = 5;
	private static final int DEFAULT_PAYLOAD_COUNT = 50;
	private static final int DEFAULT_EVENT_COUNT = 20000;
	private static final int DEFAULT_TIMEOUT = 10;

	private String name = "";
	private SessionKind sessionKind = SessionKind.UNKNOWN;

	// session start: launched application
	private String mainClass = "";
	private String arguments = "";
	private String vmArguments = "";
	private String workingDirectory = "";
	private boolean useStartupDirectory = true;
	private String javaHome;
	private List<String> classPaths = new ArrayList<String>();
	private List<String> sourcePaths = new ArrayList<String>();
	private List<String> libraryPaths = new ArrayList<String>();
	private List<String> entries = new ArrayList<String>();
	private boolean openBrowser;
	private String browserUrl = "";

	// session start: attach to a running JVM
	private String host = "localhost";
	private int port = DEFAULT_PORT;
	private int timeout = DEFAULT_TIMEOUT;
	private boolean startEnabled;
	private String startCommand = "";
	private boolean stopEnabled;
	private String stopCommand = "";
	private final SyncMode syncMode = SyncMode.MANUAL;
	private final String syncCommand = "";
	private final String sessionDir = "";

	// compilation of scripts
	private TargetVersionMode targetVersionMode;
	private JavaVersion javaVersion;

	// method call recording
	private boolean recordingDisabled;
	private RecordingType instrumentationType = RecordingType.SAMPLING;
	private int samplingFrequency = DEFAULT_SAMPLING_FREQUENCY;
	private boolean disableFilters;
	private boolean recordLineNumbers;
	private Set<Integer> flags = new HashSet<Integer>();
	private boolean contentionRecording = true;

	// filters
	private FilterRootConfig filterList = new FilterRootConfig();
	private MethodSelection exceptionalMethods = new MethodSelection();
	private MethodSelection ignoreSettings = new MethodSelection();

	// memory recording
	private AllocTreeCollection allocStrategy;
	private boolean allocationTimes;

	// probes
	private int payloadCount = DEFAULT_PAYLOAD_COUNT;
	private int eventCount = DEFAULT_EVENT_COUNT;
	private boolean exactStacks;
	private boolean payloadsWithoutStack;
	private boolean detectJee = true;
	private boolean requestUrls;

	// startup
	private boolean recordCpuOnStartup;
	private boolean recordAllocOnStartup;
	private boolean triggersOnStartup = true;
	private boolean recordArrayAllocations;
	private String templateId = "";
	private boolean firstStart = true;

	/**
	 * Sets up a new session: it gets an id; the other fields keep the defaults above.
	 */
	public void initialize() {
		if (getId() == null) {
			setId(Long.toString(System.currentTimeMillis()));
		}
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public SessionKind getSessionKind() {
		return sessionKind;
	}

	public void setSessionKind(SessionKind sessionKind) {
		this.sessionKind = sessionKind;
	}

	public String getMainClass() {
		return mainClass;
	}

	public void setMainClass(String mainClass) {
		this.mainClass = mainClass;
	}

	public String getArguments() {
		return arguments;
	}

	public void setArguments(String arguments) {
		this.arguments = arguments;
	}

	public String getVmArguments() {
		return vmArguments;
	}

	public void setVmArguments(String vmArguments) {
		this.vmArguments = vmArguments;
	}

	public String getWorkingDirectory() {
		return workingDirectory;
	}

	public void setWorkingDirectory(String workingDirectory) {
		this.workingDirectory = workingDirectory;
	}

	/**
	 * Whether the launched application starts in the profiler's own start directory instead of
	 * the configured working directory.
	 */
	public boolean isUseStartupDirectory() {
		return useStartupDirectory;
	}

	public void setUseStartupDirectory(boolean useStartupDirectory) {
		this.useStartupDirectory = useStartupDirectory;
	}

	public String getJavaHome() {
		return javaHome;
	}

	public void setJavaHome(String javaHome) {
		this.javaHome = javaHome;
	}

	public List<String> getClassPaths() {
		return classPaths;
	}

	public void setClassPaths(List<String> classPaths) {
		this.classPaths = classPaths;
	}

	public List<String> getSourcePaths() {
		return sourcePaths;
	}

	public void setSourcePaths(List<String> sourcePaths) {
		this.sourcePaths = sourcePaths;
	}

	/**
	 * Native library paths; callers add to the returned list.
	 */
	public List<String> getLibraryPaths() {
		return libraryPaths;
	}

	public List<String> getEntries() {
		return entries;
	}

	public void setEntries(List<String> entries) {
		this.entries = entries;
	}

	public boolean isOpenBrowser() {
		return openBrowser;
	}

	public void setOpenBrowser(boolean openBrowser) {
		this.openBrowser = openBrowser;
	}

	public String getBrowserUrl() {
		return browserUrl;
	}

	public void setBrowserUrl(String browserUrl) {
		this.browserUrl = browserUrl;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * Seconds to wait for the profiled JVM when attaching.
	 */
	public int getTimeout() {
		return timeout;
	}

	public void setTimeout(int timeout) {
		this.timeout = timeout;
	}

	public boolean isStartEnabled() {
		return startEnabled;
	}

	public void setStartEnabled(boolean startEnabled) {
		this.startEnabled = startEnabled;
	}

	public String getStartCommand() {
		return startCommand;
	}

	public void setStartCommand(String startCommand) {
		this.startCommand = startCommand;
	}

	public boolean isStopEnabled() {
		return stopEnabled;
	}

	public void setStopEnabled(boolean stopEnabled) {
		this.stopEnabled = stopEnabled;
	}

	public String getStopCommand() {
		return stopCommand;
	}

	public void setStopCommand(String stopCommand) {
		this.stopCommand = stopCommand;
	}

	/**
	 * How the config file is brought to a remote JVM before attaching.
	 */
	public SyncMode getSyncMode() {
		return syncMode;
	}

	public String getSyncCommand() {
		return syncCommand;
	}

	/**
	 * Directory the config file is copied to for a remote session.
	 */
	public String getSessionDir() {
		return sessionDir;
	}

	public void setTargetVersionMode(TargetVersionMode targetVersionMode) {
		this.targetVersionMode = targetVersionMode;
	}

	public void setJavaVersion(JavaVersion javaVersion) {
		this.javaVersion = javaVersion;
	}

	public boolean isRecordingDisabled() {
		return recordingDisabled;
	}

	public void setRecordingDisabled(boolean recordingDisabled) {
		this.recordingDisabled = recordingDisabled;
	}

	public RecordingType getInstrumentationType() {
		return instrumentationType;
	}

	public void setInstrumentationType(RecordingType instrumentationType) {
		this.instrumentationType = instrumentationType;
	}

	public int getSamplingFrequency() {
		return samplingFrequency;
	}

	public void setSamplingFrequency(int samplingFrequency) {
		this.samplingFrequency = samplingFrequency;
	}

	public boolean isDisableFilters() {
		return disableFilters;
	}

	public void setDisableFilters(boolean disableFilters) {
		this.disableFilters = disableFilters;
	}

	public boolean isRecordLineNumbers() {
		return recordLineNumbers;
	}

	public void setRecordLineNumbers(boolean recordLineNumbers) {
		this.recordLineNumbers = recordLineNumbers;
	}

	/**
	 * Recording flags by code (the agent's option codes, request tracking is -9).
	 */
	public boolean isFlagSet(int flag) {
		return flags.contains(flag);
	}

	public void setFlag(int flag, boolean set) {
		if (set) {
			flags.add(flag);
		} else {
			flags.remove(flag);
		}
	}

	/**
	 * The class filters of the session; callers add to its list.
	 */
	public FilterRootConfig getFilterList() {
		return filterList;
	}

	/**
	 * Methods that are recorded separately for each call.
	 */
	public MethodSelection getExceptionalMethods() {
		return exceptionalMethods;
	}

	public void clearExceptionalMethods() {
		exceptionalMethods.getMethods().clear();
	}

	/**
	 * Methods left out of the call tree; callers add to its list.
	 */
	public MethodSelection getIgnoreSettings() {
		return ignoreSettings;
	}

	public boolean isContentionRecordingDisabled() {
		return !contentionRecording;
	}

	public void setContentionRecording(boolean contentionRecording) {
		this.contentionRecording = contentionRecording;
	}

	public AllocTreeCollection getAllocStrategy() {
		return allocStrategy;
	}

	public void setAllocStrategy(AllocTreeCollection allocStrategy) {
		this.allocStrategy = allocStrategy;
	}

	public boolean isAllocationTimes() {
		return allocationTimes;
	}

	public void setAllocationTimes(boolean allocationTimes) {
		this.allocationTimes = allocationTimes;
	}

	/**
	 * Most payloads kept per probe.
	 */
	public int getPayloadCount() {
		return payloadCount;
	}

	public void setPayloadCount(int payloadCount) {
		this.payloadCount = payloadCount;
	}

	/**
	 * Most events kept per probe.
	 */
	public int getEventCount() {
		return eventCount;
	}

	public void setEventCount(int eventCount) {
		this.eventCount = eventCount;
	}

	public boolean isExactStacks() {
		return exactStacks;
	}

	public void setExactStacks(boolean exactStacks) {
		this.exactStacks = exactStacks;
	}

	public boolean isPayloadsWithoutStack() {
		return payloadsWithoutStack;
	}

	public void setPayloadsWithoutStack(boolean payloadsWithoutStack) {
		this.payloadsWithoutStack = payloadsWithoutStack;
	}

	public boolean isDetectJee() {
		return detectJee;
	}

	public void setDetectJee(boolean detectJee) {
		this.detectJee = detectJee;
	}

	public boolean isRequestUrls() {
		return requestUrls;
	}

	public void setRequestUrls(boolean requestUrls) {
		this.requestUrls = requestUrls;
	}

	public boolean isRecordCpuOnStartup() {
		return recordCpuOnStartup;
	}

	public void setRecordCpuOnStartup(boolean recordCpuOnStartup) {
		this.recordCpuOnStartup = recordCpuOnStartup;
	}

	public boolean isRecordAllocOnStartup() {
		return recordAllocOnStartup;
	}

	public void setRecordAllocOnStartup(boolean recordAllocOnStartup) {
		this.recordAllocOnStartup = recordAllocOnStartup;
	}

	public boolean isTriggersOnStartup() {
		return triggersOnStartup;
	}

	public void setTriggersOnStartup(boolean triggersOnStartup) {
		this.triggersOnStartup = triggersOnStartup;
	}

	public void setRecordArrayAllocations(boolean recordArrayAllocations) {
		this.recordArrayAllocations = recordArrayAllocations;
	}

	/**
	 * The profiling template the session was set up from, "" for none.
	 */
	public String getTemplateId() {
		return templateId;
	}

	public void setTemplateId(String templateId) {
		this.templateId = templateId;
	}

	/**
	 * True until the session has been started once with a chosen template.
	 */
	public boolean isFirstStart() {
		return firstStart;
	}

	public void setFirstStart(boolean firstStart) {
		this.firstStart = firstStart;
	}

	/**
	 * Tells the listeners that edited values were applied.
	 */
	public void commit() {
		firePropertyChange("settings", null, this);
	}

	@Override
	public String toString() {
		return name;
	}
}
