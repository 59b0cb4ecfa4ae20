/*
 * Holds one profiling session's connection, launch, console, sync and path settings on top of
 * ProfileSettings, and moves them to and from a JDOM element through writeSettings and
 * readSettings. It also owns a per-session classes directory under the config file's folder.
 * prepareSession writes script sources there through ConfigWriter and may return a deferred
 * compile step, refreshClassesCache packs the compiled output into the inherited compiledScripts
 * string, and unpackClassFiles restores it. Changing the key, JVM configuration, compilation
 * target or compilation mode deletes that directory. buildSessionRequest assembles a
 * SessionRequest from these settings and the selected recording profile.
 */
package com.zendeno.settings;

import com.welneria.editor.model.jdk.Source;
import com.welneria.editor.model.jdk.SourceProvider;
import com.app.ide.script.CompileException;
import com.welneria.framework.classbrowser.CompositeClassSource;
import com.welneria.framework.classbrowser.DirectoryClassSource;
import com.welneria.framework.classbrowser.JarClassSource;
import com.welneria.framework.classbrowser.PathSource;
import com.welneria.framework.io.FileUtil;
import com.google.common.collect.Lists;
import com.zendeno.agent.session.ClassInstantiator;
import com.zendeno.agent.util.StringCodec;
import com.zendeno.attach.AttachPaths;
import com.zendeno.core.protocol.recording.RecordingRequest;
import com.zendeno.core.protocol.recording.SessionRequest;
import com.zendeno.classpath.ClassFileCollector;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.export.AgentSettings;
import com.zendeno.export.JdkInstallation;
import com.zendeno.export.JreInstall;
import com.zendeno.export.RecordingProfile;
import com.zendeno.config.session.JavaVersion;
import com.zendeno.launch.JdkDetectionMode;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.launch.LaunchMode;
import com.zendeno.settings2.SessionType;
import com.zendeno.launch.SyncMode;
import com.zendeno.launch.TunnelType;
import com.zendeno.probe.config.ProbeConfig;
import com.zendeno.ssh.TunnelSettings;
import com.zendeno.settings.telemetry.TelemetryConfig;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jdom2.Element;

public class SessionConfig extends ProfileSettings implements Source<JdkInstallation>, SourceProvider, ClassPathProvider {

    /**
     * Starting value of the timeout field; readSettings falls back to the field's current value
     * when the key is missing, so this applies only to configs that never stored a timeout.
     */
    public static final int DEFAULT_TIMEOUT = 60;
    /**
     * Starting SOCKS port, kept until setSocksPort or a stored value in readSettings replaces it.
     */
    public static final int DEFAULT_SOCKS_PORT = 1080;

    /**
     * Element names shared by writeSettings and readSettings; renaming one makes previously saved
     * values for it fall back to the field's current value on read.
     */
    private static final String TYPE_KEY = "type";
    private static final String REMOTE_TYPE_KEY = "remoteType";
    private static final String HOST_KEY = "host";
    private static final String PORT_KEY = "port";
    private static final String TIMEOUT_KEY = "timeout";
    private static final String EXECUTE_START_COMMAND_KEY = "isExecuteStartCommand";
    private static final String START_COMMAND_KEY = "startCommand";
    private static final String EXECUTE_STOP_COMMAND_KEY = "isExecuteStopCommand";
    private static final String STOP_COMMAND_KEY = "stopCommand";
    private static final String JVM_CONFIGURATION_ID_KEY = "jvmConfigurationId";
    private static final String WORKING_DIRECTORY_KEY = "workingDirectory";
    private static final String STARTUP_WORKING_DIRECTORY_KEY = "isStartupWorkingDirectory";
    private static final String OPEN_BROWSER_KEY = "openBrowser";
    private static final String BROWSER_URL_KEY = "browserUrl";
    private static final String VM_ARGUMENTS_KEY = "vmArguments";
    private static final String MAIN_CLASS_KEY = "mainClass";
    private static final String ARGUMENTS_KEY = "arguments";
    private static final String SHOW_UNPROFILED_JVMS_KEY = "showUnprofiledJvms";
    private static final String SHOW_PROFILED_JVMS_KEY = "showProfiledJvms";
    private static final String SHOW_BUSY_JVMS_KEY = "showBusyJvms";
    private static final String JNLP_URL_KEY = "jnlpURL";
    private static final String CONSOLE_BUFFER_SIZE_KEY = "consoleBufferSize";
    private static final String NATIVE_CONSOLE_KEY = "nativeConsole";
    private static final String CONSOLE_SIZE_WIDTH_KEY = "consoleSizeWidth";
    private static final String CONSOLE_SIZE_HEIGHT_KEY = "consoleSizeHeight";
    private static final String CONFIG_SYNC_MODE_KEY = "configSyncMode";
    private static final String CONFIG_SYNC_COPY_TARGET_KEY = "configSyncCopyTarget";
    private static final String CONFIG_SYNC_SSH_TARGET_KEY = "configSyncSshTarget";
    private static final String CONFIG_SYNC_COMMAND_KEY = "configSyncCommand";
    private static final String HIDDEN_KEY = "hidden";
    private static final String NEXT_SCRIPT_ID_KEY = "nextScriptId";
    private static final String MODULE_OPTIONS_KEY = "moduleOptions";
    private static final String USE_SOCKS_KEY = "useSocks";
    private static final String SOCKS_HOST_KEY = "socksHost";
    private static final String SOCKS_PORT_KEY = "socksPort";
    private static final String CLASS_PATH_KEY = "classPath";
    private static final String CLASS_PATH_ENTRY_KEY = "classPathEntry";
    private static final String SOURCE_PATH_KEY = "sourcePath";
    private static final String SOURCE_PATH_ENTRY_KEY = "sourcePathEntry";
    private static final String LIBRARY_PATH_KEY = "libraryPath";
    private static final String LIBRARY_PATH_ENTRY_KEY = "libraryPathEntry";
    private static final String SSH_KEY = "ssh";

    /**
     * Folder under the config file's directory; getClassesDir adds the session key as a subfolder
     * below it.
     */
    private static final String CLASSES_DIR_NAME = "classes";

    /**
     * Default for a new config only; readSettings falls back to SessionType.UNKNOWN, not this
     * value, when the type key is absent.
     */
    private SessionType type = SessionType.LOCAL_ATTACH;

    private TunnelType remoteType = TunnelType.DIRECT;
    private String host = "127.0.0.1";
    private int port = 8849;
    private int timeout = DEFAULT_TIMEOUT;
    private boolean executeStartCommand = false;
    private String startCommand = "";
    private boolean executeStopCommand = false;
    private String stopCommand = "";

    private boolean showUnprofiledJvms = true;
    private boolean showProfiledJvms = true;
    private boolean showBusyJvms = true;

    private String jnlpUrl = "";

    private String jvmConfigurationId = "";
    private String workingDirectory = "";
    private boolean startupWorkingDirectory = true;
    private boolean openBrowser = false;
    private String browserUrl = "";
    private String vmArguments = "";
    private String mainClass = "";
    private String arguments = "";
    private int consoleBufferSize = 1000;
    private boolean nativeConsole = false;
    private int consoleSizeWidth = 80;
    private int consoleSizeHeight = 25;

    private SyncMode configSyncMode = SyncMode.MANUAL;
    private String configSyncCopyTarget = "";
    private String configSyncSshTarget = "";
    private String configSyncCommand = "";

    /**
     * Number ConfigWriter starts script ids from; prepareSession stores the writer's final value
     * back and writeSettings persists it, so the next run continues from there.
     */
    private int nextScriptId = 1;

    /**
     * Mutable lists that readSettings clears in place and refills; the setters and addFilterConfig
     * swap in the caller's list without copying, so that caller's list is the one cleared on the
     * next read.
     */
    private List<String> classPaths = new ArrayList<>();
    private List<String> sourcePaths = new ArrayList<>();
    private List<String> libraryPaths = new ArrayList<>();

    /**
     * Never replaced by readSettings: it only updates this object when an ssh child element
     * exists, while writeSettings always writes one.
     */
    private TunnelSettings sshConfig = new TunnelSettings();

    private boolean useSocks = false;
    private String socksHost = "";
    private int socksPort = DEFAULT_SOCKS_PORT;

    private boolean hidden = false;

    /**
     * Marked transient, so Java serialization skips it, and neither XML settings method writes or
     * reads it.
     */
    private transient boolean modified = false;

    private String moduleOptions = "";

    /**
     * Builds one class source per path, resolving each through AttachPaths.resolvePath; a
     * directory becomes a DirectoryClassSource and anything else, including a path that does not
     * exist, becomes a JarClassSource. An empty list yields an empty composite.
     */
    public static CompositeClassSource toFilterConfig(List<String> paths) {
        CompositeClassSource filters = new CompositeClassSource();
        for (String path : paths) {
            File file = AttachPaths.resolvePath(path);
            PathSource filter;
            if (file.isDirectory()) {
                filter = new DirectoryClassSource();
            } else {
                filter = new JarClassSource();
            }
            filter.setPath(file.getPath());
            filters.addSource(filter);
        }
        return filters;
    }

    /**
     * MANUAL parses the stored version's XML value; AUTO takes the version from the launched JVM
     * configuration's Java home when the session kind is LAUNCH and that configuration is found,
     * otherwise from the running JVM's java.home. Any other mode throws a RuntimeException
     * carrying the mode name.
     */
    public static com.welneria.codeeditor.config.JavaVersion resolveSource(JdkDetectionMode mode, JavaVersion version, SessionType type, String jvmId) {
        switch (mode) {
        case MANUAL:
            return com.welneria.codeeditor.config.JavaVersion.parse(version.getXMLValue());
        case AUTO:
            if (type.getKind() == com.zendeno.launch.SessionType.LAUNCH) {
                JreInstall install = ProfilerConfig.getInstance().getSettingsStore().findJvmConfiguration(jvmId);
                if (install != null) {
                    return ClassFileCollector.fromPath(install.getJavaHome());
                }
            }
            return ClassFileCollector.fromPath(System.getProperty("java.home"));
        default:
            throw new RuntimeException(mode.toString());
        }
    }

    /**
     * A new config is named "New session"; when the inherited sessionDetails is present, the JVM
     * configuration starts at its default id, otherwise it stays the empty string.
     */
    public SessionConfig() {
        setName("New session");
        if (sessionDetails != null) {
            jvmConfigurationId = sessionDetails.getDefaultJvmId();
        }
    }

    /**
     * getClassesDir is derived from getKey, so the delete runs after the superclass call and
     * removes the directory for the key then in effect; known SSH hosts are reloaded at the same
     * time.
     */
    @Override
    public void updateSessionId(boolean keepOld) {
        super.updateSessionId(keepOld);
        sshConfig.loadKnownHosts();
        deleteClassesDir();
    }

    /**
     * Returns the type field that setType sets and writeSettings stores under TYPE_KEY.
     */
    public SessionType attachToCurrentSession() {
        return type;
    }

    public void setType(SessionType type) {
        this.type = type;
    }

    /**
     * Returns remoteType, which copyFrom sets and getConnectionDescription switches on.
     */
    public TunnelType applyTriggers() {
        return remoteType;
    }

    public void copyFrom(TunnelType remoteType) {
        this.remoteType = remoteType;
    }

    /**
     * Returns host, used by getConnectionDescription for DIRECT connections.
     */
    public String applyScriptProbes() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    /**
     * Returns port, the second half of the DIRECT connection description.
     */
    public int resetDefaultProbes() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public int getTimeout() {
        return timeout;
    }

    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    public boolean isExecuteStartCommand() {
        return executeStartCommand;
    }

    public void setExecuteStartCommand(boolean executeStartCommand) {
        this.executeStartCommand = executeStartCommand;
    }

    public boolean isExecuteStopCommand() {
        return executeStopCommand;
    }

    public void setExecuteStopCommand(boolean executeStopCommand) {
        this.executeStopCommand = executeStopCommand;
    }

    public String getStopCommand() {
        return stopCommand;
    }

    public void setStopCommand(String stopCommand) {
        this.stopCommand = stopCommand;
    }

    public String getStartCommand() {
        return startCommand;
    }

    public void setStartCommand(String startCommand) {
        this.startCommand = startCommand;
    }

    public boolean isShowUnprofiledJvms() {
        return showUnprofiledJvms;
    }

    public void setShowUnprofiledJvms(boolean showUnprofiledJvms) {
        this.showUnprofiledJvms = showUnprofiledJvms;
    }

    public boolean isShowProfiledJvms() {
        return showProfiledJvms;
    }

    public void setShowProfiledJvms(boolean showProfiledJvms) {
        this.showProfiledJvms = showProfiledJvms;
    }

    public boolean isShowBusyJvms() {
        return showBusyJvms;
    }

    public void setShowBusyJvms(boolean showBusyJvms) {
        this.showBusyJvms = showBusyJvms;
    }

    public String getJnlpUrl() {
        return jnlpUrl;
    }

    public void setJnlpUrl(String jnlpUrl) {
        this.jnlpUrl = jnlpUrl;
    }

    public String getJvmConfigurationId() {
        return jvmConfigurationId;
    }

    /**
     * Compiled classes depend on the JVM configuration, so a different id deletes the classes
     * directory before the new id is stored; setting the same id keeps it.
     */
    public void setJvmConfigurationId(String jvmConfigurationId) {
        if (!this.jvmConfigurationId.equals(jvmConfigurationId)) {
            deleteClassesDir();
        }
        this.jvmConfigurationId = jvmConfigurationId;
    }

    public String getWorkingDirectory() {
        return workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public boolean isStartupWorkingDirectory() {
        return startupWorkingDirectory;
    }

    public void setStartupWorkingDirectory(boolean startupWorkingDirectory) {
        this.startupWorkingDirectory = startupWorkingDirectory;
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

    public String getVmArguments() {
        return vmArguments;
    }

    public void setVmArguments(String vmArguments) {
        this.vmArguments = vmArguments;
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

    public int getConsoleBufferSize() {
        return consoleBufferSize;
    }

    public void setConsoleBufferSize(int consoleBufferSize) {
        this.consoleBufferSize = consoleBufferSize;
    }

    public boolean isNativeConsole() {
        return nativeConsole;
    }

    public void setNativeConsole(boolean nativeConsole) {
        this.nativeConsole = nativeConsole;
    }

    public int getConsoleSizeWidth() {
        return consoleSizeWidth;
    }

    public void setConsoleSizeWidth(int consoleSizeWidth) {
        this.consoleSizeWidth = consoleSizeWidth;
    }

    public int getConsoleSizeHeight() {
        return consoleSizeHeight;
    }

    public void setConsoleSizeHeight(int consoleSizeHeight) {
        this.consoleSizeHeight = consoleSizeHeight;
    }

    public SyncMode getConfigSyncMode() {
        return configSyncMode;
    }

    public void setConfigSyncMode(SyncMode configSyncMode) {
        this.configSyncMode = configSyncMode;
    }

    public String getConfigSyncCopyTarget() {
        return configSyncCopyTarget;
    }

    public void setConfigSyncCopyTarget(String configSyncCopyTarget) {
        this.configSyncCopyTarget = configSyncCopyTarget;
    }

    public String getConfigSyncSshTarget() {
        return configSyncSshTarget;
    }

    public void setConfigSyncSshTarget(String configSyncSshTarget) {
        this.configSyncSshTarget = configSyncSshTarget;
    }

    public String getConfigSyncCommand() {
        return configSyncCommand;
    }

    public void setConfigSyncCommand(String configSyncCommand) {
        this.configSyncCommand = configSyncCommand;
    }

    /**
     * Returns the live list, so changes by the caller go straight into this config and into the
     * next writeSettings.
     */
    @Override
    public List<String> getClassPathEntries() {
        return classPaths;
    }

    /**
     * Replaces classPaths with the given list without copying; a later readSettings clears that
     * same list.
     */
    public void addFilterConfig(List<String> classPaths) {
        this.classPaths = classPaths;
    }

    public List<String> getSourcePaths() {
        return sourcePaths;
    }

    public void setSourcePaths(List<String> sourcePaths) {
        this.sourcePaths = sourcePaths;
    }

    public List<String> getLibraryPaths() {
        return libraryPaths;
    }

    public void setLibraryPaths(List<String> libraryPaths) {
        this.libraryPaths = libraryPaths;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public TunnelSettings getSshConfig() {
        return sshConfig;
    }

    public void setSshConfig(TunnelSettings sshConfig) {
        this.sshConfig = sshConfig;
    }

    public boolean isUseSocks() {
        return useSocks;
    }

    public void setUseSocks(boolean useSocks) {
        this.useSocks = useSocks;
    }

    public String getSocksHost() {
        return socksHost;
    }

    public void setSocksHost(String socksHost) {
        this.socksHost = socksHost;
    }

    public int getSocksPort() {
        return socksPort;
    }

    public void setSocksPort(int socksPort) {
        this.socksPort = socksPort;
    }

    /**
     * Sets the inherited compiledScripts to the packed classes directory, or to null when the
     * directory is missing, nothing was written or no class file was found.
     */
    public void refreshClassesCache() {
        compiledScripts = packClassFiles(getClassesDir());
    }

    /**
     * Writes the directory's files through ClassInstantiator into a gzip-compressed
     * DataOutputStream held in memory, then encodes the bytes with StringCodec.
     */
    private static String packClassFiles(File dir) {
        if (!dir.isDirectory()) {
            return null;
        }
        boolean foundClass = false;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // An IOException from writeFiles leaves foundClass false, so the method returns null after
        // printing the stack trace.
        try (DataOutputStream dout = new DataOutputStream(new GZIPOutputStream(out))) {
            foundClass = ClassInstantiator.writeFiles(dout, dir.listFiles());
        } catch (IOException ex) {
            ex.printStackTrace();
        }
        // Read only after the try block has closed the gzip stream, which writes its trailer;
        // taking the bytes inside the block would give incomplete gzip data.
        byte[] bytes = out.toByteArray();
        return bytes.length != 0 && foundClass ? StringCodec.encode(bytes) : null;
    }

    /**
     * Reverses packClassFiles: decodes compiledScripts with StringCodec, gunzips it and extracts
     * the files into getClassesDir. An empty string does nothing, and an IOException is printed,
     * not thrown.
     */
    public void unpackClassFiles() {
        if (!compiledScripts.isEmpty()) {
            try {
                byte[] bytes = StringCodec.decode(compiledScripts);
                // StringCodec.decode can return null, in which case nothing is extracted.
                if (bytes != null) {
                    try (DataInputStream din = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
                        ClassInstantiator.extractFiles(din, getClassesDir());
                    }
                }
            } catch (IOException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Writes the superclass settings first, then each field under its key, then an ssh child
     * element and the three path lists.
     */
    @Override
    public void writeSettings(Element element) {
        super.writeSettings(element);
        writeEnum(element, TYPE_KEY, type);
        writeEnum(element, REMOTE_TYPE_KEY, remoteType);
        writeBoolean(element, HIDDEN_KEY, hidden);
        writeString(element, HOST_KEY, host);
        writeInt(element, PORT_KEY, port);
        writeInt(element, TIMEOUT_KEY, timeout);
        writeBoolean(element, EXECUTE_START_COMMAND_KEY, executeStartCommand);
        writeString(element, START_COMMAND_KEY, startCommand);
        writeBoolean(element, EXECUTE_STOP_COMMAND_KEY, executeStopCommand);
        writeString(element, STOP_COMMAND_KEY, stopCommand);
        writeString(element, JVM_CONFIGURATION_ID_KEY, jvmConfigurationId);
        writeString(element, WORKING_DIRECTORY_KEY, workingDirectory);
        writeBoolean(element, STARTUP_WORKING_DIRECTORY_KEY, startupWorkingDirectory);
        writeBoolean(element, OPEN_BROWSER_KEY, openBrowser);
        writeString(element, BROWSER_URL_KEY, browserUrl);
        writeString(element, VM_ARGUMENTS_KEY, vmArguments);
        writeString(element, MAIN_CLASS_KEY, mainClass);
        writeString(element, ARGUMENTS_KEY, arguments);
        writeInt(element, CONSOLE_BUFFER_SIZE_KEY, consoleBufferSize);
        writeBoolean(element, NATIVE_CONSOLE_KEY, nativeConsole);
        writeInt(element, CONSOLE_SIZE_WIDTH_KEY, consoleSizeWidth);
        writeInt(element, CONSOLE_SIZE_HEIGHT_KEY, consoleSizeHeight);
        writeEnum(element, CONFIG_SYNC_MODE_KEY, configSyncMode);
        writePath(element, CONFIG_SYNC_COPY_TARGET_KEY, configSyncCopyTarget);
        writeString(element, CONFIG_SYNC_SSH_TARGET_KEY, configSyncSshTarget);
        writeString(element, CONFIG_SYNC_COMMAND_KEY, configSyncCommand);
        writeBoolean(element, SHOW_UNPROFILED_JVMS_KEY, showUnprofiledJvms);
        writeBoolean(element, SHOW_PROFILED_JVMS_KEY, showProfiledJvms);
        writeBoolean(element, SHOW_BUSY_JVMS_KEY, showBusyJvms);
        writeString(element, JNLP_URL_KEY, jnlpUrl);
        writeInt(element, NEXT_SCRIPT_ID_KEY, nextScriptId);
        // Module options are left out when empty; reading a file without the key keeps the field's
        // current value, the empty string for a new config.
        if (!moduleOptions.isEmpty()) {
            writeString(element, MODULE_OPTIONS_KEY, moduleOptions);
        }
        writeBoolean(element, USE_SOCKS_KEY, useSocks);
        writeString(element, SOCKS_HOST_KEY, socksHost);
        writeInt(element, SOCKS_PORT_KEY, socksPort);
        // sshConfig writes into its own child element rather than into this element's keys.
        Element ssh = new Element(SSH_KEY);
        sshConfig.writeSettings(ssh);
        element.addContent(ssh);
        writePathList(classPaths, CLASS_PATH_KEY, CLASS_PATH_ENTRY_KEY, element);
        writePathList(sourcePaths, SOURCE_PATH_KEY, SOURCE_PATH_ENTRY_KEY, element);
        writePathList(libraryPaths, LIBRARY_PATH_KEY, LIBRARY_PATH_ENTRY_KEY, element);
    }

    /**
     * Each read passes the field's current value as the default, so a missing key leaves that
     * field unchanged; type is the exception and becomes SessionType.UNKNOWN.
     */
    @Override
    public void readSettings(Element element) {
        super.readSettings(element);
        type = (SessionType) readEnum(element, TYPE_KEY, SessionType.UNKNOWN);
        remoteType = (TunnelType) readEnum(element, REMOTE_TYPE_KEY, remoteType);
        hidden = readBoolean(element, HIDDEN_KEY, hidden);
        host = readString(element, HOST_KEY, host);
        port = readInt(element, PORT_KEY, port);
        timeout = readInt(element, TIMEOUT_KEY, timeout);
        executeStartCommand = readBoolean(element, EXECUTE_START_COMMAND_KEY, executeStartCommand);
        startCommand = readString(element, START_COMMAND_KEY, startCommand);
        executeStopCommand = readBoolean(element, EXECUTE_STOP_COMMAND_KEY, executeStopCommand);
        stopCommand = readString(element, STOP_COMMAND_KEY, stopCommand);
        jvmConfigurationId = readString(element, JVM_CONFIGURATION_ID_KEY, jvmConfigurationId);
        workingDirectory = readString(element, WORKING_DIRECTORY_KEY, workingDirectory);
        startupWorkingDirectory = readBoolean(element, STARTUP_WORKING_DIRECTORY_KEY, startupWorkingDirectory);
        openBrowser = readBoolean(element, OPEN_BROWSER_KEY, openBrowser);
        browserUrl = readString(element, BROWSER_URL_KEY, browserUrl);
        vmArguments = readString(element, VM_ARGUMENTS_KEY, vmArguments);
        mainClass = readString(element, MAIN_CLASS_KEY, mainClass);
        arguments = readString(element, ARGUMENTS_KEY, arguments);
        consoleBufferSize = readInt(element, CONSOLE_BUFFER_SIZE_KEY, consoleBufferSize);
        nativeConsole = readBoolean(element, NATIVE_CONSOLE_KEY, nativeConsole);
        consoleSizeWidth = readInt(element, CONSOLE_SIZE_WIDTH_KEY, consoleSizeWidth);
        consoleSizeHeight = readInt(element, CONSOLE_SIZE_HEIGHT_KEY, consoleSizeHeight);
        configSyncMode = (SyncMode) readEnum(element, CONFIG_SYNC_MODE_KEY, configSyncMode);
        configSyncCopyTarget = readPath(element, CONFIG_SYNC_COPY_TARGET_KEY, configSyncCopyTarget);
        configSyncSshTarget = readString(element, CONFIG_SYNC_SSH_TARGET_KEY, configSyncSshTarget);
        configSyncCommand = readString(element, CONFIG_SYNC_COMMAND_KEY, configSyncCommand);
        showUnprofiledJvms = readBoolean(element, SHOW_UNPROFILED_JVMS_KEY, showUnprofiledJvms);
        showProfiledJvms = readBoolean(element, SHOW_PROFILED_JVMS_KEY, showProfiledJvms);
        showBusyJvms = readBoolean(element, SHOW_BUSY_JVMS_KEY, showBusyJvms);
        jnlpUrl = readString(element, JNLP_URL_KEY, jnlpUrl);
        nextScriptId = readInt(element, NEXT_SCRIPT_ID_KEY, nextScriptId);
        moduleOptions = readString(element, MODULE_OPTIONS_KEY, moduleOptions);
        useSocks = readBoolean(element, USE_SOCKS_KEY, useSocks);
        socksHost = readString(element, SOCKS_HOST_KEY, socksHost);
        socksPort = readInt(element, SOCKS_PORT_KEY, socksPort);
        // Without an ssh child the current sshConfig state is kept.
        Element ssh = element.getChild(SSH_KEY);
        if (ssh != null) {
            sshConfig.readSettings(ssh);
        }
        // Cleared before reading so paths are not appended to those of an earlier read on the same
        // object.
        classPaths.clear();
        sourcePaths.clear();
        libraryPaths.clear();
        readPathList(classPaths, CLASS_PATH_KEY, CLASS_PATH_ENTRY_KEY, element);
        readPathList(sourcePaths, SOURCE_PATH_KEY, SOURCE_PATH_ENTRY_KEY, element);
        readPathList(libraryPaths, LIBRARY_PATH_KEY, LIBRARY_PATH_ENTRY_KEY, element);
        // Runs after the stored lists are read, so agent-supplied paths are appended to them and
        // are also written by the next writeSettings.
        loadDefaultPaths();
    }

    /**
     * Appends the agent settings' class, source and library paths only when sessionDetails is
     * present and those agent settings apply to this session's key.
     */
    private void loadDefaultPaths() {
        if (sessionDetails != null) {
            AgentSettings agentSettings = sessionDetails.getAgentSettings();
            if (agentSettings.appliesTo(getKey())) {
                classPaths.addAll(agentSettings.getClassPaths());
                sourcePaths.addAll(agentSettings.getSourcePaths());
                libraryPaths.addAll(agentSettings.getLibraryPaths());
            }
        }
    }

    /**
     * Combines the compilation mode and target with the session type and JVM configuration id
     * through resolveSource.
     */
    @Override
    public com.welneria.codeeditor.config.JavaVersion getSource() {
        return resolveSource(getCompilationMode(), getCompilationTarget(), type, getJvmConfigurationId());
    }

    /**
     * Runs prepareSession with the Java version from getSource.
     */
    public Callable<Object> readExcludesFile(File tempDir) throws IOException, CompileException {
        return prepareSession(tempDir, getSource());
    }

    /**
     * Creates the classes directory, prepares a ClassFileCollector over this config's class path,
     * then lets triggers, script probes, custom telemetries, split methods, complexity methods and
     * each probe write their scripts to one ConfigWriter. Returns a Callable that compiles when
     * the writer reports sources needing compilation, and null otherwise, so callers must check
     * for null before running it.
     */
    public Callable<Object> prepareSession(File tempDir, com.welneria.codeeditor.config.JavaVersion sourceList) throws IOException, CompileException {
        File classesDir = getClassesDir();
        classesDir.mkdirs();
        ClassFileCollector collector = new ClassFileCollector(new JarClassPath(this, tempDir), classesDir);
        // prepare runs before the writer is created, since ConfigWriter receives the collector.
        collector.prepare();
        ConfigWriter writer = new ConfigWriter(collector, classesDir, sourceList, nextScriptId, this);
        getTriggers().logTriggers(writer);
        getScriptProbes().writeScriptProbes(writer);
        for (TelemetryConfig config : getCustomTelemetries()) {
            config.applyScripts(writer);
        }
        getSplitMethods().generate(writer);
        getComplexityMethods().generate(writer);
        // Each probe's scripts go into their own section labelled with the probe's short name.
        for (ProbeConfig config : getProbes().values()) {
            writer.beginSection("Probe \"" + config.getShortName() + "\"");
            config.runScripts(writer);
            writer.endSection();
        }
        // Stored before anything is saved so the following saveToConfigFile and the next
        // prepareSession see the updated id.
        nextScriptId = writer.getNextScriptId();
        // Only saves the profiler config when script generation changed it.
        if (writer.isConfigChanged()) {
            ProfilerConfig.getInstance().saveToConfigFile();
        }
        if (writer.needsCompilation()) {
            // Deferred step: compiles the writer's sources with the JDK home that SessionProvider
            // resolves for this config, then repacks the classes directory into compiledScripts
            // through refreshClassesCache.
            return () -> {
                collector.setOutputFile(new SessionProvider(this).getProbeFile());
                collector.compile(writer.getSources(), null, false);
                refreshClassesCache();
                return null;
            };
        } else {
            return null;
        }
    }

    /**
     * The old target is read before the superclass setter runs; comparison is by identity, and a
     * different value deletes the compiled classes.
     */
    @Override
    public void setCompilationTarget(JavaVersion value) {
        if (getCompilationTarget() != value) {
            deleteClassesDir();
        }
        super.setCompilationTarget(value);
    }

    /**
     * Same rule as setCompilationTarget: a changed mode deletes the classes directory before the
     * new mode is stored.
     */
    @Override
    public void setCompilationMode(JdkDetectionMode mode) {
        if (getCompilationMode() != mode) {
            deleteClassesDir();
        }
        super.setCompilationMode(mode);
    }

    /**
     * Nothing happens when the directory does not exist.
     */
    public void deleteClassesDir() {
        File dir = getClassesDir();
        if (dir.exists()) {
            FileUtil.deleteRecursively(dir);
        }
    }

    /**
     * Built from the config file's parent folder, the classes folder and the key; for a config
     * file /cfg/config.xml and key "12" this gives /cfg/classes/12.
     */
    public File getClassesDir() {
        return new File(new File(ProfilerConfig.getInstance().getConfigFile().getParent(), CLASSES_DIR_NAME), getKey());
    }

    /**
     * Fills the request with the probe license key, this config as profiling settings, the
     * config's XML form, an optional numeric session id, the recording request from
     * buildAgentSettings and the VM exit handling.
     */
    public SessionRequest buildSessionRequest(boolean ignoreWhenUnattached) {
        SessionRequest request = new SessionRequest();
        request.setLicense(ProfilerConfig.getInstance().getProbeLicense().getKey(), true);
        request.setProfilingSettings(this);
        request.setConfigXml(ProfilerConfig.getInstance().toXml(this));
        // Only numeric keys set a session id: "42" gives 42, "abc" is skipped by the caught
        // NumberFormatException, and the empty key skips parsing.
        String keyString = getKey();
        if (!keyString.equals("")) {
            try {
                request.setSessionId(Integer.parseInt(keyString));
            } catch (NumberFormatException ex) {
                // non-numeric keys carry no session id
            }
        }
        request.setRecordingRequest(buildAgentSettings());
        request.setVmExitHandling(getVmExitHandling(ignoreWhenUnattached));
        return request;
    }

    /**
     * Looks up the recording profile by id; it may be null, and each feature flag is then decided
     * by isFeatureEnabledFor with that null profile. Inclusions and exclusions come from the
     * session filters.
     */
    public RecordingRequest buildAgentSettings() {
        RecordingProfile recordingProfile = ProfilerConfig.getInstance().getSettingsStore().findRecordingProfile(getRecordingProfileId());
        RecordingRequest recordingRequest = new RecordingRequest();
        recordingRequest.setCpuEnabled(isFeatureEnabledFor("cpu", recordingProfile));
        recordingRequest.setMethodStatisticsEnabled(isFeatureEnabledFor("methodStatistics", recordingProfile));
        recordingRequest.setCallTracerEnabled(isFeatureEnabledFor("callTracer", recordingProfile));
        recordingRequest.setAllocEnabled(isFeatureEnabledFor("alloc", recordingProfile));
        recordingRequest.setMonitorsEnabled(isFeatureEnabledFor("monitors", recordingProfile));
        recordingRequest.setComplexityEnabled(isFeatureEnabledFor("complexity", recordingProfile));
        recordingRequest.setInclusions(getFilters().getInclusions());
        recordingRequest.setExclusions(getFilters().getExclusions());
        // Stack limits and thread options: no settings class holds them; the agent reads the
        // session's advanced settings from the profiling settings of the SessionRequest.
        List<RecordingRequest.ProbeEntry> probeEntries = Lists.newArrayList();
        // Probe entries come only from a found profile; ids that ProbeType.findByName does not
        // recognise are skipped.
        if (recordingProfile != null) {
            for (String id : recordingProfile.getProbeIds()) {
                ProbeType probeType = ProbeType.findByName(id);
                if (probeType != null) {
                    boolean recordEvents = false;
                    boolean[] recordSpecial = null;
                    ProbeConfig probeConfig = getProbe(probeType.getName());
                    if (probeConfig != null) {
                        // Without a stored probe config an entry records no events and has null
                        // special flags; with one, a class loader probe type always records
                        // events.
                        recordEvents = probeConfig.isRecordEvents() || probeType.isClassLoader();
                        recordSpecial = probeConfig.getRecordSpecial();
                    }
                    probeEntries.add(new RecordingRequest.ProbeEntry(probeType.getName(), recordEvents, recordSpecial));
                    // The all-custom entry is followed by one entry per custom probe, each using
                    // that probe's own event and special flags.
                    if (probeType == ProbeType.ALL_CUSTOM) {
                        for (ProbeConfig probe : getCustomProbes()) {
                            probeEntries.add(new RecordingRequest.ProbeEntry(probe.getName(), probe.isRecordEvents(), probe.getRecordSpecial()));
                        }
                    }
                }
            }
        }
        recordingRequest.setProbeEntries(probeEntries);
        return recordingRequest;
    }

    public String getConnectionDescription() {
        switch (remoteType) {
        case DIRECT:
            return applyScriptProbes() + ":" + resetDefaultProbes();
        case SSH:
            return sshConfig.getHostName() + ":" + sshConfig.getPort() + " via SSH";
        default:
            throw new RuntimeException(remoteType.name());
        }
    }

    /**
     * Sets the transient modified flag; only setModified clears it.
     */
    public void markModified() {
        modified = true;
    }

    public boolean isModified() {
        return modified;
    }

    public void setModified(boolean modified) {
        this.modified = modified;
    }

    public String getModuleOptions() {
        return moduleOptions;
    }

    /**
     * Maps the generic enum value to the JDK override mode; a value of another enum type fails the
     * cast with ClassCastException.
     */
    @Override
    public void setEnumValue(Enum value) {
        super.setJdkMode((JdkOverrideMode) value);
    }

    /**
     * Returns the JDK override mode, matching setEnumValue.
     */
    @Override
    public Enum getEnumValue() {
        return super.getJdkMode();
    }
}
