/*
 * Holds the launch, connection, console, sync and path options of one profiling session on top of
 * the inherited profile settings, each with a default set where the field is declared.
 * writeToElement and readFromElement store and restore every option on a JDOM element under fixed
 * string keys, each calling the superclass first. On reading, a missing key keeps the field's
 * current value, except for the session type. saveToNode fills the inherited CPU configuration
 * with flattened filter arguments, a license key and id, and a session number. toPathEntries and
 * getClassPathEntries turn path strings into directory or jar class sources.
 */
package com.zendeno.frontend.classpath;

import com.selmevel.ui.chooser.CompositeClassSource;
import com.selmevel.ui.chooser.DirectorySource;
import com.selmevel.ui.chooser.JarSource;
import com.zendeno.core.comm.message.ProfilingSettings;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.filters.model.Filter;
import com.zendeno.frontend.filters.model.FilterGroup;
import com.zendeno.frontend.filters.ui.FilterType;
import com.zendeno.frontend.sessiontypes.SessionType;
import com.zendeno.frontend.sessiontypes.SyncMode;
import com.zendeno.frontend.sessiontypes.WebStartVersion;
import com.zendeno.frontend.license.LicenseServerMonitor;
import com.zendeno.frontend.settings2.ClassPathSettings;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;

/**
 * Configuration for a profiling session.
 */
public class SessionConfig2 extends ProfileSettings {
    /**
     * Starting value of the timeout field; because readFromElement falls back to the current
     * value, a fresh config read from a node without a timeout key keeps 20.
     */
    public static final int DEFAULT_TIMEOUT = 20;

    /**
     * Keys under which writeToElement stores each option and readFromElement looks it up; renaming
     * one means values stored under the old key are no longer found and the field keeps its
     * current value.
     */
    private static final String TYPE_KEY = "type";
    private static final String HOST_KEY = "host";
    private static final String PORT_KEY = "port";
    private static final String TIMEOUT_KEY = "timeout";
    private static final String IS_EXECUTE_START_COMMAND_KEY = "isExecuteStartCommand";
    private static final String START_COMMAND_KEY = "startCommand";
    private static final String IS_EXECUTE_STOP_COMMAND_KEY = "isExecuteStopCommand";
    private static final String STOP_COMMAND_KEY = "stopCommand";
    private static final String JVM_CONFIGURATION_ID_KEY = "jvmConfigurationId";
    private static final String WEBSTART_JVM_ID_KEY = "webstartJvmId";
    private static final String WORKING_DIRECTORY_KEY = "workingDirectory";
    private static final String IS_STARTUP_WORKING_DIRECTORY_KEY = "isStartupWorkingDirectory";
    private static final String OPEN_BROWSER_KEY = "openBrowser";
    private static final String BROWSER_URL_KEY = "browserUrl";
    private static final String VM_ARGUMENTS_KEY = "vmArguments";
    private static final String MAIN_CLASS_KEY = "mainClass";
    private static final String ARGUMENTS_KEY = "arguments";
    private static final String APPLET_URL_KEY = "appletURL";
    private static final String JNLP_URL_KEY = "jnlpURL";
    private static final String JWS_TYPE_KEY = "jwsType";
    private static final String JWS_DIR_KEY = "jwsDir";
    private static final String CONSOLE_BUFFER_SIZE_KEY = "consoleBufferSize";
    private static final String NATIVE_CONSOLE_KEY = "nativeConsole";
    private static final String CONSOLE_SIZE_WIDTH_KEY = "consoleSizeWidth";
    private static final String CONSOLE_SIZE_HEIGHT_KEY = "consoleSizeHeight";
    private static final String CONFIG_SYNC_MODE_KEY = "configSyncMode";
    private static final String CONFIG_SYNC_COPY_TARGET_KEY = "configSyncCopyTarget";
    private static final String CONFIG_SYNC_COMMAND_KEY = "configSyncCommand";
    private static final String HIDDEN_KEY = "hidden";
    private static final String CLASS_PATH_KEY = "classPath";
    private static final String CLASS_PATH_ENTRY_KEY = "classPathEntry";
    private static final String SOURCE_PATH_KEY = "sourcePath";
    private static final String SOURCE_PATH_ENTRY_KEY = "sourcePathEntry";
    private static final String LIBRARY_PATH_KEY = "libraryPath";
    private static final String LIBRARY_PATH_ENTRY_KEY = "libraryPathEntry";

    /**
     * Defaults for a new session; readFromElement passes each current value as the fallback for an
     * absent key, so these also survive reading a stored config that lacks that key, except type,
     * which then becomes UNKNOWN.
     */
    private SessionType type = SessionType.LOCAL;
    private String host = "127.0.0.1";
    private int port = 8849;
    private int timeout = DEFAULT_TIMEOUT;
    private boolean executeStartCommand = false;
    private String startCommand = "";
    private boolean executeStopCommand = false;
    private String stopCommand = "";
    private String appletUrl = "";
    private String jnlpUrl = "";
    private String jwsDir = "";
    private WebStartVersion jwsType = WebStartVersion.VERSION_1_4_AND_HIGHER;
    private String jvmConfigurationId = "";
    private String webstartJvmId = "";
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
    private String configSyncCommand = "";
    /**
     * The three path lists are mutated in place: readFromElement clears and refills them,
     * loadSharedPaths appends to them, and the getters hand out these same list objects.
     */
    private List<String> classPath = new ArrayList<String>();
    private List<String> sourcePath = new ArrayList<String>();
    private List<String> libraryPath = new ArrayList<String>();
    private boolean hidden = false;

    static public CompositeClassSource toPathEntries(List<String> classPath) {
        // Any entry that is not an existing directory, including a missing path or a plain file,
        // becomes a JarSource; for example a directory build/classes followed by lib/x.jar gives a
        // DirectorySource then a JarSource, in list order.
        CompositeClassSource result = new CompositeClassSource();
        for (String entry : classPath) {
            File f = new File(entry);
            if (f.isDirectory()) {
                DirectorySource directoryEntry = new DirectorySource();
                directoryEntry.setPath(f.getPath());
                result.addSource(directoryEntry);
            } else {
                JarSource jarEntry = new JarSource();
                jarEntry.setPath(f.getPath());
                result.addSource(jarEntry);
            }
        }
        return result;
    }


    public SessionConfig2() {
        setSessionName("New session");
        // Both JVM ids start equal to one newly generated id; readFromElement replaces each only
        // when its key is present in the node.
        webstartJvmId = jvmConfigurationId = IdGenerator.newId();
    }

    public SessionType getType() {
        return type;
    }

    public void setType(SessionType type) {
        this.type = type;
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

    public String getAppletUrl() {
        return appletUrl;
    }

    public void setAppletUrl(String appletUrl) {
        this.appletUrl = appletUrl;
    }

    public String getJnlpUrl() {
        return jnlpUrl;
    }

    public void setJnlpUrl(String jnlpUrl) {
        this.jnlpUrl = jnlpUrl;
    }

    public String getJwsDir() {
        return jwsDir;
    }

    public void setJwsDir(String jwsDir) {
        this.jwsDir = jwsDir;
    }

    public WebStartVersion getJwsType() {
        return jwsType;
    }

    public void setJwsType(WebStartVersion jwsType) {
        this.jwsType = jwsType;
    }

    public String getJvmConfigurationId() {
        return jvmConfigurationId;
    }

    public void setJvmConfigurationId(String jvmConfigurationId) {
        this.jvmConfigurationId = jvmConfigurationId;
    }

    public String getWebstartJvmId() {
        return webstartJvmId;
    }

    public void setWebstartJvmId(String webstartJvmId) {
        this.webstartJvmId = webstartJvmId;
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

    public String getArguments() {
        return arguments;
    }

    public void setArguments(String arguments) {
        this.arguments = arguments;
    }

    public String getMainClass() {
        return mainClass;
    }

    public void setMainClass(String mainClass) {
        this.mainClass = mainClass;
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

    public String getConfigSyncCommand() {
        return configSyncCommand;
    }

    public void setConfigSyncCommand(String configSyncCommand) {
        this.configSyncCommand = configSyncCommand;
    }

    /**
     * Returns the live list, not a copy, so changes made by callers alter this config and are
     * written by writeToElement.
     */
    public List<String> getClassPath() {
        return classPath;
    }

    /**
     * Keeps the given list object itself; a later readFromElement clears and refills that same
     * object.
     */
    public void setClassPath(List<String> classPath) {
        this.classPath = classPath;
    }

    public List<String> getSourcePath() {
        return sourcePath;
    }

    public void setSourcePath(List<String> sourcePath) {
        this.sourcePath = sourcePath;
    }

    public List<String> getLibraryPath() {
        return libraryPath;
    }

    public void setLibraryPath(List<String> libraryPath) {
        this.libraryPath = libraryPath;
    }

    public boolean isHidden() {
        return hidden;
    }

    public void setHidden(boolean hidden) {
        this.hidden = hidden;
    }

    public void saveToNode() {
        // saveArguments runs first so the CPU configuration receives the current filter arguments
        // together with the license data set below.
        saveArguments();

        ProfilingSettings cpuConfig = getCpuConfig();
        LicenseServerMonitor licenseMonitor = AppServices.getInstance().getLicenseMonitor();
        String key = licenseMonitor.getKey();
        // A key starting with FLOAT: is replaced by the monitor's floating key before it is stored
        // in the CPU configuration.
        if (key.startsWith("FLOAT:")) {
            key = licenseMonitor.getFloatingKey();
        }
        cpuConfig.setLicenseKey(key);
        cpuConfig.setLicenseId(AppServices.getInstance().getLicenseId(this));
        String id = getSessionId();
        // The session id becomes the session number only when it parses as an int: 42 sets 42, an
        // empty id is skipped, and a non-numeric id such as abc is caught and ignored, so
        // setSessionNumber is not called.
        if (!id.equals("")) {
            try {
                int sessionNumber = Integer.parseInt(id);
                cpuConfig.setSessionNumber(sessionNumber);
            } catch (NumberFormatException e) {
            }
        }
    }

    public void saveArguments() {
        ProfilingSettings cpuConfig = getCpuConfig();
        // Flattens the top-level rules, including those nested in groups, into one list and passes
        // it to the CPU configuration as a String array.
        List<Filter> filters = getFilters().getRules();
        List<String> arguments = new ArrayList<String>();
        collectArguments(filters, arguments);
        cpuConfig.setArguments(arguments.toArray(new String[arguments.size()]));
    }

    private void collectArguments(List<Filter> filters, List<String> arguments) {
        // Walks the rules depth first, replacing each group by its members in place; non-group
        // filters add their name, prefixed with a minus when exclusive, so com.a inclusive
        // followed by a group holding com.b exclusive yields com.a then -com.b.
        for (Filter filter : filters) {
            if (filter instanceof FilterGroup) {
                FilterGroup group = (FilterGroup) filter;
                collectArguments(group.getFilters(), arguments);
            } else {
                String argument = filter.getName();
                if (filter.getType() == FilterType.EXCLUSIVE) {
                    argument = "-" + argument;
                }
                arguments.add(argument);
            }
        }
    }

    public void writeToElement(Element node) {
        // The superclass writes its part first. configSyncCopyTarget goes through writePath and
        // the three path lists through writePathList rather than as plain strings, and
        // readFromElement mirrors this with readPath and readPathList.
        super.writeToElement(node);

        writeEnum(node, TYPE_KEY, type);
        writeBoolean(node, HIDDEN_KEY, hidden);
        writeString(node, HOST_KEY, host);
        writeInt(node, PORT_KEY, port);
        writeInt(node, TIMEOUT_KEY, timeout);
        writeBoolean(node, IS_EXECUTE_START_COMMAND_KEY, executeStartCommand);
        writeString(node, START_COMMAND_KEY, startCommand);
        writeBoolean(node, IS_EXECUTE_STOP_COMMAND_KEY, executeStopCommand);
        writeString(node, STOP_COMMAND_KEY, stopCommand);
        writeString(node, JVM_CONFIGURATION_ID_KEY, jvmConfigurationId);
        writeString(node, WEBSTART_JVM_ID_KEY, webstartJvmId);
        writeString(node, WORKING_DIRECTORY_KEY, workingDirectory);
        writeBoolean(node, IS_STARTUP_WORKING_DIRECTORY_KEY, startupWorkingDirectory);
        writeBoolean(node, OPEN_BROWSER_KEY, openBrowser);
        writeString(node, BROWSER_URL_KEY, browserUrl);
        writeString(node, VM_ARGUMENTS_KEY, vmArguments);
        writeString(node, MAIN_CLASS_KEY, mainClass);
        writeString(node, ARGUMENTS_KEY, arguments);
        writeInt(node, CONSOLE_BUFFER_SIZE_KEY, consoleBufferSize);
        writeBoolean(node, NATIVE_CONSOLE_KEY, nativeConsole);
        writeInt(node, CONSOLE_SIZE_WIDTH_KEY, consoleSizeWidth);
        writeInt(node, CONSOLE_SIZE_HEIGHT_KEY, consoleSizeHeight);
        writeEnum(node, CONFIG_SYNC_MODE_KEY, configSyncMode);
        writePath(node, CONFIG_SYNC_COPY_TARGET_KEY, configSyncCopyTarget);
        writeString(node, CONFIG_SYNC_COMMAND_KEY, configSyncCommand);
        writeString(node, APPLET_URL_KEY, appletUrl);
        writeString(node, JNLP_URL_KEY, jnlpUrl);
        writeString(node, JWS_DIR_KEY, jwsDir);
        writeEnum(node, JWS_TYPE_KEY, jwsType);
        writePathList(classPath, CLASS_PATH_KEY, CLASS_PATH_ENTRY_KEY, node);
        writePathList(sourcePath, SOURCE_PATH_KEY, SOURCE_PATH_ENTRY_KEY, node);
        writePathList(libraryPath, LIBRARY_PATH_KEY, LIBRARY_PATH_ENTRY_KEY, node);
    }

    public void readFromElement(Element node) {
        super.readFromElement(node);

        // The type is the one field whose fallback is not its current value: a node without a type
        // key yields SessionType.UNKNOWN.
        type = readEnum(node, TYPE_KEY, SessionType.UNKNOWN);
        // Every other read passes the field's current value as fallback, so a missing key leaves
        // the field as it was, whether a declared default or a value from an earlier read.
        hidden = readBoolean(node, HIDDEN_KEY, hidden);
        host = readString(node, HOST_KEY, host);
        port = readInt(node, PORT_KEY, port);
        timeout = readInt(node, TIMEOUT_KEY, timeout);
        executeStartCommand = readBoolean(node, IS_EXECUTE_START_COMMAND_KEY, executeStartCommand);
        startCommand = readString(node, START_COMMAND_KEY, startCommand);
        executeStopCommand = readBoolean(node, IS_EXECUTE_STOP_COMMAND_KEY, executeStopCommand);
        stopCommand = readString(node, STOP_COMMAND_KEY, stopCommand);
        jvmConfigurationId = readString(node, JVM_CONFIGURATION_ID_KEY, jvmConfigurationId);
        webstartJvmId = readString(node, WEBSTART_JVM_ID_KEY, webstartJvmId);
        workingDirectory = readString(node, WORKING_DIRECTORY_KEY, workingDirectory);
        startupWorkingDirectory = readBoolean(node, IS_STARTUP_WORKING_DIRECTORY_KEY, startupWorkingDirectory);
        openBrowser = readBoolean(node, OPEN_BROWSER_KEY, openBrowser);
        browserUrl = readString(node, BROWSER_URL_KEY, browserUrl);
        vmArguments = readString(node, VM_ARGUMENTS_KEY, vmArguments);
        mainClass = readString(node, MAIN_CLASS_KEY, mainClass);
        arguments = readString(node, ARGUMENTS_KEY, arguments);
        consoleBufferSize = readInt(node, CONSOLE_BUFFER_SIZE_KEY, consoleBufferSize);
        nativeConsole = readBoolean(node, NATIVE_CONSOLE_KEY, nativeConsole);
        consoleSizeWidth = readInt(node, CONSOLE_SIZE_WIDTH_KEY, consoleSizeWidth);
        consoleSizeHeight = readInt(node, CONSOLE_SIZE_HEIGHT_KEY, consoleSizeHeight);
        configSyncMode = readEnum(node, CONFIG_SYNC_MODE_KEY, configSyncMode);
        // Read through readPath to match the writePath call used when writing this key.
        configSyncCopyTarget = readPath(node, CONFIG_SYNC_COPY_TARGET_KEY, configSyncCopyTarget);
        configSyncCommand = readString(node, CONFIG_SYNC_COMMAND_KEY, configSyncCommand);
        appletUrl = readString(node, APPLET_URL_KEY, appletUrl);
        jnlpUrl = readString(node, JNLP_URL_KEY, jnlpUrl);
        jwsDir = readString(node, JWS_DIR_KEY, jwsDir);
        // Must stay after the type read: with no jwsType key, a WEBSTART session falls back to
        // VERSION_1_2 and any other type keeps the current jwsType, which is
        // VERSION_1_4_AND_HIGHER for a fresh config.
        jwsType = readEnum(node, JWS_TYPE_KEY, type == SessionType.WEBSTART ? WebStartVersion.VERSION_1_2 : jwsType);
        // Clearing first keeps repeated reads from piling up entries; the lists are then refilled
        // from the node and extended by loadSharedPaths.
        classPath.clear();
        sourcePath.clear();
        libraryPath.clear();
        readPathList(classPath, CLASS_PATH_KEY, CLASS_PATH_ENTRY_KEY, node);
        readPathList(sourcePath, SOURCE_PATH_KEY, SOURCE_PATH_ENTRY_KEY, node);
        readPathList(libraryPath, LIBRARY_PATH_KEY, LIBRARY_PATH_ENTRY_KEY, node);

        // Runs after the lists are filled, so shared entries come after the session's own entries.
        loadSharedPaths();
    }

    private void loadSharedPaths() {
        ClassPathSettings classPathSettings = AppServices.getInstance().getSettings().getClassPathSettings();
        // The shared class, source and library paths are appended only when registerEntry returns
        // true for this session's id; otherwise the lists hold just what was read from the node.
        if (classPathSettings.registerEntry(this.getSessionId())) {
            classPath.addAll(classPathSettings.getClassPaths());
            sourcePath.addAll(classPathSettings.getSourcePaths());
            libraryPath.addAll(classPathSettings.getLibraryPaths());
        }
    }

    public CompositeClassSource getClassPathEntries() {
        // Builds a new CompositeClassSource from the current class path on every call, so later
        // list changes appear in the next result.
        return toPathEntries(classPath);
    }
}
