/*
 * Represents one JVM chosen for attaching and performs operations on it: loading the native
 * profiling agent or a Java agent, finding the local JMX connector address, starting, dumping and
 * stopping JFR recordings, and writing heap dumps. Each operation takes one of three routes. When
 * elevated, it is delegated to AttachCommands. When isInProcess() holds, it attaches from the
 * current process through the provider's attacher. Otherwise runHelper launches a helper JVM or
 * helper tool, and the operation reads the exit code and output. Instances are built from an
 * AttachSource through create or from an XML element, and toXml writes the same attributes back. A
 * temp directory forces the helper route and sends output files through temporary names that are
 * copied to the requested path afterwards.
 */
package com.zendeno.attach;

import com.exe4j.runtime.util.FileUtil;
import com.install4j.runtime.launcher.util.LauncherUtil;
import com.zendeno.platform.ElevationPolicy;
import com.zendeno.platform.NameSource;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.AgentOs;
import com.zendeno.attach.target.AttachRegistry;
import com.zendeno.attach.target.Attachers;
import com.zendeno.attach.target.DebugFlags;
import com.zendeno.attach.target.HotspotAttachTarget;
import com.zendeno.attach.target.LocalAttachTarget;
import com.zendeno.attach.target.RemoteSession;
import com.zendeno.attach.jfr.DumpRequest;
import com.zendeno.attach.jfr.JfrRecorder;
import com.zendeno.attach.jfr.RecordingInfo;
import com.zendeno.attach.properties.PropertiesResponse;
import com.zendeno.attach.properties.VmProperties;
import com.zendeno.attach.process.AgentTempCopier;
import com.zendeno.attach.process.AttachCommands;
import com.zendeno.attach.process.DumpFiles;
import com.zendeno.attach.process.HotspotInfo;
import com.zendeno.cli.DebugLog;
import com.zendeno.cli.EnableApplication;
import com.zendeno.cli.HprofApplication;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.text.Normalizer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;
import net.n3.nanoxml.XMLException;

/**
 * Mixes attributes that toXml persists with routing state it never writes. elevated and helperTool
 * are transient and cachedProperties is filled on demand, so an instance rebuilt from XML starts
 * non-elevated, with no helper tool and no cached properties.
 */
public class AttachableVm implements Attachable {

    /**
     * Same as the two-argument factory with no temp directory, which keeps the in-process route
     * possible and leaves output files at their requested paths.
     */
    public static Attachable create(AttachSource attachSource) {
        return create(attachSource, null);
    }

    /**
     * Local attach targets become a ProcessAttachable instead; every other source becomes an
     * AttachableVm that copies the source's attributes.
     */
    public static Attachable create(AttachSource attachSource, String tempDir) {
        if (attachSource instanceof LocalAttachTarget) {
            return new ProcessAttachable(((LocalAttachTarget)attachSource), tempDir);
        }
        return new AttachableVm(attachSource, tempDir);
    }

    /**
     * Substituted by normalizeName when a name is blank, either as given or after the launcher
     * prefix and path are stripped.
     */
    public static final String UNKNOWN_NAME = "<unknown>";

    /**
     * These attribute names are shared by toXml and the XML constructor, so renaming one stops
     * previously written elements from being read back.
     */
    public static final String ATTACHABLE_TAG = "attachable";
    static final String ID_ATTR = "id";
    private static final String NAMESPACED_MOUNT_ATTR = "namespacedMount";
    private static final String CONNECTOR_ADDRESS_ATTR = "connectorAddress";
    private static final String PROFILED_ATTR = "profiled";
    private static final String CONNECTED_TO_GUI_ATTR = "connectedToGui";
    private static final String OFFLINE_ATTR = "offline";
    static final String JFR_RECORDING_ATTR = "jfrRecording";
    static final String DISPLAY_NAME_ATTR = "displayName";
    static final String NAME_WITH_PORT_ATTR = "nameWithPort";
    static final String PROFILING_PORT_ATTR = "profilingPort";
    static final String PROFILING_IPV6_ATTR = "profilingIpv6";
    static final String PROTOCOL_VERSION_ATTR = "protocolVersion";
    static final String TEMP_DIR_ATTR = "tempDir";
    private static final String PROVIDER_ATTR = "provider";

    /**
     * Named in the AttachException that resolveConnectorAddress raises when no route produced a
     * connector address.
     */
    public static final String JMX_ADDRESS_PROPERTY = "sun.management.JMXConnectorServer.address";

    public static final String HSPERF_DATA_PREFIX = "hsperfdata_";

    /**
     * Compared against the end of the display name in matchesAttachFilter; on Windows ".exe" is
     * appended to each name first.
     */
    private static final List<String> ATTACH_PROCESS_NAMES = Arrays.asList("ZendeNo.app", "zendeno", "jpenable", "jphelper", "jpdump");

    /**
     * Compared as substrings of the display name in matchesAttachFilter, so a command line that
     * mentions one of these classes anywhere matches.
     */
    private static final List<String> ATTACH_MAIN_CLASSES = Arrays.asList(
            "com.zendeno.frontend.FrontendApplication",
            EnableApplication.class.getName(),
            "com.zendeno.cli.ControllerApplication",
            HprofApplication.class.getName(),
            "com.zendeno.frontend.Starter"
    );

    /**
     * Removed from the front of a process name by normalizeName. The trailing space belongs to the
     * prefix, so only the text after it remains.
     */
    private static final String LAUNCHER_PREFIX = "com.install4j.runtime.launcher.Launcher launch ";

    /**
     * Static and volatile, so one setting applies to every instance and is visible across threads.
     * When true, isInProcess refuses the in-process route whenever shouldImpersonate holds.
     */
    private static volatile boolean forceAttach = false;

    public static void setForceAttach(boolean forceAttach) {
        AttachableVm.forceAttach = forceAttach;
    }

    /**
     * While true, every operation that checks it is delegated to AttachCommands with this instance
     * instead of attaching here.
     */
    private transient boolean elevated;

    /**
     * When set, runHelper launches this executable instead of a plain java command.
     */
    private transient File helperTool;

    private final ProviderRegistry.Provider provider;
    private final int pid;
    private final boolean namespaced;
    private boolean profiled;
    private boolean connectedToGui;
    private boolean offline;

    /**
     * Volatile because it is set when a recording starts or is detected, and read by
     * isJfrRecording and stopRecording, possibly on other threads.
     */
    private volatile boolean jfrRecording;

    private String protocolVersion;
    private String displayName;
    private String nameWithPort;

    /**
     * -1 means no port. The XML constructor uses this initial value as the default when the
     * attribute is missing.
     */
    private int profilingPort = -1;
    private boolean profilingIpv6;
    private String connectorAddress;

    private final String tempDir;
    /**
     * Non-null only for HotSpot sources or HOTSPOT elements. Many methods test it first, and then
     * either fall back to VM properties or refuse to run external helpers.
     */
    private final HotspotInfo hotspotInfo;

    /**
     * Filled lazily by getVmProperties, for OpenJ9 providers only. It is volatile so a fetched
     * value is visible to other threads, but two threads may each fetch.
     */
    private volatile VmProperties cachedProperties;

    /**
     * nameWithPort is built from the normalized name. For example, a source named
     * "/opt/app/run.sh" that exists on disk, with pid 42, yields "run.sh [42]".
     */
    private AttachableVm(AttachSource attachSource, String tempDir) {
        this.pid = attachSource.getPid();
        this.namespaced = attachSource.isNamespacedMount();
        this.provider = attachSource.getProvider();
        this.tempDir = tempDir;
        this.profiled = attachSource.isProfiled();
        this.offline = attachSource.isOffline();
        this.jfrRecording = attachSource.isJfrRecording();
        this.connectedToGui = attachSource.isConnectedToGui();
        this.protocolVersion = attachSource.getProtocolVersion();
        this.profilingPort = attachSource.getProfilingPort();
        this.profilingIpv6 = attachSource.isProfilingIpv6();
        this.displayName = normalizeName(attachSource.getName());
        this.nameWithPort = displayName + " [" + attachSource.getPid() + "]";
        this.connectorAddress = attachSource.getConnectorAddress();
        if (attachSource instanceof HotspotAttachTarget) {
            this.hotspotInfo = new HotspotInfo(((HotspotAttachTarget)attachSource));
        } else {
            this.hotspotInfo = null;
        }
    }

    /**
     * Each default is the field's current value, so a missing attribute leaves the flags false and
     * profilingPort at -1. The id defaults to 0, and a non-numeric id or port throws
     * NumberFormatException. String attributes missing from the element stay null, which matches
     * toXml omitting null values.
     */
    public AttachableVm(IXMLElement element) {
        this.pid = Integer.parseInt(element.getAttribute(ID_ATTR, "0"));
        this.namespaced = Boolean.parseBoolean(element.getAttribute(NAMESPACED_MOUNT_ATTR, "false"));
        this.provider = ProviderRegistry.Provider.fromId(element.getAttribute(PROVIDER_ATTR, null));
        this.profiled = Boolean.parseBoolean(element.getAttribute(PROFILED_ATTR, String.valueOf(this.profiled)));
        this.connectedToGui = Boolean.parseBoolean(element.getAttribute(CONNECTED_TO_GUI_ATTR, String.valueOf(this.connectedToGui)));
        this.offline = Boolean.parseBoolean(element.getAttribute(OFFLINE_ATTR, String.valueOf(this.offline)));
        this.jfrRecording = Boolean.parseBoolean(element.getAttribute(JFR_RECORDING_ATTR, String.valueOf(this.jfrRecording)));
        this.displayName = element.getAttribute(DISPLAY_NAME_ATTR, null);
        this.nameWithPort = element.getAttribute(NAME_WITH_PORT_ATTR, null);
        this.profilingPort = Integer.parseInt(element.getAttribute(PROFILING_PORT_ATTR, String.valueOf(this.profilingPort)));
        this.profilingIpv6 = Boolean.parseBoolean(element.getAttribute(PROFILING_IPV6_ATTR, String.valueOf(this.profilingIpv6)));
        this.protocolVersion = element.getAttribute(PROTOCOL_VERSION_ATTR, null);
        this.tempDir = element.getAttribute(TEMP_DIR_ATTR, null);
        this.connectorAddress = element.getAttribute(CONNECTOR_ADDRESS_ATTR, null);

        // HotSpot details are read back from the same element into which toXml wrote them through
        // writeTo.
        if (provider == ProviderRegistry.Provider.HOTSPOT) {
            this.hotspotInfo = new HotspotInfo(element);
        } else {
            this.hotspotInfo = null;
        }
    }

    @Override
    public int getPid() {
        return pid;
    }

    public String getConnectorAddress() {
        return connectorAddress;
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
    public boolean isJfrRecording() {
        return this.jfrRecording;
    }

    public void setJfrRecording(boolean jfrRecording) {
        this.jfrRecording = jfrRecording;
    }

    /**
     * Requires a HOTSPOT provider with known HotSpot details at Java 8 or later; any other
     * provider reports false.
     */
    @Override
    public boolean isJfrSupported() {
        return provider == ProviderRegistry.Provider.HOTSPOT && hotspotInfo != null && hotspotInfo.getJavaMajorVersion() >= 8;
    }

    @Override
    public int getProfilingPort() {
        return profilingPort;
    }

    @Override
    public boolean isProfilingIpv6() {
        return profilingIpv6;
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

    /**
     * Delegates to HotspotInfo and reports false when it is null; isTracing below does the same.
     */
    @Override
    public boolean isAgentConnected() {
        return hotspotInfo != null && hotspotInfo.isAgentConnected();
    }

    @Override
    public boolean isTracing() {
        return hotspotInfo != null && hotspotInfo.isTracing();
    }

    /**
     * name must be non-null because trim is called on it. A blank name becomes UNKNOWN_NAME and
     * the launcher prefix is removed. If the remaining text names an existing regular file, only
     * its last path element is kept. For example, "  com.install4j.runtime.launcher.Launcher
     * launch com.acme.Main " becomes "com.acme.Main".
     */
    public static String normalizeName(String name) {
        String normalizedName = name.trim();
        if (normalizedName.isEmpty()) {
            normalizedName = UNKNOWN_NAME;
        }
        if (normalizedName.startsWith(LAUNCHER_PREFIX)) {
            normalizedName = normalizedName.substring(LAUNCHER_PREFIX.length());
        }
        // replace the path of an existing file with the file name
        File file = new File(normalizedName);
        if (file.exists() && !file.isDirectory()) {
            normalizedName = file.getName();
        }
        // Checked once more so the returned name is never empty.
        if (normalizedName.isEmpty()) {
            normalizedName = UNKNOWN_NAME;
        }
        return normalizedName;
    }

    /**
     * Does nothing once an address is known. For HotSpot, java.home comes from HotspotInfo.
     * Otherwise both java.home and the agent property come from VM properties, which are empty
     * unless the provider is OpenJ9. If there is still no address and
     * java.home/lib/management-agent.jar exists, that jar is loaded as a Java agent and the
     * address is read from the returned properties. Otherwise getLocalConnectorAddress is asked,
     * and a null answer ends in AttachException.
     */
    public void resolveConnectorAddress() throws AttachException, AccessDeniedException, AgentLoadException, IOException, URISyntaxException {
        if (connectorAddress == null) {
            final String javaHome;
            if (hotspotInfo != null) {
                javaHome = hotspotInfo.getJavaHome();
            } else {
                final VmProperties props = getVmProperties();
                javaHome = props.getSystemProperty("java.home");
                connectorAddress = props.getAgentProperty("com.sun.management.jmxremote.localConnectorAddress");
            }
            if (connectorAddress == null) {
                final String agentJar = javaHome + File.separator + "lib" + File.separator + "management-agent.jar";
                if (javaHome != null && new File(agentJar).exists()) {
                    connectorAddress = loadAgentProperties(AgentKind.JAVA, agentJar, "com.sun.management.jmxremote").getProperty("com.sun.management.jmxremote.localConnectorAddress");
                } else {
                    connectorAddress = getLocalConnectorAddress();
                    if (connectorAddress == null) {
                        throw new AttachException("VM properties do not contain " + JMX_ADDRESS_PROPERTY);
                    }
                }
            }
        }
    }

    /**
     * Returns 0 when the version cannot be determined. Every exception is swallowed, so callers
     * should treat 0 as unknown.
     */
    public int getJavaMajorVersion() {
        try {
            if (hotspotInfo != null) {
                return hotspotInfo.getJavaMajorVersion();
            } else {
                final VmProperties props = getVmProperties();
                return HotspotInfo.parseMajorVersion(props.getSystemProperty("java.version"));
            }
        } catch (Exception ignored) {
        }
        return 0;
    }

    /**
     * Bitness and Java version come from HotspotInfo or, without it, from VM properties. A missing
     * or empty sun.arch.data.model counts as 64-bit, and only "32" selects 32-bit. Version 0
     * (unknown) passes, 7 is rejected, and 8 or above continues.
     */
    public void loadAgent(int profilingPort, String remotingOptions) throws AccessDeniedException, IOException, AgentLoadException, AttachException {
        final boolean x64;
        final int javaVersion;
        if (hotspotInfo != null) {
            x64 = hotspotInfo.is64Bit();
            javaVersion = hotspotInfo.getJavaMajorVersion();
        } else {
            final VmProperties props = getVmProperties();
            final String dataModel = props.getSystemProperty("sun.arch.data.model");
            if (dataModel == null || dataModel.isEmpty()) {
                x64 = true;
            } else {
                x64 = !dataModel.equals("32");
            }
            javaVersion = HotspotInfo.parseMajorVersion(props.getSystemProperty("java.version"));
        }
        if (javaVersion > 0 && javaVersion < 8) {
            throw new AttachException("Java version " + javaVersion + " is not supported");
        }
        // Chosen by the target's bitness, so a 32-bit target gets the 32-bit native library
        // directory.
        File nativeLibDir = NativeLibDirs.getNativeLibDir(x64);

        if (DebugLog.enabled) {
            DebugLog.log("Native library directory: " + nativeLibDir.getAbsolutePath());
            try {
                DebugLog.log("Native library directory (canonical): " + nativeLibDir.getCanonicalPath());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        // The first attempt loads straight from the installation's native directory; the catch
        // below retries from a copy.
        try {
            loadAgentFromDir(profilingPort, remotingOptions, nativeLibDir);
        } catch (AgentLoadException e) {
            if (DebugLog.enabled) {
                e.printStackTrace();
                DebugLog.log("Copy agents to temp dir.");
            }
            // couldn't load native library, try again in a copy
            AgentTempCopier.CopyResult copyResult = AgentTempCopier.prepareAgentCopy(nativeLibDir, pid, namespaced);

            try {
                // A null dir means no copy was made. The original failure is rethrown, and the
                // inner catch still adds the directory and the copier's details to it.
                if (copyResult.dir == null) {
                    throw e;
                }

                nativeLibDir = copyResult.dir;
                DebugLog.log("New native lib dir: " + nativeLibDir.getAbsolutePath());
                // The copy's path is converted with DumpFiles.stripProcRoot for this pid and mount
                // mode, and the agent is loaded from that converted path.
                final File nonProcFileName = new File(DumpFiles.stripProcRoot(nativeLibDir.getAbsolutePath(), pid, namespaced));
                DebugLog.log("Non proc file name: " + nonProcFileName.getAbsolutePath());
                loadAgentFromDir(profilingPort, remotingOptions, nonProcFileName);
            } catch (AgentLoadException e1) {
                // Failure details record the directory tried last and what the copier reported
                // before the exception propagates.
                e1.addDetail(nativeLibDir);
                e1.addDetail(copyResult.details);

                throw e1;
            }
        }
    }

    private void loadAgentFromDir(int profilingPort, String remotingOptions, File nativeLibDir) throws AccessDeniedException, IOException, AgentLoadException, AttachException {
        // The library file is the mapped name of "jprofilerti" inside the given directory, and its
        // own path is passed as loc in the options.
        final String libName = NameSource.getInstance().mapLibraryName("jprofilerti");
        final File dex2oatCleaned = new File(nativeLibDir, libName);
        String dependentAgentOptions = buildAgentOptions(dex2oatCleaned, profilingPort, remotingOptions);
        DebugLog.log("Loading " + dex2oatCleaned + " with " + dependentAgentOptions);
        loadAgentProperties(AgentKind.NATIVE, dex2oatCleaned.getPath(), dependentAgentOptions);
    }

    /**
     * Builds a comma-separated option string. For example, port 8849, library /opt/lib/libx.so and
     * remoting options " a=b " give "port=8849,loc=/opt/lib/libx.so,a=b". remotingOptions must be
     * non-null, and blank options add nothing.
     */
    private String buildAgentOptions(File nativeLibDir, int port, String remotingOptions) {
        StringBuilder agentOptions = new StringBuilder();
        agentOptions.append("port=");
        agentOptions.append(port);
        agentOptions.append(",loc=");
        if (ElevationPolicy.isWindows()) {
            // On Windows the short path form is tried. Throwable is caught, so errors as well as
            // exceptions fall back to the full path.
            try {
                agentOptions.append(Win32Helper.getShortPathName(nativeLibDir.getPath()));
            } catch (Throwable t) {
                agentOptions.append(nativeLibDir.getPath());
            }
        } else {
            agentOptions.append(nativeLibDir.getPath());
        }
        if (!remotingOptions.trim().isEmpty()) {
            agentOptions.append(',');
            agentOptions.append(remotingOptions.trim());
        }
        return agentOptions.toString();
    }

    /**
     * Providers other than OpenJ9 get a pair of empty property sets without attaching. OpenJ9
     * properties are fetched on first use and cached.
     */
    private VmProperties getVmProperties() throws IOException, AttachException {
        if (provider != ProviderRegistry.Provider.OPENJ9) {
            return new VmProperties(new Properties(), new Properties());
        }
        if (cachedProperties == null) {
            cachedProperties = fetchVmProperties();
        }
        return cachedProperties;
    }

    /**
     * The elevated route goes through AttachCommands, and a null result there becomes the "uac
     * cancelled" IOException. Otherwise the attacher's result is cast to PropertiesResponse and
     * both property sets are copied into VmProperties. The response is closed in finally, even if
     * copying fails.
     */
    public VmProperties fetchVmProperties() throws IOException, AttachException {
        if (elevated) {
            VmProperties properties = AttachCommands.fetchVmProperties(this);
            if (properties == null) {
                throw new IOException("uac cancelled");
            } else {
                return properties;
            }
        }
        final PropertiesResponse properties = (PropertiesResponse)provider.getAttacher().attach(pid, tempDir, shouldImpersonate(), isNamespacedMount());
        try {
            return new VmProperties(properties.getSystemProperties(), properties.getAgentProperties());
        } finally {
            properties.close();
        }
    }

    /**
     * The routes are tried in a fixed priority: elevated delegation, then an in-process attach
     * through InProcessLoader, then a helper process. agentKind selects native library or Java
     * jar, jar is the file path, and options is the agent option string.
     */
    public Properties loadAgentProperties(AgentKind agentKind, String jar, String options) throws AccessDeniedException, IOException, AgentLoadException, AttachException {
        if (elevated) {
            return AttachCommands.loadAgent(this, agentKind, jar, options);
        } else if (isInProcess()) {
            DebugLog.log("Loading in-process");
            return InProcessLoader.load(provider.getAttacher().attach(pid, tempDir, shouldImpersonate(), isNamespacedMount()), agentKind, jar, options);
        } else {
            DebugLog.log("Loading out-of-process");
            return loadAgentOutOfProcess(agentKind, jar, options);
        }
    }

    /**
     * The helper gets kind, jar and options, plus tempDir when set. Exit code 0 means success.
     * Each output line is split at its first '=', so "a=b=c" stores a with value "b=c", and lines
     * without '=' are echoed to stdout. Any other exit code raises AgentLoadException carrying the
     * helper's trimmed error text.
     */
    private Properties loadAgentOutOfProcess(AgentKind agentKind, String jar, String options) throws IOException, AgentLoadException, AttachException {
        final List<String> arguments = new ArrayList<String>();
        arguments.add(agentKind.toString());
        arguments.add(jar);
        arguments.add(options);
        if (tempDir != null) {
            arguments.add(tempDir);
        }
        LoaderProcess.LoaderResult loaderResult = runHelper(LoaderType.AGENT_LOADER, arguments);
        if (loaderResult.getExitCode() == 0) {
            Properties properties = new Properties();
            final Scanner scanner = new Scanner(loaderResult.getOutput());
            scanner.useDelimiter("\n");
            while (scanner.hasNextLine()) {
                final String line = scanner.nextLine();
                final String[] parts = line.split("=", 2);
                if (parts.length < 2) {
                    System.out.println(line);
                    continue;
                }
                properties.setProperty(parts[0], parts[1]);
            }
            return properties;
        } else {
            throw new AgentLoadException(trimLineEnd(loaderResult.getError()));
        }
    }

    /**
     * Impersonation only happens when running as root on Linux. It then requires either the system
     * property zendeno.attachForceImpersonate set to true, or a HotSpot target below Java 11 owned
     * by a known non-root user. For example, root attaching to a Java 8 VM owned by "app"
     * impersonates, but not to a Java 17 VM unless forced.
     */
    private boolean shouldImpersonate() {
        return AgentTempCopier.isRootOnLinux && (Boolean.getBoolean("zendeno.attachForceImpersonate") ||
                hotspotInfo != null && hotspotInfo.getJavaMajorVersion() < 11 && hotspotInfo.getUser() != null && !hotspotInfo.getUser().equals("root"));
    }

    @Override
    public boolean isNamespacedMount() {
        return namespaced;
    }

    public void setHelperTool(File helperTool) {
        this.helperTool = helperTool;
    }

    /**
     * Forwards this process's external-attach debug, already-loaded, impersonation,
     * namespaced-mount and base-directory settings to the helper as system properties. runHelper
     * prefixes each with -J when a helper tool is used.
     */
    private List<String> buildJvmFlags() {
        final List<String> flags = new ArrayList<String>();

        if (DebugFlags.externalAttachDebug) {
            flags.add("-Djprofiler.externalAttachDebug=true");
        }
        if (InProcessLoader.failOnAlreadyLoaded) {
            flags.add("-Djprofiler.failOnAlreadyLoaded=true");
        }
        if (shouldImpersonate()) {
            flags.add("-Djprofiler.attachImpersonate=true");
        }
        if (isNamespacedMount()) {
            flags.add("-Djprofiler.namespacedMount=true");
        }
        final String baseDir = System.getProperty("zendeno.baseDir");
        if (baseDir != null) {
            flags.add("-Djprofiler.baseDir=" + baseDir);
        }
        return flags;
    }

    private LoaderProcess.LoaderResult runHelper(LoaderType loaderType, List<String> arguments) throws IOException, AttachException {
        if (hotspotInfo == null) {
            throw new AttachException("no external attach to non-hotspot vm");
        }
        final List<String> commands = new ArrayList<String>();
        if (helperTool == null) {
            commands.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
            commands.addAll(buildJvmFlags());
            if (AgentOs.supportsArgumentFiles()) {
                final File optionsFile = new File(NativeLibDirs.getInstallDir(), "options/base.options");
                // A missing argument file is reported on stderr and skipped; the launch is not
                // abandoned.
                if (!optionsFile.isFile()) {
                    System.err.println("arguments file " + optionsFile + " does not exist");
                } else {
                    commands.add("@" + optionsFile.getAbsolutePath());
                }
            }
            commands.add("-Xmx32m");
            commands.add("-classpath");
            commands.add(System.getProperty("java.class.path"));
            commands.add(loaderType.targetClass.getName());
        } else {
            // run the helper through the tool executable
            commands.add(helperTool.getAbsolutePath());
            commands.add("/run");
            buildJvmFlags().stream().map(flag -> "-J" + flag).forEach(commands::add);
            commands.add("run-helper-tool");
            commands.add(loaderType.name());
        }
        commands.add(provider.getId());
        commands.add(String.valueOf(pid));
        commands.addAll(arguments);

        // The library directory handed to the helper follows the target's bitness, not this JVM's.
        String nativeLibDir = (hotspotInfo.is64Bit() ? NativeLibDirs.getNativeLibDir(true) : NativeLibDirs.getNativeLibDir(false)).getPath();
        // on macOS, add the system and JRE library directories to the library path
        if (AgentEnvironment.isMacOS()) {
            // Colon-separated, so the library path becomes the native dir, an ImageIO framework
            // resources directory, then this JVM's lib and lib/server directories.
            nativeLibDir = nativeLibDir + ":" + "/System/Library/Frameworks/ImageIO.framework/Versions/A/Resources" +
                    ":" + new File(System.getProperty("java.home"), "lib").getAbsolutePath() +
                    ":" + new File(System.getProperty("java.home"), "lib/server").getAbsolutePath();
        }

        // With a temp directory the helper is launched through runForProcess with the target pid;
        // otherwise through a plain run.
        if (hasTempDir()) {
            return LoaderProcess.runForProcess(pid, commands, nativeLibDir);
        } else {
            return LoaderProcess.run(commands, nativeLibDir);
        }
    }

    /**
     * Returns false with no HotSpot details or below Java 8, and true at 11 or later without
     * attaching. Only 8 through 10 ask the VM: through AttachCommands, an in-process session, or
     * the helper's "unlock" command, whose one-line result is parsed as a boolean.
     */
    public boolean isUnlockSupported() throws IOException, AttachException {
        if (hotspotInfo == null) {
            return false;
        }
        if (hotspotInfo.getJavaMajorVersion() < 8) {
            return false;
        } else if (hotspotInfo.getJavaMajorVersion() >= 11) {
            return true;
        } else {
            if (elevated) {
                return AttachCommands.isUnlockSupported(this);
            } else if (isInProcess()) {
                return JfrRecorder.isUnlockSupported((RemoteSession)provider.getAttacher().attach(pid, tempDir, shouldImpersonate(), isNamespacedMount()));
            } else {
                return Boolean.parseBoolean(execJfrCommand("unlock", true));
            }
        }
    }

    /**
     * Elevated instances delegate. Others query in-process with a RemoteSession or through the
     * helper, passing HotspotInfo's java.home or null. A non-null recording name refreshes the
     * AttachRegistry entry (non-elevated only) and marks this VM as recording on either route. A
     * null name leaves the flag unchanged.
     */
    public RecordingInfo getRecordingInfo() throws IOException, AttachException, JfrException {
        final RecordingInfo recordingInfo;
        if (elevated) {
            recordingInfo = AttachCommands.getRecordingInfo(this);
        } else {
            final String javaHome = hotspotInfo != null ? hotspotInfo.getJavaHome() : null;
            if (isInProcess()) {
                recordingInfo = JfrRecorder.getRecordingInfo((RemoteSession)provider.getAttacher().attach(pid, tempDir, shouldImpersonate(), isNamespacedMount()), javaHome);
            } else {
                recordingInfo = queryRecordingInfo(javaHome);
            }
            if (recordingInfo.getRecordingName() != null) {
                AttachRegistry.refresh(pid);
            }
        }
        if (recordingInfo.getRecordingName() != null) {
            setJfrRecording(true);
        }
        return recordingInfo;
    }

    /**
     * A null javaHome becomes the text "null" through String.valueOf. The helper's whole output
     * after the marker is parsed as XML, and reflection or XML failures are wrapped in
     * IOException. A missing marker also gives IOException.
     */
    private RecordingInfo queryRecordingInfo(String javaHome) throws IOException, AttachException, JfrException {
        final List<String> arguments = new ArrayList<String>();
        arguments.add(String.valueOf(javaHome));
        final String jfrInfo = execJfrCommand("info", false, arguments.toArray(new String[arguments.size()]));
        if (jfrInfo != null) {
            try {
                return RecordingInfo.fromXml(jfrInfo);
            } catch (ClassNotFoundException e) {
                throw new IOException(e);
            } catch (InstantiationException e) {
                throw new IOException(e);
            } catch (IllegalAccessException e) {
                throw new IOException(e);
            } catch (XMLException e) {
                throw new IOException(e);
            }
        } else {
            throw new IOException("could not get JFR recording info");
        }

    }

    /**
     * With a temp directory the recording is written to a reserved temp name and moveRecording
     * then copies it to path. Without one the target is path itself and the move does nothing. The
     * in-process route converts the target with stripProcRoot and says whether the legacy dump
     * format is needed.
     */
    public void dumpRecording(String path, int seconds) throws IOException, AttachException, JfrException {
        if (elevated) {
            AttachCommands.dumpRecording(this, path, seconds);
        } else {
            String target = createTempPath(path);
            if (isInProcess()) {
                JfrRecorder.dump((RemoteSession)provider.getAttacher().attach(pid, tempDir, shouldImpersonate(), isNamespacedMount()), DumpFiles.stripProcRoot(target, pid, namespaced), seconds, needsLegacyDump());
            } else {
                dumpJfr(target, seconds);
            }
            moveRecording(path, target);
        }
    }

    private void dumpJfr(String file, int seconds) throws IOException, AttachException {
        // The helper gets file, seconds and the legacy flag as "true" or "false". Any result other
        // than exactly "true", including none, raises IOException.
        final String result = execJfrCommand("dump", true, file, String.valueOf(seconds), String.valueOf(needsLegacyDump()));
        if (!"true".equals(result)) {
            throw new IOException("jfr dump not successful");
        }
    }

    /**
     * Does nothing unless this VM is marked as recording. The cleanup runs after the stop attempt,
     * whether it succeeded or not. It deletes the registry's dump file for this pid, or schedules
     * deletion at exit if the file survives. It then removes the registry entry, and the nested
     * finally removes it even if the deletion throws. moveRecording runs only if stopping did not
     * throw.
     */
    @Override
    public void stopRecording(String path) throws IOException, AttachException {
        if (!jfrRecording) {
            return;
        }
        if (elevated) {
            AttachCommands.stopRecording(this, path);
        } else {
            String target = createTempPath(path);
            try {
                if (isInProcess()) {
                    JfrRecorder.stop((RemoteSession)provider.getAttacher().attach(pid, tempDir, shouldImpersonate(), isNamespacedMount()), DumpFiles.stripProcRoot(target, pid, namespaced));
                } else {
                    stopJfr(target);
                }
            } finally {
                try {
                    final AttachRegistry.RegistryEntry entry = AttachRegistry.getEntry(pid);
                    if (entry != null && entry.getDumpFile() != null) {
                        File gcStub = new File(entry.getDumpFile());
                        if (!gcStub.delete() && gcStub.isFile()) {
                            gcStub.deleteOnExit();
                        }
                    }
                } finally {
                    AttachRegistry.remove(pid);
                }
            }
            moveRecording(path, target);
        }
    }

    private void stopJfr(String file) throws IOException, AttachException {
        // Same result contract as dumpJfr: only the exact result "true" counts as success.
        final String result = execJfrCommand("stop", true, file);
        if (!"true".equals(result)) {
            throw new IOException("jfr stop not successful");
        }
    }

    /**
     * Copies only when a temp directory is set and the paths differ, then deletes the temp copy.
     * If the copy throws, the delete is skipped and the temp file stays.
     */
    private void moveRecording(String path, String tempFile) throws IOException {
        if (tempDir != null && !tempFile.equals(path)) {
            final File tempRecording = new File(tempFile);
            FileUtil.copyFile(tempRecording, new File(path));
            tempRecording.delete();
        }
    }

    /**
     * Reserves a unique "jpdump…jfr" name in the temp directory by creating the file and deleting
     * it at once, so the writer creates it fresh. Without a temp directory path is returned
     * unchanged.
     */
    private String createTempPath(String path) throws IOException {
        String tempPath = path;
        if (tempDir != null) {
            final File tempFile = File.createTempFile("jpdump", ".jfr", new File(tempDir));
            tempPath = tempFile.getAbsolutePath();
            tempFile.delete();
        }
        return tempPath;
    }

    /**
     * Without HotSpot details nothing starts, and 0 is returned without marking a recording.
     * Otherwise the recording is started elevated, in-process or through the helper. Every route
     * that returns marks this VM as recording, even when the id is 0.
     */
    public int runCommand(boolean startJfr, DumpRequest dumpRequest) throws IOException, AttachException, JfrException {
        if (hotspotInfo == null) {
            return 0;
        }
        final int dumpId;
        if (elevated) {
            dumpId = AttachCommands.startRecording(this, startJfr, dumpRequest);
        } else {
            File launcherFile = null;
            try {
                // Under a temp directory the file created from the dump request must be
                // world-readable. If that cannot be set, the file is deleted and left out of the
                // arguments.
                launcherFile = dumpRequest.createFile(tempDir, pid, namespaced);
                if (launcherFile != null) {
                    if (hasTempDir()) {
                        // the file must be readable by other users
                        if (!LauncherUtil.setWorldReadable(launcherFile)) {
                            launcherFile.delete();
                            System.err.println("could not make " + launcherFile + " readable.");
                            launcherFile = null;
                        }
                    }
                }
                // Argument order is the request options if present, then the launcher file path
                // converted with stripProcRoot. The start command puts these after name, dump file
                // and duration.
                final List<String> arguments = new ArrayList<String>();
                if (dumpRequest.getOptions() != null) {
                    arguments.add(dumpRequest.getOptions());
                }
                if (launcherFile != null) {
                    arguments.add(DumpFiles.stripProcRoot(launcherFile.getAbsolutePath(), pid, namespaced));
                }
                String dumpFile = null;
                // A dump file is chosen only when JFR is started and the mount is not namespaced.
                // It is a reserved temp name under tempDir, or else the path from
                // DumpFiles.openDumpFile. Otherwise it stays null, and startJfr passes it as the
                // text "null".
                if (startJfr && !namespaced) {
                    if (tempDir != null) {
                        File tempFile = File.createTempFile("jpdump", ".jfr", new File(tempDir));
                        dumpFile = tempFile.getAbsolutePath();
                        tempFile.delete();
                    } else {
                        dumpFile = DumpFiles.openDumpFile(true, pid, false, null).getAbsolutePath();
                    }
                }

                try {
                    if (isInProcess()) {
                        dumpId = JfrRecorder.start((RemoteSession)provider.getAttacher().attach(pid, tempDir, shouldImpersonate(), isNamespacedMount()), getDisplayName(), dumpFile, dumpRequest.getDuration(), arguments);
                    } else {
                        dumpId = startJfr(dumpFile, dumpRequest.getDuration(), arguments);
                    }
                    // A non-zero id registers pid, display name and dump file. stopRecording later
                    // uses that entry to delete the file and unregister.
                    if (dumpId != 0) {
                        AttachRegistry.register(pid, displayName, dumpFile);
                    }
                } catch (Throwable t) {
                    if (dumpFile != null && !new File(dumpFile).delete() && new File(dumpFile).isFile()) {
                        new File(dumpFile).deleteOnExit();
                    }
                    if (t instanceof IOException) {
                        throw (IOException)t;
                    }
                    if (t instanceof AttachException) {
                        throw (AttachException)t;
                    }
                    if (t instanceof JfrException) {
                        throw (JfrException)t;
                    }
                    if (t instanceof RuntimeException) {
                        throw (RuntimeException)t;
                    }
                    throw new RuntimeException(t);
                }
            } finally {
                // The launcher file is removed whether the start succeeded or not, or scheduled
                // for deletion at exit if delete fails and it still exists.
                if (launcherFile != null && !launcherFile.delete() && launcherFile.isFile()) {
                    launcherFile.deleteOnExit();
                }
            }
        }
        setJfrRecording(true);
        return dumpId;
    }

    /**
     * A null name becomes empty and a name longer than 100 characters is cut to 100. It then goes
     * through NFD decomposition and removal of non-ASCII characters, so "Café" becomes "Cafe". A
     * result of -1 raises JfrException, a non-numeric result prints its stack trace and returns 0,
     * and no result returns 0.
     */
    private int startJfr(String dumpFile, long recordSeconds, List<String> arguments) throws IOException, AttachException, JfrException {
        final List<String> commands = new ArrayList<String>();
        String name = getDisplayName();
        if (name == null) {
            name = "";
        } else if (name.length() > 100) {
            name = name.substring(0, 100);
        }
        name = Normalizer.normalize(name, Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", "");
        commands.add(name);
        commands.add(String.valueOf(dumpFile));
        commands.add(String.valueOf(recordSeconds));
        commands.addAll(arguments);
        String result = execJfrCommand("start", true, commands.toArray(new String[commands.size()]));
        if (result != null) {
            try {
                int dumpId = Integer.parseInt(result);
                if (dumpId == -1) {
                    throw new JfrException();
                } else {
                    return dumpId;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * The helper always gets tempDir, or the literal "null", first, so the command sits at a fixed
     * position. A non-zero exit raises AttachException. With skipOutput the result is the rest of
     * the marker's line, cut at \r or \n and trimmed; for example, "log\nJFR RESULT: 42\r\nx"
     * gives "42". Without skipOutput everything after the marker is returned. No marker yields
     * null.
     */
    private String execJfrCommand(String command, boolean skipOutput, String... commands) throws IOException, AttachException {
        final List<String> arguments = new ArrayList<String>();
        if (tempDir != null) {
            arguments.add(tempDir);
        } else {
            arguments.add("null");
        }
        arguments.add(command);
        arguments.addAll(Arrays.asList(commands));
        LoaderProcess.LoaderResult loaderResult = runHelper(LoaderType.JFR_RECORDER, arguments);
        if (loaderResult.getExitCode() != 0) {
            throw new AttachException(trimLineEnd(loaderResult.getError()));
        }
        final String out = loaderResult.getOutput();
        int index = out.indexOf("JFR RESULT: ");
        if (index > -1) {
            if (skipOutput) {
                int end = out.indexOf('\n', index);
                final int crIndex = out.indexOf('\r', index);
                if (crIndex > -1 && crIndex < end) {
                    end = crIndex;
                }
                // If no newline follows the marker, the result runs to the end of the output.
                if (end == -1) {
                    end = out.length();
                }
                return out.substring(index + "JFR RESULT: ".length(), end).trim();
            } else {
                return out.substring(index + "JFR RESULT: ".length());
            }
        }
        return null;
    }

    /**
     * Same three-way routing as the other operations; the in-process route hands the attacher's
     * raw result to HprofDumper.
     */
    public void dumpHeap(String path, boolean live) throws IOException, AttachException {
        if (elevated) {
            AttachCommands.dumpHeap(this, path, live);
        } else if (isInProcess()) {
            HprofDumper.dump(provider.getAttacher().attach(pid, tempDir, shouldImpersonate(), isNamespacedMount()), path, live);
        } else {
            dumpHeapToFile(path, live);
        }
    }

    /**
     * True only without a temp directory, and then only unless forceAttach is set while
     * impersonation would be needed. For example, no temp dir, forceAttach true and
     * shouldImpersonate true give false, so the helper process is used.
     */
    private boolean isInProcess() {
        return !hasTempDir() && (!forceAttach || !shouldImpersonate());
    }

    /**
     * Asks in one of three ways: elevated through AttachCommands, in-process through JcmdLoader,
     * or through the helper's management loader. It may return null when no address is reported.
     */
    public String getLocalConnectorAddress() throws IOException, AttachException {
        if (elevated) {
            return AttachCommands.getLocalConnectorAddress(this);
        } else if (isInProcess()) {
            return JcmdLoader.getConnectorAddress(provider, pid, tempDir, shouldImpersonate(), isNamespacedMount());
        } else {
            return queryManagementAddress();
        }
    }

    private String queryManagementAddress() throws IOException, AttachException {
        final List<String> arguments = new ArrayList<String>();
        if (tempDir != null) {
            arguments.add(tempDir);
        }
        LoaderProcess.LoaderResult loaderResult = runHelper(LoaderType.JCMD_MANAGEMENT_LOADER, arguments);
        if (loaderResult.getExitCode() != 0) {
            throw new AttachException(trimLineEnd(loaderResult.getError()));
        }
        // Only the first output line counts, and the literal "null" means no address.
        final String[] split = loaderResult.getOutput().split("\\r?\\n");
        if (split.length == 0 || "null".equals(split[0])) {
            return null;
        } else {
            return split[0];
        }
    }

    /**
     * With a temp directory, the helper writes to a reserved "jphra…hprof" name, which is copied
     * to path and deleted after success; if that file is missing, nothing is copied. The helper's
     * stdout is echoed here before its exit code is checked.
     */
    private void dumpHeapToFile(String path, boolean live) throws IOException, AttachException {
        final String actualPath;
        if (hasTempDir()) {
            final File tempFile = File.createTempFile("jphra", ".hprof", new File(tempDir));
            actualPath = tempFile.getAbsolutePath();
            tempFile.delete();
        } else {
            actualPath = path;
        }
        final List<String> arguments = new ArrayList<String>();
        arguments.add(actualPath);
        arguments.add(Boolean.toString(live));
        if (tempDir != null) {
            arguments.add(tempDir);
        }
        LoaderProcess.LoaderResult loaderResult = runHelper(LoaderType.HPROF_DUMPER, arguments);
        System.out.print(loaderResult.getOutput());
        if (loaderResult.getExitCode() != 0) {
            throw new AttachException(trimLineEnd(loaderResult.getError()));
        }
        if (hasTempDir()) {
            final File tempFile = new File(actualPath);
            if (tempFile.isFile()) {
                FileUtil.copyFile(tempFile, new File(path));
                tempFile.delete();
            }
        }
    }

    /**
     * A non-null temp dir disables the in-process route and sends recordings and heap dumps
     * through temp files first.
     */
    public boolean hasTempDir() {
        return tempDir != null;
    }

    @Override
    public String toString() {
        return getNameWithPort();
    }

    /**
     * While true, most operations go through AttachCommands instead of attaching from this
     * process.
     */
    @Override
    public void setElevated(boolean elevated) {
        this.elevated = elevated;
    }

    /**
     * Uses the host OS to decide whether the ".exe" suffixes apply.
     */
    @Override
    public boolean matchesAttachFilter() {
        return matchesAttachFilter(ElevationPolicy.isWindows());
    }

    public boolean isOpenJ9() {
        return provider == ProviderRegistry.Provider.OPENJ9;
    }

    /**
     * Setting the system property zendeno.ignoreAttachFilter to true makes this always return
     * false. Otherwise it is true when the display name ends with one of the tool names or
     * contains one of the listed main classes. On Windows the names get ".exe" first, e.g.
     * "jpenable.exe".
     */
    public boolean matchesAttachFilter(boolean windows) {
        if (Boolean.getBoolean("zendeno.ignoreAttachFilter")) {
            return false;
        }
        for (String attachProcessName : ATTACH_PROCESS_NAMES) {
            if (windows) {
                attachProcessName += ".exe";
            }
            if (getDisplayName().endsWith(attachProcessName)) {
                return true;
            }
        }
        for (String className : ATTACH_MAIN_CLASSES) {
            if (getDisplayName().contains(className)) {
                return true;
            }
        }
        return false;
    }

    /**
     * id, namespacedMount, provider, the flags, port and ipv6 are always written. Display name,
     * name with port, protocol version, temp dir and connector address are written only when
     * non-null, which matches the null defaults in the XML constructor.
     */
    @Override
    public XMLElement toXml() {
        final XMLElement element = new XMLElement(ATTACHABLE_TAG);
        setOptionalAttribute(element, ID_ATTR, String.valueOf(pid));
        element.setAttribute(NAMESPACED_MOUNT_ATTR, String.valueOf(namespaced));
        element.setAttribute(PROVIDER_ATTR, provider.getId());
        element.setAttribute(PROFILED_ATTR, String.valueOf(profiled));
        element.setAttribute(CONNECTED_TO_GUI_ATTR, String.valueOf(connectedToGui));
        element.setAttribute(OFFLINE_ATTR, String.valueOf(offline));
        element.setAttribute(JFR_RECORDING_ATTR, String.valueOf(jfrRecording));
        setOptionalAttribute(element, DISPLAY_NAME_ATTR, displayName);
        setOptionalAttribute(element, NAME_WITH_PORT_ATTR, nameWithPort);
        element.setAttribute(PROFILING_PORT_ATTR, String.valueOf(profilingPort));
        element.setAttribute(PROFILING_IPV6_ATTR, String.valueOf(profilingIpv6));
        setOptionalAttribute(element, PROTOCOL_VERSION_ATTR, protocolVersion);
        setOptionalAttribute(element, TEMP_DIR_ATTR, tempDir);
        setOptionalAttribute(element, CONNECTOR_ADDRESS_ATTR, connectorAddress);
        if (hotspotInfo != null) {
            hotspotInfo.writeTo(element);
        }
        return element;
    }

    public List<String> getExtraFlags() {
        return hotspotInfo != null ? hotspotInfo.getExtraFlags() : Collections.<String>emptyList();
    }

    /**
     * A null value leaves the attribute absent, so reading it back yields the reader's default.
     */
    public static void setOptionalAttribute(XMLElement element, String attributeName, String value) {
        if (value != null) {
            element.setAttribute(attributeName, value);
        }
    }

    /**
     * Returns null for null input. Otherwise trims surrounding whitespace, then removes a trailing
     * \n and a trailing \r if present.
     */
    private static String trimLineEnd(String s) {
        if (s != null) {
            s = s.trim();
            if (s.endsWith("\n")) {
                s = s.substring(0, s.length()-1);
            }
            if (s.endsWith("\r")) {
                s = s.substring(0, s.length()-1);
            }
        }
        return s;
    }

    /**
     * Acts only when the HotSpot details are incomplete. It opens a HotSpot session, copies its
     * system and agent properties into HotspotInfo, and always closes the session. Any failure is
     * ignored and the info stays incomplete; returns this so calls can be chained.
     */
    public AttachableVm refreshHotspotInfo() {
        if (hotspotInfo != null && !hotspotInfo.isComplete()) {
            try {
                final RemoteSession session = Attachers.HOTSPOT.openSession(pid, tempDir, shouldImpersonate(), isNamespacedMount());
                try {
                    hotspotInfo.update(session.readSystemProperties(), session.readAgentProperties());
                } finally {
                    session.close();
                }
            } catch (Exception ignored) {
            }
        }
        return this;
    }

    /**
     * True exactly when refreshHotspotInfo would try to attach.
     */
    public boolean needsHotspotInfo() {
        return hotspotInfo != null && !hotspotInfo.isComplete();
    }

    public String getProviderName() {
        return provider.getName();
    }

    public String getProviderVersion() {
        return provider.getVersion();
    }

    public boolean isOpenJ9Provider() {
        return provider == ProviderRegistry.Provider.OPENJ9;
    }

    public boolean isProviderEnabled() {
        return provider.isEnabled();
    }

    /**
     * The legacy dump format is needed only for HotSpot VMs at Java 8 or earlier that report
     * legacy JFR.
     */
    public boolean needsLegacyDump() {
        return hotspotInfo != null && hotspotInfo.hasLegacyJfr() && hotspotInfo.getJavaMajorVersion() <= 8;
    }

    /**
     * Selects the helper's mode. When the helper runs on a plain java command, the class name is
     * its main class; when it runs through the helper tool, the constant's name is passed instead.
     */
    public enum LoaderType {
        JFR_RECORDER(JfrRecorder.class), JCMD_MANAGEMENT_LOADER(JcmdLoader.class), HPROF_DUMPER(HprofDumper.class),
        AGENT_LOADER(InProcessLoader.class);

        /**
         * runHelper uses only its name.
         */
        public final Class<?> targetClass;

        LoaderType(Class<?> targetClass) {
            this.targetClass = targetClass;
        }
    }
}
