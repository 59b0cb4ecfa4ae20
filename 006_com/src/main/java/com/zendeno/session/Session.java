/*
 * Holds every setting of one profiling session: connection, launch commands, console, config sync,
 * class, source and library paths, and recording depth and filters. writeTo and readFrom store
 * these as attributes and child elements of one XML element, each running the ProfileConfig
 * version first. readFrom refills the three path lists in place and then appends the global agent
 * path entries when they apply to this session. createCallable runs triggers, custom probes and
 * probe scripts into a compile context over a per-session classes folder beside the config file,
 * and returns either a SessionLauncher that finishes the compile or null. Changing the JVM
 * configuration, compilation target or compilation mode deletes that classes folder first.
 */
package com.zendeno.session;

import com.welneria.framework.classbrowser.PathSource;
import com.welneria.framework.classbrowser.CompositeClassSource;
import com.welneria.framework.classbrowser.DirectoryClassSource;
import com.welneria.framework.classbrowser.JarClassSource;
import com.welneria.framework.io.FileUtils;
import com.welneria.framework.platform.Labeled;
import com.welneria.scripting.ScriptException;
import com.welneria.editor.settings.EnumSetting;
import com.google.common.collect.Lists;
import com.zendeno.core.comm.command.SnapshotFilesMessage;
import com.zendeno.core.comm.command.ProbeEntry;
import com.zendeno.core.comm.command.SettingsRequest;
import com.zendeno.script.CompileContext;
import com.zendeno.script.ScriptCompiler;
import com.zendeno.a.option.AttachMode;
import com.zendeno.a.option.JdkMode;
import com.zendeno.a.option.JdkSource;
import com.zendeno.a.option.JdkVersion;
import com.zendeno.a.option.SessionType;
import com.zendeno.a.option.SyncMode;
import com.zendeno.probe.config.ProbeConfig;
import com.zendeno.settings.FeatureSet;
import com.zendeno.settings.JdkConfig;
import com.zendeno.export.JreInstall;
import com.zendeno.export.AgentSettings;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.jdom2.Element;

public class Session extends ProfileConfig implements EnumSetting, ClassPathProvider {
    /**
     * Same value as the timeout field's initial 20; that field does not refer to this constant.
     */
    public static final int DEFAULT_TIMEOUT = 20;
    /**
     * Keys of the stored XML. writeTo and readFrom must use the same key for each setting, or
     * saved values are not read back.
     */
    private static final String APPLET_URL_ATTR = "appletURL";
    private static final String ARGUMENTS_ATTR = "arguments";
    private static final String BROWSER_URL_ATTR = "browserUrl";
    /**
     * Not an XML key: getClassesDir uses it as the name of the folder that holds every session's
     * compiled scripts.
     */
    private static final String CLASSES_DIR_ATTR = "classes";
    private static final String CLASS_PATH_ATTR = "classPath";
    private static final String CLASS_PATH_ENTRY_ATTR = "classPathEntry";
    private static final String CONFIG_SYNC_COMMAND_ATTR = "configSyncCommand";
    private static final String CONFIG_SYNC_COPY_TARGET_ATTR = "configSyncCopyTarget";
    private static final String CONFIG_SYNC_MODE_ATTR = "configSyncMode";
    private static final String CONSOLE_BUFFER_SIZE_ATTR = "consoleBufferSize";
    private static final String CONSOLE_SIZE_HEIGHT_ATTR = "consoleSizeHeight";
    private static final String CONSOLE_SIZE_WIDTH_ATTR = "consoleSizeWidth";
    private static final String DEPTH_ATTR = "depth";
    private static final String DESCRIPTION_ATTR = "description";
    private static final String HIDDEN_ATTR = "hidden";
    private static final String HOST_ATTR = "host";
    private static final String IS_EXECUTE_START_COMMAND_ATTR = "isExecuteStartCommand";
    private static final String IS_EXECUTE_STOP_COMMAND_ATTR = "isExecuteStopCommand";
    private static final String IS_STARTUP_WORKING_DIRECTORY_ATTR = "isStartupWorkingDirectory";
    private static final String JNLP_URL_ATTR = "jnlpURL";
    private static final String JVM_CONFIGURATION_ID_ATTR = "jvmConfigurationId";
    private static final String JWS_DIR_ATTR = "jwsDir";
    private static final String LIBRARY_PATH_ATTR = "libraryPath";
    private static final String LIBRARY_PATH_ENTRY_ATTR = "libraryPathEntry";
    private static final String MAIN_CLASS_ATTR = "mainClass";
    private static final String NATIVE_CONSOLE_ATTR = "nativeConsole";
    private static final String NEXT_SCRIPT_ID_ATTR = "nextScriptId";
    private static final String OPEN_BROWSER_ATTR = "openBrowser";
    private static final String PORT_ATTR = "port";
    private static final String RECORDING_TIMEOUT_ATTR = "recordingTimeout";
    private static final String SHOW_BUSY_JVMS_ATTR = "showBusyJvms";
    private static final String SHOW_PROFILED_JVMS_ATTR = "showProfiledJvms";
    private static final String SHOW_UNPROFILED_JVMS_ATTR = "showUnprofiledJvms";
    private static final String SOURCE_PATH_ATTR = "sourcePath";
    private static final String SOURCE_PATH_ENTRY_ATTR = "sourcePathEntry";
    private static final String START_COMMAND_ATTR = "startCommand";
    private static final String STOP_COMMAND_ATTR = "stopCommand";
    private static final String TIMEOUT_ATTR = "timeout";
    private static final String TYPE_ATTR = "type";
    private static final String VM_ARGUMENTS_ATTR = "vmArguments";
    private static final String WORKING_DIRECTORY_ATTR = "workingDirectory";
    /**
     * Initial values are the settings of a new session. readFrom passes most current values as
     * readAttribute fallbacks, so these apply whenever the stored element gives none.
     */
    private String appletUrl = "";
    private String arguments = "";
    private String browserUrl = "";
    private String configSyncCommand = "";
    private String configSyncCopyTarget = "";
    private String description = "";
    // Unsaved changes since the last store; not written to the config.
    private transient boolean dirty;
    private SyncMode configSyncMode = SyncMode.MANUAL;
    private int consoleBufferSize = 1000;
    private int consoleSizeHeight = 25;
    private int consoleSizeWidth = 80;
    /**
     * The three path lists are handed out and replaced by reference. readFrom clears and refills
     * whichever list objects are held at that time.
     */
    private List classPath = new ArrayList();
    /**
     * readFrom does not fall back to this default: a stored session without a type attribute reads
     * as UNKNOWN.
     */
    private SessionType connectionType = SessionType.LOCAL_ATTACH;
    private boolean executeStartCommand = false;
    private boolean executeStopCommand = false;
    private String host = "127.0.0.1";
    private boolean hidden = false;
    private String jnlpUrl = "";
    private String jvmConfigurationId = "";
    private String jwsDir = "";
    private List libraryPath = new ArrayList();
    private String mainClass = "";
    private boolean nativeConsole = false;
    /**
     * Start value for script numbering. createCallable updates it from the compile context's
     * counter and writeTo stores it, so numbering continues after a reload.
     */
    private int nextScriptId = 1;
    private boolean openBrowser = false;
    private int port = 8849;
    private boolean showBusyJvms = true;
    private boolean showProfiledJvms = true;
    private boolean showUnprofiledJvms = true;
    private List sourcePath = new ArrayList();
    private String startCommand = "";
    private boolean startupWorkingDirectory = true;
    private String stopCommand = "";
    private int timeout = 20;
    // Recording settings sent to the agent (buildProbeConfig); the defaults are what the agent takes
    // as not set: depth 0, recording timeout 0, no filters and filter mode false.
    private int depth = 0;
    private int recordingTimeout = 0;
    private FilterSettings filterSettings = new FilterSettings();
    private String vmArguments = "";
    private String workingDirectory = "";

    /**
     * Turns path strings into one composite class source, keeping list order. A path that resolves
     * to a directory becomes a DirectoryClassSource; anything else, including a path that does not
     * exist, becomes a JarClassSource. For ["lib/a.jar", "build/classes"], where classes is a
     * folder, the result holds a jar source and then a directory source. An empty list gives an
     * empty composite.
     */
    public static CompositeClassSource toClassSource(List list) {
        PathSource classSource;
        CompositeClassSource compositeClassSource = new CompositeClassSource();
        for (String path : (List<String>) list) {
            // Each string goes through resolveFile before the directory test, so the test runs on
            // the resolved file.
            File file = resolveFile(path);
            if (file.isDirectory()) {
                classSource = new DirectoryClassSource();
            } else {
                classSource = new JarClassSource();
            }
            classSource.setPath(file.getPath());
            compositeClassSource.addSource(classSource);
        }
        return compositeClassSource;
    }

    /**
     * The JVM configuration id starts from the shared settings' default JVM only when settings is
     * non-null; otherwise it stays empty.
     */
    public Session() {
        setName("New session");
        if (settings != null) {
            this.jvmConfigurationId = settings.getDefaultJvmId();
        }
    }

    public SessionType getConnectionType() {
        return this.connectionType;
    }

    public void setConnectionType(SessionType sessionType) {
        this.connectionType = sessionType;
    }

    public String getHost() {
        return this.host;
    }

    public void setHost(String str) {
        this.host = str;
    }

    public int getPort() {
        return this.port;
    }

    public void setPort(int i) {
        this.port = i;
    }

    public int getTimeout() {
        return this.timeout;
    }

    public void setTimeout(int i) {
        this.timeout = i;
    }

    public int getDepth() {
        return this.depth;
    }

    public void setDepth(int i) {
        this.depth = i;
    }

    public int getRecordingTimeout() {
        return this.recordingTimeout;
    }

    public void setRecordingTimeout(int i) {
        this.recordingTimeout = i;
    }

    public FilterSettings getFilterSettings() {
        return this.filterSettings;
    }

    public boolean isExecuteStartCommand() {
        return this.executeStartCommand;
    }

    public void setExecuteStartCommand(boolean z) {
        this.executeStartCommand = z;
    }

    public boolean isExecuteStopCommand() {
        return this.executeStopCommand;
    }

    public void setExecuteStopCommand(boolean z) {
        this.executeStopCommand = z;
    }

    public String getStopCommand() {
        return this.stopCommand;
    }

    public void setStopCommand(String str) {
        this.stopCommand = str;
    }

    public String getStartCommand() {
        return this.startCommand;
    }

    public void setStartCommand(String str) {
        this.startCommand = str;
    }

    public boolean isShowUnprofiledJvms() {
        return this.showUnprofiledJvms;
    }

    public void setShowUnprofiledJvms(boolean z) {
        this.showUnprofiledJvms = z;
    }

    public boolean isShowProfiledJvms() {
        return this.showProfiledJvms;
    }

    public void setShowProfiledJvms(boolean z) {
        this.showProfiledJvms = z;
    }

    public boolean isShowBusyJvms() {
        return this.showBusyJvms;
    }

    public void setShowBusyJvms(boolean z) {
        this.showBusyJvms = z;
    }

    public String getAppletUrl() {
        return this.appletUrl;
    }

    public void setAppletUrl(String str) {
        this.appletUrl = str;
    }

    public String getJnlpUrl() {
        return this.jnlpUrl;
    }

    public void setJnlpUrl(String str) {
        this.jnlpUrl = str;
    }

    public String getJwsDir() {
        return this.jwsDir;
    }

    public void setJwsDir(String str) {
        this.jwsDir = str;
    }

    public String getJvmConfigurationId() {
        return this.jvmConfigurationId;
    }

    public void setJvmConfigurationId(String str) {
        // When the id changes, scripts compiled for the old JVM configuration are discarded, so
        // the next createCallable compiles into a fresh folder. Setting the same id keeps them,
        // and a null id counts as a change.
        if (!this.jvmConfigurationId.equals(str)) {
            deleteClassesDir();
        }
        this.jvmConfigurationId = str;
    }

    public String getWorkingDirectory() {
        return this.workingDirectory;
    }

    public void setWorkingDirectory(String str) {
        this.workingDirectory = str;
    }

    public boolean isStartupWorkingDirectory() {
        return this.startupWorkingDirectory;
    }

    public void setStartupWorkingDirectory(boolean z) {
        this.startupWorkingDirectory = z;
    }

    public boolean isOpenBrowser() {
        return this.openBrowser;
    }

    public void setOpenBrowser(boolean z) {
        this.openBrowser = z;
    }

    public String getBrowserUrl() {
        return this.browserUrl;
    }

    public void setBrowserUrl(String str) {
        this.browserUrl = str;
    }

    public String getVmArguments() {
        return this.vmArguments;
    }

    public void setVmArguments(String str) {
        this.vmArguments = str;
    }

    public String getMainClass() {
        return this.mainClass;
    }

    public void setMainClass(String str) {
        this.mainClass = str;
    }

    public String getArguments() {
        return this.arguments;
    }

    public void setArguments(String str) {
        this.arguments = str;
    }

    public int getConsoleBufferSize() {
        return this.consoleBufferSize;
    }

    public void setConsoleBufferSize(int i) {
        this.consoleBufferSize = i;
    }

    public boolean isNativeConsole() {
        return this.nativeConsole;
    }

    public void setNativeConsole(boolean z) {
        this.nativeConsole = z;
    }

    public int getConsoleSizeWidth() {
        return this.consoleSizeWidth;
    }

    public void setConsoleSizeWidth(int i) {
        this.consoleSizeWidth = i;
    }

    public int getConsoleSizeHeight() {
        return this.consoleSizeHeight;
    }

    public void setConsoleSizeHeight(int i) {
        this.consoleSizeHeight = i;
    }

    public SyncMode getConfigSyncMode() {
        return this.configSyncMode;
    }

    public void setConfigSyncMode(SyncMode syncMode) {
        this.configSyncMode = syncMode;
    }

    public String getConfigSyncCopyTarget() {
        return this.configSyncCopyTarget;
    }

    public void setConfigSyncCopyTarget(String str) {
        this.configSyncCopyTarget = str;
    }

    public String getConfigSyncCommand() {
        return this.configSyncCommand;
    }

    public void setConfigSyncCommand(String str) {
        this.configSyncCommand = str;
    }

    @Override
    public List getClassPath() {
        return this.classPath;
    }

    /**
     * Stores the caller's list itself; later readFrom calls clear and refill that same list.
     */
    public void setClassPath(List list) {
        this.classPath = list;
    }

    public List getSourcePath() {
        return this.sourcePath;
    }

    public void setSourcePath(List list) {
        this.sourcePath = list;
    }

    public List getLibraryPath() {
        return this.libraryPath;
    }

    public void setLibraryPath(List list) {
        this.libraryPath = list;
    }

    public boolean isHidden() {
        return this.hidden;
    }

    public void setHidden(boolean z) {
        this.hidden = z;
    }

    /**
     * Free text the session window shows as its detail text; stored like a template's description.
     */
    public String getDescription() {
        return this.description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDirty(boolean dirty) {
        this.dirty = dirty;
    }

    @Override
    public void writeTo(Element element) {
        // Base-class settings are written first, then each field here; the transient dirty flag is
        // not written.
        super.writeTo(element);
        putAttribute(element, "type", (Labeled) this.connectionType);
        putAttribute(element, HIDDEN_ATTR, this.hidden);
        putAttribute(element, DESCRIPTION_ATTR, this.description);
        putAttribute(element, "host", this.host);
        putAttribute(element, "port", this.port);
        putAttribute(element, "timeout", this.timeout);
        putAttribute(element, DEPTH_ATTR, this.depth);
        putAttribute(element, RECORDING_TIMEOUT_ATTR, this.recordingTimeout);
        putAttribute(element, IS_EXECUTE_START_COMMAND_ATTR, this.executeStartCommand);
        putAttribute(element, START_COMMAND_ATTR, this.startCommand);
        putAttribute(element, IS_EXECUTE_STOP_COMMAND_ATTR, this.executeStopCommand);
        putAttribute(element, STOP_COMMAND_ATTR, this.stopCommand);
        putAttribute(element, JVM_CONFIGURATION_ID_ATTR, this.jvmConfigurationId);
        putAttribute(element, WORKING_DIRECTORY_ATTR, this.workingDirectory);
        putAttribute(element, IS_STARTUP_WORKING_DIRECTORY_ATTR, this.startupWorkingDirectory);
        putAttribute(element, OPEN_BROWSER_ATTR, this.openBrowser);
        putAttribute(element, BROWSER_URL_ATTR, this.browserUrl);
        putAttribute(element, VM_ARGUMENTS_ATTR, this.vmArguments);
        putAttribute(element, MAIN_CLASS_ATTR, this.mainClass);
        putAttribute(element, ARGUMENTS_ATTR, this.arguments);
        putAttribute(element, CONSOLE_BUFFER_SIZE_ATTR, this.consoleBufferSize);
        putAttribute(element, NATIVE_CONSOLE_ATTR, this.nativeConsole);
        putAttribute(element, CONSOLE_SIZE_WIDTH_ATTR, this.consoleSizeWidth);
        putAttribute(element, CONSOLE_SIZE_HEIGHT_ATTR, this.consoleSizeHeight);
        putAttribute(element, CONFIG_SYNC_MODE_ATTR, (Labeled) this.configSyncMode);
        // Unlike the other settings, the copy target goes into a child element's text. readFrom
        // reads it back with readChildText, so the two calls must stay paired.
        addTextChild(element, CONFIG_SYNC_COPY_TARGET_ATTR, this.configSyncCopyTarget);
        putAttribute(element, CONFIG_SYNC_COMMAND_ATTR, this.configSyncCommand);
        putAttribute(element, SHOW_UNPROFILED_JVMS_ATTR, this.showUnprofiledJvms);
        putAttribute(element, SHOW_PROFILED_JVMS_ATTR, this.showProfiledJvms);
        putAttribute(element, SHOW_BUSY_JVMS_ATTR, this.showBusyJvms);
        putAttribute(element, APPLET_URL_ATTR, this.appletUrl);
        putAttribute(element, JNLP_URL_ATTR, this.jnlpUrl);
        putAttribute(element, JWS_DIR_ATTR, this.jwsDir);
        putAttribute(element, NEXT_SCRIPT_ID_ATTR, this.nextScriptId);
        // Each list is written under its own wrapper element, with one entry element per path;
        // readPathList in readFrom uses the same names.
        writePathList(this.classPath, CLASS_PATH_ATTR, CLASS_PATH_ENTRY_ATTR, element);
        writePathList(this.sourcePath, SOURCE_PATH_ATTR, SOURCE_PATH_ENTRY_ATTR, element);
        writePathList(this.libraryPath, LIBRARY_PATH_ATTR, LIBRARY_PATH_ENTRY_ATTR, element);
        // Filter settings add their own content to this same element.
        this.filterSettings.writeTo(element);
    }

    @Override
    public void readFrom(Element element) {
        super.readFrom(element);
        // The fallback is UNKNOWN, not the current connection type. An element without a type
        // attribute therefore yields UNKNOWN, even for a session created as LOCAL_ATTACH.
        this.connectionType = (SessionType) readAttribute(element, "type", (Enum) SessionType.UNKNOWN);
        this.hidden = readAttribute(element, HIDDEN_ATTR, this.hidden);
        this.description = readAttribute(element, DESCRIPTION_ATTR, this.description);
        this.host = readAttribute(element, "host", this.host);
        this.port = readAttribute(element, "port", this.port);
        this.timeout = readAttribute(element, "timeout", this.timeout);
        this.depth = readAttribute(element, DEPTH_ATTR, this.depth);
        this.recordingTimeout = readAttribute(element, RECORDING_TIMEOUT_ATTR, this.recordingTimeout);
        this.executeStartCommand = readAttribute(element, IS_EXECUTE_START_COMMAND_ATTR, this.executeStartCommand);
        this.startCommand = readAttribute(element, START_COMMAND_ATTR, this.startCommand);
        this.executeStopCommand = readAttribute(element, IS_EXECUTE_STOP_COMMAND_ATTR, this.executeStopCommand);
        this.stopCommand = readAttribute(element, STOP_COMMAND_ATTR, this.stopCommand);
        this.jvmConfigurationId = readAttribute(element, JVM_CONFIGURATION_ID_ATTR, this.jvmConfigurationId);
        this.workingDirectory = readAttribute(element, WORKING_DIRECTORY_ATTR, this.workingDirectory);
        this.startupWorkingDirectory = readAttribute(element, IS_STARTUP_WORKING_DIRECTORY_ATTR, this.startupWorkingDirectory);
        this.openBrowser = readAttribute(element, OPEN_BROWSER_ATTR, this.openBrowser);
        this.browserUrl = readAttribute(element, BROWSER_URL_ATTR, this.browserUrl);
        this.vmArguments = readAttribute(element, VM_ARGUMENTS_ATTR, this.vmArguments);
        this.mainClass = readAttribute(element, MAIN_CLASS_ATTR, this.mainClass);
        this.arguments = readAttribute(element, ARGUMENTS_ATTR, this.arguments);
        this.consoleBufferSize = readAttribute(element, CONSOLE_BUFFER_SIZE_ATTR, this.consoleBufferSize);
        this.nativeConsole = readAttribute(element, NATIVE_CONSOLE_ATTR, this.nativeConsole);
        this.consoleSizeWidth = readAttribute(element, CONSOLE_SIZE_WIDTH_ATTR, this.consoleSizeWidth);
        this.consoleSizeHeight = readAttribute(element, CONSOLE_SIZE_HEIGHT_ATTR, this.consoleSizeHeight);
        this.configSyncMode = (SyncMode) readAttribute(element, CONFIG_SYNC_MODE_ATTR, (Enum) this.configSyncMode);
        this.configSyncCopyTarget = readChildText(element, CONFIG_SYNC_COPY_TARGET_ATTR, this.configSyncCopyTarget);
        this.configSyncCommand = readAttribute(element, CONFIG_SYNC_COMMAND_ATTR, this.configSyncCommand);
        this.showUnprofiledJvms = readAttribute(element, SHOW_UNPROFILED_JVMS_ATTR, this.showUnprofiledJvms);
        this.showProfiledJvms = readAttribute(element, SHOW_PROFILED_JVMS_ATTR, this.showProfiledJvms);
        this.showBusyJvms = readAttribute(element, SHOW_BUSY_JVMS_ATTR, this.showBusyJvms);
        this.appletUrl = readAttribute(element, APPLET_URL_ATTR, this.appletUrl);
        this.jnlpUrl = readAttribute(element, JNLP_URL_ATTR, this.jnlpUrl);
        this.jwsDir = readAttribute(element, JWS_DIR_ATTR, this.jwsDir);
        this.nextScriptId = readAttribute(element, NEXT_SCRIPT_ID_ATTR, this.nextScriptId);
        // Clearing first keeps repeated reads from piling up entries; the lists are refilled in
        // place rather than replaced.
        this.classPath.clear();
        this.sourcePath.clear();
        this.libraryPath.clear();
        readPathList(this.classPath, CLASS_PATH_ATTR, CLASS_PATH_ENTRY_ATTR, element);
        readPathList(this.sourcePath, SOURCE_PATH_ATTR, SOURCE_PATH_ENTRY_ATTR, element);
        readPathList(this.libraryPath, LIBRARY_PATH_ATTR, LIBRARY_PATH_ENTRY_ATTR, element);
        this.filterSettings.readFrom(element);
        // Runs after the path lists are read, so global entries are appended after the session's
        // own.
        mergeGlobalPaths();
    }

    // Adds the globally configured path entries if they apply to this session
    private void mergeGlobalPaths() {
        if (settings != null) {
            AgentSettings pathEntries = settings.getAgentSettings();
            if (pathEntries.appliesTo(getId())) {
                this.classPath.addAll(pathEntries.getClassPaths());
                this.sourcePath.addAll(pathEntries.getSourcePaths());
                this.libraryPath.addAll(pathEntries.getLibraryPaths());
            }
        }
    }

    /**
     * Built fresh from the current class path on each call; later changes to the list do not reach
     * a tree already returned.
     */
    public CompositeClassSource getClassPathTree() {
        return toClassSource(this.classPath);
    }

    /**
     * Compiles for the level that getTargetLevel derives from the compilation mode.
     */
    public Callable createCallable() throws IOException, ScriptException {
        return createCallable(getTargetLevel());
    }

    public Callable createCallable(String str) throws IOException, ScriptException {
        // mkdirs makes sure the per-session classes folder exists before the compiler gets it; the
        // compile call itself happens later, in SessionLauncher.call.
        File classesDir = getClassesDir();
        classesDir.mkdirs();
        ScriptCompiler runContext = new ScriptCompiler(this, classesDir);
        runContext.deferCompilation();
        // Script ids start at nextScriptId. Triggers run first, then custom probes, then every
        // configured probe.
        CompileContext launchState = new CompileContext(runContext, classesDir, str, this.nextScriptId, this);
        getTriggers().execute(launchState);
        getCustomProbes().writeProbes(launchState);
        for (ProbeConfig probeConfig : (Collection<ProbeConfig>) getProbes2().values()) {
            // Each probe's scripts run between pushOrigin and popOrigin with a label such as Probe
            // "Sockets", so the label covers only that probe.
            launchState.pushOrigin("Probe \"" + probeConfig.getName() + "\"");
            probeConfig.runScripts(launchState);
            launchState.popOrigin();
        }
        // Copied back before the null check, so ids used by an unfinished run are not handed out
        // again.
        this.nextScriptId = launchState.getCounter();
        // isNamed triggers a save of the configuration store whether or not the run finished.
        if (launchState.isNamed()) {
            ConfigStore.getInstance().saveDefault();
        }
        // An unfinished context yields null instead of a launcher, so callers must check for null
        // before calling.
        if (!launchState.isFinished()) {
            return null;
        }
        return new SessionLauncher(this, runContext, launchState);
    }

    @Override
    public void setCompilationTarget(JdkVersion jdkVersion) {
        // The old target is compared before super stores the new one; a changed target removes
        // scripts compiled for the previous one.
        if (getCompilationTarget() != jdkVersion) {
            deleteClassesDir();
        }
        super.setCompilationTarget(jdkVersion);
    }

    @Override
    public void setCompilationMode(JdkMode jdkMode) {
        // Same pattern as setCompilationTarget: a different mode discards the classes folder, then
        // the new mode is stored.
        if (getCompilationMode() != jdkMode) {
            deleteClassesDir();
        }
        super.setCompilationMode(jdkMode);
    }

    /**
     * Does nothing when the folder is absent; otherwise removes it with all its contents.
     */
    public void deleteClassesDir() {
        File classesDir = getClassesDir();
        if (classesDir.exists()) {
            FileUtils.deleteRecursively(classesDir);
        }
    }

    /**
     * The folder is classes/<id> beside the config file. With the config at dir/config.xml and id
     * 12, the result is dir/classes/12.
     */
    public File getClassesDir() {
        return new File(new File(ConfigStore.getInstance().getConfigFile().getParent(), CLASSES_DIR_ATTR), getId());
    }

    public SnapshotFilesMessage buildLaunchConfig() {
        SnapshotFilesMessage launchConfigMessage = new SnapshotFilesMessage();
        ProbeSettings license = ConfigStore.getInstance().getSettings();
        String key = license.getKey();
        // A key starting with FLOAT: is replaced by the settings' server info before it becomes
        // the message's name.
        if (key.startsWith("FLOAT:")) {
            key = license.getServerInfo();
        }
        launchConfigMessage.setName(key);
        launchConfigMessage.setCompressed(isEnableTriggersOnStartup());
        // The message carries the session serialized as XML through ConfigStore and the classes
        // folder; its settings come from buildProbeConfig.
        launchConfigMessage.setContent(ConfigStore.getInstance().toXml(this));
        launchConfigMessage.setDirectory(getClassesDir());
        String id = getId();
        // An empty id skips the version. A numeric id such as "12" becomes version 12, and a
        // non-numeric id leaves it unset because the parse failure is ignored.
        if (!id.equals("")) {
            try {
                launchConfigMessage.setVersion(Integer.parseInt(id));
            } catch (NumberFormatException e) {
            }
        }
        launchConfigMessage.setSettings(buildProbeConfig());
        return launchConfigMessage;
    }

    public SettingsRequest buildProbeConfig() {
        // profile is null when no recording profile matches. It is still passed to supports, and
        // no probe entries are built.
        FeatureSet profile = ConfigStore.getInstance().getOptionsStore().findRecordingProfile(getRecordingProfileId());
        SettingsRequest settingsRequest = new SettingsRequest();
        settingsRequest.setFlagA(supports("cpu", profile));
        settingsRequest.setFlagB(supports("methodStatistics", profile));
        settingsRequest.setFlagC(supports("callTracer", profile));
        settingsRequest.setFlagD(supports("alloc", profile));
        settingsRequest.setFlagE(supports("monitors", profile));
        // Depth, timeout, filters and filter mode come straight from this session, whatever the
        // profile.
        settingsRequest.setDepth(getDepth());
        settingsRequest.setTimeout(getRecordingTimeout());
        settingsRequest.setFilters(getFilterSettings().getFilters());
        settingsRequest.setFlagF(getFilterSettings().getFilterMode());
        List newArrayList = Lists.newArrayList();
        if (profile != null) {
            // Action keys that ProbeType does not know are skipped. A known key gets an entry that
            // is enabled only when the session has a config for that probe class and the config is
            // enabled or the probe is a class-loader probe. With no config the entry is disabled,
            // while a class-loader probe whose config is disabled still reports true.
            for (String probeName : (List<String>) profile.getActionKeys()) {
                ProbeType probeType = ProbeType.fromProbeClassName(probeName);
                if (probeType != null) {
                    boolean z = false;
                    ProbeConfig probeConfig = getProbeConfig(probeType.getProbeClassName());
                    if (probeConfig != null) {
                        z = probeConfig.isEnabled() || probeType.isClassLoaderProbe();
                    }
                    // Entries keep the profile's action-key order and use the probe type's id.
                    newArrayList.add(new ProbeEntry(probeType.getId(), z));
                }
            }
        }
        settingsRequest.setProbeEntries(newArrayList);
        return settingsRequest;
    }

    /**
     * MANUAL uses the stored compilation target's value. AUTO, for sessions that launch the JVM
     * and have a known JVM configuration, takes the first three characters of its version:
     * "1.8.0_202" gives "1.8". A version shorter than three characters makes substring throw.
     */
    public String getTargetLevel() {
        JdkMode compilationMode = getCompilationMode();
        switch (compilationMode) {
            case MANUAL:
                return getCompilationTarget().getValue();
            case AUTO:
                if (this.connectionType.getAttachMode() == AttachMode.LAUNCH) {
                    // Looked up through the options store by this session's JVM configuration id;
                    // null when no such configuration exists.
                    JreInstall jvmConfiguration = ConfigStore.getInstance().getOptionsStore().findJvmConfiguration(getJvmConfigurationId());
                    if (jvmConfiguration != null) {
                        return jvmConfiguration.getVersion().substring(0, 3);
                    }
                }
                return System.getProperty("java.home").substring(0, 3);
            default:
                // Any other mode fails with its name as the message.
                throw new RuntimeException(compilationMode.toString());
        }
    }

    /**
     * EnumSetting access maps onto the JDK mode; a value that is not a JdkSource fails the cast.
     */
    @Override
    public void setValue(Enum value) {
        super.setJdkMode((JdkSource) value);
    }

    @Override
    public Enum getValue() {
        return super.getJdkMode();
    }
}
