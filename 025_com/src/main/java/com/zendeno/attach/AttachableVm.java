/*
 * Holds the state of one local JVM, built either from a VmDescriptor or from an XML element, and
 * runs attach operations against it. Most operations pick one of three routes: ElevatedAttach when
 * the transient elevated flag is set, a direct in-process attach through the provider's attach
 * provider when usesDirectAttach() allows it, or a separate Java helper process started by
 * runHelper, whose exit code and output are parsed. A non-null tempDir marks the VM as external,
 * which forces the helper route and adds file-permission and copy steps. hotspotHelper exists only
 * for HotSpot VMs and gates the recording, unlock and helper features. OpenJ9 properties are
 * loaded lazily and cached.
 */
package com.zendeno.attach;

import com.exe4j.runtime.util.FileUtil;
import com.install4j.runtime.launcher.util.LauncherUtil;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.attach.jfr.AgentResult;
import com.zendeno.attach.jfr.JfrSettings;
import com.zendeno.attach.jfr.JfrTool;
import com.zendeno.attach.jfr.ProgressListener;
import com.zendeno.attach.jfr.RecordingInterruptedException;
import com.zendeno.attach.openj9.DualProperties;
import com.zendeno.attach.support.ElevatedAttach;
import com.zendeno.attach.support.ImpersonationFallback;
import com.zendeno.attach.util.JvmInfo;
import com.zendeno.attach.hotspot.AttachException;
import com.zendeno.attach.hotspot.AttachFactory;
import com.zendeno.attach.hotspot.HotspotDescriptor;
import com.zendeno.attach.hotspot.HsperfdataProvider;
import com.zendeno.attach.hotspot.JcmdConnection;
import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.platform.PlatformDetector;
import com.zendeno.platform.Platform;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Properties;
import java.util.Scanner;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

public class AttachableVm implements AttachableInfo, JvmEntry {
    public static final String UNKNOWN_NAME = "<unknown>";
    public static final String ATTACHABLE_TAG = "attachable";
    static final String ID_ATTRIBUTE = "id";
    private static final String CONNECTOR_ADDRESS_ATTRIBUTE = "connectorAddress";
    private static final String PROFILED_ATTRIBUTE = "profiled";
    private static final String CONNECTED_TO_GUI_ATTRIBUTE = "connectedToGui";
    private static final String OFFLINE_ATTRIBUTE = "offline";
    static final String DISPLAY_NAME_ATTRIBUTE = "displayName";
    static final String NAME_WITH_PORT_ATTRIBUTE = "nameWithPort";
    static final String PROFILING_PORT_ATTRIBUTE = "profilingPort";
    static final String PROTOCOL_VERSION_ATTRIBUTE = "protocolVersion";
    private static final String TEMP_DIR_ATTRIBUTE = "tempDir";
    private static final String PROVIDER_ATTRIBUTE = "provider";
    public static final String JMX_ADDRESS_PROPERTY = "sun.management.JMXConnectorServer.address";
    public static final String HPERFDATA_PREFIX = "hsperfdata_";

    /**
     * Matched by matchesFilter as suffixes of the display name, with ".exe" appended to each on
     * Windows.
     */
    private static final List<String> PROFILER_PROCESS_NAMES = Arrays.asList("ZendeNo.app", "zendeno", "jpenable", "jphelper", "jpdump");
    /**
     * Matched by matchesFilter as substrings anywhere in the display name.
     */
    private static final List<String> PROFILER_MAIN_CLASSES = Arrays.asList(
            "com.zendeno.frontend.FrontendApplication",
            "com.zendeno.cli.EnableApplication",
            "com.zendeno.cli.ControllerApplication",
            "com.zendeno.cli.HprofApplication",
            "com.zendeno.frontend.Starter"
    );
    /**
     * normalizeName strips this prefix from a display name, so only the text after it is kept.
     */
    private static final String LAUNCHER_PREFIX = "com.install4j.runtime.launcher.Launcher launch ";
    /**
     * Shared by all instances. It only affects usesDirectAttach, and only when shouldImpersonate()
     * is also true for that VM.
     */
    private static volatile boolean impersonationAllowed;

    /**
     * Transient and not written by toXml, so a deserialized or XML-restored instance starts
     * non-elevated. When true, every operation that checks it goes through ElevatedAttach.
     */
    private transient boolean elevated;

    private final VmProvider.VmType provider;
    private final int id;
    private boolean profiled;
    private boolean connectedToGui;
    private boolean offline;
    private String protocolVersion;
    private String displayName;
    private String nameWithPort;
    /**
     * The -1 initializer runs before either constructor body, so the XML constructor also falls
     * back to -1 when the attribute is missing.
     */
    private int profilingPort = -1;
    private String connectorAddress;
    /**
     * Non-null means external (see isExternal). It is also passed to attach providers and helper
     * processes as their temp directory.
     */
    private final String tempDir;

    /**
     * Null for non-HotSpot VMs. Null makes the agent-state queries false and makes startAttach,
     * isDone, needsUnlock and runHelper take their non-HotSpot exits.
     */
    private final JvmInfo hotspotHelper;

    /**
     * Filled on first use by getOpenJ9Properties. Volatile so other threads see the cached value;
     * two threads racing may each load it, and the last write wins.
     */
    private volatile DualProperties openJ9Properties;

    public static AttachableVm create(VmDescriptor vmDescriptor) {
        return create(vmDescriptor, null);
    }

    public static AttachableVm create(VmDescriptor vmDescriptor, String tempDir) {
        return new AttachableVm(vmDescriptor, tempDir);
    }

    public static void setImpersonationAllowed(boolean impersonationAllowed) {
        AttachableVm.impersonationAllowed = impersonationAllowed;
    }

    private AttachableVm(VmDescriptor vmDescriptor, String tempDir) {
        id = vmDescriptor.getVmId();
        provider = vmDescriptor.getProcessType();
        this.tempDir = tempDir;
        profiled = vmDescriptor.isLoaded();
        offline = vmDescriptor.isOffline();
        connectedToGui = vmDescriptor.isGuiConnected();
        protocolVersion = vmDescriptor.getProtocol();
        profilingPort = vmDescriptor.getPort();
        displayName = normalizeName(vmDescriptor.getDisplayName());
        // Built from the normalized name and the VM id, e.g. "server.jar" with id 4711 gives
        // "server.jar [4711]".
        nameWithPort = displayName + " [" + vmDescriptor.getVmId() + "]";
        connectorAddress = vmDescriptor.getJmxAddress();
        if (vmDescriptor instanceof HotspotDescriptor) {
            hotspotHelper = new JvmInfo((HotspotDescriptor) vmDescriptor);
        } else {
            hotspotHelper = null;
        }
    }

    public AttachableVm(IXMLElement xmlElement) {
        // A missing id attribute becomes 0. A non-numeric id makes parseInt throw
        // NumberFormatException.
        id = Integer.parseInt(xmlElement.getAttribute(ID_ATTRIBUTE, "0"));
        provider = VmProvider.VmType.fromKey(xmlElement.getAttribute(PROVIDER_ATTRIBUTE, null));
        // profiled, connectedToGui and offline still hold their default false here, so a missing
        // attribute reads back as false.
        profiled = Boolean.parseBoolean(xmlElement.getAttribute(PROFILED_ATTRIBUTE, String.valueOf(profiled)));
        connectedToGui = Boolean.parseBoolean(xmlElement.getAttribute(CONNECTED_TO_GUI_ATTRIBUTE, String.valueOf(connectedToGui)));
        offline = Boolean.parseBoolean(xmlElement.getAttribute(OFFLINE_ATTRIBUTE, String.valueOf(offline)));
        displayName = xmlElement.getAttribute(DISPLAY_NAME_ATTRIBUTE, null);
        nameWithPort = xmlElement.getAttribute(NAME_WITH_PORT_ATTRIBUTE, null);
        profilingPort = Integer.parseInt(xmlElement.getAttribute(PROFILING_PORT_ATTRIBUTE, String.valueOf(profilingPort)));
        protocolVersion = xmlElement.getAttribute(PROTOCOL_VERSION_ATTRIBUTE, null);
        tempDir = xmlElement.getAttribute(TEMP_DIR_ATTRIBUTE, null);
        connectorAddress = xmlElement.getAttribute(CONNECTOR_ADDRESS_ATTRIBUTE, null);
        // The helper is rebuilt from the same element only when the provider key maps to HOTSPOT.
        // It reads back what hotspotHelper.writeTo added in toXml.
        hotspotHelper = provider == VmProvider.VmType.HOTSPOT ? new JvmInfo(xmlElement) : null;
    }

    @Override
    public int getId() {
        return id;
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
    public int getProfilingPort() {
        return profilingPort;
    }

    @Override
    public String getProtocolVersion() {
        return protocolVersion;
    }

    /**
     * An agent that is already loaded must use the protocol version of this frontend; a JVM that
     * reports no protocol version is compatible.
     */
    public boolean isProtocolCompatible() {
        // For example, "12" is compatible only if the agent's protocol constant is 12. A
        // non-numeric value such as "x" is reported as incompatible rather than throwing.
        if (protocolVersion == null) {
            return true;
        }
        try {
            return Integer.parseInt(protocolVersion) == com.zendeno.agent.AgentConstants.PROTOCOL_VERSION;
        } catch (NumberFormatException e) {
            return false;
        }
    }

    @Override
    public String getNameWithPort() {
        return nameWithPort;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public boolean isAgentLoaded() {
        // Always false for non-HotSpot VMs. Otherwise the result comes from the helper's
        // isSharingEnabled.
        return hotspotHelper != null && hotspotHelper.isSharingEnabled();
    }

    @Override
    public boolean isAgentLoadable() {
        // Always false for non-HotSpot VMs. Otherwise the result comes from the helper's
        // isSharingLimited.
        return hotspotHelper != null && hotspotHelper.isSharingLimited();
    }

    private static String normalizeName(String displayName) {
        // Expects a non-null name; trim() on null would throw NullPointerException.
        displayName = displayName.trim();
        if (displayName.length() == 0) {
            displayName = UNKNOWN_NAME;
        }
        if (displayName.startsWith(LAUNCHER_PREFIX)) {
            displayName = displayName.substring(LAUNCHER_PREFIX.length());
        }
        // An existing path, relative paths being resolved against this process's working
        // directory, is reduced to its last element, e.g. "/opt/app/server.jar" becomes
        // "server.jar".
        File file = new File(displayName);
        if (file.exists()) {
            displayName = file.getName();
        }
        // Catches names reduced to nothing by the path step, e.g. "/" exists but File.getName()
        // returns "", so it becomes UNKNOWN_NAME.
        if (displayName.length() == 0) {
            displayName = UNKNOWN_NAME;
        }
        return displayName;
    }

    /**
     * Idempotent once an address is cached. The order is: the cached value; for non-HotSpot VMs
     * the OpenJ9 agent properties; loading the JDK's management-agent.jar as a Java agent and
     * reading the local connector address; otherwise fetchConnectorAddress. Only that last branch
     * throws when no address is found.
     */
    public void resolveConnectorAddress() throws AttachException, AttachNotSupportedException, ProtocolException, IOException, URISyntaxException {
        if (connectorAddress != null) return;

        String javaHome;
        if (hotspotHelper != null) {
            javaHome = hotspotHelper.getJavaHome();
        } else {
            // For non-OpenJ9, non-HotSpot providers this is an empty property pair, so both
            // lookups come back empty.
            DualProperties props = getOpenJ9Properties();
            javaHome = props.getFirstProperty("java.home");
            connectorAddress = props.getSecondProperty("com.sun.management.jmxremote.localConnectorAddress");
        }

        if (connectorAddress != null) return;

        // Example on Unix: javaHome "/jdk" gives "/jdk/lib/management-agent.jar". When javaHome is
        // null the string holds "null", but the null check below skips it.
        String managementAgentJarName = javaHome + File.separator + "lib" + File.separator + "management-agent.jar";
        if (javaHome != null && new File(managementAgentJarName).exists()) {
            connectorAddress = queryProperties(AgentType.JAVA, managementAgentJarName, "com.sun.management.jmxremote")
                    .getProperty("com.sun.management.jmxremote.localConnectorAddress");
        } else {
            connectorAddress = fetchConnectorAddress();
            if (connectorAddress == null) {
                throw new AttachException("VM properties do not contain " + JMX_ADDRESS_PROPERTY);
            }
        }
    }

    /**
     * Bitness comes from the HotSpot helper, or from the OpenJ9 property sun.arch.data.model: "32"
     * means 32-bit, any other non-empty value means 64-bit, and a missing value defaults to
     * 64-bit. It selects the native library directory.
     */
    public void attachHotspot(int profilingPort, String agentOptions) throws AttachNotSupportedException, IOException, ProtocolException, AttachException {
        boolean is64Bit;
        if (hotspotHelper != null) {
            is64Bit = hotspotHelper.is64BitVm();
        } else {
            String arch = getOpenJ9Properties().getFirstProperty("sun.arch.data.model");
            if (arch != null && !arch.isEmpty()) {
                is64Bit = !arch.equals("32");
            } else {
                is64Bit = true;
            }
        }
        File libDir = AgentJar.getPlatformBinDir(is64Bit);
        try {
            attachNative(profilingPort, agentOptions, libDir);
        } catch (ProtocolException e) {
            ImpersonationFallback.Result fallback = ImpersonationFallback.forDirectory(libDir);
            try {
                if (fallback.directory != null) {
                    libDir = fallback.directory;
                    attachNative(profilingPort, agentOptions, libDir);
                } else {
                    // This rethrow happens inside the inner try, so the original exception is also
                    // caught below and gets both file paths attached before propagating.
                    throw e;
                }
            } catch (ProtocolException pe) {
                pe.addFile(libDir);
                pe.addFile(fallback.fallbackFile);
                throw pe;
            }
        }
    }

    /**
     * The file name comes from the platform's library naming for a fixed base name. The properties
     * returned by queryProperties are discarded; only its exceptions matter here.
     */
    private void attachNative(int port, String agentOptions, File libDir) throws AttachNotSupportedException, IOException, ProtocolException, AttachException {
        String javaAgentFile = Platform.detect().toLibraryFileName("jprofilerti");
        File libFile = new File(libDir, javaAgentFile);
        String args = buildAttachArgs(libFile, port, agentOptions);
        queryProperties(AgentType.NATIVE, libFile.getPath(), args);
    }

    /**
     * Example: port 8849, library "/opt/lib/a.so" and options "x=1" give
     * "port=8849,loc=/opt/lib/a.so,x=1". Empty options add no trailing comma. agentOptions must be
     * non-null.
     */
    private String buildAttachArgs(File libFile, int port, String agentOptions) {
        StringBuilder sb = new StringBuilder();

        sb.append("port=");
        sb.append(port);

        sb.append(",loc=");

        if (PlatformDetector.isWindows()) {
            try {
                // Any Throwable from the short-path conversion on Windows falls back to the full
                // path.
                String shortPath = Win32Helper.toShortPath(libFile.getPath());
                sb.append(shortPath);
            } catch (Throwable e) {
                sb.append(libFile.getPath());
            }
        } else {
            sb.append(libFile.getPath());
        }
        if (agentOptions.length() > 0) {
            sb.append(',');
            sb.append(agentOptions);
        }
        return sb.toString();
    }

    private DualProperties getOpenJ9Properties() throws IOException, AttachException {
        if (provider != VmProvider.VmType.OPENJ9) {
            // Non-OpenJ9 VMs get a fresh empty pair on each call and nothing is cached.
            return new DualProperties(new Properties(), new Properties());
        } else {
            // The field is assigned only after a successful load. A thrown exception leaves it
            // null, so the next call tries again.
            if (openJ9Properties == null) {
                openJ9Properties = loadOpenJ9Properties();
            }
            return openJ9Properties;
        }
    }

    public DualProperties loadOpenJ9Properties() throws IOException, AttachException {
        // A null result from the elevated path is turned into an IOException.
        if (elevated) {
            DualProperties elevatedProperties = ElevatedAttach.getVmProperties(this);
            if (elevatedProperties != null) {
                return elevatedProperties;
            } else {
                throw new IOException("uac cancelled");
            }
        } else {
            // Direct attach only; no helper-process route exists here. The connection is closed in
            // finally, even when reading properties fails.
            AttachConnection vmConnection = provider.getAttachProvider().attach(id, tempDir, shouldImpersonate());
            try {
                return new DualProperties(vmConnection.getSystemProperties(), vmConnection.getAgentProperties());
            } finally {
                vmConnection.close();
            }
        }
    }

    public Properties queryProperties(AgentType libLocator, String libFile, String options) throws AttachNotSupportedException, IOException, ProtocolException, AttachException {
        if (elevated) {
            return ElevatedAttach.queryProperties(this, libLocator, libFile, options);
        } else {
            // The direct path hands a freshly opened connection to PropertiesHelper. Otherwise a
            // helper process performs the attach.
            if (usesDirectAttach()) {
                return PropertiesHelper.queryProperties(provider.getAttachProvider().attach(id, tempDir, shouldImpersonate()), libLocator, libFile, options);
            } else {
                return runPropertiesHelper(libLocator, libFile, options);
            }
        }
    }

    /**
     * Helper arguments are, in order: agent type, library path, options, then tempDir when
     * external. On exit code 0, each stdout line is split at its first '=', so "a=b=c" stores key
     * "a" with value "b=c"; lines without '=' are echoed to this process's stdout. A non-zero exit
     * becomes a ProtocolException carrying the trimmed stderr.
     */
    private Properties runPropertiesHelper(AgentType libLocator, String libFile, String options) throws IOException, ProtocolException, AttachException {
        List<String> propertiesArgs = new ArrayList<>();
        propertiesArgs.add(libLocator.toString());
        propertiesArgs.add(libFile);
        propertiesArgs.add(options);
        if (tempDir != null) {
            propertiesArgs.add(tempDir);
        }
        ProcessRunner.Result result = runHelper(PropertiesHelper.class, propertiesArgs);
        if (result.getExitCode() == 0) {
            Properties properties = new Properties();
            Scanner sc = new Scanner(result.getOutput());
            sc.useDelimiter("\n");
            while (sc.hasNextLine()) {
                String line = sc.nextLine();
                String[] tokens = line.split("=", 2);
                if (tokens.length < 2) {
                    System.out.println(line);
                } else {
                    properties.setProperty(tokens[0], tokens[1]);
                }
            }
            return properties;
        } else {
            throw new ProtocolException(trimLineEnd(result.getError()));
        }
    }

    /**
     * True only when ImpersonationFallback.ENABLED holds and either the
     * zendeno.attachForceImpersonate system property is true, or this is a HotSpot VM below major
     * version 11 whose vm id is known and is not "root". For example, version 8 with a non-root id
     * impersonates; version 11 does not unless forced.
     */
    private boolean shouldImpersonate() {
        return ImpersonationFallback.ENABLED && (Boolean.getBoolean("zendeno.attachForceImpersonate") || (hotspotHelper != null && hotspotHelper.getMajorVersion() < 11 && hotspotHelper.getVmId() != null && !hotspotHelper.getVmId().equals("root")));
    }

    /**
     * Launches a helper JVM using this process's own java executable and classpath, with a 32 MB
     * heap. Debug, already-loaded and impersonation flags and the base directory are passed on.
     * The helper's arguments are the provider key and VM id, followed by args. Only HotSpot
     * targets are supported. External VMs use the ProcessRunner.run overload that also takes the
     * VM id.
     */
    private ProcessRunner.Result runHelper(Class<?> helperClass, List<String> args) throws IOException, AttachException {
        if (hotspotHelper == null) {
            throw new AttachException("no external attach to non-hotspot vm");
        }
        List<String> commandLine = new ArrayList<>();
        commandLine.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        // -d64 is added only when running from the build directory on a 64-bit Linux or Solaris
        // host.
        if (AgentJar.isFromBuildDir() && PlatformDetector.isCurrentArch64() && (PlatformDetector.isLinux() || PlatformDetector.isSunOs())) {
            commandLine.add("-d64");
        }
        if (AttachFactory.EXTERNAL_ATTACH_DEBUG) {
            commandLine.add("-Dzendeno.externalAttachDebug=true");
        }
        if (PropertiesHelper.FAIL_ON_ALREADY_LOADED) {
            commandLine.add("-Dzendeno.failOnAlreadyLoaded=true");
        }
        if (shouldImpersonate()) {
            commandLine.add("-Dzendeno.attachImpersonate=true");
        }
        String baseDir = System.getProperty("zendeno.baseDir");
        if (baseDir != null) {
            commandLine.add("-Dzendeno.baseDir=" + baseDir);
        }
        // A missing options file is only reported on stderr; the helper is still launched without
        // it.
        if (!AgentJar.isFromBuildDir()) {
            File argumentsFile = new File(AgentJar.getRootDir(), "options/base.options");
            if (!argumentsFile.isFile()) {
                System.err.println("arguments file " + argumentsFile + " does not exist");
            } else {
                commandLine.add("@" + argumentsFile.getAbsolutePath());
            }
        }
        commandLine.add("-Xmx32m");
        commandLine.add("-classpath");
        commandLine.add(System.getProperty("java.class.path"));
        commandLine.add(helperClass.getName());
        // Helpers receive the provider key and id before any command-specific arguments, so args
        // positions start after these two.
        commandLine.add(provider.getKey());
        commandLine.add(String.valueOf(id));
        commandLine.addAll(args);

        // The native library path follows the target VM's bitness, not this process's.
        String nativePath = (hotspotHelper.is64BitVm()) ? AgentJar.getPlatformBinDir(true).getPath() : AgentJar.getPlatformBinDir(false).getPath();

        if (AgentEnvironment.isMacOS()) {
            nativePath += ":/System/Library/Frameworks/ImageIO.framework/Versions/A/Resources:"
                    + new File(System.getProperty("java.home"), "lib").getAbsolutePath() + ":"
                    + new File(System.getProperty("java.home"), "lib/server").getAbsolutePath();
        }

        if (isExternal()) {
            return ProcessRunner.run(id, commandLine, nativePath);
        } else {
            return ProcessRunner.run(commandLine, nativePath);
        }
    }

    /**
     * Decided by major version: below 8 returns false, 11 and above returns true. Only 8 through
     * 10 ask the VM, via ElevatedAttach, a direct jcmd connection, or the helper's "unlock"
     * command. For example, version 9 on an external VM uses the helper.
     */
    public boolean needsUnlock() throws IOException, AttachException {
        if (hotspotHelper == null) {
            return false;
        } else {
            int majorVersion = hotspotHelper.getMajorVersion();
            if (majorVersion < 8) {
                return false;
            } else if (majorVersion >= 11) {
                return true;
            } else if (elevated) {
                return ElevatedAttach.needsUnlock(this);
            } else if (usesDirectAttach()) {
                // The cast requires that this provider's attach returns a JcmdConnection.
                JcmdConnection jcmdConnection = (JcmdConnection) provider.getAttachProvider().attach(id, tempDir, shouldImpersonate());
                return JfrTool.unlockCommercialFeatures(jcmdConnection);
            } else {
                return Boolean.parseBoolean(queryHelper("unlock"));
            }
        }
    }

    /**
     * Blocks inside session.waitUntil, which checks isDone through the stop condition and reports
     * to the listener.
     */
    public void runWithListener(final AgentResult session, ProgressListener listener) throws IOException, AttachNotSupportedException, RecordingInterruptedException {
        session.waitUntil(new AgentResult.StopCondition() {
            @Override
            public boolean shouldStop() {
                return AttachableVm.this.isDone(session);
            }
        }, listener);
    }

    /**
     * Non-HotSpot VMs count as done at once. Any Throwable while checking also counts as done, so
     * a waiting loop ends instead of polling a VM it cannot reach.
     */
    public boolean isDone(AgentResult session) {
        if (hotspotHelper == null) {
            return true;
        }
        try {
            if (elevated) {
                return ElevatedAttach.checkDone(this, session.getRecordingId());
            } else if (usesDirectAttach()) {
                JcmdConnection jcmdConnection = (JcmdConnection) provider.getAttachProvider().attach(id, tempDir, shouldImpersonate());
                return JfrTool.isRecordingFinished(jcmdConnection, hotspotHelper.getMajorVersion(), session.getRecordingId());
            } else {
                // The helper receives the major version and recording id as strings, and its
                // result marker value is parsed as a boolean.
                String done = queryHelper("done", String.valueOf(hotspotHelper.getMajorVersion()), String.valueOf(session.getRecordingId()));
                return Boolean.parseBoolean(done);
            }
        } catch (Throwable ex) {
            return true;
        }
    }

    /**
     * Returns null for non-HotSpot VMs or when the reported id is 0. Otherwise the elevated path
     * delegates entirely. The normal path writes a version-specific settings file, sends the
     * preset name and that file's path as libraries, and starts through a direct jcmd connection
     * or the helper.
     */
    public AgentResult startAttach(String nativeLibrary, int port, JfrSettings attachSetup) throws IOException, AttachException, UnlockRequiredException {
        if (hotspotHelper == null) {
            return null;
        }
        int pid;
        if (elevated) {
            pid = ElevatedAttach.startAttach(this, nativeLibrary, port, attachSetup);
        } else {
            File libraryFile = attachSetup.writeTempFile(hotspotHelper.getMajorVersion(), hotspotHelper.isOracleVm());
            if (libraryFile != null) {
                if (isExternal()) {
                    // the target VM may run as another user and has to read this file
                    if (!LauncherUtil.setWorldReadable(libraryFile)) {
                        // If the file cannot be made world-readable, it is deleted and left out of
                        // the library list, and only the preset name is sent.
                        libraryFile.delete();
                        System.err.println("could not make " + libraryFile + " readable.");
                        libraryFile = null;
                    }
                }
            }
            List<String> libraries = new ArrayList<>();
            libraries.add(attachSetup.getPreset().getName());
            if (libraryFile != null) {
                libraries.add(libraryFile.getAbsolutePath());
            }
            try {
                if (usesDirectAttach()) {
                    JcmdConnection jcmdConnection = (JcmdConnection) provider.getAttachProvider().attach(id, tempDir, shouldImpersonate());
                    pid = JfrTool.startRecording(jcmdConnection, nativeLibrary, port, libraries);
                } else {
                    pid = startRemoteAttach(nativeLibrary, port, libraries);
                }
            } finally {
                if (libraryFile != null) {
                    // The settings file is removed whether the start succeeded or threw. If delete
                    // fails while the file still exists, removal is deferred to JVM exit.
                    if (!libraryFile.delete() && libraryFile.isFile()) {
                        libraryFile.deleteOnExit();
                    }
                }
            }
        }
        if (pid == 0) {
            return null;
        } else {
            return new AgentResult(pid, port);
        }
    }

    /**
     * Arguments are the native library, port, then each library entry. A helper result of "-1"
     * means UnlockRequiredException. A missing or non-numeric result yields 0, which startAttach
     * treats as not started.
     */
    private int startRemoteAttach(String nativeLibrary, int port, List<String> libraries) throws IOException, AttachException, UnlockRequiredException {
        List<String> attachArgs = new ArrayList<>();
        attachArgs.add(nativeLibrary);
        attachArgs.add(String.valueOf(port));
        attachArgs.addAll(libraries);
        String pidValue = queryHelper("start", attachArgs.toArray(new String[0]));
        if (pidValue != null) {
            try {
                int pid = Integer.parseInt(pidValue);
                if (pid == -1) {
                    throw new UnlockRequiredException();
                } else {
                    return pid;
                }
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }
        return 0;
    }

    /**
     * The first argument is always tempDir or the literal "null", so cmd and params keep fixed
     * positions. The value is the text after the first "JFR RESULT: " marker up to the nearer of
     * '\n' or '\r', or to the end of output, then trimmed. For example, "JFR RESULT: true\r\n"
     * yields "true". No marker yields null, and a non-zero exit throws AttachException.
     */
    private String queryHelper(String cmd, String... params) throws IOException, AttachException {
        List<String> queryArgs = new ArrayList<>();
        if (tempDir != null) {
            queryArgs.add(tempDir);
        } else {
            queryArgs.add("null");
        }
        queryArgs.add(cmd);
        queryArgs.addAll(Arrays.asList(params));

        ProcessRunner.Result result = runHelper(JfrTool.class, queryArgs);
        if (result.getExitCode() != 0) {
            throw new AttachException(trimLineEnd(result.getError()));
        } else {
            String output = result.getOutput();
            int index = output.indexOf("JFR RESULT: ");
            if (index > -1) {
                int index1 = output.indexOf('\n', index);
                int index2 = output.indexOf('\r', index);
                // A '\r' before the '\n' ends the value there. When no '\n' exists, index1 is -1,
                // so the comparison fails and the end of output is used; trim then drops a stray
                // '\r'.
                if (index2 > -1 && index2 < index1) {
                    index1 = index2;
                }
                if (index1 == -1) {
                    index1 = output.length();
                }
                return output.substring(index + "JFR RESULT: ".length(), index1).trim();
            } else {
                return null;
            }
        }
    }

    public void dumpHeap(String filename, boolean liveObjectsOnly) throws IOException, AttachException {
        if (elevated) {
            ElevatedAttach.dumpHeap(this, filename, liveObjectsOnly);
        } else if (usesDirectAttach()) {
            // Direct heap dumps pass a freshly opened connection to HeapDumpHelper.
            HeapDumpHelper.dumpHeap(provider.getAttachProvider().attach(id, tempDir, shouldImpersonate()), filename, liveObjectsOnly);
        } else {
            writeHeapDump(filename, liveObjectsOnly);
        }
    }

    private boolean usesDirectAttach() {
        // Direct attach is ruled out for external VMs, and also when impersonation is both
        // globally allowed and needed for this VM.
        return !isExternal() && !(impersonationAllowed && shouldImpersonate());
    }

    public String fetchConnectorAddress() throws IOException, AttachException {
        if (elevated) {
            return ElevatedAttach.fetchConnectorAddress(this);
        } else {
            if (usesDirectAttach()) {
                return ConnectorAddressHelper.fetchConnectorAddress(provider, id, tempDir, shouldImpersonate());
            } else {
                return fetchConnectorAddressFromHelper();
            }
        }
    }

    /**
     * The helper prints the address on its first line, or the literal "null" when there is none. A
     * non-zero exit throws AttachException with the trimmed stderr.
     */
    private String fetchConnectorAddressFromHelper() throws IOException, AttachException {
        List<String> connectorArgs = new ArrayList<>();
        if (tempDir != null) {
            connectorArgs.add(tempDir);
        }
        ProcessRunner.Result result = runHelper(ConnectorAddressHelper.class, connectorArgs);
        if (result.getExitCode() != 0) {
            throw new AttachException(trimLineEnd(result.getError()));
        } else {
            String[] lines = result.getOutput().split("\\r?\\n");
            if (lines.length == 0) {
                return null;
            } else {
                if ("null".equals(lines[0])) {
                    return null;
                } else {
                    return lines[0];
                }
            }
        }
    }

    /**
     * For external VMs the helper writes to a unique temp name in tempDir: the file is created to
     * reserve the name and then deleted. After success it is copied to the requested filename and
     * removed. The helper's stdout is echoed either way.
     */
    private void writeHeapDump(String filename, boolean liveObjectsOnly) throws IOException, AttachException {
        String targetFile = filename;
        if (isExternal()) {
            // tempDir must name an existing directory, or createTempFile throws IOException.
            File tempFile = File.createTempFile("jphra", ".hprof", new File(tempDir));
            targetFile = tempFile.getAbsolutePath();
            tempFile.delete();
        }
        List<String> artguments = new ArrayList<>();
        artguments.add(targetFile);
        artguments.add(Boolean.toString(liveObjectsOnly));
        if (tempDir != null) {
            artguments.add(tempDir);
        }
        ProcessRunner.Result result = runHelper(HeapDumpHelper.class, artguments);
        System.out.print(result.getOutput());
        if (result.getExitCode() != 0) {
            throw new AttachException(trimLineEnd(result.getError()));
        } else {
            if (isExternal()) {
                File helperHeapDump = new File(targetFile);
                if (helperHeapDump.isFile()) {
                    FileUtil.copyFile(helperHeapDump, new File(filename));
                    helperHeapDump.delete();
                }
            }
        }
    }

    /**
     * External status is decided by tempDir alone, and it drives the helper route, the
     * ProcessRunner overload, file permissions and heap-dump copying.
     */
    private boolean isExternal() {
        return tempDir != null;
    }

    @Override
    public String toString() {
        return getNameWithPort();
    }

    public void setElevated(boolean elevated) {
        this.elevated = elevated;
    }

    @Override
    public boolean isFilteredOut() {
        // Whether the .exe suffix is added depends on the host platform this code runs on.
        return matchesFilter(PlatformDetector.isWindows());
    }

    public boolean isOpenJ9() {
        return provider == VmProvider.VmType.OPENJ9;
    }

    /**
     * Hides the profiler's own processes by executable name (with .exe on Windows) or main class,
     * unless the zendeno.ignoreAttachFilter property is set.
     */
    public boolean matchesFilter(boolean isWindow) {
        if (Boolean.getBoolean("zendeno.ignoreAttachFilter")) {
            return false;
        }
        for (String filterName : PROFILER_PROCESS_NAMES) {
            // The .exe suffix is added per iteration to the loop variable only; the static list is
            // unchanged.
            if (isWindow) {
                filterName += ".exe";
            }
            if (getDisplayName().endsWith(filterName)) {
                return true;
            }
        }
        for (String mainClass : PROFILER_MAIN_CLASSES) {
            if (getDisplayName().contains(mainClass)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public XMLElement toXml() {
        XMLElement xmlElement = new XMLElement(ATTACHABLE_TAG);
        // String.valueOf never returns null, so the id is always written, even 0.
        setOptionalAttribute(xmlElement, ID_ATTRIBUTE, String.valueOf(id));
        xmlElement.setAttribute(PROVIDER_ATTRIBUTE, provider.getKey());
        xmlElement.setAttribute(PROFILED_ATTRIBUTE, String.valueOf(profiled));
        xmlElement.setAttribute(CONNECTED_TO_GUI_ATTRIBUTE, String.valueOf(connectedToGui));
        xmlElement.setAttribute(OFFLINE_ATTRIBUTE, String.valueOf(offline));
        setOptionalAttribute(xmlElement, DISPLAY_NAME_ATTRIBUTE, displayName);
        setOptionalAttribute(xmlElement, NAME_WITH_PORT_ATTRIBUTE, nameWithPort);
        xmlElement.setAttribute(PROFILING_PORT_ATTRIBUTE, String.valueOf(profilingPort));
        setOptionalAttribute(xmlElement, PROTOCOL_VERSION_ATTRIBUTE, protocolVersion);
        setOptionalAttribute(xmlElement, TEMP_DIR_ATTRIBUTE, tempDir);
        // elevated and the cached OpenJ9 properties are not written, so the XML constructor
        // restores neither.
        setOptionalAttribute(xmlElement, CONNECTOR_ADDRESS_ATTRIBUTE, connectorAddress);

        if (hotspotHelper != null) {
            hotspotHelper.writeTo(xmlElement);
        }
        return xmlElement;
    }

    public List<String> getOptions() {
        // Non-HotSpot VMs get an immutable empty list.
        return hotspotHelper != null ? hotspotHelper.getDisabledAgentFlags() : Collections.<String>emptyList();
    }

    public static void setOptionalAttribute(XMLElement xmlElement, String name, String value) {
        if (value != null) {
            xmlElement.setAttribute(name, value);
        }
    }

    /**
     * Null passes through unchanged. Otherwise the text is trimmed at both ends before the
     * line-end checks.
     */
    private static String trimLineEnd(String str) {
        if (str != null) {
            str = str.trim();
            if (str.endsWith("\n")) {
                str = str.substring(0, str.length() - 1);
            }
            if (str.endsWith("\r")) {
                str = str.substring(0, str.length() - 1);
            }
        }
        return str;
    }

    /**
     * Only a HotSpot helper that is not yet loaded is refreshed, using hsperfdata system
     * properties and VM flags. The connection is closed in finally. Any exception is swallowed,
     * leaving the helper unloaded, so isLoadRequired stays true. Returns this so calls can be
     * chained.
     */
    public AttachableVm refreshAgent() {
        if (hotspotHelper != null && !hotspotHelper.isLoaded()) {
            try {
                JcmdConnection connection = HsperfdataProvider.INSTANCE.createConnection(id, tempDir, shouldImpersonate());
                try {
                    hotspotHelper.loadFrom(connection.getSystemProperties(), connection.getVmFlags());
                } finally {
                    connection.close();
                }
            } catch (Exception e) { /* ignore */ }
        }
        return this;
    }

    public boolean isLoadRequired() {
        // True until refreshAgent or another caller loads the HotSpot helper; always false for
        // non-HotSpot VMs.
        return hotspotHelper != null && !hotspotHelper.isLoaded();
    }

    public String getProviderName() {
        return provider.getProviderName();
    }

    public String getProviderVersion() {
        return provider.getProviderVersion();
    }

    public boolean isOpenJ9Vm() {
        // Same test as isOpenJ9.
        return provider == VmProvider.VmType.OPENJ9;
    }

    public boolean supportsInjection() {
        return provider.supportsInjection();
    }

}
