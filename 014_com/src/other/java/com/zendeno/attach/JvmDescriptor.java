/*
 * Describes one local Java VM, read through its monitoring counters, and performs attach
 * operations on it: loading a native or Java agent, getting a local JMX connector address and
 * writing a heap dump. The private constructor reads Java home, version, bitness, agent flags and
 * a display name from the monitored VM; the Element constructor and writeXml carry the same fields
 * as attributes of a jvm element. Each operation takes one route: a delegate after
 * setDelegated(true); the in-process attach library when it is loaded, no temp directory is set
 * and both VMs have the same bitness; otherwise a helper Java process whose output is parsed.
 */
package com.zendeno.attach;

import com.welneria.framework.util.AppPaths;
import com.exe4j.runtime.util.FileUtil;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.attach.reflect.attach.AgentInitException;
import com.zendeno.attach.reflect.attach.AgentLoadException;
import com.zendeno.attach.reflect.attach.AttachLibrary;
import com.zendeno.attach.reflect.attach.AttachTarget;
import com.zendeno.attach.reflect.attach.AttachUnsupportedException;
import com.zendeno.attach.monitor.MonitorException;
import com.zendeno.attach.monitor.MonitorReflection;
import com.zendeno.attach.monitor.MonitoredVmRegistry;
import com.zendeno.attach.monitor.NamedValue;
import com.zendeno.cli.ControllerApplication;
import com.zendeno.cli.EnableApplication;
import com.zendeno.cli.HprofApplication;
import com.zendeno.platform.Platform;
import com.zendeno.platform.PlatformUtils;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.xml.stream.XMLStreamException;
import javax.xml.stream.XMLStreamWriter;

import org.w3c.dom.Attr;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;

public class JvmDescriptor implements Serializable {
  public static final String UNKNOWN_VALUE = "<unknown>";

  /**
   * Setting -Dzendeno.debugJvmStat=true prints every counter of the target VM to standard error
   * while the descriptor is built.
   */
  private final static boolean DEBUG_JVM_STAT = Boolean.getBoolean("zendeno.debugJvmStat");

  /**
   * Tried in order by findDisplayNameInArgs, and the first pattern that matches wins.
   */
  private final static Collection<Pattern> DISPLAY_NAME_PATTERNS = compilePatterns("zendeno.displayName", "visualvm.display.name");
  public static final String JVM_TAG = "jvm";
  private static final String ID_ATTRIBUTE = "id";
  private static final String JAVA_HOME_ATTRIBUTE = "javaHome";
  private static final String JAVA_VM_INFO_ATTRIBUTE = "javaVmInfo";
  private static final String CONNECTOR_ADDRESS_ATTRIBUTE = "connectorAddress";
  private static final String PROFILED_ATTRIBUTE = "profiled";
  private static final String CONNECTED_TO_GUI_ATTRIBUTE = "connectedToGui";
  private static final String OFFLINE_ATTRIBUTE = "offline";
  private static final String IS_64_BIT_ATTRIBUTE = "is64Bit";
  private static final String DISPLAY_NAME_ATTRIBUTE = "displayName";
  private static final String NAME_WITH_PORT_ATTRIBUTE = "nameWithPort";
  private static final String PROFILING_PORT_ATTRIBUTE = "profilingPort";
  private static final String PROTOCOL_VERSION_ATTRIBUTE = "protocolVersion";
  private static final String PERFINO_ATTRIBUTE = "perfino";
  private static final String TEMP_DIR_ATTRIBUTE = "tempDir";

  /**
   * Builds two patterns per property, quoted first: -Dzendeno.displayName='My App' captures My
   * App, and the unquoted form needs a trailing space, so -Dzendeno.displayName=Foo at the very
   * end of the arguments does not match. The first property's patterns come before the second's.
   */
  private static Collection<Pattern> compilePatterns(String... systemProperties) {
    List<Pattern> result = new ArrayList<Pattern>();
    for (String systemProperty : systemProperties) {
      result.add(Pattern.compile("-D" + systemProperty + "=[\"']([^\"']*)[\"']"));
      result.add(Pattern.compile("-D" + systemProperty + "=([^ ]*) "));
    }
    return Collections.unmodifiableCollection(result);
  }
  /**
   * Captures everything after the option to the end of the line, spaces included;
   * findDisplayNameInArgs then trims it back at spaces.
   */
  private final static Pattern MODULE_NAME_PATTERN = Pattern.compile("-Dexe4j.moduleName=(.*)");
  /**
   * Matched as suffixes of the display name by isAttachFiltered, with ".exe" appended first on
   * Windows.
   */
  private final static List<String> ZENDENO_APP_NAMES = Arrays.asList("ZendeNo.app", "zendeno", "jpenable", "jphelper", "jpdump");
  private final static List<String> ATTACH_FILTER_CLASS_NAMES = Arrays.asList(
          "com.zendeno.frontend.FrontendApplication",     // ZendeNo GUI
          EnableApplication.class.getName(),
          ControllerApplication.class.getName(), HprofApplication.class.getName());
  /**
   * Stripped from the start of a display name so the launched program's argument shows instead.
   */
  private final static String INSTALL4J_LAUNCHER_PREFIX = "com.install4j.runtime.launcher.Launcher launch ";

  /**
   * Transient and not written to XML, so a deserialized or XML-restored copy routes calls locally
   * until setDelegated(true) is called again.
   */
  private transient boolean delegated;

  private String vmId;
  private String javaHome;
  private String javaVmInfo;
  private String connectorAddress;

  private boolean profiled;
  private boolean connectedToGui;
  private boolean offline;

  private boolean is64Bit;
  private boolean isJava9Plus;
  private boolean isJava10Plus;
  private String displayName;
  private String nameWithPort;

  public static JvmDescriptor open(AttachTarget attachTarget) throws IOException {
    return open(attachTarget, null);
  }

  /**
   * A null tempDir leaves the default routing; a non-null one forces helper processes and is
   * handed on to them. Monitor and URI errors come out wrapped in IOException.
   */
  public static JvmDescriptor open(AttachTarget attachTarget, String tempDir) throws IOException {
    try {
      return new JvmDescriptor(attachTarget, tempDir);
    } catch (MonitorException e) {
      throw new IOException(e);
    } catch (URISyntaxException e) {
      throw new IOException(e);
    }
  }

  /**
   * Stays -1 when the target publishes no port or one that is not a number.
   */
  private int profilingPort = -1;
  private String protocolVersion;
  private boolean perfino;

  private final String tempDir;

  private JvmDescriptor(AttachTarget attachTarget, String tempDir) throws MonitorException, URISyntaxException {
    vmId = attachTarget.id();
    this.tempDir = tempDir;
    // Every later property read goes through this monitored VM; a missing counter gives null
    // rather than an exception.
    MonitoredVmRegistry monitoredVM = getVmByPid(vmId);

    if (DEBUG_JVM_STAT)
      printAllProperties(monitoredVM);

    connectorAddress = getVmProperty(monitoredVM, JMX_CONNECTOR_ADDRESS_PROPERTY);
    javaHome = getVmProperty(monitoredVM, "java.property.java.home");
    javaVmInfo = getVmProperty(monitoredVM, "java.property.java.vm.info");
    // When Java home has a jre subdirectory, that subdirectory is used, so
    // lib/management-agent.jar and bin/java are looked up inside it.
    if (new File(javaHome, "jre").exists()) {
      javaHome = javaHome + File.separator + "jre";
    }

    // Boolean.parseBoolean turns an absent (null) counter into false, so each of these flags
    // defaults to false.
    profiled = Boolean.parseBoolean(getVmProperty(monitoredVM, "zendeno.loaded"));
    offline = Boolean.parseBoolean(getVmProperty(monitoredVM, "zendeno.offline"));
    connectedToGui = Boolean.parseBoolean(getVmProperty(monitoredVM, "zendeno.guiConnected"));
    protocolVersion = getVmProperty(monitoredVM, "zendeno.protocol");
    perfino = Boolean.parseBoolean(getVmProperty(monitoredVM, "perfino"));
    try {
      String profilingPortValue = getVmProperty(monitoredVM, "zendeno.port");
      if (profilingPortValue != null)
        profilingPort = Integer.parseInt(profilingPortValue);
    } catch (NumberFormatException ignored) {
    }

    String vmVersion = getVmProperty(monitoredVM, "java.property.java.version");
    // Traced: 1.8.0_292 sets neither flag; 9, 9.0.4 and 9-ea set only isJava9Plus; 11.0.2 or 17
    // sets both; a missing version sets neither.
    isJava9Plus = vmVersion != null && !vmVersion.startsWith("1.");
    isJava10Plus = isJava9Plus && !vmVersion.startsWith("9.") && !vmVersion.equals("9") && !vmVersion.startsWith("9-");

    String vmName = getVmProperty(monitoredVM, "java.property.java.vm.name");
    // For two VM name families bitness comes from their version or info strings, the second
    // treating missing info as 64-bit; every other VM is judged by whether its name contains 64.
    if ((vmName != null) && vmName.contains("JRockit")) {
      String version = getVmProperty(monitoredVM, "java.property.java.vm.version");
      if (version != null)
        is64Bit = version.contains("x86_64");
    } else if ((vmName != null) && vmName.startsWith("SAP")) {
      String info = getVmProperty(monitoredVM, "java.property.java.vm.info");
      is64Bit = (info == null) || info.contains("amd64") || info.contains("x86_64");
    } else {
      is64Bit = is64BitVm(vmName);
    }

    displayName = resolveDisplayName(attachTarget, monitoredVM);
    // E.g. display name app.jar and id 1234 give "app.jar [1234]".
    nameWithPort = displayName + " [" + attachTarget.id() + "]";
  }

  /**
   * Rebuilds a descriptor from attributes written by writeXml; absent attributes become null or
   * keep the field defaults (false, port -1). isJava9Plus and isJava10Plus are not stored, so they
   * stay false here, and a port attribute that is not a number throws NumberFormatException.
   */
  public JvmDescriptor(Element element) {
    NamedNodeMap attributes = element.getAttributes();
    vmId = getAttributeValue(attributes, ID_ATTRIBUTE, null);
    javaHome = getAttributeValue(attributes, JAVA_HOME_ATTRIBUTE, null);
    javaVmInfo = getAttributeValue(attributes, JAVA_VM_INFO_ATTRIBUTE, null);
    connectorAddress = getAttributeValue(attributes, CONNECTOR_ADDRESS_ATTRIBUTE, null);
    profiled = Boolean.parseBoolean(getAttributeValue(attributes, PROFILED_ATTRIBUTE, String.valueOf(profiled)));
    connectedToGui = Boolean.parseBoolean(getAttributeValue(attributes, CONNECTED_TO_GUI_ATTRIBUTE, String.valueOf(connectedToGui)));
    offline = Boolean.parseBoolean(getAttributeValue(attributes, OFFLINE_ATTRIBUTE, String.valueOf(offline)));
    is64Bit = Boolean.parseBoolean(getAttributeValue(attributes, IS_64_BIT_ATTRIBUTE, String.valueOf(is64Bit)));
    displayName = getAttributeValue(attributes, DISPLAY_NAME_ATTRIBUTE, null);
    nameWithPort = getAttributeValue(attributes, NAME_WITH_PORT_ATTRIBUTE, null);
    profilingPort = Integer.parseInt(getAttributeValue(attributes, PROFILING_PORT_ATTRIBUTE, String.valueOf(profilingPort)));
    protocolVersion = getAttributeValue(attributes, PROTOCOL_VERSION_ATTRIBUTE, null);
    perfino = Boolean.parseBoolean(getAttributeValue(attributes, PERFINO_ATTRIBUTE, String.valueOf(perfino)));
    tempDir = getAttributeValue(attributes, TEMP_DIR_ATTRIBUTE, null);
  }

  public String getId() {
    return vmId;
  }

  public String getJavaHome() {
    return javaHome;
  }

  public String getConnectorAddress() {
    return connectorAddress;
  }

  public boolean isPerfino() {
    return perfino;
  }

  public boolean isProfiled() {
    return profiled;
  }

  public boolean isConnectedToGui() {
    return connectedToGui;
  }

  public boolean isOffline() {
    return offline;
  }

  public int getProfilingPort() {
    return profilingPort;
  }

  public String getProtocolVersion() {
    return protocolVersion;
  }

  public String getNameWithPort() {
    return nameWithPort;
  }

  public String getDisplayName() {
    return displayName;
  }

  public boolean is64Bit() {
    return is64Bit;
  }

  /**
   * True when the VM info string contains sharing, as in "mixed mode, sharing".
   */
  public boolean isClassDataSharing() {
    return javaVmInfo != null && javaVmInfo.contains("sharing");
  }

  /**
   * Order: a name from -D options or the module name, else the attach target's own display name,
   * else <unknown>; then the launcher prefix is stripped and a path that exists is cut to its last
   * segment, e.g. an existing /opt/app/bin/server becomes server.
   */
  private String resolveDisplayName(AttachTarget attachTarget, MonitoredVmRegistry monitoredVM) throws MonitorException {
    String displayName = findDisplayNameInArgs(monitoredVM);
    if (displayName == null || displayName.length() <= 0)
      displayName = attachTarget.displayName().trim();
    if (displayName.length() == 0)
      displayName = UNKNOWN_VALUE;

    if (displayName.startsWith(INSTALL4J_LAUNCHER_PREFIX)) {
      displayName = displayName.substring(INSTALL4J_LAUNCHER_PREFIX.length());
    }

    File displayNameFile = new File(displayName);
    // A path such as / exists but has an empty name, hence the second empty check below.
    if (displayNameFile.exists()) {
      displayName = displayNameFile.getName();
    }

    if (displayName.length() == 0)
      displayName = UNKNOWN_VALUE;

    return displayName;
  }

  private String findDisplayNameInArgs(MonitoredVmRegistry monitoredVM) throws MonitorException {
    String vmArgs = getVmProperty(monitoredVM, "java.rt.vmArgs");
    String displayName = null;
    if (vmArgs != null) {
      for (Pattern displayNamePattern : DISPLAY_NAME_PATTERNS) {
        java.util.regex.Matcher matcher = displayNamePattern.matcher(vmArgs);
        if (matcher.find()) {
          displayName = matcher.group(1);
          break;
        }
      }
      if (displayName == null) {
        java.util.regex.Matcher matcher = MODULE_NAME_PATTERN.matcher(vmArgs);
        if (matcher.find()) {
          String moduleName = matcher.group(1);
          // shorten at spaces until the remaining prefix is an existing file
          int l = moduleName.length();
          // Traced: moduleName "/opt/my app/run -Xmx1g" tries the whole string, then "/opt/my
          // app/run", then "/opt/my"; the first that exists wins, and if none does the name stays
          // null.
          do {
            String candidateName = moduleName.substring(0, l);
            if (new File(candidateName).exists()) {
              displayName = candidateName;
              break;
            }
          } while ((l = moduleName.lastIndexOf(' ', l - 1)) > -1);
        }
      }
    }
    return displayName;
  }

  /**
   * Does nothing once an address is known. Otherwise it loads the target's own management agent
   * jar through sendCommand and reads the local connector address from the returned properties;
   * without that jar it asks fetchConnectorAddress and throws if that finds none.
   */
  public void resolveConnectorAddress() throws AttachUnsupportedException, AgentInitException, AgentLoadException, IOException, URISyntaxException, MonitorException {
    if (connectorAddress == null) {
      String localJmxAgentPath = javaHome + File.separator + "lib" + File.separator + "management-agent.jar";
      if (new File(localJmxAgentPath).exists()) {
        Properties props = sendCommand(AgentKind.JAVA, localJmxAgentPath, "com.sun.management.jmxremote");
        connectorAddress = props.getProperty("com.sun.management.jmxremote.localConnectorAddress");
      } else {
        connectorAddress = fetchConnectorAddress();
        if (connectorAddress == null) {
          throw new AttachUnsupportedException("VM properties do not contain " + JMX_CONNECTOR_ADDRESS_PROPERTY);
        }
      }
    }
  }

  public void loadNativeAgent(int tcpPort) throws AgentInitException, IOException, AgentLoadException, AttachUnsupportedException {
    loadNativeAgentWithOptions(tcpPort, "");
  }

  /**
   * The library comes from the native bin directory matching the target's bitness, not this
   * process's.
   */
  public void loadNativeAgentWithOptions(int tcpPort, String moreProperties) throws AgentInitException, IOException, AgentLoadException, AttachUnsupportedException {
    File nativeBinDir = AttachPaths.getNativeBinDir(is64Bit);
    String libraryName = Platform.detect().toLibraryFileName("jprofilerti");
    File nativeLibraryFile = new File(nativeBinDir, libraryName);

    String optionsString = buildAgentOptions(nativeLibraryFile, tcpPort, moreProperties);

    sendCommand(AgentKind.NATIVE, nativeLibraryFile.getPath(), optionsString);
  }

  private String buildAgentOptions(File nativeLibraryFile, int tcpPort, String moreProperties) {
    StringBuilder optionsBuilder = new StringBuilder();
    // E.g. port 8849 with no extra properties gives "port=8849,loc=" followed by the library path;
    // extra properties follow after one more comma.
    optionsBuilder.append("port=").append(tcpPort).append(",loc=");
    if (PlatformUtils.current.isWindows()) {
      try {
        String asciiPath = Win32Helper.getShortPathName(nativeLibraryFile.getPath());
        optionsBuilder.append(asciiPath);          // Need ascii path name that is correctly recognized by JVM
      } catch (Throwable t) {
        optionsBuilder.append(nativeLibraryFile.getPath());
      }
    } else {
      optionsBuilder.append(nativeLibraryFile.getPath());
    }

    if (moreProperties.length() > 0)
      optionsBuilder.append(',').append(moreProperties);

    return optionsBuilder.toString();
  }

  /**
   * The library route is tried only without a temp dir and with matching bitness, and it falls
   * back to the helper process itself; a delegated descriptor hands the whole call to
   * DelegateAttach.
   */
  public Properties sendCommand(AgentKind agentKind, String agentPath, String agentOptions) throws AgentInitException, IOException, AgentLoadException, AttachUnsupportedException {
    if (delegated) {
      return DelegateAttach.sendCommand(this, agentKind, agentPath, agentOptions);
    }

    if (!hasTempDir() && matchesJvmBitness()) {
      return sendCommandViaLibrary(agentKind, agentPath, agentOptions);
    } else {
      return sendCommandViaProcess(agentKind, agentPath, agentOptions);
    }
  }

  private Properties sendCommandViaLibrary(AgentKind agentKind, String agentPath, String agentOptions) throws
          AgentInitException, IOException, AgentLoadException, AttachUnsupportedException {
    // Two fallbacks to the helper process: the attach library isn't loaded, or the library path
    // could not be extended.
    if (!AttachLibrary.Instance.ATTACH_LIBRARY_LOADED) {
      return sendCommandViaProcess(agentKind, agentPath, agentOptions);
    } else {
      if (!AttachPaths.addLibraryPath(AppPaths.getLibPath())) {
        System.err.println("ERROR: Could not modify java library path");
        return sendCommandViaProcess(agentKind, agentPath, agentOptions);
      }

      return AttachHelper.sendCommand(AttachLibrary.Instance.getStatic().attach(vmId), agentKind, agentPath, agentOptions, isJava10Plus, tempDir);
    }
  }

  private Properties sendCommandViaProcess(AgentKind agentKind, String agentPath, String agentOptions) throws IOException, AgentLoadException, AttachUnsupportedException {
    List<String> arguments = new ArrayList<String>();
    // Helper arguments in order: agent kind, agent path, options, the Java 10+ flag, then the temp
    // dir only when set; startHelperProcess puts the VM id in front of them.
    arguments.add(agentKind.toString());
    arguments.add(agentPath);
    arguments.add(agentOptions);
    arguments.add(String.valueOf(isJava10Plus));
    if (tempDir != null)
      arguments.add(tempDir);
    ProcessExecutor.ProcessResult result = startHelperProcess(AttachHelper.class, arguments);

    if (result.getExitCode() == 0) {
      Properties props = new Properties();
      Scanner scanner = new Scanner(result.getOutput());
      scanner.useDelimiter("\n");
      // Each key=value line becomes a property, split at the first = only so values may contain =;
      // any other line is echoed to standard output.
      while (scanner.hasNextLine()) {
        String line = scanner.nextLine();
        String[] fields = line.split("=", 2);
        if (fields.length < 2) {
          System.out.println(line);
        } else {
          props.setProperty(fields[0], fields[1]);
        }
      }
      return props;
    } else {
      // A non-zero exit turns the helper's error output into the exception message.
      throw new AgentLoadException(result.getError());
    }
  }

  private ProcessExecutor.ProcessResult startHelperProcess(Class<?> helperClass, List<String> arguments) throws IOException, AttachUnsupportedException {
    List<String> commandLine = new ArrayList<String>();
    // With matching bitness this process's own Java runs the helper; otherwise the target's Java
    // home is used so the helper has the target's bitness.
    String javaHome = matchesJvmBitness() ? System.getProperty("java.home") : this.javaHome;
    commandLine.add(javaHome + File.separator + "bin" + File.separator + "java");
    // -d64 is passed only for 64-bit targets older than Java 9 on Linux 64-bit platforms.
    if (!isJava9Plus && is64Bit() && (PlatformUtils.current.isLinux64() || PlatformUtils.current.isLinux64Variant()))
      commandLine.add("-d64");
    if (AttachHelper.debug)
      commandLine.add("-Djprofiler.externalAttachDebug=true");
    String baseDir = System.getProperty("zendeno.baseDir");
    if (baseDir != null)
      commandLine.add("-Djprofiler.baseDir=" + baseDir);
    commandLine.add("-Xmx32m");
    commandLine.add("-classpath");
    // The helper gets this process's class path, including entries ClassPathExtender appended to
    // java.class.path.
    commandLine.add(System.getProperty("java.class.path"));
    commandLine.add(helperClass.getName());
    commandLine.add(vmId);
    commandLine.addAll(arguments);

    // The library path points at the native directory for the target's bitness; on macOS the
    // chosen Java home's lib and lib/server are appended.
    File binDir = is64Bit ? AttachPaths.getNativeBinDir(true) : AttachPaths.getNativeBinDir(false);
    String libraryPath = binDir.getPath();
    if (AgentEnvironment.isMacOS()) {
      libraryPath += ":" + new File(javaHome, "lib").getAbsolutePath() + ":" + new File(javaHome, "lib/server").getAbsolutePath();
    }

    // With a temp dir the helper is started through attachProcess with the VM id; otherwise it
    // runs as a plain child process.
    if (hasTempDir()) {
      return ProcessExecutor.attachProcess(vmId, commandLine, libraryPath);
    } else {
      return ProcessExecutor.execute(commandLine, libraryPath);
    }
  }

  /**
   * Routes like sendCommand, but the library's presence is checked first; the library route writes
   * straight to fileName, while the helper route may go through a temp file.
   */
  public void dumpHeap(String fileName, boolean liveOnly) throws IOException, AttachUnsupportedException {
    if (delegated) {
      DelegateAttach.dumpHeap(this, fileName, liveOnly);
    } else if (!AttachLibrary.Instance.ATTACH_LIBRARY_LOADED) {
      dumpHeapViaHelper(fileName, liveOnly);
    } else if (hasTempDir() || !matchesJvmBitness()) {
      dumpHeapViaHelper(fileName, liveOnly);
    } else {
      HeapDumpHelper.dumpHeapToFile(AttachLibrary.Instance.getStatic().attach(vmId), fileName, liveOnly, tempDir);
    }
  }

  /**
   * Called by resolveConnectorAddress when the target has no management agent jar; may return null
   * when no address is found.
   */
  public String fetchConnectorAddress() throws IOException, AttachUnsupportedException, MonitorException {
    if (delegated) {
      return DelegateAttach.fetchConnectorAddress(this);
    }

    if (!AttachLibrary.Instance.ATTACH_LIBRARY_LOADED) {
      return fetchConnectorAddressViaHelper();
    } else {
      if (hasTempDir() || !matchesJvmBitness()) {
        return fetchConnectorAddressViaHelper();
      } else {
        return LocalJmxAddress.getLocalJmxAddress(vmId, tempDir);
      }
    }
  }

  private String fetchConnectorAddressViaHelper() throws IOException, AttachUnsupportedException {
    List<String> commandArguments = new ArrayList<String>();
    if (tempDir != null)
      commandArguments.add(tempDir);
    ProcessExecutor.ProcessResult result = startHelperProcess(LocalJmxAddress.class, commandArguments);
    if (result.getExitCode() == 0) {
      String output = result.getOutput();
      String[] lines = output.split("\\r?\\n");
      // Only the first output line counts, and the literal text null there means no address.
      if (lines.length == 0 || "null".equals(lines[0]))
        return null;
      return lines[0];
    } else {
      throw new AttachUnsupportedException(result.getError());
    }
  }

  private void dumpHeapViaHelper(String fileName, boolean liveOnly) throws IOException, AttachUnsupportedException {
    String tempFileName;
    if (hasTempDir()) {
      // With a temp dir the helper writes to a fresh name inside it; the placeholder file is
      // deleted at once so only its unique name is used, and the dump is copied to fileName after
      // a successful run.
      File tempFile = File.createTempFile("jphra", ".hprof", new File(tempDir));
      tempFileName = tempFile.getAbsolutePath();
      tempFile.delete();
    } else {
      tempFileName = fileName;
    }
    List<String> arguments = new ArrayList<String>();
    arguments.add(tempFileName);
    arguments.add(Boolean.toString(liveOnly));
    if (tempDir != null)
      arguments.add(tempDir);
    ProcessExecutor.ProcessResult result = startHelperProcess(HeapDumpHelper.class, arguments);
    // Helper output is echoed whether or not the dump succeeded.
    System.out.print(result.getOutput());
    if (result.getExitCode() == 0) {
      if (hasTempDir()) {
        File tempFile = new File(tempFileName);
        // If the helper exits 0 but leaves no file, nothing is copied and no error is raised.
        if (tempFile.isFile()) {
          FileUtil.copyFile(tempFile, new File(fileName));
          tempFile.delete();
        }
      }
    } else {
      throw new AttachUnsupportedException(result.getError());
    }
  }

  private boolean hasTempDir() {
    return tempDir != null;
  }

  private boolean is64BitVm(String vmName) {
    if (vmName == null)
      return false;
    return vmName.contains("64");
  }

  @Override
  public String toString() {
    return getNameWithPort();
  }

  public void setDelegated(boolean delegated) {
    this.delegated = delegated;
  }

  /**
   * Compares the target's bitness with this process's, judged by whether java.vm.name contains 64.
   */
  protected boolean matchesJvmBitness() {
    return is64Bit == is64BitVm(System.getProperty("java.vm.name"));
  }

  public boolean isAttachFiltered() {
    return isAttachFiltered(PlatformUtils.current.isWindows());
  }

  /**
   * Matches ZendeNo's own launchers by name suffix and its main classes by substring, so tools
   * do not attach to themselves; the zendeno.ignoreAttachFilter system property turns this off.
   */
  public boolean isAttachFiltered(boolean windows) {
    if (Boolean.getBoolean("zendeno.ignoreAttachFilter")) {
      return false;
    }

    // E.g. on Windows a display name ending in jpenable.exe is filtered; elsewhere the same name
    // without .exe is.
    for (String jpName : ZENDENO_APP_NAMES) {
      if (windows) {
        jpName += ".exe";
      }
      if (getDisplayName().endsWith(jpName)) {
        return true;
      }
    }
    for (String className : ATTACH_FILTER_CLASS_NAMES) {
      if (getDisplayName().contains(className)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Writes one empty jvm element; null strings are left out and read back as null by the Element
   * constructor, while the booleans and the port are always written.
   */
  public void writeXml(XMLStreamWriter xmlStreamWriter) throws XMLStreamException {
    xmlStreamWriter.writeEmptyElement(JVM_TAG);
    if (vmId != null)
      xmlStreamWriter.writeAttribute(ID_ATTRIBUTE, vmId);
    if (javaHome != null)
      xmlStreamWriter.writeAttribute(JAVA_HOME_ATTRIBUTE, javaHome);
    if (javaVmInfo != null)
      xmlStreamWriter.writeAttribute(JAVA_VM_INFO_ATTRIBUTE, javaVmInfo);
    if (connectorAddress != null)
      xmlStreamWriter.writeAttribute(CONNECTOR_ADDRESS_ATTRIBUTE, connectorAddress);
    xmlStreamWriter.writeAttribute(PROFILED_ATTRIBUTE, String.valueOf(profiled));
    xmlStreamWriter.writeAttribute(CONNECTED_TO_GUI_ATTRIBUTE, String.valueOf(connectedToGui));
    xmlStreamWriter.writeAttribute(OFFLINE_ATTRIBUTE, String.valueOf(offline));
    xmlStreamWriter.writeAttribute(IS_64_BIT_ATTRIBUTE, String.valueOf(is64Bit));
    if (displayName != null)
      xmlStreamWriter.writeAttribute(DISPLAY_NAME_ATTRIBUTE, displayName);
    if (nameWithPort != null)
      xmlStreamWriter.writeAttribute(NAME_WITH_PORT_ATTRIBUTE, nameWithPort);
    xmlStreamWriter.writeAttribute(PROFILING_PORT_ATTRIBUTE, String.valueOf(profilingPort));
    if (protocolVersion != null)
      xmlStreamWriter.writeAttribute(PROTOCOL_VERSION_ATTRIBUTE, protocolVersion);
    xmlStreamWriter.writeAttribute(PERFINO_ATTRIBUTE, String.valueOf(perfino));
    if (tempDir != null)
      xmlStreamWriter.writeAttribute(TEMP_DIR_ATTRIBUTE, tempDir);
    // A newline follows each element, so consecutive descriptors land on separate lines.
    xmlStreamWriter.writeCharacters("\n");
  }

  public static String getAttributeValue(NamedNodeMap attributes, String attributeName, String defaultValue) {
    Attr attrNode = (Attr) attributes.getNamedItem(attributeName);
    if (attrNode == null)
      return defaultValue;
    else
      return attrNode.getValue();
  }

  static final String JMX_CONNECTOR_ADDRESS_PROPERTY = "sun.management.JMXConnectorServer.address";
  public static final String HSPERFDATA_PREFIX = "hsperfdata_";

  /**
   * Looks up the local monitored host and the VM whose identifier is "//" plus the pid, e.g.
   * //1234.
   */
  static MonitoredVmRegistry getVmByPid(String pid) throws URISyntaxException, MonitorException {
    return MonitorReflection.Instance.getStatic().getMonitoredHost(null)
            .getMonitoredVm(MonitorReflection.Instance.newVmIdentifier("//" + pid));
  }

  private static void printAllProperties(MonitoredVmRegistry monitoredVm) throws MonitorException {
    for (NamedValue value : monitoredVm.findByPattern(".*")) {
      System.err.println(value.getName() + "=" + value.getValue());
    }
  }

  /**
   * Returns the counter's value as text, or null when the VM has no counter of that name.
   */
  static String getVmProperty(MonitoredVmRegistry monitoredVm, String property) throws MonitorException {
    NamedValue namedValue = monitoredVm.findByName(property);
    return namedValue != null ? namedValue.getValue().toString() : null;
  }
}
