/*
 * Describes one local JVM that can be attached to and carries out attach operations on it. The
 * private constructor, reached through open, reads the target's monitoring counters once (java
 * home, VM info and args, zendeno.* status values, version, vendor, bitness) and derives a display
 * name; the XML constructor and toXml restore and save the same fields. Agent loading, JMX address
 * lookup, heap dumps and recording control each take one of three routes: AttachCommands after
 * setDelegated(true), the in-process attach library when useAttachLibrary allows it, or else a
 * child java process running a helper class whose output is parsed.
 */
package com.zendeno.attach;

import com.exe4j.runtime.util.FileUtil;
import com.install4j.runtime.launcher.util.LauncherUtil;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.attach.jfr.AgentListener;
import com.zendeno.attach.jfr.AgentResult;
import com.zendeno.attach.jfr.JfrCommands;
import com.zendeno.attach.jfr.ProgressListener;
import com.zendeno.attach.jfr.RecordingInterruptedException;
import com.zendeno.attach.proxy.attach.AgentInitializationException;
import com.zendeno.attach.proxy.attach.AgentLoadException;
import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.attach.proxy.attach.VirtualMachineHandle;
import com.zendeno.attach.proxy.attach.AttachType;
import com.zendeno.attach.monitor.MonitorException;
import com.zendeno.attach.monitor.MonitoredVmRegistry;
import com.zendeno.attach.monitor.NamedValue;
import com.zendeno.attach.monitor.VmMonitoring;
import com.zendeno.cli.EnableApplication;
import com.zendeno.cli.HprofApplication;
import com.zendeno.platform.HostPlatform;
import com.zendeno.platform.PlatformDetector;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

public class Attachable implements AttachableInfo, JvmEntry {
    public static final String UNKNOWN_NAME = "<unknown>";
    /**
     * JVM option that switches dynamic agent loading off; when the target was started with it,
     * getDynamicLoadingArgs hands it back to callers.
     */
    private static final String DYNAMIC_LOADING_OFF_FLAG = "-XX:-EnableDynamicAgentLoading";
    /**
     * Both spellings of the flag, in this order; filterDynamicLoadingFlags keeps only these from
     * the target's argument string.
     */
    private static final List<String> DYNAMIC_LOADING_FLAGS = Arrays.asList(DYNAMIC_LOADING_OFF_FLAG, "-XX:+EnableDynamicAgentLoading");
    /**
     * Set with -Dzendeno.debugJvmStat=true to print every monitoring counter of the target to
     * stderr while an Attachable is being built.
     */
    private static final boolean DEBUG_JVM_STAT= Boolean.getBoolean("zendeno.debugJvmStat");
    /**
     * Tried in order by extractDisplayName; for each key the quoted form is tried before the
     * unquoted one, and zendeno.displayName before visualvm.display.name.
     */
    private static final Collection<Pattern> DISPLAY_NAME_PATTERNS = buildDisplayNamePatterns("zendeno.displayName", "visualvm.display.name");

    /**
     * Adds two patterns per key. The first captures a value in single or double quotes, e.g.
     * -Dzendeno.displayName="My App" yields My App. The second captures up to the next space and
     * needs that space, so an unquoted value at the very end of the argument string does not
     * match.
     */
    private static Collection<Pattern> buildDisplayNamePatterns(String... keys)  {
        List<Pattern> patterns = new ArrayList<Pattern>();
        for (String key : keys) {
            patterns.add(Pattern.compile("-D" + key + "=[\"']([^\"']*)[\"']"));
            patterns.add(Pattern.compile("-D" + key + "=([^ ]*) "));
        }
        return Collections.unmodifiableCollection(patterns);
    }

    /**
     * Captures everything after the option up to the end of the line; extractDisplayName then
     * shortens the capture at spaces until it names an existing file.
     */
    private static final Pattern EXE4J_MODULE_PATTERN = Pattern.compile("-Dexe4j.moduleName=(.*)");

    /**
     * Display-name suffixes of the profiler's own processes; matchesAttachFilter appends .exe to
     * each on Windows.
     */
    private static final List<String> ATTACH_FILTER_PROCESS_NAMES = Arrays.asList("ZendeNo.app", "zendeno", "jpenable", "jphelper", "jpdump");

    /**
     * Main class names of profiler processes; matched anywhere inside the display name.
     */
    private static final List<String> ATTACH_FILTER_CLASS_NAMES = Arrays.asList("com.zendeno.frontend.FrontendApplication", EnableApplication.class.getName(), 
            "com.zendeno.cli.ControllerApplication", HprofApplication.class.getName());

    /**
     * Removed from the start of a display name, so a process started through this launcher shows
     * only the text after it.
     */
    private static final String LAUNCHER_PREFIX = "com.install4j.runtime.launcher.Launcher launch ";

    /**
     * Opens the target without a temp dir, so helper processes are started through the plain
     * ProcessRunner.run overload.
     */
    public static Attachable open(AttachType attachType) throws IOException {
        return open(attachType, null);
    }

    /**
     * Wraps monitoring and URI errors from the constructor in IOException, so callers only deal
     * with one checked exception type.
     */
    public static Attachable open(AttachType attachType, String tempDir) throws IOException {
        try {
            return new Attachable(attachType, tempDir);
        } catch (MonitorException e) {
            throw new IOException(e);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * When true, the routed operations go through AttachCommands instead of attaching from this
     * process. It is transient and toXml does not write it, so an instance restored from XML
     * starts with false.
     */
    private transient boolean delegated;

    /**
     * Process id as text; getId parses it, so a missing or non-numeric id read from XML fails
     * there with NumberFormatException.
     */
    private String pid;

    private String javaHome;

    private String javaVmInfo;

    /**
     * Holds only the dynamic-agent-loading flags found in the target's VM args, space separated,
     * or null when neither occurs.
     */
    private String attachVmArgs;

    /**
     * Local JMX connector address; null until the target publishes one or loadConnectorAddress
     * obtains it.
     */
    private String connectorAddress;

    private boolean profiled;

    private boolean connectedToGui;

    private boolean offline;

    private boolean is64Bit;

    /**
     * True for every version string not starting with 1.; selects the helper-process route over
     * the attach library.
     */
    private boolean isJava9Plus;

    /**
     * True for versions after 9; handed to the agent attacher on both in-process and helper
     * routes.
     */
    private boolean isPostJava9;

    /**
     * 0 when the version is unknown or its leading number cannot be parsed.
     */
    private int majorVersion;

    private String displayName;

    /**
     * Display name followed by the pid in brackets, e.g. MyApp [1234] where 1234 is the pid; also
     * used as toString.
     */
    private String nameWithPort;

    public static final String ATTACHABLE_TAG = "attachable";

    static final String ATTR_ID = "id";

    private static final String ATTR_JAVA_HOME = "javaHome";

    private static final String ATTR_JAVA_VM_INFO = "javaVmInfo";

    private static final String ATTR_ATTACH_VM_ARGS = "attachVmArgs";

    private static final String ATTR_CONNECTOR_ADDRESS = "connectorAddress";

    private static final String ATTR_PROFILED = "profiled";

    private static final String ATTR_CONNECTED_TO_GUI = "connectedToGui";

    private static final String ATTR_OFFLINE = "offline";

    private static final String ATTR_IS_64_BIT = "is64Bit";

    static final String ATTR_DISPLAY_NAME = "displayName";

    static final String ATTR_NAME_WITH_PORT = "nameWithPort";

    static final String ATTR_PROFILING_PORT = "profilingPort";

    static final String ATTR_PROTOCOL_VERSION = "protocolVersion";

    private static final String ATTR_PERFINO = "perfino";

    private static final String ATTR_ORACLE = "oracle";

    private static final String ATTR_TEMP_DIR = "tempDir";

    private static final String ATTR_JAVA_VERSION = "javaVersion";

    /**
     * Serves both as an XML attribute name and as the monitoring counter name read for
     * connectorAddress.
     */
    static final String ATTR_JMX_ADDRESS = "sun.management.JMXConnectorServer.address";

    private static final String VM_ARGS_PROPERTY = "java.rt.vmArgs";

    public static final String HPERFDATA_PREFIX = "hsperfdata_";

    /**
     * -1 when the target reports no port or a non-numeric one.
     */
    private int profilingPort = -1;

    private String protocolVersion;

    private boolean perfino;

    private boolean oracle;

    private String javaVersion;

    /**
     * When non-null, the attach library is never used, helper processes run through the pid-aware
     * ProcessRunner.run, heap dumps go through a file in this directory, and the directory is
     * passed on to each helper.
     */
    private final String tempDir;

    /**
     * Every value is read once here; later changes inside the target are not seen by this
     * instance.
     */
    private Attachable(AttachType attachType, String tempDir) throws MonitorException, URISyntaxException {
        this.pid = attachType.id();
        this.tempDir = tempDir;
        MonitoredVmRegistry vm = createMonitoredVm(pid);
        if (DEBUG_JVM_STAT) {
            printMonitorStats(vm);
        }
        connectorAddress = getMonitorValue(vm, ATTR_JMX_ADDRESS);
        javaHome = getMonitorValue(vm, "java.property.java.home");
        javaVmInfo = getMonitorValue(vm, "java.property.java.vm.info");
        // Only the dynamic-loading flags survive; the rest of the VM args is read again separately
        // when the display name is extracted.
        attachVmArgs = filterDynamicLoadingFlags(getMonitorValue(vm, VM_ARGS_PROPERTY));
        // A java home containing a jre directory is replaced by that directory, e.g. /opt/jdk
        // becomes /opt/jdk/jre, so lib/management-agent.jar and bin/java are looked up inside it.
        if (new File(javaHome, "jre").exists()) {
            javaHome += File.separator + "jre";
        }
        profiled = Boolean.parseBoolean(getMonitorValue(vm, "zendeno.loaded"));
        offline = Boolean.parseBoolean(getMonitorValue(vm, "zendeno.offline"));
        connectedToGui = Boolean.parseBoolean(getMonitorValue(vm, "zendeno.guiConnected"));
        protocolVersion = getMonitorValue(vm, "zendeno.protocol");
        perfino = Boolean.parseBoolean(getMonitorValue(vm, "perfino"));
        // A missing or non-numeric zendeno.port counter leaves profilingPort at -1.
        try {
            String portText = getMonitorValue(vm, "zendeno.port");
            if (portText != null) {
                profilingPort = Integer.parseInt(portText);
            }
        } catch (NumberFormatException ignored) {}
        setJavaVersion(getMonitorValue(vm, "java.property.java.version"));
        String vmVendor = getMonitorValue(vm, "java.property.java.vm.vendor");
        // Vendor match is case-insensitive, e.g. Oracle Corporation sets oracle; it is passed on
        // when the listener creates its settings file.
        oracle = vmVendor != null && vmVendor.toLowerCase().contains("oracle");
        String vmName = getMonitorValue(vm, "java.property.java.vm.name");
        // Bitness comes from a vendor-specific property: JRockit from x86_64 in the VM version,
        // SAP from amd64 or x86_64 in the VM info with a missing info counted as 64-bit, and any
        // other VM from 64 in its name.
        if (vmName != null && vmName.contains("JRockit")) {
            String vmVersion = getMonitorValue(vm, "java.property.java.vm.version");
            is64Bit = vmVersion != null && vmVersion.contains("x86_64");
        } else if (vmName != null && vmName.startsWith("SAP")) {
            String vmInfo = getMonitorValue(vm, "java.property.java.vm.info");
            is64Bit = vmInfo == null || (vmInfo.contains("amd64") || vmInfo.contains("x86_64"));
        } else {
            is64Bit = matchesBitness(vmName);
        }
        this.displayName = resolveDisplayName(attachType, vm);
        // Uses the pid, not the profiling port, inside the brackets.
        nameWithPort = this.displayName + " [" + attachType.id() + "]";
    }

    /**
     * Restores the state toXml writes. Booleans and the port fall back to the field defaults false
     * and -1 when an attribute is absent, a non-numeric profilingPort attribute throws
     * NumberFormatException, and delegated is not restored.
     */
    public Attachable(IXMLElement attachable) {
        pid = attachable.getAttribute(ATTR_ID, null);
        javaHome = attachable.getAttribute(ATTR_JAVA_HOME, null);
        javaVmInfo = attachable.getAttribute(ATTR_JAVA_VM_INFO, null);
        attachVmArgs = attachable.getAttribute(ATTR_ATTACH_VM_ARGS, null);
        connectorAddress = attachable.getAttribute(ATTR_CONNECTOR_ADDRESS, null);
        profiled = Boolean.parseBoolean(attachable.getAttribute(ATTR_PROFILED, String.valueOf(profiled)));
        connectedToGui = Boolean.parseBoolean(attachable.getAttribute(ATTR_CONNECTED_TO_GUI, String.valueOf(connectedToGui)));
        offline = Boolean.parseBoolean(attachable.getAttribute(ATTR_OFFLINE, String.valueOf(offline)));
        is64Bit = Boolean.parseBoolean(attachable.getAttribute(ATTR_IS_64_BIT, String.valueOf(is64Bit)));
        displayName = attachable.getAttribute(ATTR_DISPLAY_NAME, null);
        nameWithPort = attachable.getAttribute(ATTR_NAME_WITH_PORT, null);
        profilingPort = Integer.parseInt(attachable.getAttribute(ATTR_PROFILING_PORT, String.valueOf(profilingPort)));
        protocolVersion = attachable.getAttribute(ATTR_PROTOCOL_VERSION, null);
        perfino = Boolean.parseBoolean(attachable.getAttribute(ATTR_PERFINO, String.valueOf(perfino)));
        oracle = Boolean.parseBoolean(attachable.getAttribute(ATTR_ORACLE, String.valueOf(oracle)));
        tempDir = attachable.getAttribute(ATTR_TEMP_DIR, null);
        setJavaVersion(attachable.getAttribute(ATTR_JAVA_VERSION, null));
    }

    /**
     * Derives isJava9Plus, isPostJava9 and majorVersion; a null version leaves all three
     * unchanged. Traces: 1.8.0_292 gives major 8 and not 9+; 9.0.4 gives 9, 9+ but not post-9;
     * 11.0.2 gives 11 and post-9; 17-ea gives 17.
     */
    private void setJavaVersion(String javaVersion) {
        this.javaVersion = javaVersion;
        if (this.javaVersion != null) {
            isJava9Plus = !this.javaVersion.startsWith("1.");
            isPostJava9 = isJava9Plus && !javaVersion.startsWith("9.") && !javaVersion.equals("9") && !javaVersion.startsWith("9-");
            // the major version is what remains after a leading "1." and before the first dot or dash
            String number = this.javaVersion;
            if (number.startsWith("1.")) {
                number = javaVersion.substring(2);
            }
            int dotPos = number.indexOf('.');
            if (dotPos > -1) {
                number = number.substring(0, dotPos);
            }
            int dashPos = number.indexOf('-');
            if (dashPos > -1) {
                number = number.substring(0, dashPos);
            }
            // A remainder that is still not a plain number, e.g. 9+181 which has no dot or dash to
            // cut at, gives major version 0.
            try {
                majorVersion = Integer.parseInt(number);
            } catch (NumberFormatException e) {
                majorVersion = 0;
            }
        }
    }

    @Override
    public int getId() {
        // Throws NumberFormatException when pid is null or not numeric.
        return Integer.parseInt(pid);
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

    @Override
    public boolean isProfiled() {
        return profiled;
    }

    @Override
    public boolean isConnectedToGui() {
        return connectedToGui;
    }

    @Override
    public boolean isOffline() {
        return offline;
    }

    @Override
    public int getProfilingPort() {
        return profilingPort;
    }

    @Override
    public String getProtocolVersion() {
        return protocolVersion;
    }

    @Override
    public String getNameWithPort() {
        return nameWithPort;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    private boolean is64BitVm() {
        return is64Bit;
    }

    @Override
    public boolean isAgentLoaded() {
        // Decided only by whether the VM info string contains sharing.
        return javaVmInfo != null && javaVmInfo.contains("sharing");
    }

    @Override
    public boolean isAgentLoadable() {
        // Requires isAgentLoaded and a major version below 12, so an unknown version (0) still
        // counts as loadable.
        return isAgentLoaded() && getMajorVersion() < 12;
    }

    public int getMajorVersion() {
        return majorVersion;
    }

    /**
     * Prefers a non-empty name from the VM args over the attach type's trimmed name, strips the
     * launcher prefix, and reduces a path that exists on disk to its last element, e.g.
     * /opt/app/server.jar becomes server.jar.
     */
    private String resolveDisplayName(AttachType attachType, MonitoredVmRegistry vm) throws MonitorException {
        String fromVmArgs = extractDisplayName(vm);
        String displayName;
        if (fromVmArgs != null && fromVmArgs.length() > 0) {
            displayName = fromVmArgs;
        } else {
            displayName = attachType.displayName().trim();
        }
        if (displayName.length() == 0) {
            displayName = UNKNOWN_NAME;
        }
        if (displayName.startsWith(LAUNCHER_PREFIX)) {
            displayName = displayName.substring(LAUNCHER_PREFIX.length());
        }
        File file = new File(displayName);
        if (file.exists()) {
            displayName = file.getName();
        }
        // Stripping the launcher prefix can leave nothing, so emptiness is checked a second time.
        if (displayName.length() == 0) {
            return UNKNOWN_NAME;
        }
        return displayName;
    }

    /**
     * Returns the first match of the display-name patterns; failing that, for an exe4j module
     * option, the longest space-delimited prefix of its value that names an existing file;
     * otherwise null.
     */
    private String extractDisplayName(MonitoredVmRegistry vm) throws MonitorException {
        String vmArgs = getMonitorValue(vm, VM_ARGS_PROPERTY);
        if (vmArgs != null) {
            for (Pattern p : DISPLAY_NAME_PATTERNS) {
                Matcher m = p.matcher(vmArgs);
                if (m.find()) {
                    return m.group(1);
                }
            }
            Matcher m = EXE4J_MODULE_PATTERN.matcher(vmArgs);
            if (m.find()) {
                String s = m.group(1);
                int p = s.length();
                // cut the module name back at spaces until it names an existing file
                do {
                    String candidate = s.substring(0, p);
                    if (new File(candidate).exists()) {
                        return candidate;
                    }
                } while ((p = s.lastIndexOf(' ', p-1)) > -1);
            }
        }
        return null;
    }

    /**
     * Does nothing when an address is already known. With lib/management-agent.jar under the java
     * home, that jar is loaded as a Java agent with argument com.sun.management.jmxremote and the
     * address is read from the returned properties, without a null check; otherwise
     * queryConnectorAddress is asked and a null answer throws.
     */
    public void loadConnectorAddress() throws AttachNotSupportedException, AgentInitializationException, AgentLoadException, IOException, URISyntaxException, MonitorException {
        if (connectorAddress == null) {
            String managementAgentJar = javaHome + File.separator + "lib" + File.separator + "management-agent.jar";
            if (new File(managementAgentJar).exists()) {
                connectorAddress = invokeAgent(AgentType.JAVA, managementAgentJar, "com.sun.management.jmxremote").
                        getProperty("com.sun.management.jmxremote.localConnectorAddress");
            } else {
                connectorAddress = queryConnectorAddress();
                if (connectorAddress == null) {
                    throw new AttachNotSupportedException("VM properties do not contain " + ATTR_JMX_ADDRESS);
                }
            }
        }
    }

    /**
     * Loads the native agent with no extra options.
     */
    public void loadAgent(int port) throws AgentInitializationException, IOException, AgentLoadException,
            AttachNotSupportedException {
        loadAgent(port, "");
    }

    /**
     * Loads the jprofilerti native library from the platform directory that matches the target's
     * bitness, passing port and options through buildAgentOptions.
     */
    public void loadAgent(int port, String options) throws AgentInitializationException, IOException, AgentLoadException,
            AttachNotSupportedException {
        File dir = AgentJar.getPlatformBinDir(is64Bit);
        String libFileName = HostPlatform.detectOrDefault().toLibFileName("jprofilerti");
        File agentFile = new File(dir, libFileName);
        String args = buildAgentOptions(agentFile, port, options);
        invokeAgent(AgentType.NATIVE, agentFile.getPath(), args);
    }

    /**
     * Builds port=<port>,loc=<library path> and appends ,<options> when options is non-empty, e.g.
     * port 8849 and options nowait give port=8849,loc=<path>,nowait. On Windows the short path
     * form is tried first and any failure falls back to the full path.
     */
    private String buildAgentOptions(File agentFile, int port, String options) {
        StringBuilder agentArgBuffer = new StringBuilder();
        agentArgBuffer.append("port=").append(port).append(",loc=");
        if (PlatformDetector.isWindows()) {
            try {
                agentArgBuffer.append(Win32Helper.toShortPath(agentFile.getPath()));
            } catch (Throwable ignored) {
                agentArgBuffer.append(agentFile.getPath());
            }
        } else {
            agentArgBuffer.append(agentFile.getPath());
        }
        // options must be non-null; an empty string adds nothing.
        if (options.length() > 0) {
            agentArgBuffer.append(',');
            agentArgBuffer.append(options);
        }
        return agentArgBuffer.toString();
    }

    /**
     * Returns the agent's result properties from one of three routes; the in-process route
     * additionally needs the agent jar to exist as a file, else the helper process is used.
     */
    public Properties invokeAgent(AgentType type, String jarFile, String args) throws AgentInitializationException, IOException,
            AgentLoadException, AttachNotSupportedException {
        if (delegated) {
            return AttachCommands.loadAgent(this, type, jarFile, args);
        } else if (useAttachLibrary() && AgentJar.getAgentJarFile() != null && AgentJar.getAgentJarFile().isFile()) {
            return AgentAttacher.attachAgent(VirtualMachineHandle.AttachFactory.getStatic().attach(pid), type, jarFile, args, isPostJava9, tempDir);
        } else {
            return invokeAgentProcess(type, jarFile, args);
        }
    }

    /**
     * Runs AgentAttacher in a child java with pid, agent type, library path, agent args, the
     * post-9 flag and the optional temp dir. On exit code 0 each output line is split at its first
     * =, e.g. a=b=c gives key a and value b=c, and lines without = are echoed to stdout; any other
     * exit code throws AgentLoadException with the trimmed stderr.
     */
    private Properties invokeAgentProcess(AgentType type, String jarFile, String args) throws IOException, AgentLoadException,
            AttachNotSupportedException {
        List<String> extraArgs = new ArrayList<String>();
        extraArgs.add(type.toString());
        extraArgs.add(jarFile);
        extraArgs.add(args);
        extraArgs.add(String.valueOf(isPostJava9));
        if (tempDir != null) {
            extraArgs.add(tempDir);
        }
        ProcessRunner.Result result = runJavaProcess(AgentAttacher.class, extraArgs);
        if (result.getExitCode() == 0) {
            Properties p = new Properties();
            Scanner scanner = new Scanner(result.getOutput());
            scanner.useDelimiter("\n");
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                String[] split = line.split("=", 2);
                if (split.length < 2) {
                    System.out.println(line);
                } else {
                    p.setProperty(split[0], split[1]);
                }
            }
            return p;
        } else {
            throw new AgentLoadException(trimMessage(result.getError()));
        }
    }

    /**
     * Builds and runs java for the helper class with the pid right after the class name, followed
     * by extraArgs, so each helper reads arguments in that order. When the target's bitness
     * matches this VM, this VM's java home and version decide the flags; otherwise the target's
     * own java home, version and bitness do.
     */
    private ProcessRunner.Result runJavaProcess(Class<?> clazz, List<String> extraArgs)
            throws IOException, AttachNotSupportedException {
        List<String> command = new ArrayList<String>();
        final String javaExec;
        boolean newFlags;
        boolean is64BitRuntime;
        if (matchesVmBitness()) {
            javaExec = System.getProperty("java.home");
            newFlags = EncodingUtil.isJava9OrLater();
            String dataModel = System.getProperty("sun.arch.data.model", "64");
            is64BitRuntime = dataModel.equals("64");
        } else {
            javaExec = javaHome;
            newFlags = getMajorVersion() >= 9;
            is64BitRuntime = is64BitVm();
        }
        command.add(javaExec + File.separator + "bin" + File.separator + "java");
        // -d64 is added only for pre-9 64-bit runtimes on Solaris or HP-UX.
        if (!newFlags && is64BitRuntime && (PlatformDetector.isSunOs() || PlatformDetector.isHpux())) {
            command.add("-d64");
        }
        if (AgentAttacher.DEBUG_ENABLED) {
            command.add("-Dzendeno.externalAttachDebug=true");
        }
        String baseDir = System.getProperty("zendeno.baseDir");
        if (baseDir != null) {
            command.add("-Dzendeno.baseDir=" + baseDir);
        }
        // Java 9 and later runtimes get the base options file as an @argfile; a missing file only
        // prints a warning and the command goes on without it.
        if (newFlags) {
            File optionsFile = new File(AgentJar.getRootDir(), "options/base.options");
            if (!optionsFile.isFile()) {
                System.err.println("arguments file " + optionsFile + " does not exist");
            } else {
                command.add("@" + optionsFile.getAbsolutePath());
            }
        }
        // Helpers run with a 32 MB heap and this process's own class path.
        command.add("-Xmx32m");
        command.add("-classpath");
        command.add(System.getProperty("java.class.path"));
        command.add(clazz.getName());
        command.add(pid);
        command.addAll(extraArgs);

        // Despite its variable name this is the native library directory for the target's bitness,
        // extended on macOS with framework and java lib directories; ProcessRunner receives it
        // separately from the -classpath option.
        String classPath = is64Bit ? AgentJar.getPlatformBinDir(true).getPath() : AgentJar.getPlatformBinDir(false).getPath();

        if (AgentEnvironment.isMacOS()) {
            classPath += ":/System/Library/Frameworks/ImageIO.framework/Versions/A/Resources:" +
                    new File(javaExec, "lib").getAbsolutePath() + ":" + new File(javaExec, "lib/server").getAbsolutePath();
        }

        ProcessRunner.Result result;
        if (hasTempDir()) {
            result = ProcessRunner.run(pid, command, classPath);
        } else {
            result = ProcessRunner.run(command, classPath);
        }
        return result;
    }

    /**
     * Versions below 8, including an unknown version 0, return false and 11 and above return true
     * without contacting the target; only 8 to 10 are asked through the current route.
     */
    public boolean supportsUnlock() throws IOException, AttachNotSupportedException {
        if (majorVersion < 8) {
            return false;
        } else if (majorVersion >= 11) {
            return true;
        }
        if (delegated) {
            return AttachCommands.isAgentLoaded(this);
        } else if (useAttachLibrary()) {
            return JfrCommands.unlockCommercialFeatures(VirtualMachineHandle.AttachFactory.getStatic().attach(pid), tempDir);
        } else {
            return Boolean.parseBoolean(sendCommand("unlock"));
        }
    }

    /**
     * Blocks inside AgentResult.waitUntil, which uses isDone on the same result as its stop
     * condition and reports to waiter.
     */
    public void waitUntilDone(final AgentResult agentResult, ProgressListener waiter) throws IOException, AttachNotSupportedException,
            RecordingInterruptedException {
        agentResult.waitUntil(new AgentResult.StopCondition() {
            @Override
            public boolean shouldStop() {
                return Attachable.this.isDone(agentResult);
            }
        }, waiter);
    }

    /**
     * Asks the target whether the recording with the result's id has finished. Any throwable,
     * including a failed attach, counts as finished, so a waiting loop stops instead of polling
     * again.
     */
    public boolean isDone(AgentResult agentResult) {
        try {
            if (delegated) {
                return AttachCommands.probeVm(this, agentResult.getRecordingId());
            } else if (useAttachLibrary()) {
                return JfrCommands.isRecordingFinished(VirtualMachineHandle.AttachFactory.getStatic().attach(pid), tempDir, majorVersion, agentResult.getRecordingId());
            } else {
                return Boolean.parseBoolean(sendCommand("done",
                        String.valueOf(majorVersion), String.valueOf(agentResult.getRecordingId())));
            }
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Starts a recording and returns its id and port, or null when the id is 0. Outside delegation
     * the listener's settings file is passed by absolute path after the base settings label, and
     * it is deleted afterwards whatever the outcome, or marked for deletion on exit when the
     * delete fails but the file remains.
     */
    public AgentResult startSession(String vmOptions, int port, AgentListener listener) throws IOException,
            AttachNotSupportedException, AttachRefusedException {
        int id;
        if (delegated) {
            id = AttachCommands.invokeAgent(this, vmOptions, port, listener);
        } else {
            File libFile = listener.createSettingsFile(majorVersion, oracle);
            // With a temp dir the settings file must be made world readable; when that fails the
            // file is deleted and the recording starts with the label only.
            if (libFile != null && hasTempDir() && !LauncherUtil.setWorldReadable(libFile)) {
                libFile.delete();
                System.err.println("could not make " + libFile + " readable.");
                libFile = null;
            }
            List<String> args = new ArrayList<String>();
            args.add(listener.getBaseSettings().getLabel());
            if (libFile != null) {
                args.add(libFile.getAbsolutePath());
            }
            try {
                if (useAttachLibrary()) {
                    id = JfrCommands.startRecording(VirtualMachineHandle.AttachFactory.getStatic().attach(pid), tempDir, vmOptions, port, args);
                } else {
                    id = startRemote(vmOptions, port, args);
                }
            } finally {
                if (libFile != null && !libFile.delete()) {
                    if (libFile.isFile()) {
                        libFile.deleteOnExit();
                    }
                }
            }
        }
        // 0 means no id was obtained, e.g. startRemote found no result marker or a non-numeric
        // result.
        if (id == 0) {
            return null;
        } else {
            return new AgentResult(id, port);
        }
    }

    /**
     * Sends start with vmOptions, port and the settings args to the helper. Returns the parsed id,
     * throws AttachRefusedException for -1, and returns 0 when the result is missing or not a
     * number.
     */
    private int startRemote(String vmOptions, int port, List<String> args) throws IOException, AttachNotSupportedException,
            AttachRefusedException {
        List<String> allArgs = new ArrayList<String>();
        allArgs.add(vmOptions);
        allArgs.add(String.valueOf(port));
        allArgs.addAll(args);
        String s = sendCommand("start", allArgs.toArray(new String[0]));
        if (s != null) {
            try {
                int id = Integer.parseInt(s);
                if (id == -1) {
                    throw new AttachRefusedException();
                }
                return id;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * Runs JfrCommands in a child java with pid, temp dir or the literal text null, opcode and
     * args. A nonzero exit throws AttachNotSupportedException; otherwise the text after the first
     * JFR RESULT: marker up to the line end is returned trimmed, e.g. x then JFR RESULT: 42
     * followed by CR LF gives 42, or null when there is no marker.
     */
    private String sendCommand(String opcode, String... args) throws IOException, AttachNotSupportedException {
        List<String> allArgs = new ArrayList<String>();
        if (tempDir != null) {
            allArgs.add(tempDir);
        } else {
            allArgs.add("null");
        }
        allArgs.add(opcode);
        allArgs.addAll(Arrays.asList(args));
        ProcessRunner.Result result = runJavaProcess(JfrCommands.class, allArgs);
        if (result.getExitCode() != 0) {
            throw new AttachNotSupportedException(trimMessage(result.getError()));
        } else {
            // the result is the rest of the line after the "JFR RESULT: " marker
            String output = result.getOutput();
            int pos = output.indexOf("JFR RESULT: ");
            if (pos > -1) {
                int pos1 = output.indexOf('\n', pos);
                int pos2 = output.indexOf('\r', pos);
                // A CR before the LF ends the result early; with a CR but no LF, pos1 stays -1,
                // the rest of the output is taken, and trim drops the CR.
                if (pos2 > -1 && pos2 < pos1) {
                    pos1 = pos2;
                }
                if (pos1 == -1) {
                    pos1 = output.length();
                }
                return output.substring(pos + "JFR RESULT: ".length(), pos1).trim();
            } else {
                return null;
            }
        }
    }

    /**
     * Writes the heap dump to filename through the current route; invokeGc is passed on to each
     * route.
     */
    public void dumpHeap(String filename, boolean invokeGc) throws IOException, AttachNotSupportedException {
        if (delegated) {
            AttachCommands.dumpHprof(this, filename, invokeGc);
        } else if (useAttachLibrary()) {
            HeapDumpTool.dumpHeap(VirtualMachineHandle.AttachFactory.getStatic().attach(pid), filename, invokeGc, tempDir);
        } else {
            dumpHeapLocal(filename, invokeGc);
        }
    }

    /**
     * The in-process library is used only when it loaded, no temp dir is set, the target's bitness
     * matches this VM and the target is older than Java 9; callers check delegated first.
     */
    private boolean useAttachLibrary() {
        return VirtualMachineHandle.AttachFactory.ATTACH_LIBRARY_LOADED && !hasTempDir() && matchesVmBitness() && !isJava9Plus;
    }

    /**
     * Returns the JMX connector address through the current route; may return null, which
     * loadConnectorAddress turns into an exception.
     */
    public String queryConnectorAddress() throws IOException, AttachNotSupportedException, MonitorException {
        if (delegated) {
            return AttachCommands.loadJcmdManagement(this);
        } else if (useAttachLibrary()) {
            return JmxAgentStarter.startJmxAgent(pid, tempDir);
        } else {
            return queryConnectorAddressCommand();
        }
    }

    /**
     * Runs JmxAgentStarter in a child java with the optional temp dir; the first output line is
     * the address and the literal text null there gives null. A nonzero exit throws with the
     * trimmed stderr.
     */
    private String queryConnectorAddressCommand() throws IOException, AttachNotSupportedException {
        List<String> allArgs = new ArrayList<String>();
        if (tempDir != null) {
            allArgs.add(tempDir);
        }
        ProcessRunner.Result result = runJavaProcess(JmxAgentStarter.class, allArgs);
        if (result.getExitCode() == 0) {
            String[] split = result.getOutput().split("\\r?\\n");
            if (split.length == 0 || "null".equals(split[0])) {
                return null;
            } else {
                return split[0];
            }
        } else {
            throw new AttachNotSupportedException(trimMessage(result.getError()));
        }
    }

    /**
     * With a temp dir the helper writes to a fresh jphra*.hprof path inside that directory, which
     * is then copied to filename and deleted. The temp file is created only to reserve a unique
     * name and is removed before the helper runs.
     */
    private void dumpHeapLocal(String filename, boolean invokeGc) throws IOException, AttachNotSupportedException {
        final String actualFilename;
        if (hasTempDir()) {
            File tempFile = File.createTempFile("jphra", ".hprof", new File(tempDir));
            actualFilename = tempFile.getAbsolutePath();
            tempFile.delete();
        } else {
            actualFilename = filename;
        }
        List<String> args = new ArrayList<String>();
        args.add(actualFilename);
        args.add(Boolean.toString(invokeGc));
        if (tempDir != null) {
            args.add(tempDir);
        }
        ProcessRunner.Result result = runJavaProcess(HeapDumpTool.class, args);
        // Helper output is echoed to stdout before the exit code is checked, so it appears even on
        // failure.
        System.out.print(result.getOutput());
        if (result.getExitCode() != 0) {
            throw new AttachNotSupportedException(trimMessage(result.getError()));
        }
        if (hasTempDir()) {
            File actualFilenameFile = new File(actualFilename);
            // When the helper left no file, nothing is copied and no error is raised.
            if (actualFilenameFile.isFile()) {
                FileUtil.copyFile(actualFilenameFile, new File(filename));
                actualFilenameFile.delete();
            }
        }
    }

    private boolean hasTempDir() {
        return tempDir != null;
    }

    /**
     * Treats a VM as 64-bit when its name contains 64, e.g. OpenJDK 64-Bit Server VM; a null name
     * counts as not 64-bit.
     */
    private boolean matchesBitness(String vmName) {
        if (vmName == null) {
            return false;
        } else {
            return vmName.contains("64");
        }
    }

    @Override
    public String toString() {
        return getNameWithPort();
    }

    public void setDelegated(boolean delegated) {
        this.delegated = delegated;
    }

    /**
     * Compares the target's stored bitness with this VM's, judged from java.vm.name by the same
     * contains-64 rule.
     */
    protected boolean matchesVmBitness() {
        boolean attach64 = is64Bit;
        String vmName = System.getProperty("java.vm.name");
        boolean current64 = matchesBitness(vmName);
        return attach64 == current64;
    }

    @Override
    public boolean isFilteredOut() {
        return matchesAttachFilter(PlatformDetector.isWindows());
    }

    /**
     * The display name is checked against known profiler process names, which get an .exe suffix
     * on Windows, and against known profiler main classes. Setting the system property
     * zendeno.ignoreAttachFilter turns the filter off.
     */
    public boolean matchesAttachFilter(boolean windows) {
        if (Boolean.getBoolean("zendeno.ignoreAttachFilter")) {
            return false;
        }
        for (String name : ATTACH_FILTER_PROCESS_NAMES) {
            if (windows) {
                name += ".exe";
            }
            // Suffix match, so on Windows a display name of jpenable.exe matches while one
            // containing jpenable elsewhere does not.
            if (getDisplayName().endsWith(name)) {
                return true;
            }
        }
        for (String name : ATTACH_FILTER_CLASS_NAMES) {
            if (getDisplayName().contains(name)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public XMLElement toXml() {
        XMLElement attachable = new XMLElement(ATTACHABLE_TAG);
        setAttributeIfPresent(attachable, ATTR_ID, pid);
        setAttributeIfPresent(attachable, ATTR_JAVA_HOME, javaHome);
        setAttributeIfPresent(attachable, ATTR_JAVA_VM_INFO, javaVmInfo);
        setAttributeIfPresent(attachable, ATTR_ATTACH_VM_ARGS, attachVmArgs);
        setAttributeIfPresent(attachable, ATTR_CONNECTOR_ADDRESS, connectorAddress);
        attachable.setAttribute(ATTR_PROFILED, String.valueOf(profiled));
        attachable.setAttribute(ATTR_CONNECTED_TO_GUI, String.valueOf(connectedToGui));
        attachable.setAttribute(ATTR_OFFLINE, String.valueOf(offline));
        attachable.setAttribute(ATTR_IS_64_BIT, String.valueOf(is64Bit));
        setAttributeIfPresent(attachable, ATTR_DISPLAY_NAME, displayName);
        setAttributeIfPresent(attachable, ATTR_NAME_WITH_PORT, nameWithPort);
        attachable.setAttribute(ATTR_PROFILING_PORT, String.valueOf(profilingPort));
        setAttributeIfPresent(attachable, ATTR_PROTOCOL_VERSION, protocolVersion);
        attachable.setAttribute(ATTR_PERFINO, String.valueOf(perfino));
        attachable.setAttribute(ATTR_ORACLE, String.valueOf(oracle));
        setAttributeIfPresent(attachable, ATTR_TEMP_DIR, tempDir);
        setAttributeIfPresent(attachable, ATTR_JAVA_VERSION, javaVersion);
        return attachable;
    }

    /**
     * Returns the off flag alone when the target was started with dynamic agent loading switched
     * off, otherwise an empty list; the on flag is never returned.
     */
    public List<String> getDynamicLoadingArgs() {
        if (attachVmArgs != null && attachVmArgs.contains(DYNAMIC_LOADING_OFF_FLAG)) {
            return Collections.singletonList(DYNAMIC_LOADING_OFF_FLAG);
        } else {
            return Collections.emptyList();
        }
    }

    /**
     * Keeps the listed flags in list order, space separated, e.g. -Xmx1g
     * -XX:-EnableDynamicAgentLoading gives -XX:-EnableDynamicAgentLoading; returns null for null
     * input or when no flag occurs as a substring.
     */
    private static String filterDynamicLoadingFlags(String vmArgs) {
        String filteredArgs = null;
        if (vmArgs != null) {
            StringBuilder sb = new StringBuilder();
            for (String flag : DYNAMIC_LOADING_FLAGS) {
                if (vmArgs.contains(flag)) {
                    if (sb.length() > 0) {
                        sb.append(" ");
                    }
                    sb.append(flag);
                }
            }
            if (sb.length() > 0) {
                filteredArgs = sb.toString();
            }
        }
        return filteredArgs;
    }

    static void setAttributeIfPresent(XMLElement element, String attr, String value) {
        if (value != null) {
            element.setAttribute(attr, value);
        }
    }

    /**
     * Opens the local monitored host and looks up the VM named //<pid> on it.
     */
    static MonitoredVmRegistry createMonitoredVm(String pid) throws URISyntaxException, MonitorException {
        return VmMonitoring.MonitorReflection.getStatic().getMonitoredHost(null)
                .getMonitoredVm(VmMonitoring.MonitorReflection.newVmIdentifier("//" + pid));
    }

    /**
     * Dumps every counter as name=value to stderr, matching all names with .*.
     */
    private static void printMonitorStats(MonitoredVmRegistry monitoredVm) throws MonitorException {
        for (NamedValue monitorValue : monitoredVm.findByPattern(".*")) {
            System.err.println(monitorValue.getName() + "=" + monitorValue.getValue());
        }
    }

    /**
     * Returns the counter's value as text, or null when no counter has that name.
     */
    static String getMonitorValue(MonitoredVmRegistry monitoredVm, String name) throws MonitorException {
        NamedValue monitorValue = monitoredVm.findByName(name);
        if (monitorValue != null) {
            Object value = monitorValue.getValue();
            return value.toString();
        } else {
            return null;
        }
    }

    /**
     * Trims surrounding whitespace from helper stderr before it becomes an exception message; null
     * stays null.
     */
    private static String trimMessage(String s) {
        if (s != null) {
            s = s.trim();
            if (s.endsWith("\n")) {
                s = s.substring(0, s.length() - 1);
            }
            if (s.endsWith("\r")) {
                s = s.substring(0, s.length() - 1);
            }
        }
        return s;
    }

}
