/*
 * Holds the full settings of one profiling session (attach or launch mode, direct or SSH
 * connection, start and stop commands, console, config sync, class, source and library paths) and
 * stores them to and reads them from an XML element through save, saveAttributes and load. It also
 * turns those settings into launch work: createLaunchTaskForVersion configures a LaunchTask from
 * filters, triggers, hooks, exception settings, complexity methods and probes, and returns a
 * deferred callable that writes transformed classes into a per-session classes directory. That
 * directory's files are packed into classesData and unpacked again by restoreClassesDir, and it is
 * deleted whenever a setting that feeds the resolved Java version changes. buildAgentSettings and
 * buildInstrumentationConfig combine session and application-wide settings into agent launch
 * arguments, while applyConfigModifications applies key/value updates to probes, telemetries and
 * complexity methods one entry at a time.
 */
package com.zendeno.session;

import com.welneria.framework.sources.DirectorySourceEntry;
import com.welneria.framework.sources.FileSourceEntry;
import com.welneria.framework.sources.SourceEntry;
import com.welneria.framework.sources.SourceList;
import com.welneria.framework.util.FileUtils;
import com.welneria.launcher.config.jvm.HostProvider;
import com.welneria.launcher.config.jvm.JavaVersion;
import com.welneria.launcher.config.jvm.ValueSource;
import com.welneria.launcher.errors.LaunchException;
import com.welneria.remote.type.ConnectionSettings;
import com.welneria.remote.type.ConnectionType;
import com.welneria.remote.type.SshTunnelConfig;
import com.zendeno.agent.config.ConfigParser;
import com.zendeno.agent.probe.builtin.http.BodyTimingMode;
import com.zendeno.agent.probe.builtin.http.HttpClientProbe;
import com.zendeno.agent.util.ArchiveUtil;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.core.config.ConfigContext;
import com.zendeno.core.config.agent.AgentLaunchArgs;
import com.zendeno.core.config.agent.InstrumentationConfig;
import com.zendeno.session.complexity.ComplexityMatcher;
import com.zendeno.session.hooks.SessionHook;
import com.zendeno.session.launch.ClassTransformer;
import com.zendeno.session.launch.LaunchTask;
import com.zendeno.session.probes.Probe;
import com.zendeno.settings.JvmConfiguration;
import com.zendeno.settings.ProfilerSettings;
import com.zendeno.settings.RecordingProfile;
import com.zendeno.session.settings.SettingsEntry;
import com.zendeno.session.ssh.SshConfig;
import com.zendeno.session.types.AttachMode;
import com.zendeno.session.types.AttachType;
import com.zendeno.session.types.ConfigSelectionMode;
import com.zendeno.session.types.ConfigSyncMode;
import com.zendeno.session.types.JavaVersionSource;
import com.zendeno.session.types.KubectlLocation;
import com.zendeno.session.types.SessionEnum;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.jdom2.Element;

public class Session extends SessionBase implements ValueSource<SettingsEntry>, HostProvider, ConnectionSettings, SessionHolder {
   /**
    * Used both as the constructor's initial SOCKS port and as the default passed when the port is
    * saved.
    */
   public static final int DEFAULT_SOCKS_PORT = 1080;
   /**
    * Read with Boolean.getBoolean inside the deferred launch callable, so it is checked when the
    * callable runs, not when the task is built.
    */
   public static final String NO_SCRIPT_TRANSFORMATION_PROPERTY = "zendeno.noScriptTransformation";
   /**
    * These key constants hold the same names that saveAttributes and load pass as string literals;
    * renaming an attribute means changing the literals in both methods as well.
    */
   private static final String TYPE_KEY = "type";
   private static final String REMOTE_TYPE_KEY = "remoteType";
   private static final String HOST_KEY = "host";
   private static final String PORT_KEY = "port";
   private static final String KUBECTL_LOCATION_KEY = "kubectlLocation";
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
   private static final String SHOW_JFR_JVMS_KEY = "showJfrJvms";
   private static final String SHOW_BUSY_JVMS_KEY = "showBusyJvms";
   private static final String JNLP_URL_KEY = "jnlpURL";
   private static final String CONSOLE_BUFFER_SIZE_KEY = "consoleBufferSize";
   private static final String NATIVE_CONSOLE_KEY = "nativeConsole";
   private static final String CONSOLE_WIDTH_KEY = "consoleSizeWidth";
   private static final String CONSOLE_HEIGHT_KEY = "consoleSizeHeight";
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
   private static final String SOURCE_PATH_KEY = "sourcePath";
   private static final String LIBRARY_PATH_KEY = "libraryPath";
   private static final String CLASSES_KEY = "classes";
   /**
    * The four enum defaults are assigned in the static block at the end of the class.
    */
   private static final AttachMode DEFAULT_ATTACH_MODE;
   private static final ConnectionType DEFAULT_REMOTE_TYPE;
   /**
    * Each DEFAULT_ value below is also written out literally in the constructor and in
    * saveAttributes, so changing a default means updating all three places to keep new sessions
    * and stored defaults in step.
    */
   private static final String DEFAULT_HOST = "127.0.0.1";
   private static final int DEFAULT_PORT = 8849;
   private static final KubectlLocation DEFAULT_KUBECTL_LOCATION;
   private static final int DEFAULT_TIMEOUT = 60;
   private static final boolean DEFAULT_EXECUTE_START_COMMAND = false;
   private static final boolean DEFAULT_EXECUTE_STOP_COMMAND = false;
   private static final String DEFAULT_START_COMMAND = "";
   private static final boolean DEFAULT_HIDDEN = false;
   private static final String DEFAULT_JVM_CONFIGURATION_ID = "";
   private static final boolean DEFAULT_SHOW_UNPROFILED_JVMS = true;
   private static final boolean DEFAULT_SHOW_PROFILED_JVMS = true;
   private static final boolean DEFAULT_SHOW_JFR_JVMS = true;
   private static final boolean DEFAULT_SHOW_BUSY_JVMS = true;
   private static final String DEFAULT_JNLP_URL = "";
   private static final String DEFAULT_BROWSER_URL = "";
   private static final String DEFAULT_VM_ARGUMENTS = "";
   private static final boolean DEFAULT_STARTUP_WORKING_DIRECTORY = true;
   private static final String DEFAULT_MAIN_CLASS = "";
   private static final String DEFAULT_ARGUMENTS = "";
   private static final String DEFAULT_SYNC_COPY_TARGET = "";
   private static final String DEFAULT_SYNC_SSH_TARGET = "";
   private static final int DEFAULT_CONSOLE_BUFFER_SIZE = 1000;
   private static final boolean DEFAULT_NATIVE_CONSOLE = false;
   private static final int DEFAULT_CONSOLE_WIDTH = 80;
   private static final int DEFAULT_CONSOLE_HEIGHT = 25;
   private static final ConfigSyncMode DEFAULT_CONFIG_SYNC_MODE;
   private static final String DEFAULT_SYNC_COMMAND = "";
   private static final String DEFAULT_MODULE_OPTIONS = "";
   private static final String DEFAULT_SOCKS_HOST_VALUE = "";
   private static final int DEFAULT_NEXT_SCRIPT_ID = 1;
   private static final boolean DEFAULT_USE_SOCKS = false;
   private static final String DEFAULT_SOCKS_HOST = "";
   private static final boolean DEFAULT_FLAG = false;
   private static final String DEFAULT_EMPTY_VALUE = "";
   private AttachMode attachMode;
   private ConnectionType remoteType;
   private String host;
   private int port;
   private KubectlLocation kubectlLocation;
   private int timeout;
   private boolean executeStartCommand;
   private String startCommand;
   private boolean executeStopCommand;
   private String stopCommand;
   private boolean showUnprofiledJvms;
   private boolean showProfiledJvms;
   private boolean showJfrJvms;
   private boolean showBusyJvms;
   private String jnlpUrl;
   private String jvmConfigurationId;
   private String workingDirectory;
   private boolean startupWorkingDirectory;
   private boolean openBrowser;
   private String browserUrl;
   private String vmArguments;
   private String mainClass;
   private String arguments;
   private int consoleBufferSize;
   private boolean nativeConsole;
   private int consoleWidth;
   private int consoleHeight;
   private ConfigSyncMode configSyncMode;
   private String configSyncCopyTarget;
   private String configSyncSshTarget;
   private String configSyncCommand;
   /**
    * Counter handed to each new LaunchTask and taken back from it after configuration, so script
    * ids keep growing across launches and are persisted through the nextScriptId attribute.
    */
   private int nextScriptId;
   /**
    * The three path lists are replaced by reference in their setters and cleared and refilled in
    * place by load, so callers holding a returned list see later loads.
    */
   private List<String> classPaths;
   private List<String> sourcePaths;
   private List<String> libraryPaths;
   /**
    * Replaced by setSshTunnelConfig, deep-copied by copyStateTo and released in dispose.
    */
   private SshConfig sshConfig;
   private ExtraConfig extraConfig;
   private boolean useSocks;
   private String socksHost;
   private int socksPort;
   private boolean hidden;
   private String moduleOptions;
   /**
    * Runtime-only flags: transient, and neither is written by saveAttributes, so a loaded session
    * always starts with both false.
    */
   private transient boolean started;
   private transient boolean stopping;

   /**
    * Turns path strings into source entries in input order; each path is resolved through
    * ProfilerPaths, and anything that is not an existing directory, including a path that does not
    * exist, becomes a FileSourceEntry. An empty input gives an empty SourceList.
    */
   public static SourceList buildSourceTree(List<String> sources) {
      SourceList list = new SourceList();
      Iterator iterator = sources.iterator();

      while(iterator.hasNext()) {
         String path = (String)iterator.next();
         File file = ProfilerPaths.resolvePath(path);
         SourceEntry entry;
         if (file.isDirectory()) {
            entry = new DirectorySourceEntry();
         } else {
            entry = new FileSourceEntry();
         }

         entry.setPath(file.getPath());
         list.add(entry);
      }

      return list;
   }

   /**
    * In MANUAL mode the version comes straight from the given source. In AUTO mode a LAUNCH
    * session first tries its own JVM configuration, then any mode falls back to the application's
    * default configuration, and finally to Java 1.8; for example, an attach session with an empty
    * default id resolves to JAVA_1_8. Any other selection mode throws.
    */
   public static JavaVersion resolveJavaVersion(ConfigSelectionMode configSelectionMode, JavaVersionSource javaVersionSource, AttachMode mode, String jvmConfigurationId) {
      switch(configSelectionMode) {
      case MANUAL:
         return javaVersionSource.getJavaVersion();
      case AUTO:
         ProfilerSettings settings = ProfilerApp.getInstance().getSettings();
         JvmConfiguration jvmConfiguration;
         // Only launch sessions consult their own configuration id; attach sessions go straight to
         // the application default.
         if (mode.getAttachType() == AttachType.LAUNCH) {
            jvmConfiguration = settings.getJvmConfiguration(jvmConfigurationId);
            if (jvmConfiguration != null) {
               return JavaVersion.of(jvmConfiguration.getJavaVersion());
            }
         }

         String defaultConfigName = settings.getDefaultJvmConfigurationId();
         // A null or empty default id skips the lookup instead of searching for a configuration
         // with that id.
         if (defaultConfigName != null && !defaultConfigName.isEmpty()) {
            jvmConfiguration = settings.getJvmConfiguration(defaultConfigName);
            if (jvmConfiguration != null) {
               return JavaVersion.of(jvmConfiguration.getJavaVersion());
            }
         }

         return JavaVersion.JAVA_1_8;
      default:
         throw new RuntimeException(configSelectionMode.toString());
      }
   }

   /**
    * Starts every field at its default and then overwrites the JVM configuration id with the
    * application's default when globalSettings is available, so a new session picks up the current
    * default rather than an empty id.
    */
   public Session() {
      this.attachMode = DEFAULT_ATTACH_MODE;
      this.remoteType = DEFAULT_REMOTE_TYPE;
      this.host = "127.0.0.1";
      this.port = 8849;
      this.kubectlLocation = DEFAULT_KUBECTL_LOCATION;
      this.timeout = 60;
      this.executeStartCommand = false;
      this.startCommand = "";
      this.executeStopCommand = false;
      this.stopCommand = "";
      this.showUnprofiledJvms = true;
      this.showProfiledJvms = true;
      this.showJfrJvms = true;
      this.showBusyJvms = true;
      this.jnlpUrl = "";
      this.jvmConfigurationId = "";
      this.workingDirectory = "";
      this.startupWorkingDirectory = true;
      this.openBrowser = false;
      this.browserUrl = "";
      this.vmArguments = "";
      this.mainClass = "";
      this.arguments = "";
      this.consoleBufferSize = 1000;
      this.nativeConsole = false;
      this.consoleWidth = 80;
      this.consoleHeight = 25;
      this.configSyncMode = DEFAULT_CONFIG_SYNC_MODE;
      this.configSyncCopyTarget = "";
      this.configSyncSshTarget = "";
      this.configSyncCommand = "";
      this.nextScriptId = 1;
      this.classPaths = new ArrayList();
      this.sourcePaths = new ArrayList();
      this.libraryPaths = new ArrayList();
      this.sshConfig = new SshConfig();
      this.extraConfig = new ExtraConfig();
      this.useSocks = false;
      this.socksHost = "";
      this.socksPort = 1080;
      this.hidden = false;
      this.moduleOptions = "";
      this.started = false;
      this.stopping = false;
      this.setName("New session");
      if (globalSettings != null) {
         this.jvmConfigurationId = globalSettings.getDefaultJvmConfigurationId();
      }

   }

   /**
    * Lets the base class dispose first, then releases the SSH settings and removes this session's
    * generated classes directory.
    */
   @Override
   public void dispose(boolean withChannels) {
      super.dispose(withChannels);
      this.sshConfig.release();
      this.deleteClassesDir();
   }

   public AttachMode getAttachMode() {
      return this.attachMode;
   }

   public void setAttachMode(AttachMode attachMode) {
      this.attachMode = attachMode;
   }

   @Override
   public ConnectionType getConnectionType() {
      return this.remoteType;
   }

   @Override
   public void setConnectionType(ConnectionType remoteType) {
      this.remoteType = remoteType;
   }

   @Override
   public String getHost() {
      return this.host;
   }

   @Override
   public void setHost(String host) {
      this.host = host;
   }

   @Override
   public int getPort() {
      return this.port;
   }

   @Override
   public void setPort(int port) {
      this.port = port;
   }

   public KubectlLocation getKubectlLocation() {
      return this.kubectlLocation;
   }

   public void setKubectlLocation(KubectlLocation kubectlLocation) {
      this.kubectlLocation = kubectlLocation;
   }

   public int getTimeout() {
      return this.timeout;
   }

   public void setTimeout(int timeout) {
      this.timeout = timeout;
   }

   public boolean isExecuteStartCommand() {
      return this.executeStartCommand;
   }

   public void setExecuteStartCommand(boolean executeStartCommand) {
      this.executeStartCommand = executeStartCommand;
   }

   public boolean isExecuteStopCommand() {
      return this.executeStopCommand;
   }

   public void setExecuteStopCommand(boolean executeStopCommand) {
      this.executeStopCommand = executeStopCommand;
   }

   public String getStartCommand() {
      return this.startCommand;
   }

   public void setStartCommand(String startCommand) {
      this.startCommand = startCommand;
   }

   public String getStopCommand() {
      return this.stopCommand;
   }

   public void setStopCommand(String stopCommand) {
      this.stopCommand = stopCommand;
   }

   public boolean isShowUnprofiledJvms() {
      return this.showUnprofiledJvms;
   }

   public void setShowUnprofiledJvms(boolean showUnprofiledJvms) {
      this.showUnprofiledJvms = showUnprofiledJvms;
   }

   public boolean isShowProfiledJvms() {
      return this.showProfiledJvms;
   }

   public void setShowProfiledJvms(boolean showProfiledJvms) {
      this.showProfiledJvms = showProfiledJvms;
   }

   public boolean isShowJfrJvms() {
      return this.showJfrJvms;
   }

   public void setShowJfrJvms(boolean showJfrJvms) {
      this.showJfrJvms = showJfrJvms;
   }

   public boolean isShowBusyJvms() {
      return this.showBusyJvms;
   }

   public void setShowBusyJvms(boolean showBusyJvms) {
      this.showBusyJvms = showBusyJvms;
   }

   public String getJnlpUrl() {
      return this.jnlpUrl;
   }

   public void setJnlpUrl(String jnlpUrl) {
      this.jnlpUrl = jnlpUrl;
   }

   public String getJvmConfigurationId() {
      return this.jvmConfigurationId;
   }

   /**
    * A different id deletes the generated classes, because the id feeds resolveJavaVersion for
    * launch sessions and classes built for one JVM configuration must not be reused for another.
    * The comparison calls equals on the current value, so the field must not be null here.
    */
   public void setJvmConfigurationId(String jvmConfigurationId) {
      if (!this.jvmConfigurationId.equals(jvmConfigurationId)) {
         this.deleteClassesDir();
      }

      this.jvmConfigurationId = jvmConfigurationId;
   }

   public String getWorkingDirectory() {
      return this.workingDirectory;
   }

   public void setWorkingDirectory(String workingDirectory) {
      this.workingDirectory = workingDirectory;
   }

   public boolean isStartupWorkingDirectory() {
      return this.startupWorkingDirectory;
   }

   public void setStartupWorkingDirectory(boolean startupWorkingDirectory) {
      this.startupWorkingDirectory = startupWorkingDirectory;
   }

   public boolean isOpenBrowser() {
      return this.openBrowser;
   }

   public void setOpenBrowser(boolean openBrowser) {
      this.openBrowser = openBrowser;
   }

   public String getBrowserUrl() {
      return this.browserUrl;
   }

   public void setBrowserUrl(String browserUrl) {
      this.browserUrl = browserUrl;
   }

   public String getVmArguments() {
      return this.vmArguments;
   }

   public void setVmArguments(String vmArguments) {
      this.vmArguments = vmArguments;
   }

   public String getMainClass() {
      return this.mainClass;
   }

   public void setMainClass(String mainClass) {
      this.mainClass = mainClass;
   }

   public String getArguments() {
      return this.arguments;
   }

   public void setArguments(String arguments) {
      this.arguments = arguments;
   }

   public int getConsoleBufferSize() {
      return this.consoleBufferSize;
   }

   public void setConsoleBufferSize(int consoleBufferSize) {
      this.consoleBufferSize = consoleBufferSize;
   }

   public boolean isNativeConsole() {
      return this.nativeConsole;
   }

   public void setNativeConsole(boolean nativeConsole) {
      this.nativeConsole = nativeConsole;
   }

   public int getConsoleWidth() {
      return this.consoleWidth;
   }

   public void setConsoleWidth(int consoleWidth) {
      this.consoleWidth = consoleWidth;
   }

   public int getConsoleHeight() {
      return this.consoleHeight;
   }

   public void setConsoleHeight(int consoleHeight) {
      this.consoleHeight = consoleHeight;
   }

   public ConfigSyncMode getConfigSyncMode() {
      return this.configSyncMode;
   }

   public void setConfigSyncMode(ConfigSyncMode configSyncMode) {
      this.configSyncMode = configSyncMode;
   }

   public String getConfigSyncCopyTarget() {
      return this.configSyncCopyTarget;
   }

   public void setConfigSyncCopyTarget(String configSyncCopyTarget) {
      this.configSyncCopyTarget = configSyncCopyTarget;
   }

   public String getConfigSyncSshTarget() {
      return this.configSyncSshTarget;
   }

   public void setConfigSyncSshTarget(String configSyncSshTarget) {
      this.configSyncSshTarget = configSyncSshTarget;
   }

   public String getConfigSyncCommand() {
      return this.configSyncCommand;
   }

   public void setConfigSyncCommand(String configSyncCommand) {
      this.configSyncCommand = configSyncCommand;
   }

   @Override
   public List<String> getClassPathEntries() {
      return this.classPaths;
   }

   public void setClassPaths(List<String> classPaths) {
      this.classPaths = classPaths;
   }

   @Override
   public void setClassPathEntries(List<String> classPaths) {
      this.setClassPaths(classPaths);
   }

   public List<String> getSourcePaths() {
      return this.sourcePaths;
   }

   public void setSourcePaths(List<String> sourcePaths) {
      this.sourcePaths = sourcePaths;
   }

   public List<String> getLibraryPaths() {
      return this.libraryPaths;
   }

   public void setLibraryPaths(List<String> libraryPaths) {
      this.libraryPaths = libraryPaths;
   }

   public boolean isHidden() {
      return this.hidden;
   }

   public void setHidden(boolean hidden) {
      this.hidden = hidden;
   }

   public SshConfig getSshConfig() {
      return this.sshConfig;
   }

   @Override
   public void setSshTunnelConfig(SshTunnelConfig sshSettings) {
      this.sshConfig = (SshConfig)sshSettings;
   }

   public ExtraConfig getExtraConfig() {
      return this.extraConfig;
   }

   public boolean isUseSocks() {
      return this.useSocks;
   }

   public void setUseSocks(boolean useSocks) {
      this.useSocks = useSocks;
   }

   public String getSocksHost() {
      return this.socksHost;
   }

   public void setSocksHost(String socksHost) {
      this.socksHost = socksHost;
   }

   public int getSocksPort() {
      return this.socksPort;
   }

   public void setSocksPort(int socksPort) {
      this.socksPort = socksPort;
   }

   /**
    * Stores the packed contents of the classes directory in classesData, or null when the
    * directory is missing or packing fails; restoreClassesDir later rebuilds the directory from
    * this value.
    */
   public void updateClassesHash() {
      this.classesData = hashDirectory(this.getClassesDir());
   }

   // Packs the directory's files into a gzipped stream and returns it encoded as a string
   private static String hashDirectory(File dir) {
      // A missing classes directory yields null rather than an empty archive.
      if (!dir.isDirectory()) {
         return null;
      } else {
         boolean ok = false;
         ByteArrayOutputStream bout = new ByteArrayOutputStream();

         try {
            DataOutputStream out = new DataOutputStream(new GZIPOutputStream(bout));
            Throwable primaryError = null;

            // Hand-written equivalent of try-with-resources: a failure while closing is attached
            // to the first error as suppressed instead of replacing it.
            try {
               ok = ConfigParser.writeFiles(out, dir.listFiles());
            } catch (Throwable error) {
               primaryError = error;
               throw error;
            } finally {
               if (out != null) {
                  if (primaryError != null) {
                     try {
                        out.close();
                     } catch (Throwable closeError) {
                        primaryError.addSuppressed(closeError);
                     }
                  } else {
                     // Closing the stream finishes the GZIP output, which must happen before
                     // bout.toByteArray below so the archive is complete.
                     out.close();
                  }
               }

            }
         } catch (IOException e) {
            // An IOException is printed and swallowed; ok then stays false unless writeFiles had
            // already returned, and a false ok gives null.
            e.printStackTrace();
         }

         byte[] bytes = bout.toByteArray();
         // Produces an encoded string only when something was written and writeFiles reported
         // success; otherwise null.
         return bytes.length != 0 && ok ? ArchiveUtil.encode(bytes) : null;
      }
   }

   /**
    * Unpacks classesData into the classes directory; an empty value or a null decode result leaves
    * the directory untouched, and read errors are printed instead of thrown.
    */
   public void restoreClassesDir() {
      if (!this.classesData.isEmpty()) {
         try {
            byte[] bytes = ArchiveUtil.decode(this.classesData);
            if (bytes != null) {
               DataInputStream in = new DataInputStream(new GZIPInputStream(new ByteArrayInputStream(bytes)));
               Throwable primaryError = null;

               // Same close-with-suppressed pattern as in hashDirectory, reading the gzipped file
               // list back into getClassesDir().
               try {
                  ConfigParser.readFiles(in, this.getClassesDir());
               } catch (Throwable error) {
                  primaryError = error;
                  throw error;
               } finally {
                  if (in != null) {
                     if (primaryError != null) {
                        try {
                           in.close();
                        } catch (Throwable closeError) {
                           primaryError.addSuppressed(closeError);
                        }
                     } else {
                        in.close();
                     }
                  }

               }
            }
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

   }

   /**
    * After the base copy, a Session parent takes the larger of the two script counters, so ids are
    * not reused; for example, this session at 7 and the parent at 4 leave the parent at 7.
    */
   @Override
   public void copyTo(SessionGroup parent, Set<SessionItem> set) {
      super.copyTo(parent, set);
      if (parent instanceof Session) {
         ((Session)parent).nextScriptId = Math.max(this.nextScriptId, ((Session)parent).nextScriptId);
      }

   }

   /**
    * The base class writes first, then SSH and extra settings, then the three path lists under
    * their own element names; load reads them back in the same sequence.
    */
   @Override
   public void save(Element element) {
      super.save(element);
      this.sshConfig.save(element);
      this.extraConfig.save(element);
      this.writeList(this.classPaths, "classPath", element);
      this.writeList(this.sourcePaths, "sourcePath", element);
      this.writeList(this.libraryPaths, "libraryPath", element);
   }

   /**
    * Each write passes the same default the constructor uses; the attribute names here must match
    * those read in load.
    */
   @Override
   protected void saveAttributes(Element element) {
      this.writeEnum(element, "type", this.attachMode, DEFAULT_ATTACH_MODE);
      this.writeEnum(element, "remoteType", this.remoteType, DEFAULT_REMOTE_TYPE);
      this.writeBoolean(element, "hidden", this.hidden, false);
      this.writeString(element, "host", this.host, "127.0.0.1");
      this.writeInt(element, "port", this.port, 8849);
      this.writeEnum(element, "kubectlLocation", this.kubectlLocation, DEFAULT_KUBECTL_LOCATION);
      this.writeInt(element, "timeout", this.timeout, 60);
      this.writeBoolean(element, "isExecuteStartCommand", this.executeStartCommand, false);
      this.writeString(element, "startCommand", this.startCommand, "");
      this.writeBoolean(element, "isExecuteStopCommand", this.executeStopCommand, false);
      this.writeString(element, "stopCommand", this.stopCommand, "");
      this.writeString(element, "jvmConfigurationId", this.jvmConfigurationId, "");
      this.writeString(element, "workingDirectory", this.workingDirectory, "");
      this.writeBoolean(element, "isStartupWorkingDirectory", this.startupWorkingDirectory, true);
      this.writeBoolean(element, "openBrowser", this.openBrowser, false);
      this.writeString(element, "browserUrl", this.browserUrl, "");
      this.writeString(element, "vmArguments", this.vmArguments, "");
      this.writeString(element, "mainClass", this.mainClass, "");
      this.writeString(element, "arguments", this.arguments, "");
      this.writeInt(element, "consoleBufferSize", this.consoleBufferSize, 1000);
      this.writeBoolean(element, "nativeConsole", this.nativeConsole, false);
      this.writeInt(element, "consoleSizeWidth", this.consoleWidth, 80);
      this.writeInt(element, "consoleSizeHeight", this.consoleHeight, 25);
      this.writeEnum(element, "configSyncMode", this.configSyncMode, DEFAULT_CONFIG_SYNC_MODE);
      // The copy target is written with writeChildText, unlike its neighbours, and load reads it
      // with the matching readChildText; the two calls must stay paired.
      this.writeChildText(element, "configSyncCopyTarget", this.configSyncCopyTarget, "");
      this.writeString(element, "configSyncSshTarget", this.configSyncSshTarget, "");
      this.writeString(element, "configSyncCommand", this.configSyncCommand, "");
      this.writeBoolean(element, "showUnprofiledJvms", this.showUnprofiledJvms, true);
      this.writeBoolean(element, "showProfiledJvms", this.showProfiledJvms, true);
      this.writeBoolean(element, "showJfrJvms", this.showJfrJvms, true);
      this.writeBoolean(element, "showBusyJvms", this.showBusyJvms, true);
      this.writeString(element, "jnlpURL", this.jnlpUrl, "");
      this.writeInt(element, "nextScriptId", this.nextScriptId, 1);
      this.writeString(element, "moduleOptions", this.moduleOptions, "");
      this.writeBoolean(element, "useSocks", this.useSocks, false);
      this.writeString(element, "socksHost", this.socksHost, "");
      this.writeInt(element, "socksPort", this.socksPort, 1080);
      // Session attributes are written before the base class adds its own.
      super.saveAttributes(element);
   }

   /**
    * Each read falls back to the field's current value, so a missing attribute keeps the
    * constructor's default on a fresh session.
    */
   @Override
   public void load(Element element) {
      super.load(element);
      // The attach mode alone falls back to the class default rather than the current field, so a
      // missing type attribute always gives LOCAL_ATTACH.
      this.attachMode = (AttachMode)this.readEnum(element, "type", DEFAULT_ATTACH_MODE);
      this.remoteType = (ConnectionType)this.readEnum(element, "remoteType", this.remoteType);
      this.hidden = this.readBoolean(element, "hidden", this.hidden);
      this.host = this.readString(element, "host", this.host);
      this.port = this.readInt(element, "port", this.port);
      this.kubectlLocation = (KubectlLocation)this.readEnum(element, "kubectlLocation", this.kubectlLocation);
      this.timeout = this.readInt(element, "timeout", this.timeout);
      this.executeStartCommand = this.readBoolean(element, "isExecuteStartCommand", this.executeStartCommand);
      this.startCommand = this.readString(element, "startCommand", this.startCommand);
      this.executeStopCommand = this.readBoolean(element, "isExecuteStopCommand", this.executeStopCommand);
      this.stopCommand = this.readString(element, "stopCommand", this.stopCommand);
      this.jvmConfigurationId = this.readString(element, "jvmConfigurationId", this.jvmConfigurationId);
      this.workingDirectory = this.readString(element, "workingDirectory", this.workingDirectory);
      this.startupWorkingDirectory = this.readBoolean(element, "isStartupWorkingDirectory", this.startupWorkingDirectory);
      this.openBrowser = this.readBoolean(element, "openBrowser", this.openBrowser);
      this.browserUrl = this.readString(element, "browserUrl", this.browserUrl);
      this.vmArguments = this.readString(element, "vmArguments", this.vmArguments);
      this.mainClass = this.readString(element, "mainClass", this.mainClass);
      this.arguments = this.readString(element, "arguments", this.arguments);
      this.consoleBufferSize = this.readInt(element, "consoleBufferSize", this.consoleBufferSize);
      this.nativeConsole = this.readBoolean(element, "nativeConsole", this.nativeConsole);
      this.consoleWidth = this.readInt(element, "consoleSizeWidth", this.consoleWidth);
      this.consoleHeight = this.readInt(element, "consoleSizeHeight", this.consoleHeight);
      this.configSyncMode = (ConfigSyncMode)this.readEnum(element, "configSyncMode", this.configSyncMode);
      this.configSyncCopyTarget = this.readChildText(element, "configSyncCopyTarget", this.configSyncCopyTarget);
      this.configSyncSshTarget = this.readString(element, "configSyncSshTarget", this.configSyncSshTarget);
      this.configSyncCommand = this.readString(element, "configSyncCommand", this.configSyncCommand);
      this.showUnprofiledJvms = this.readBoolean(element, "showUnprofiledJvms", this.showUnprofiledJvms);
      this.showProfiledJvms = this.readBoolean(element, "showProfiledJvms", this.showProfiledJvms);
      this.showJfrJvms = this.readBoolean(element, "showJfrJvms", this.showJfrJvms);
      this.showBusyJvms = this.readBoolean(element, "showBusyJvms", this.showBusyJvms);
      this.jnlpUrl = this.readString(element, "jnlpURL", this.jnlpUrl);
      this.nextScriptId = this.readInt(element, "nextScriptId", this.nextScriptId);
      this.moduleOptions = this.readString(element, "moduleOptions", this.moduleOptions);
      this.useSocks = this.readBoolean(element, "useSocks", this.useSocks);
      this.socksHost = this.readString(element, "socksHost", this.socksHost);
      this.socksPort = this.readInt(element, "socksPort", this.socksPort);
      this.sshConfig.load(element);
      this.extraConfig.load(element);
      // Lists are cleared before reading so that loading into an already-filled session replaces
      // entries instead of appending duplicates.
      this.classPaths.clear();
      this.sourcePaths.clear();
      this.libraryPaths.clear();
      this.readList(this.classPaths, "classPath", element);
      this.readList(this.sourcePaths, "sourcePath", element);
      this.readList(this.libraryPaths, "libraryPath", element);
   }

   @Override
   public JavaVersion getJavaVersion() {
      // Combines the inherited selection mode and version source with this session's attach mode
      // and JVM configuration id.
      return resolveJavaVersion(this.getConfigSelectionMode(), this.getJavaVersionSource(), this.attachMode, this.getJvmConfigurationId());
   }

   public Callable<Object> createLaunchTask(File classesDir) throws IOException, LaunchException {
      JavaVersion version = this.getJavaVersion();
      return this.createLaunchTaskForVersion(classesDir, version);
   }

   /**
    * classesDir is only the input given to ClassFileSource; transformed output always goes to this
    * session's own getClassesDir(), which is created here if missing. Configuration runs in this
    * order: call-tree filters, triggers, session hooks, exception settings, complexity methods,
    * then each probe wrapped in its own named section. A null return means there are no scripts,
    * so callers must check for null before running anything.
    */
   public Callable<Object> createLaunchTaskForVersion(File classesDir, JavaVersion version) throws IOException, LaunchException {
      File file = this.getClassesDir();
      file.mkdirs();
      ClassTransformer transformer = new ClassTransformer(new ClassFileSource(this, classesDir), file);
      transformer.initialize();
      LaunchTask launchTask = new LaunchTask(transformer, file, version, this.nextScriptId, this);
      this.getCallTreeFilters().configureLaunch(launchTask);
      this.getTriggers().configureLaunch(launchTask);
      Iterator iterator = this.getSessionHooks().iterator();

      while(iterator.hasNext()) {
         SessionHook hook = (SessionHook)iterator.next();
         hook.configureLaunch(launchTask);
      }

      this.getExceptionSettings().configureLaunch(launchTask);
      this.getComplexityMethods().configureLaunch(launchTask);
      iterator = this.getProbes().values().iterator();

      while(iterator.hasNext()) {
         Probe probe = (Probe)iterator.next();
         launchTask.beginSection("Probe \"" + probe.getName() + "\"");
         probe.configureLaunch(launchTask);
         launchTask.endSection();
      }

      // The counter is updated even when no callable is returned, so ids used while configuring
      // are not handed out again.
      this.nextScriptId = launchTask.getNextScriptId();
      // Settings are saved only when the launch task asks for it, which happens before any
      // transformation runs.
      if (launchTask.needsSettingsSave()) {
         ProfilerApp.getInstance().saveSettings();
      }

      if (launchTask.hasScripts()) {
         // The returned callable does the heavy work later: it sets the session command,
         // transforms the launch scripts, compiles each probe's scripts, and finally records the
         // directory contents through updateClassesHash. It captures this session, so changes made
         // before it runs are visible to it.
         return () -> {
            transformer.setSessionCommand(new SessionCommand(this).build());
            transformer.transform(launchTask.getScripts(), null, false);
            // Setting the system property zendeno.noScriptTransformation to true skips compiling
            // probe scripts while still transforming the launch scripts.
            if (!Boolean.getBoolean("zendeno.noScriptTransformation")) {
               Iterator probeIterator = this.getProbes().values().iterator();

               while(probeIterator.hasNext()) {
                  Probe probe = (Probe)probeIterator.next();
                  probe.compileScripts(launchTask);
               }
            }

            this.updateClassesHash();
            return null;
         };
      } else {
         return null;
      }
   }

   /**
    * Changing the version source changes the resolved Java version, so the generated classes are
    * deleted before the new source is stored; setting the same source keeps them.
    */
   @Override
   public void setJavaVersionSource(JavaVersionSource javaVersionSource) {
      if (this.getJavaVersionSource() != javaVersionSource) {
         this.deleteClassesDir();
      }

      super.setJavaVersionSource(javaVersionSource);
   }

   /**
    * Switching between manual and automatic selection can change the resolved Java version, so the
    * classes directory is deleted on any real change.
    */
   @Override
   public void setConfigSelectionMode(ConfigSelectionMode configSelectionMode) {
      if (this.getConfigSelectionMode() != configSelectionMode) {
         this.deleteClassesDir();
      }

      super.setConfigSelectionMode(configSelectionMode);
   }

   public void deleteClassesDir() {
      File file = this.getClassesDir();
      if (file.exists()) {
         FileUtils.deleteRecursively(file);
      }

   }

   /**
    * Builds the path fresh on each call, as the config file's parent directory plus classes plus
    * the session id string; nothing is created here.
    */
   public File getClassesDir() {
      return new File(new File(ProfilerApp.getInstance().getConfigFile().getParent(), "classes"), this.getIdString());
   }

   /**
    * Global options, profiling mode and agent settings come from the application; session-specific
    * parts follow. The session id is set only when the id string parses as an integer, so "12"
    * gives 12, while an empty or non-numeric id leaves it unset.
    */
   public AgentLaunchArgs buildAgentSettings(boolean waitForAgent) {
      AgentLaunchArgs settings = new AgentLaunchArgs();
      settings.setGlobalOptions(ProfilerApp.getInstance().getGeneralSettings().getGlobalOptions(), true);
      settings.setProfilingMode(this.getProfilingMode());
      settings.setAgentSettings(ProfilerApp.getInstance().getAgentSettings(this));
      String nGroupId = this.getIdString();
      if (!nGroupId.equals("")) {
         try {
            settings.setSessionId(Integer.parseInt(nGroupId));
         } catch (NumberFormatException ignored) {
         }
      }

      settings.setInstrumentationConfig(this.buildInstrumentationConfig());
      settings.setStartupOptions(this.getStartupOptions());
      settings.setAgentOptions(this.createAgentOptions(waitForAgent));
      return settings;
   }

   /**
    * Each recording category is switched on or off by isRecordingEnabled against the session's
    * recording profile. Probe entries are built only when that profile exists; otherwise the entry
    * list stays empty.
    */
   public InstrumentationConfig buildInstrumentationConfig() {
      RecordingProfile recordingProfile = ProfilerApp.getInstance().getSettings().getRecordingProfile(this.getRecordingProfileId());
      InstrumentationConfig instrumentationConfig = new InstrumentationConfig();
      instrumentationConfig.setCpuRecording(this.isRecordingEnabled("cpu", recordingProfile));
      instrumentationConfig.setCallTracerRecording(this.isRecordingEnabled("callTracer", recordingProfile));
      instrumentationConfig.setAllocationRecording(this.isRecordingEnabled("alloc", recordingProfile));
      instrumentationConfig.setMonitorRecording(this.isRecordingEnabled("monitors", recordingProfile));
      instrumentationConfig.setComplexityRecording(this.isRecordingEnabled("complexity", recordingProfile));
      instrumentationConfig.setCpuSettings(this.getCpuSettings());
      instrumentationConfig.setCallTracerSettings(this.getCallTracerSettings());
      instrumentationConfig.setAllocationSettings(this.getAllocationSettings());
      instrumentationConfig.setMonitorSettings(this.getMonitorSettings());
      List<InstrumentationConfig.Entry> entries = new ArrayList();
      if (recordingProfile != null) {
         Iterator keyIterator = recordingProfile.getProbeKeys().iterator();

         while(keyIterator.hasNext()) {
            String key = (String)keyIterator.next();
            // Keys that ProbeKind does not recognise are skipped without an entry.
            ProbeKind kind = ProbeKind.forKey(key);
            if (kind != null) {
               boolean cpu = false;
               boolean[] triggers = null;
               Probe probe = this.findProbe(kind.getId());
               // A kind with no matching probe in the session still gets an entry, with CPU
               // recording off and null trigger flags; with a probe, CPU recording is on if either
               // the probe or the kind's default asks for it.
               if (probe != null) {
                  cpu = probe.isCpuRecording() || kind.isCpuRecordingDefault();
                  triggers = probe.getTriggerFlags();
               }

               entries.add(new InstrumentationConfig.Entry(kind.getId(), cpu, triggers));
               // The ALL_CUSTOM entry is followed by one entry per custom probe, each with that
               // probe's own CPU flag and trigger flags.
               if (kind == ProbeKind.ALL_CUSTOM) {
                  Iterator customIterator = this.getCustomProbes().iterator();

                  while(customIterator.hasNext()) {
                     Probe p = (Probe)customIterator.next();
                     entries.add(new InstrumentationConfig.Entry(p.getId(), p.isCpuRecording(), p.getTriggerFlags()));
                  }
               }
            }
         }
      }

      instrumentationConfig.setProbeEntries(entries);
      return instrumentationConfig;
   }

   public String getDisplayAddress() {
      switch(this.remoteType) {
      case DIRECT:
         return this.getHost() + ":" + this.getPort();
      case SSH:
         return this.sshConfig.getHost() + ":" + this.sshConfig.getPort() + " via SSH";
      default:
         throw new RuntimeException(this.remoteType.name());
      }
   }

   /**
    * One-way switch: nothing in this class sets started back to false.
    */
   public void markStarted() {
      this.started = true;
   }

   public boolean isStarted() {
      return this.started;
   }

   public boolean isStopping() {
      return this.stopping;
   }

   public void setStopping(boolean stopping) {
      this.stopping = stopping;
   }

   public String getModuleOptions() {
      return this.moduleOptions;
   }

   /**
    * Each modification is applied on its own; an exception in one entry is printed with its key,
    * value and version, and the loop carries on with the rest. Unknown keys are reported the same
    * way without throwing.
    */
   public void applyConfigModifications(Map<String, String> modifications, int modificationVersion, ConfigContext configContext) {
      Iterator entryIterator = modifications.entrySet().iterator();

      while(entryIterator.hasNext()) {
         Map.Entry<String, String> entry = (Map.Entry)entryIterator.next();
         String key = (String)entry.getKey();
         String value = (String)entry.getValue();

         try {
            switch(key) {
            case "probe.httpClient.bodyTiming":
               HttpClientProbe probe = (HttpClientProbe)this.getProbe("builtin.HttpClientProbe", true);
               // Boolean.parseBoolean makes only a case-insensitive true select BODY_CONSUMED; any
               // other value, including null, selects INITIAL_RESPONSE.
               probe.setBodyTimingMode(Boolean.parseBoolean(value) ? BodyTimingMode.BODY_CONSUMED : BodyTimingMode.INITIAL_RESPONSE);
               break;
            case "customTelemetries":
               // The telemetry list is emptied first, so the value replaces rather than extends
               // the current telemetries.
               this.getCustomTelemetries().getTelemetries().clear();
               this.getCustomTelemetries().parse(value);
               break;
            case "complexityMethods":
               ComplexityMethods methods = this.getComplexityMethods();
               // A copy of the old entries is taken before the list is cleared, because the filter
               // below needs them.
               List<ComplexityMethods.Entry> previousEntries = new ArrayList(methods.getMethods());
               methods.getMethods().clear();
               methods.parse(value);
               if (!configContext.allowsNewEntries()) {
                  // keep only methods that were already configured before
                  List<ComplexityMethods.Entry> entries = methods.getMethods();
                  // Drops every parsed entry that matches no earlier entry; for example, previous
                  // entries A and B with new value A and C leave only A.
                  entries.removeIf((candidate) -> {
                     return previousEntries.stream().noneMatch((previous) -> {
                        return ComplexityMatcher.matches(candidate, previous);
                     });
                  });
               }
               break;
            default:
               System.err.println("ERROR: unknown session config modification (version " + modificationVersion + "): " + key + "=" + value);
            }
         } catch (Exception e) {
            System.err.println("ERROR applying session config modification (version " + modificationVersion + "): " + key + "=" + value);
            e.printStackTrace();
         }
      }

   }

   /**
    * Copies only the attach mode, connection, SOCKS, timeout and start/stop command settings; the
    * SSH settings are deep-copied through copy so the two sessions do not share one object. Paths,
    * console and launch settings are left as they are on the target.
    */
   public void copyStateTo(Session session) {
      session.attachMode = this.attachMode;
      session.remoteType = this.remoteType;
      session.sshConfig = this.sshConfig.copy();
      session.useSocks = this.useSocks;
      session.socksHost = this.socksHost;
      session.socksPort = this.socksPort;
      session.host = this.host;
      session.port = this.port;
      session.kubectlLocation = this.kubectlLocation;
      session.timeout = this.timeout;
      session.executeStartCommand = this.executeStartCommand;
      session.startCommand = this.startCommand;
      session.executeStopCommand = this.executeStopCommand;
      session.stopCommand = this.stopCommand;
   }

   @Override
   public void setSelectedValue(Enum val) {
      // The value must be a SessionEnum; any other enum fails the cast.
      super.setSessionEnum((SessionEnum)val);
   }

   @Override
   public Enum getSelectedValue() {
      return super.getSessionEnum();
   }

   @Override
   public SshTunnelConfig getSshTunnelConfig() {
      return this.getSshConfig();
   }

   static {
      // Enum defaults used by the constructor, saveAttributes and, for the attach mode, load.
      DEFAULT_ATTACH_MODE = AttachMode.LOCAL_ATTACH;
      DEFAULT_REMOTE_TYPE = ConnectionType.DIRECT;
      DEFAULT_KUBECTL_LOCATION = KubectlLocation.KUBECTL_LOCAL;
      DEFAULT_CONFIG_SYNC_MODE = ConfigSyncMode.MANUAL;
   }
}
