/*
 * Holds one profiling session's settings on top of ProfilingSettings. These cover the connection
 * (direct host and port, SSH, SOCKS, kubectl), the launch options, the console, config sync and
 * the class, source and library path lists. writeSettings and readSettings persist them to a JDOM
 * element, writing each attribute only when it differs from its default. startSession gathers
 * triggers, script probes, telemetries, split methods, complexity methods and probe scripts into a
 * ConfigWriter. When compiling is needed, it returns a Callable that compiles them into a
 * per-session classes cache, and that cache is then gzipped into compiledScripts for
 * buildSessionInfo. The probeConfigs map is a working copy of the built-in probes, and
 * storeProbeConfigs copies it back before saving, starting a session or building the agent
 * request.
 */
package com.zendeno.config;

import com.welneria.base.compile.root.RootDir;
import com.welneria.base.compile.root.RootProvider;
import com.welneria.base.compile.root.RootSource;
import com.zendeno.frontend.remote.SessionException;
import com.welneria.ssh.config.RemoteType;
import com.welneria.ssh.config.RemoteSettings;
import com.welneria.ssh.config.SshConfig;
import com.welneria.ssh.config.RemoteConfig;
import com.welneria.ssh.config.TunnelSettings;
import com.zendeno.config.ssh.ProfilerSshSettings;
import com.zendeno.settings2.KubectlMode;
import com.welneria.framework.classbrowser.CompositeClassSource;
import com.welneria.framework.classbrowser.DirectoryClassSource;
import com.welneria.framework.classbrowser.JarClassSource;
import com.welneria.framework.classbrowser.PathSource;
import com.zendeno.agent.AgentConstants;
import com.zendeno.agent.probe.httpclient.HttpClientProbeSettings;
import com.zendeno.agent.probe.httpclient.ResponseTiming;
import com.zendeno.agent.session.ClassInstantiator;
import com.zendeno.agent.util.StringCodec;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.viewfilter.method.MethodSignature;
import com.zendeno.export.JreInstall;
import com.zendeno.export.JdkInstallation;
import com.zendeno.export.RecordingProfile;
import com.zendeno.probe.config.ProbeConfig;
import com.app.ide.script.CompileException;
import com.zendeno.classpath.ClassFileCollector;
import com.zendeno.classpath.ConfigWriter;
import com.zendeno.settings.JarClassPath;
import com.zendeno.settings.SessionProvider;
import com.zendeno.settings.telemetry.TelemetryConfig;
import com.zendeno.ssh.SshConnectionSettings;
import com.zendeno.launch.SyncMode;
import com.zendeno.config.session.JavaVersion;
import com.zendeno.launch.JdkOverrideMode;
import com.zendeno.launch.JdkDetectionMode;
import com.zendeno.config.session.LaunchMode;
import com.zendeno.config.session.SessionType;
import com.zendeno.core.protocol.recording.RecordingRequest;
import com.zendeno.core.protocol.recording.SessionRequest;
import com.zendeno.settings.ProbeType;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

/**
 * One object serves as JDK root source, root provider, remote and tunnel settings, and class path
 * provider. Callers through any of these interfaces therefore read and change the same fields.
 */
public class SessionConfig extends ProfilingSettings implements RootSource<JdkInstallation>, RootProvider, RemoteSettings, TunnelSettings, ClassPathProvider {
  /**
   * These are the attribute and child-element names of the persisted XML. Renaming one makes saved
   * sessions fall back to the default for that field on reading.
   */
  private static final String TYPE_KEY = "type";
  private static final String REMOTE_TYPE_KEY = "remoteType";
  private static final String HOST_KEY = "host";
  private static final String PORT_KEY = "port";
  private static final String HOST_SETTINGS_KEY = "hostSettings";
  private static final String TIMEOUT_KEY = "timeout";
  private static final String IS_EXECUTE_START_COMMAND_KEY = "isExecuteStartCommand";
  private static final String START_COMMAND_KEY = "startCommand";
  private static final String IS_EXECUTE_STOP_COMMAND_KEY = "isExecuteStopCommand";
  private static final String STOP_COMMAND_KEY = "stopCommand";
  private static final String JVM_CONFIGURATION_ID_KEY = "jvmConfigurationId";
  private static final String WORKING_DIRECTORY_KEY = "workingDirectory";
  private static final String IS_STARTUP_WORKING_DIRECTORY_KEY = "isStartupWorkingDirectory";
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
  private static final String KUBECTL_CONNECTION_TYPE_KEY = "kubectlConnectionType";
  private static final String CLASS_PATH_KEY = "classPath";
  private static final String SOURCE_PATH_KEY = "sourcePath";
  private static final String LIBRARY_PATH_KEY = "libraryPath";
  private static final String CLASSES_KEY = "classes";

  /**
   * writeAdvancedSettings compares fields against these defaults, and resetStartupDefaults and
   * resetConnectionDefaults restore them. Each default must match on the write and read side,
   * because an absent attribute means "default".
   */
  private static final SessionType DEFAULT_SESSION_TYPE = SessionType.LOCAL_ATTACH;
  private static final RemoteType DEFAULT_CONNECTION_TYPE = RemoteType.UNSECURE;
  private static final String DEFAULT_HOST = "127.0.0.1";
  private static final int DEFAULT_PORT = 8849;
  private static final int DEFAULT_TIMEOUT = 60;
  private static final boolean DEFAULT_EXECUTE_START_COMMAND = false;
  private static final boolean DEFAULT_EXECUTE_STOP_COMMAND = false;
  private static final String DEFAULT_START_COMMAND = "";
  private static final boolean DEFAULT_OPEN_BROWSER = false;
  private static final String DEFAULT_STOP_COMMAND = "";
  private static final boolean DEFAULT_SHOW_UNPROFILED_JVMS = true;
  private static final boolean DEFAULT_SHOW_PROFILED_JVMS = true;
  private static final boolean DEFAULT_SHOW_BUSY_JVMS = true;
  private static final String DEFAULT_JNLP_URL = "";
  private static final String DEFAULT_JVM_CONFIGURATION_ID = "";
  private static final String DEFAULT_WORKING_DIRECTORY = "";
  private static final boolean DEFAULT_STARTUP_WORKING_DIRECTORY = true;
  private static final String DEFAULT_BROWSER_URL = "";
  private static final String DEFAULT_VM_ARGUMENTS = "";
  private static final String DEFAULT_MAIN_CLASS = "";
  private static final String DEFAULT_ARGUMENTS = "";
  private static final int DEFAULT_CONSOLE_BUFFER_SIZE = 1000;
  private static final boolean DEFAULT_NATIVE_CONSOLE = false;
  private static final int DEFAULT_CONSOLE_SIZE_WIDTH = 80;
  private static final int DEFAULT_CONSOLE_SIZE_HEIGHT = 25;
  private static final SyncMode DEFAULT_CONFIG_SYNC_MODE = SyncMode.MANUAL;
  private static final String DEFAULT_CONFIG_SYNC_COPY_TARGET = "";
  private static final String DEFAULT_CONFIG_SYNC_SSH_TARGET = "";
  private static final String DEFAULT_CONFIG_SYNC_COMMAND = "";
  private static final int DEFAULT_NEXT_SCRIPT_ID = 1;
  private static final boolean DEFAULT_USE_SOCKS = false;
  private static final String DEFAULT_SOCKS_HOST = "";
  /**
   * 1080 is the standard SOCKS port.
   */
  public static final int DEFAULT_SOCKS_PORT = 1080;
  private static final KubectlMode DEFAULT_KUBECTL_CONNECTION_TYPE = KubectlMode.KUBECTL_LOCAL;
  private static final boolean DEFAULT_HIDDEN = false;
  private static final String DEFAULT_MODULE_OPTIONS = "";

  /**
   * This is the launch-or-attach kind of session, returned by getConnectionType. It is separate
   * from remoteType, which picks direct or SSH access.
   */
  private SessionType sessionType = DEFAULT_SESSION_TYPE;

  private RemoteType remoteType = DEFAULT_CONNECTION_TYPE;
  private String host = DEFAULT_HOST;
  private int port = DEFAULT_PORT;
  private int timeout = DEFAULT_TIMEOUT;
  /**
   * This is the probe pages' working copy, keyed by probe id; the LinkedHashMap keeps the order in
   * which entries were added. getProbeConfigs fills it lazily, storeProbeConfigs copies it onto
   * the stored probes, and readSettings empties it.
   */
  private final Map<String, com.zendeno.core.probes.ProbeConfig> probeConfigs = new java.util.LinkedHashMap<>();
  private boolean executeStartCommand = DEFAULT_EXECUTE_START_COMMAND;
  private String startCommand = DEFAULT_START_COMMAND;
  private boolean executeStopCommand = DEFAULT_EXECUTE_STOP_COMMAND;
  private String stopCommand = DEFAULT_STOP_COMMAND;
  private boolean showUnprofiledJvms = DEFAULT_SHOW_UNPROFILED_JVMS;
  private boolean showProfiledJvms = DEFAULT_SHOW_PROFILED_JVMS;
  private boolean showBusyJvms = DEFAULT_SHOW_BUSY_JVMS;
  private String jnlpUrl = DEFAULT_JNLP_URL;

  /**
   * The constructor may replace this default with the session details' default JVM id.
   * setJvmConfigurationId deletes the class cache whenever the value changes.
   */
  private String jvmConfigurationId = DEFAULT_JVM_CONFIGURATION_ID;
  private String workingDirectory = DEFAULT_WORKING_DIRECTORY;
  private boolean startupWorkingDirectory = DEFAULT_STARTUP_WORKING_DIRECTORY;
  private boolean openBrowser = DEFAULT_OPEN_BROWSER;
  private String browserUrl = DEFAULT_BROWSER_URL;
  private String vmArguments = DEFAULT_VM_ARGUMENTS;
  private String mainClass = DEFAULT_MAIN_CLASS;
  private String arguments = DEFAULT_ARGUMENTS;
  private int consoleBufferSize = DEFAULT_CONSOLE_BUFFER_SIZE;
  private boolean nativeConsole = DEFAULT_NATIVE_CONSOLE;
  private int consoleSizeWidth = DEFAULT_CONSOLE_SIZE_WIDTH;
  private int consoleSizeHeight = DEFAULT_CONSOLE_SIZE_HEIGHT;
  private SyncMode configSyncMode = DEFAULT_CONFIG_SYNC_MODE;
  private String configSyncCopyTarget = DEFAULT_CONFIG_SYNC_COPY_TARGET;
  private String configSyncSshTarget = DEFAULT_CONFIG_SYNC_SSH_TARGET;
  private String configSyncCommand = DEFAULT_CONFIG_SYNC_COMMAND;
  private int nextScriptId = DEFAULT_NEXT_SCRIPT_ID;
  /**
   * The setters store the caller's list itself, not a copy. readSettings and resetStartupDefaults
   * clear these lists in place, so they also clear any list a caller passed in.
   */
  private List<String> classPathEntries = new ArrayList<>();
  private List<String> sourcePathList = new ArrayList<>();
  private List<String> libraryPathList = new ArrayList<>();
  /**
   * These are the SSH settings, replaced by setConfig, setRemoteConfig and
   * resetConnectionDefaults. copyTo gives the target its own copy.
   */
  private SshConnectionSettings hostSettings = new SshConnectionSettings();
  private ClassTrackerSettings classTrackerSettings = new ClassTrackerSettings();
  private boolean useSocks = DEFAULT_USE_SOCKS;
  private String socksHost = DEFAULT_SOCKS_HOST;
  private int socksPort = DEFAULT_SOCKS_PORT;
  private KubectlMode kubectlConnectionType = DEFAULT_KUBECTL_CONNECTION_TYPE;

  private boolean hidden = DEFAULT_HIDDEN;

  private String moduleOptions = DEFAULT_MODULE_OPTIONS;

  /**
   * These flags are transient and are not written by writeAdvancedSettings. They only track edits
   * in memory and start false on every new or re-read object.
   */
  private transient boolean modified = false;
  private transient boolean skipModified = false;

  /**
   * Builds one class source per entry, in list order. Each entry is resolved through
   * ProfilerPaths. A directory becomes a DirectoryClassSource, and anything else, including a path
   * that does not exist, becomes a JarClassSource. An empty list gives an empty composite.
   */
  public static CompositeClassSource toFileList(List<String> list) {
    CompositeClassSource fileList = new CompositeClassSource();
    for (String entry : list) {
      File base = ProfilerPaths.resolvePath(entry);
      PathSource rootNode;
      if (base.isDirectory()) {
        rootNode = new DirectoryClassSource();
      } else {
        rootNode = new JarClassSource();
      }
      rootNode.setPath(base.getPath());
      fileList.addSource(rootNode);
    }
    return fileList;
  }

  /**
   * Picks the JDK root for compiling scripts. MANUAL uses the constant of the chosen Java version.
   * AUTO uses the home of the named JVM configuration, but only for LAUNCH sessions whose
   * configuration is found; otherwise it uses this process's java.home. For example, AUTO with an
   * attach session always yields the running JVM's home. Any other mode throws a RuntimeException
   * naming the mode.
   */
  public static RootDir resolveRootDir(JdkDetectionMode compilationMode, JavaVersion compilationTarget,
                                                                SessionType sessionType, String jdkName) {
    switch (compilationMode) {
      case MANUAL:
        return compilationTarget.getJdkConstant();
      case AUTO:
        if (sessionType.getMode() == LaunchMode.LAUNCH) {
          JreInstall jdk = ConfigManager.getInstance().getTelemetryConfig().findJvmConfiguration(jdkName);
          if (jdk != null) {
            return RootDir.forPath(jdk.getJavaHome());
          }
        }
        return RootDir.forPath(System.getProperty("java.home"));
      default:
        throw new RuntimeException(compilationMode.toString());
    }
  }

  public SessionConfig() {
    setName("New session");
    // sessionDetails comes from the base class and may be null, in which case the JVM id stays
    // empty.
    if (sessionDetails != null) {
      jvmConfigurationId = sessionDetails.getDefaultJvmId();
    }
  }

  /**
   * Runs after the base call, so the cache removed is the one under whatever session id the base
   * call leaves, which is the directory getClassesCacheDir now returns. The SSH host verification
   * list is also refreshed.
   */
  @Override
  public void updateSessionId(boolean enabled) {
    super.updateSessionId(enabled);
    hostSettings.refreshVerifyHosts();
    deleteClassesCache();
  }

  /**
   * Returns sessionType (launch or attach), not remoteType, despite the name.
   */
  public SessionType getConnectionType() {
    return sessionType;
  }

  public void setSessionType(SessionType sessionType) {
    this.sessionType = sessionType;
  }

  /**
   * The names the session settings page uses: the session id, the JVM id and the three paths.
   */
  public String getId() {
    return getSessionId();
  }

  public String getJvmId() {
    return getJvmConfigurationId();
  }

  public void setJvmId(String jvmId) {
    setJvmConfigurationId(jvmId);
  }

  public List<String> getClassPath() {
    return getClassPathEntries();
  }

  /**
   * Delegates to setClassPathEntries, so the given list is held by reference.
   */
  public void setClassPath(List<String> classPath) {
    setClassPathEntries(classPath);
  }

  public List<String> getSourcePath() {
    return getSourcePathList();
  }

  public void setSourcePath(List<String> sourcePath) {
    setSourcePathList(sourcePath);
  }

  public List<String> getLibraryPath() {
    return getLibraryPathList();
  }

  public void setLibraryPath(List<String> libraryPath) {
    setLibraryPathList(libraryPath);
  }

  @Override
  public RemoteType getRemoteType() {
    return remoteType;
  }

  @Override
  public void setRemoteType(RemoteType remoteType) {
    this.remoteType = remoteType;
  }

  /**
   * This is the direct-connection host. For SSH sessions getConnectionDescription uses the host in
   * hostSettings instead.
   */
  @Override
  public String getHostName() {
    return host;
  }

  @Override
  public void setHostName(String host) {
    this.host = host;
  }

  @Override
  public int getPort() {
    return port;
  }

  @Override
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
   * Compares with the current id before assigning. Any change deletes the cached compiled classes,
   * while setting the same id keeps them.
   */
  public void setJvmConfigurationId(String jvmConfigurationId) {
    if (!this.jvmConfigurationId.equals(jvmConfigurationId)) {
      deleteClassesCache();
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

  @Override
  public List<String> getClassPathEntries() {
    return classPathEntries;
  }

  public void setClassPathEntries(List<String> classPathEntries) {
    this.classPathEntries = classPathEntries;
  }

  public List<String> getSourcePathList() {
    return sourcePathList;
  }

  public void setSourcePathList(List<String> sourcePathList) {
    this.sourcePathList = sourcePathList;
  }

  public List<String> getLibraryPathList() {
    return libraryPathList;
  }

  public void setLibraryPathList(List<String> libraryPathList) {
    this.libraryPathList = libraryPathList;
  }

  public boolean isHidden() {
    return hidden;
  }

  public void setHidden(boolean hidden) {
    this.hidden = hidden;
  }

  /**
   * Returns the live SSH settings object, which callers can change in place. getRemoteConfig, by
   * contrast, returns a copy.
   */
  public SshConnectionSettings getHttpSettings() {
    return hostSettings;
  }

  @Override
  public void setConfig(SshConfig remoteSettings) {
    this.hostSettings = (SshConnectionSettings) remoteSettings;
  }

  /**
   * Returns the live class tracker settings, which readSettings and writeSettings read and write
   * in place.
   */
  public ClassTrackerSettings getProbeCollector() {
    return classTrackerSettings;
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
   * @return whether kubectl runs locally or on the SSH host of the session
   */
  public KubectlMode getKubectlConnectionType() {
    return kubectlConnectionType;
  }

  public void setKubectlConnectionType(KubectlMode kubectlConnectionType) {
    this.kubectlConnectionType = kubectlConnectionType;
  }

  /**
   * The SSH route in the form the tunnel editors use: a copy of the host settings, so edits take
   * effect only through {@link #setRemoteConfig(RemoteConfig)}.
   */
  @Override
  public RemoteConfig getRemoteConfig() {
    return ProfilerSshSettings.of(hostSettings);
  }

  @Override
  public void setRemoteConfig(RemoteConfig remoteConfig) {
    // The current hostSettings is passed along with the new route, and the result replaces the
    // field.
    hostSettings = ProfilerSshSettings.toHostSettings(remoteConfig, hostSettings);
  }

  public void resolveBundledClasses() {
    // Sets compiledScripts to null when the cache directory is missing or nothing was written.
    // startSession's Callable calls this after compiling, so the encoded classes match the fresh
    // build.
    compiledScripts = zipClasses(getClassesCacheDir());
  }

  /**
   * Serialises the cache directory's listed files into a gzipped data stream. It then encodes the
   * bytes with StringCodec into one string that fits in the settings and the session request.
   */
  private static String zipClasses(File classesDir) {
    if (!classesDir.isDirectory()) {
      return null;
    }
    boolean anyWritten = false;
    ByteArrayOutputStream outData = new ByteArrayOutputStream();
    // An IOException is printed and not thrown. anyWritten then stays false unless writeFiles had
    // already returned, and in that case the method returns null.
    try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(outData))) {
      anyWritten = ClassInstantiator.writeFiles(out, classesDir.listFiles());
    } catch (IOException e) {
      e.printStackTrace();
    }
    // The bytes are read only after try-with-resources has closed the GZIP stream, because the
    // gzip trailer is written on close. Reading inside the block would give a truncated stream.
    byte[] bytes = outData.toByteArray();
    return anyWritten && bytes.length != 0 ? StringCodec.encode(bytes) : null;
  }

  /**
   * Reverses zipClasses: it decodes compiledScripts, gunzips the bytes and writes the files into
   * this session's classes cache. An empty string does nothing, and a decode that returns null is
   * skipped.
   */
  public void extractBundledClasses() {
    if (!compiledScripts.isEmpty()) {
      try {
        byte[] bytes = StringCodec.decode(compiledScripts);
        if (bytes != null) {
          try (DataInputStream dis = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)))) {
            ClassInstantiator.extractFiles(dis, getClassesCacheDir());
          }
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void writeSettings(Element element) {
    // Copies the probe pages' edits onto the stored probes first, so the base class writes current
    // values.
    storeProbeConfigs();
    super.writeSettings(element);
    // The SSH settings are written as their own child element, which readSettings looks up by the
    // same name.
    Element hostElement = new Element(HOST_SETTINGS_KEY);
    hostSettings.writeSettings(hostElement);
    element.addContent(hostElement);
    classTrackerSettings.writeXml(element);
    // The base configuration has written path lists under the same names; these replace them.
    element.removeChildren(CLASS_PATH_KEY);
    element.removeChildren(SOURCE_PATH_KEY);
    element.removeChildren(LIBRARY_PATH_KEY);
    // Each list is written as a parent element with one child per entry. The child name is the key
    // plus "Entry", for example "classPathEntry".
    writePathList(classPathEntries, CLASS_PATH_KEY, CLASS_PATH_KEY + "Entry", element);
    writePathList(sourcePathList, SOURCE_PATH_KEY, SOURCE_PATH_KEY + "Entry", element);
    writePathList(libraryPathList, LIBRARY_PATH_KEY, LIBRARY_PATH_KEY + "Entry", element);
  }

  /**
   * Each attribute is written only when it differs from its default, and readSettings relies
   * on that by falling back to a default when an attribute is absent. Any change to a default must
   * therefore stay the same on both sides.
   */
  @Override
  protected void writeAdvancedSettings(Element element) {
    writeEnumIfChanged(element, TYPE_KEY, sessionType, DEFAULT_SESSION_TYPE);
    writeEnumIfChanged(element, REMOTE_TYPE_KEY, remoteType, DEFAULT_CONNECTION_TYPE);
    writeBooleanIfChanged(element, HIDDEN_KEY, hidden, DEFAULT_HIDDEN);

    writeAttributeIfChanged(element, HOST_KEY, host, DEFAULT_HOST);
    writeIntIfChanged(element, PORT_KEY, port, DEFAULT_PORT);
    writeIntIfChanged(element, TIMEOUT_KEY, timeout, DEFAULT_TIMEOUT);
    writeBooleanIfChanged(element, IS_EXECUTE_START_COMMAND_KEY, executeStartCommand, DEFAULT_EXECUTE_START_COMMAND);
    writeAttributeIfChanged(element, START_COMMAND_KEY, startCommand, DEFAULT_START_COMMAND);
    writeBooleanIfChanged(element, IS_EXECUTE_STOP_COMMAND_KEY, executeStopCommand, DEFAULT_EXECUTE_STOP_COMMAND);
    writeAttributeIfChanged(element, STOP_COMMAND_KEY, stopCommand, DEFAULT_STOP_COMMAND);

    writeAttributeIfChanged(element, JVM_CONFIGURATION_ID_KEY, jvmConfigurationId, DEFAULT_JVM_CONFIGURATION_ID);
    writeAttributeIfChanged(element, WORKING_DIRECTORY_KEY, workingDirectory, DEFAULT_WORKING_DIRECTORY);
    writeBooleanIfChanged(element, IS_STARTUP_WORKING_DIRECTORY_KEY, startupWorkingDirectory, DEFAULT_STARTUP_WORKING_DIRECTORY);
    writeBooleanIfChanged(element, OPEN_BROWSER_KEY, openBrowser, DEFAULT_OPEN_BROWSER);
    writeAttributeIfChanged(element, BROWSER_URL_KEY, browserUrl, DEFAULT_BROWSER_URL);
    writeAttributeIfChanged(element, VM_ARGUMENTS_KEY, vmArguments, DEFAULT_VM_ARGUMENTS);
    writeAttributeIfChanged(element, MAIN_CLASS_KEY, mainClass, DEFAULT_MAIN_CLASS);
    writeAttributeIfChanged(element, ARGUMENTS_KEY, arguments, DEFAULT_ARGUMENTS);
    writeIntIfChanged(element, CONSOLE_BUFFER_SIZE_KEY, consoleBufferSize, DEFAULT_CONSOLE_BUFFER_SIZE);
    writeBooleanIfChanged(element, NATIVE_CONSOLE_KEY, nativeConsole, DEFAULT_NATIVE_CONSOLE);
    writeIntIfChanged(element, CONSOLE_SIZE_WIDTH_KEY, consoleSizeWidth, DEFAULT_CONSOLE_SIZE_WIDTH);
    writeIntIfChanged(element, CONSOLE_SIZE_HEIGHT_KEY, consoleSizeHeight, DEFAULT_CONSOLE_SIZE_HEIGHT);
    writeEnumIfChanged(element, CONFIG_SYNC_MODE_KEY, configSyncMode, DEFAULT_CONFIG_SYNC_MODE);
    writeAttributeIfChanged(element, CONFIG_SYNC_COPY_TARGET_KEY, configSyncCopyTarget, DEFAULT_CONFIG_SYNC_COPY_TARGET);
    writeAttributeIfChanged(element, CONFIG_SYNC_SSH_TARGET_KEY, configSyncSshTarget, DEFAULT_CONFIG_SYNC_SSH_TARGET);
    writeAttributeIfChanged(element, CONFIG_SYNC_COMMAND_KEY, configSyncCommand, DEFAULT_CONFIG_SYNC_COMMAND);
    writeBooleanIfChanged(element, SHOW_UNPROFILED_JVMS_KEY, showUnprofiledJvms, DEFAULT_SHOW_UNPROFILED_JVMS);
    writeBooleanIfChanged(element, SHOW_PROFILED_JVMS_KEY, showProfiledJvms, DEFAULT_SHOW_PROFILED_JVMS);
    writeBooleanIfChanged(element, SHOW_BUSY_JVMS_KEY, showBusyJvms, DEFAULT_SHOW_BUSY_JVMS);
    writeAttributeIfChanged(element, JNLP_URL_KEY, jnlpUrl, DEFAULT_JNLP_URL);
    writeIntIfChanged(element, NEXT_SCRIPT_ID_KEY, nextScriptId, DEFAULT_NEXT_SCRIPT_ID);
    writeAttributeIfChanged(element, MODULE_OPTIONS_KEY, moduleOptions, DEFAULT_MODULE_OPTIONS);

    writeBooleanIfChanged(element, USE_SOCKS_KEY, useSocks, DEFAULT_USE_SOCKS);
    writeAttributeIfChanged(element, SOCKS_HOST_KEY, socksHost, DEFAULT_SOCKS_HOST);
    writeIntIfChanged(element, SOCKS_PORT_KEY, socksPort, DEFAULT_SOCKS_PORT);
    writeEnumIfChanged(element, KUBECTL_CONNECTION_TYPE_KEY, kubectlConnectionType, DEFAULT_KUBECTL_CONNECTION_TYPE);

    super.writeAdvancedSettings(element);
  }

  @Override
  public void readSettings(Element element) {
    // The base settings are read first. Every field below falls back to its current value when its
    // attribute is absent, so a fresh object gets the defaults.
    super.readSettings(element);
    // Unlike the others, sessionType falls back to the constant and not the current value.
    // Re-reading into an edited object therefore resets an absent type to LOCAL_ATTACH but keeps
    // the other fields.
    sessionType = (SessionType) readEnum(element, TYPE_KEY, DEFAULT_SESSION_TYPE);
    remoteType = (RemoteType) readEnum(element, REMOTE_TYPE_KEY, remoteType);
    hidden = readBoolean(element, HIDDEN_KEY, hidden);

    host = readString(element, HOST_KEY, host);
    port = readInt(element, PORT_KEY, port);
    timeout = readInt(element, TIMEOUT_KEY, timeout);
    executeStartCommand = readBoolean(element, IS_EXECUTE_START_COMMAND_KEY, executeStartCommand);
    startCommand = readString(element, START_COMMAND_KEY, startCommand);
    executeStopCommand = readBoolean(element, IS_EXECUTE_STOP_COMMAND_KEY, executeStopCommand);
    stopCommand = readString(element, STOP_COMMAND_KEY, stopCommand);
    jvmConfigurationId = readString(element, JVM_CONFIGURATION_ID_KEY, jvmConfigurationId);
    workingDirectory = readString(element, WORKING_DIRECTORY_KEY, workingDirectory);
    startupWorkingDirectory = readBoolean(element, IS_STARTUP_WORKING_DIRECTORY_KEY, startupWorkingDirectory);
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
    configSyncCopyTarget = readString(element, CONFIG_SYNC_COPY_TARGET_KEY, configSyncCopyTarget);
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
    kubectlConnectionType = (KubectlMode) readEnum(element, KUBECTL_CONNECTION_TYPE_KEY, kubectlConnectionType);

    // A missing hostSettings element leaves the current SSH settings untouched.
    Element hostElement = element.getChild(HOST_SETTINGS_KEY);
    if (hostElement != null) {
      hostSettings.readSettings(hostElement);
    }
    classTrackerSettings.readXml(element);
    // The lists are emptied in place before readPathList appends to them. Without this, reading
    // twice would duplicate every entry.
    classPathEntries.clear();
    sourcePathList.clear();
    libraryPathList.clear();
    readPathList(classPathEntries, CLASS_PATH_KEY, CLASS_PATH_KEY + "Entry", element);
    readPathList(sourcePathList, SOURCE_PATH_KEY, SOURCE_PATH_KEY + "Entry", element);
    readPathList(libraryPathList, LIBRARY_PATH_KEY, LIBRARY_PATH_KEY + "Entry", element);
    // The probe pages' configurations are made again from the probes just read.
    probeConfigs.clear();
  }

  /**
   * The source level the script compiler gets for a JDK root: a JDK home is asked for its version,
   * a target constant stands for its own version.
   */
  private static com.welneria.codeeditor.config.JavaVersion toSourceVersion(RootDir jdkRoot) {
    if (jdkRoot instanceof RootDir.HomeDir homeDir) {
      // A JDK home is asked for its version by its path.
      return ClassFileCollector.fromPath(homeDir.home().getPath());
    }
    // Any other root is cast to the settings JavaVersion type, so a root of another kind throws
    // ClassCastException.
    return com.welneria.codeeditor.config.JavaVersion.parse(((com.welneria.b.b.settings.JavaVersion) jdkRoot).getVersionString());
  }

  @Override
  public List<File> getResolvedClassPath() {
    return ClassPathProvider.getResolvedClassPath(getClassPathEntries());
  }

  @Override
  public RootDir getRootDir() {
    // The root is resolved fresh from the current compilation mode, target, session type and JVM
    // id on each call.
    return resolveRootDir(getCompilationMode(), getCompilationTarget(), sessionType, getJvmConfigurationId());
  }

  public Callable<Object> startSession(File localDir) throws IOException, SessionException, CompileException {
    return startSession(localDir, getRootDir());
  }

  public Callable<Object> startSession(File localDir, RootDir jdkRoot) throws IOException, SessionException, CompileException {
    // Stored probes must carry the probe pages' edits before their scripts are generated below.
    storeProbeConfigs();
    File classCacheDir = getClassesCacheDir();
    // The cache directory must exist before the collector and writer are pointed at it.
    classCacheDir.mkdirs();

    ClassFileCollector launcher = new ClassFileCollector(new JarClassPath(this, localDir), classCacheDir);
    launcher.prepare();

    // The writer starts numbering generated scripts at nextScriptId and is handed this session.
    // Its result is read back once all parts have written to it.
    ConfigWriter context = new ConfigWriter(launcher, classCacheDir, toSourceVersion(jdkRoot), nextScriptId, this);
    getTriggers().logTriggers(context);
    getScriptProbes().writeScriptProbes(context);
    for (TelemetryConfig componentHook: getCustomTelemetries()) {
      componentHook.applyScripts(context);
    }
    getSplitMethods().generate(context);
    getComplexitySettings().generate(context);
    for (ProbeConfig builtinScript : getProbes().values()) {
      // Each built-in probe's scripts are wrapped in a section named after it, for example Probe
      // "X" for a probe whose short name is X.
      context.beginSection("Probe \"" + builtinScript.getShortName() + "\"");
      builtinScript.runScripts(context);
      context.endSection();
    }
    // The counter is stored back so the next start keeps numbering from here instead of reusing
    // ids. If the writer changed the configuration, the whole configuration is saved.
    nextScriptId = context.getNextScriptId();
    if (context.isConfigChanged()) {
      ConfigManager.getInstance().saveConfig();
    }

    // Compiling is deferred to the caller through the Callable. A null result means nothing needs
    // compiling, and compiledScripts then keeps its earlier value. buildSessionInfo should run
    // after the Callable so it sends the newly encoded classes.
    if (context.needsCompilation()) {
      return () -> {
        // The compiler output goes to this session's probe file. resolveBundledClasses then
        // re-encodes the cache, so the step order matters.
        launcher.setOutputFile(new SessionProvider(this).getProbeFile());
        launcher.compile(context.getSources(), null, false);
        resolveBundledClasses();
        return null;
      };
    }
    return null;
  }

  @Override
  public void setCompilationTarget(JavaVersion javaVersion) {
    // The old target is read before the base setter replaces it. A different enum constant deletes
    // the class cache.
    if (getCompilationTarget() != javaVersion) {
      deleteClassesCache();
    }
    super.setCompilationTarget(javaVersion);
  }

  @Override
  public void setCompilationMode(JdkDetectionMode compilationMode) {
    // Same as for the target: a real change of mode deletes the class cache before the base setter
    // runs.
    if (getCompilationMode() != compilationMode) {
      deleteClassesCache();
    }
    super.setCompilationMode(compilationMode);
  }

  /**
   * Removes the whole per-session cache directory recursively. Nothing happens when it does not
   * exist.
   */
  public void deleteClassesCache() {
    File classesCacheDir = getClassesCacheDir();
    if (classesCacheDir.exists()) {
      com.welneria.framework.io.FileUtils.deleteRecursively(classesCacheDir);
    }
  }

  public File getClassesCacheDir() {
    // The cache path is "classes/<session id>" next to the configuration file. For example, a
    // configuration file in /p with session id 12 gives /p/classes/12.
    File configDir = new File(ConfigManager.getInstance().getConfigFile().getParent(), "classes");
    return new File(configDir, getSessionId());
  }

  public SessionRequest buildSessionInfo(boolean resetCpuTimeIfApplicable) {
    SessionRequest sessionConfigParameters = new SessionRequest();

    sessionConfigParameters.setLicense(ConfigManager.getInstance().getLicenseSettings().getKey(), true);
    // compiledScripts may be null when no classes were bundled. The full session XML is exported
    // as well.
    sessionConfigParameters.setClassesList(compiledScripts);
    sessionConfigParameters.setConfigXml(ConfigManager.getInstance().exportSession(this));
    String idStr = getSessionId();
    // An empty id is skipped, and a non-numeric id is dropped by the catch below. For example,
    // "17" is sent as 17, while an id with letters is not sent at all.
    if (!idStr.equals("")) {
      try {
        sessionConfigParameters.setSessionId(Integer.parseInt(idStr));
      } catch (NumberFormatException numberFormatException) {
        // non-numeric session ids are not passed on
      }
    }
    sessionConfigParameters.setRecordingRequest(buildAgentConfig());
    // The VM exit handling is passed with false as its argument, and the whole settings object is
    // attached as well.
    sessionConfigParameters.setVmExitHandling(getVmExitHandling(false));
    sessionConfigParameters.setProfilingSettings(this);

    return sessionConfigParameters;
  }

  public RecordingRequest buildAgentConfig() {
    // Stored probes are updated from the probe pages first, so the flags read below are current.
    storeProbeConfigs();
    // Looks up the recording profile by id; the result is null when none matches. Probe entries
    // are then built only when a profile was found.
    RecordingProfile option = ConfigManager.getInstance().getTelemetryConfig().findRecordingProfile(getRecordingProfileId());
    RecordingRequest recordingParameters = new RecordingRequest();
    recordingParameters.setCpuEnabled(checkEnabled("cpu", option));
    recordingParameters.setCallTracerEnabled(checkEnabled("callTracer", option));
    recordingParameters.setAllocEnabled(checkEnabled("alloc", option));
    recordingParameters.setMonitorsEnabled(checkEnabled("monitors", option));
    recordingParameters.setComplexityEnabled(checkEnabled("complexity", option));
    recordingParameters.setMonitorBlockingThreshold(getMonitorBlockingThreshold());
    recordingParameters.setMonitorWaitingThreshold(getMonitorWaitingThreshold());
    recordingParameters.setCallTracerCap(getCallTracerCap());
    recordingParameters.setCallTracerRecordFiltered(isCallTracerRecordFiltered());
    List<RecordingRequest.ProbeEntry> configEntries = new ArrayList<>();
    if (option != null) {
      for (String probeName: option.getProbeNames()) {
        // Profile names with no matching ProbeType are skipped.
        ProbeType probe = ProbeType.findByName(probeName);
        if (probe != null) {
          boolean enabled = false;
          boolean[] flags = null;
          // Stored probes use the legacy servlet name for the HTTP server probe, hence the name
          // mapping. Without a stored probe the entry is sent as disabled with null flags.
          ProbeConfig config = getProbe(storedProbeName(probe.getName()));
          if (config != null) {
            // A class-loader probe is always sent as enabled, whatever its stored flag.
            enabled = config.isEnabled() || probe.isClassLoader();
            flags = config.getRecordSpecial();
          }
          configEntries.add(new RecordingRequest.ProbeEntry(probe.getName(), enabled, flags));
          // ALL_CUSTOM adds one entry per custom probe right after its own entry, each with that
          // probe's enabled state and flags.
          if (probe == ProbeType.ALL_CUSTOM) {
            for (ProbeConfig custom: getCustomProbes()) {
              configEntries.add(new RecordingRequest.ProbeEntry(custom.getName(), custom.isEnabled(), custom.getRecordSpecial()));
            }
          }
        }
      }
    }

    recordingParameters.setProbeEntries(configEntries);
    return recordingParameters;
  }

  public String getConnectionDescription() {
    switch (remoteType) {
      case UNSECURE:
        return getHostName() + ":" + getPort();
      case SSH:
        return hostSettings.getHostName() + ":" + hostSettings.getPort() + " via SSH";
      default:
        throw new RuntimeException(remoteType.name());
    }
  }

  /**
   * These flags are in memory only (transient) and are never persisted.
   */
  public void setModified(boolean modified) {
    this.modified = modified;
  }

  public void markModified() {
    modified = true;
  }

  public boolean isModified() {
    return modified;
  }

  public boolean isSkipModified() {
    return skipModified;
  }

  public void setSkipModified(boolean skipModified) {
    this.skipModified = skipModified;
  }

  public String getModuleOptions() {
    return moduleOptions;
  }

  /**
   * Each key is applied on its own. An unknown key or a failing value is printed to stderr with
   * changeId, and the loop goes on with the next entry.
   */
  public void applyConfigModifications(Map<String, String> modifications, int changeId, boolean readOnlyConnection) {
    for (Map.Entry<String, String> modification: modifications.entrySet()) {
      String key = modification.getKey();
      String value = modification.getValue();
      try {
        switch (key) {
          case "probe.httpClient.bodyTiming":
            // The HTTP client probe's settings are fetched by id with true as the second argument.
            HttpClientProbeSettings httpConfig = (HttpClientProbeSettings) getProbeConfiguration("builtin.HttpClientProbe", true);
            // Boolean.parseBoolean gives true only for "true", ignoring case. That selects
            // BODY_CONSUMED, and anything else, including null, selects INITIAL_RESPONSE.
            httpConfig.setTiming(Boolean.parseBoolean(value) ? ResponseTiming.BODY_CONSUMED : ResponseTiming.INITIAL_RESPONSE);
            break;
          case "customTelemetries":
            // The whole custom telemetry list is replaced by the telemetries parsed from the
            // value.
            getCustomTelemetries().clear();
            getCustomTelemetries().addAll(readTelemetries(value));
            break;
          case "complexityMethods":
            ComplexitySettings complexitySettings2 = getComplexitySettings();
            // The old entries are copied before clearing, because getMethods returns the same list
            // that is cleared and refilled.
            List<MethodSignature> origEntries = new ArrayList<MethodSignature>(complexitySettings2.getMethods());
            complexitySettings2.getMethods().clear();
            complexitySettings2.fromXmlString(value);

            // On a writable connection, new entries survive only if they match a previous method.
            // For example, with previous A.m and incoming A.m and B.n, only A.m is kept. A
            // read-only connection keeps all incoming entries.
            if (!readOnlyConnection) {
              // keep only entries that match one of the previous entries
              ((List<MethodSignature>) complexitySettings2.getMethods()).removeIf(entry -> origEntries.stream().noneMatch(orig -> matches(entry, orig)));
            }
            break;
          default:
            System.err.println("ERROR: unknown session config modification (version " + changeId + "): " + key + "=" + value);
            break;
        }
      } catch (Exception e) {
        System.err.println("ERROR applying session config modification (version " + changeId + "): " + key + "=" + value);
        e.printStackTrace();
      }
    }
  }

  /**
   * An entry matches a previous one for the same method: class, name and signature are equal,
   * whatever its script says.
   */
  private static boolean matches(MethodSignature entry, MethodSignature orig) {
    // String.valueOf makes two null signatures compare equal, as "null" to "null", instead of
    // throwing.
    return entry.getClassName().equals(orig.getClassName()) && entry.getMethodName().equals(orig.getMethodName())
        && String.valueOf(entry.getSignature()).equals(String.valueOf(orig.getSignature()));
  }

  /**
   * Reads the telemetries of a customTelemetries element, given as the element itself or as the
   * root around it.
   */
  private static List<TelemetryConfig> readTelemetries(String xml) throws Exception {
    SAXBuilder builder = new SAXBuilder();
    // This parser feature rejects any document that has a DOCTYPE declaration, so such input fails
    // with an exception.
    builder.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
    Element root = builder.build(new StringReader(xml)).getRootElement();
    // Both <customTelemetries>…</customTelemetries> and a root that wraps it are accepted. Only
    // "telemetry" children are read, each into a new TelemetryConfig.
    Element telemetriesElem = root.getChild("customTelemetries") != null ? root.getChild("customTelemetries") : root;
    List<TelemetryConfig> result = new ArrayList<>();
    for (Element telemetryElement : telemetriesElem.getChildren("telemetry")) {
      TelemetryConfig telemetry = new TelemetryConfig();
      telemetry.readSettings(telemetryElement);
      result.add(telemetry);
    }
    return result;
  }

  /**
   * Puts the launch settings back to their defaults: working directory, browser, VM and program
   * arguments, main class, JNLP URL, module options and the path lists.
   */
  public void resetStartupDefaults() {
    workingDirectory = DEFAULT_WORKING_DIRECTORY;
    startupWorkingDirectory = DEFAULT_STARTUP_WORKING_DIRECTORY;
    openBrowser = DEFAULT_OPEN_BROWSER;
    browserUrl = DEFAULT_BROWSER_URL;
    vmArguments = DEFAULT_VM_ARGUMENTS;
    mainClass = DEFAULT_MAIN_CLASS;
    arguments = DEFAULT_ARGUMENTS;
    jnlpUrl = DEFAULT_JNLP_URL;
    moduleOptions = DEFAULT_MODULE_OPTIONS;
    // The lists are cleared in place, so callers holding them see them empty.
    classPathEntries.clear();
    sourcePathList.clear();
    libraryPathList.clear();
  }

  /**
   * Puts the connection fields that copyTo copies back to their defaults.
   */
  public void resetConnectionDefaults() {
    sessionType = DEFAULT_SESSION_TYPE;
    remoteType = DEFAULT_CONNECTION_TYPE;
    // A new settings object replaces the old one instead of resetting it, so anyone holding the
    // old object keeps its values.
    hostSettings = new SshConnectionSettings();
    useSocks = DEFAULT_USE_SOCKS;
    socksHost = DEFAULT_SOCKS_HOST;
    socksPort = DEFAULT_SOCKS_PORT;
    kubectlConnectionType = DEFAULT_KUBECTL_CONNECTION_TYPE;
    host = DEFAULT_HOST;
    port = DEFAULT_PORT;
    timeout = DEFAULT_TIMEOUT;
    executeStartCommand = DEFAULT_EXECUTE_START_COMMAND;
    startCommand = DEFAULT_START_COMMAND;
    executeStopCommand = DEFAULT_EXECUTE_STOP_COMMAND;
    stopCommand = DEFAULT_STOP_COMMAND;
  }

  /**
   * Copies exactly the fields that resetConnectionDefaults resets, so a new connection field needs
   * both methods. The SSH settings are copied with copySettings, so the two configs do not share
   * one mutable object.
   */
  public void copyTo(SessionConfig sessionConfig) {
    sessionConfig.sessionType = sessionType;
    sessionConfig.remoteType = remoteType;
    sessionConfig.hostSettings = hostSettings.copySettings();
    sessionConfig.useSocks = useSocks;
    sessionConfig.socksHost = socksHost;
    sessionConfig.socksPort = socksPort;
    sessionConfig.kubectlConnectionType = kubectlConnectionType;

    sessionConfig.host = host;
    sessionConfig.port = port;
    sessionConfig.timeout = timeout;
    sessionConfig.executeStartCommand = executeStartCommand;
    sessionConfig.startCommand = startCommand;
    sessionConfig.executeStopCommand = executeStopCommand;
    sessionConfig.stopCommand = stopCommand;
  }

  @Override
  public void setSelectedJdk(Enum e) {
    // The cast means any enum other than JdkOverrideMode throws ClassCastException.
    super.setJdkMode((JdkOverrideMode) e);
  }

  @Override
  public Enum getSelectedJdk() {
    return super.getJdkMode();
  }

  @Override
  public SshConfig getConfig() {
    // Returns the same live object as getHttpSettings.
    return getHttpSettings();
  }

  /**
   * The built-in probe configurations of the session by probe id. A stored built-in probe with no
   * entry yet is added with its stored values; storeProbeConfigs copies the entries back.
   */
  public Map<String, com.zendeno.core.probes.ProbeConfig> getProbeConfigs() {
    for (ProbeConfig stored : getProbes().values()) {
      // The stored servlet name is mapped back to the HTTP server id, the inverse of
      // storedProbeName.
      String id = AgentConstants.PROBE_NAME_SERVLET.equals(stored.getName()) ? AgentConstants.PROBE_NAME_HTTP_SERVER : stored.getName();
      // Only probes known to Probe.forName are added, and an existing entry is never overwritten,
      // so edits made on the probe pages survive repeated calls.
      if (com.zendeno.core.Probe.forName(id) != null && !probeConfigs.containsKey(id)) {
        com.zendeno.core.probes.ProbeConfig config = new com.zendeno.core.probes.ProbeConfig(id);
        config.setEnabled(stored.isEnabled());
        config.setRecordEvents(stored.isRecordEvents());
        config.setAnnotatePayloads(stored.isAnnotatePayloads());
        boolean[] flags = stored.getRecordSpecial();
        // Copies as many flags as both arrays hold: with 3 stored flags and 2 slots, the first 2
        // are copied. Null stored flags copy none.
        for (int i = 0; flags != null && i < Math.min(flags.length, config.getRecordingFlags().length); i++) {
          config.setRecordingFlag(flags[i], i);
        }
        probeConfigs.put(id, config);
      }
    }
    return probeConfigs;
  }

  /**
   * Copies the probe pages' configurations onto the stored probes, which are saved and sent to the
   * agent; a missing stored probe is made.
   */
  private void storeProbeConfigs() {
    for (com.zendeno.core.probes.ProbeConfig config : probeConfigs.values()) {
      String name = storedProbeName(config.getId());
      ProbeConfig stored = getProbe(name);
      if (stored == null) {
        // A probe that is not stored yet is created with the page's enabled state and added before
        // its values are copied.
        stored = new ProbeConfig(name, config.isEnabled());
        putProbe(stored);
      }
      stored.setEnabled(config.isEnabled()).setRecordEvents(config.isRecordEvents()).setAnnotatePayloads(config.isAnnotatePayloads());
      // Flag slots come from the stored probe. If it has none (null), no flags are copied, and the
      // copy is limited to the shorter array.
      boolean[] flags = stored.getRecordSpecial();
      for (int i = 0; flags != null && i < Math.min(flags.length, config.getRecordingFlags().length); i++) {
        stored.setRecordSpecial(config.getRecordingFlags()[i], i);
      }
    }
  }

  /**
   * The stored settings keep the HTTP server probe under its legacy servlet name; every other
   * probe is stored under its id.
   */
  private static String storedProbeName(String probeId) {
    return AgentConstants.PROBE_NAME_HTTP_SERVER.equals(probeId) ? AgentConstants.PROBE_NAME_SERVLET : probeId;
  }
}
