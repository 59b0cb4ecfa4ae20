/*
 * Describes one Java VM that can be attached to, and acts on it: it loads the native agent, reads
 * the JMX connector address, starts, dumps and stops flight recordings, and writes heap dumps. An
 * instance is built either from a detected VM or from an XML element written by toXml, so
 * descriptors can round-trip through XML. Most actions take one of three routes. When the elevated
 * flag is set they delegate to ElevatedHelper; when isDirectAttach allows it they connect from
 * this process; otherwise they launch a helper JVM through runHelper and parse its output. When a
 * temp dir is set, files the target VM writes go to a temporary path there first and are then
 * copied to the requested destination.
 */
package com.zendeno.attach;

import com.exe4j.runtime.util.FileUtil;
import com.install4j.runtime.launcher.util.LauncherUtil;
import com.zendeno.platform.Environment;
import com.zendeno.platform.PlatformInfo;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.RuntimeChecks;
import com.zendeno.attach.vm.AttachClient;
import com.zendeno.attach.vm.Connectors;
import com.zendeno.attach.vm.ContainerVm;
import com.zendeno.attach.vm.HotspotVm;
import com.zendeno.attach.vm.JfrRecordings;
import com.zendeno.attach.vm.VmConnection;
import com.zendeno.attach.openj9.OpenJ9Connection;
import com.zendeno.attach.openj9.VmProperties;
import com.zendeno.attach.support.ElevatedHelper;
import com.zendeno.attach.support.HotspotInfo;
import com.zendeno.attach.support.Impersonation;
import com.zendeno.attach.support.NamespacePaths;
import com.zendeno.attach.jfr.JfrCommands;
import com.zendeno.attach.jfr.RecordingInfo;
import com.zendeno.attach.jfr.RecordingSettings;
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
 * Holds the identity and state of one VM plus the routing logic for every operation on it.
 * HotSpot-only details live in hotspotHelper, and OpenJ9 system and agent properties are loaded on
 * demand.
 */
public class AttachableVm implements VmDescriptor {

    /**
     * Name used by normalizeName when the reported process name is blank.
     */
    public static final String UNKNOWN_NAME = "<unknown>";
    public static final String ELEMENT_NAME = "attachable";

    /**
     * Attribute keys written by toXml and read back by the XML constructor. Keys for optional
     * values are absent from the element when the value is null.
     */
    static final String ATTR_ID = "id";
    private static final String ATTR_NAMESPACED_MOUNT = "namespacedMount";
    private static final String ATTR_CONNECTOR_ADDRESS = "connectorAddress";
    private static final String ATTR_PROFILED = "profiled";
    private static final String ATTR_CONNECTED_TO_GUI = "connectedToGui";
    private static final String ATTR_OFFLINE = "offline";
    static final String ATTR_JFR_RECORDING = "jfrRecording";
    static final String ATTR_DISPLAY_NAME = "displayName";
    static final String ATTR_NAME_WITH_PORT = "nameWithPort";
    static final String ATTR_PROFILING_PORT = "profilingPort";
    static final String ATTR_PROTOCOL_VERSION = "protocolVersion";
    static final String ATTR_TEMP_DIR = "tempDir";
    private static final String ATTR_PROVIDER = "provider";
    public static final String JMX_CONNECTOR_ADDRESS_PROPERTY = "sun.management.JMXConnectorServer.address";
    public static final String HSPERFDATA_PREFIX = "hsperfdata_";

    /**
     * Matched by matchesAttachFilter as suffixes of the display name, with ".exe" appended on
     * Windows, so "C:\tools\jpenable.exe" matches there.
     */
    private static final List<String> PROCESS_NAMES = Arrays.asList("ZendeNo.app", "zendeno", "jpenable", "jphelper", "jpdump");
    /**
     * Matched by matchesAttachFilter as substrings anywhere in the display name, so a command line
     * that contains one of these class names followed by arguments still matches.
     */
    private static final List<String> MAIN_CLASSES = Arrays.asList("com.zendeno.frontend.FrontendApplication", EnableApplication.class.getName(), "com.zendeno.cli.ControllerApplication", HprofApplication.class.getName(), "com.zendeno.frontend.Starter");
    
    /**
     * normalizeName strips this launcher command prefix. The trailing space is part of the prefix,
     * so the remainder starts at the next token.
     */
    private static final String LAUNCHER_PREFIX = "com.install4j.runtime.launcher.Launcher launch ";

    /**
     * Shared by all instances and read in isDirectAttach. When true and impersonation applies,
     * work goes to a helper process instead of a connection from this process.
     */
    private static volatile boolean preferExternal;

    /**
     * Same as the two-argument factory with no temp dir, so file-producing operations write
     * directly to the requested paths.
     */
    public static VmDescriptor create(DetectedVm source) {
        return create(source, null);
    }

    /**
     * Container VMs get the ContainerAttachableVm variant; every other detected VM gets this
     * class.
     */
    public static VmDescriptor create(DetectedVm source, String tempDir) {
        if (source instanceof ContainerVm) {
            return new ContainerAttachableVm((ContainerVm) source, tempDir);
        } else {
            return new AttachableVm(source, tempDir);
        }
    }
    
    public static void setPreferExternal(boolean preferExternal) {
        AttachableVm.preferExternal = preferExternal;
    }

    /**
     * Not written by toXml; only setElevated changes it. While it is true, the JFR, heap, property
     * and connector operations all delegate to ElevatedHelper and skip their own routing.
     */
    private transient boolean elevated;
    private final AttachProvider.Kind provider;
    private final int id;
    private final boolean namespaced;
    private boolean profiled;
    private boolean connectedToGui;
    private boolean offline;
    /**
     * Set to true after a start call returns and whenever getRecordingInfo sees an active
     * recording. stopRecording does nothing while it is false.
     */
    private volatile boolean jfrRecording;
    private String protocolVersion;
    private String displayName, nameWithPort;
    /**
     * The -1 initializer also acts as the fallback in the XML constructor when the port attribute
     * is missing.
     */
    private int profilingPort = -1;
    private String connectorAddress;
    private final String tempDir;
    /**
     * Non-null only for HotSpot sources, or for XML whose provider is HOTSPOT. Capability checks,
     * helper processes, JFR start and refresh all treat null as unsupported.
     */
    private final HotspotInfo hotspotHelper;
    /**
     * Lazily filled by getVmProperties for OpenJ9 targets so the VM is queried once per
     * descriptor.
     */
    private volatile VmProperties openJ9Properties;

    /**
     * Copies the detected VM's state. For example, a source named "/opt/app/bin/server" (an
     * existing file) with id 1234 gives displayName "server" and nameWithPort "server [1234]".
     */
    private AttachableVm(DetectedVm source, String tempDir) {
        id = source.getId();
        namespaced = source.isNamespacedMount();
        provider = source.getProvider();
        this.tempDir = tempDir;
        profiled = source.isProfiled();
        offline = source.isOffline();
        jfrRecording = source.isJfrRecording();
        connectedToGui = source.isConnectedToGui();
        protocolVersion = source.getProtocolVersion();
        profilingPort = source.getProfilingPort();
        displayName = normalizeName(source.getName());
        nameWithPort = displayName + " [" + source.getId() + "]";
        connectorAddress = source.getConnectorAddress();
        if(source instanceof HotspotVm) {
            hotspotHelper = new HotspotInfo((HotspotVm) source);
        } else {
            hotspotHelper = null;
        }
    }

    /**
     * Restores a descriptor from toXml output. A missing id reads as 0 and a missing displayName
     * or nameWithPort stays null.
     */
    public AttachableVm(IXMLElement e) {
        this.id = Integer.parseInt(e.getAttribute(ATTR_ID, "0"));
        namespaced = Boolean.parseBoolean(e.getAttribute(ATTR_NAMESPACED_MOUNT, "false"));
        provider = AttachProvider.Kind.fromId(e.getAttribute(ATTR_PROVIDER, null));
        // The field still holds its default here, so a missing attribute yields false; the same
        // holds for the next three booleans.
        profiled = Boolean.parseBoolean(e.getAttribute(ATTR_PROFILED, String.valueOf(profiled)));
        connectedToGui = Boolean.parseBoolean(e.getAttribute(ATTR_CONNECTED_TO_GUI, String.valueOf(connectedToGui)));
        offline = Boolean.parseBoolean(e.getAttribute(ATTR_OFFLINE, String.valueOf(offline)));
        jfrRecording = Boolean.parseBoolean(e.getAttribute(ATTR_JFR_RECORDING, String.valueOf(jfrRecording)));
        displayName = e.getAttribute(ATTR_DISPLAY_NAME, null);
        nameWithPort = e.getAttribute(ATTR_NAME_WITH_PORT, null);
        // The -1 field initializer has already run, so a missing port attribute parses "-1".
        profilingPort = Integer.parseInt(e.getAttribute(ATTR_PROFILING_PORT, String.valueOf(profilingPort)));
        protocolVersion = e.getAttribute(ATTR_PROTOCOL_VERSION, null);
        tempDir = e.getAttribute(ATTR_TEMP_DIR, null);
        connectorAddress = e.getAttribute(ATTR_CONNECTOR_ADDRESS, null);
        // Rebuilt from the same element that toXml passed to writeTo, so HotSpot details survive
        // the round trip.
        if (provider == AttachProvider.Kind.HOTSPOT) {
            hotspotHelper = new HotspotInfo(e);
        } else {
            hotspotHelper = null;
        }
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
    public boolean isJfrRecording() {
        return jfrRecording;
    }

    /**
     * Also called by getRecordingInfo and startRecording after they see or start a recording.
     */
    public void setJfrRecording(boolean jfrRecording) {
        this.jfrRecording = jfrRecording;
    }

    @Override
    public boolean isJfrSupported() {
        // Requires a HotSpot target with known details whose Java version is 8 or later; every
        // other VM reports no JFR support.
        return provider == AttachProvider.Kind.HOTSPOT && hotspotHelper != null && hotspotHelper.getJavaVersion() >= 8;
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

    @Override
    public boolean isAttachDisabled() {
        // False for non-HotSpot targets, since only hotspotHelper carries this information.
        return hotspotHelper != null && hotspotHelper.isAttachDisabled();
    }

    @Override
    public boolean isAgentLoaded() {
        return hotspotHelper != null && hotspotHelper.isAgentLoaded();
    }

    /**
     * Trims the name, using "<unknown>" if it is blank, then removes the launcher prefix and
     * shortens an existing regular file path to its file name. Example: "
     * com.install4j.runtime.launcher.Launcher launch /opt/app.jar " becomes "/opt/app.jar", and if
     * that file exists the result is "app.jar".
     */
    public static String normalizeName(String s) {
        final String trimmed;
        trimmed = s.trim();
        if (trimmed.isEmpty()) {
            s = UNKNOWN_NAME;
        } else {
            s = trimmed;
        }
        if (s.startsWith(LAUNCHER_PREFIX)) {
            s = s.substring(LAUNCHER_PREFIX.length());
        }
        final File file;
        file = new File(s);
        // Directories and strings that are not existing paths, such as main class names with
        // arguments, are kept whole.
        if (file.exists() && !file.isDirectory()) {
            s = file.getName();
        }
        if (s.isEmpty()) {
            return UNKNOWN_NAME;
        }
        return s;
    }

    /**
     * Does nothing when the address is already known. HotSpot targets supply java.home from
     * hotspotHelper. Other targets read java.home and may already find the address among the agent
     * properties. If it is still missing, the method loads lib/management-agent.jar when that file
     * exists under java.home and reads the address from the returned properties. Otherwise it asks
     * getLocalConnectorAddress and fails when that also returns null.
     */
    public void resolveConnectorAddress() throws AttachException, AttachNotSupportedException, AgentLoadException, IOException, URISyntaxException {
        if (connectorAddress == null) {
            String javaHome;
            if (hotspotHelper != null) {
                javaHome = hotspotHelper.getJavaHome();
            } else {
                VmProperties vmProperties;
                vmProperties = this.getVmProperties();
                javaHome = vmProperties.getSystemProperty("java.home");
                connectorAddress = vmProperties.getAgentProperty("com.sun.management.jmxremote.localConnectorAddress");
            }
            if (connectorAddress == null) {
                String agentPath;
                agentPath = javaHome + File.separator + "lib" + File.separator + "management-agent.jar";
                if (javaHome != null && new File(agentPath).exists()) {
                    connectorAddress = queryProperties(AgentType.JAVA, agentPath, "com.sun.management.jmxremote").getProperty("com.sun.management.jmxremote.localConnectorAddress");
                } else {
                    connectorAddress = getLocalConnectorAddress();
                    if (connectorAddress == null) {
                        throw new AttachException("VM properties do not contain sun.management.JMXConnectorServer.address");
                    }
                }
            }
        }
    }

    /**
     * Picks the native library directory matching the target's bitness and loads the agent from
     * there. If loading fails, the libraries are copied to a place the target VM can reach and the
     * load is retried once with that path translated into the VM's view.
     */
    public void attach(int port, String options) throws AttachNotSupportedException, IOException, AgentLoadException, AttachException {
        boolean is64Bit;
        if (hotspotHelper != null) {
            is64Bit = hotspotHelper.is64Bit();
        } else {
            // For non-HotSpot targets a missing or empty data model property is read as 64-bit;
            // only the exact value "32" means 32-bit.
            String s = getVmProperties().getSystemProperty("sun.arch.data.model");
            if (s == null || s.isEmpty()) {
                is64Bit = true;
            } else {
                is64Bit = !s.equals("32");
            }
        }
        File libDir;
        libDir = ProfilerPaths.getPlatformBinDir(is64Bit);
        try {
            attachFromFile(port, options, libDir);
        } catch (AgentLoadException loadException) {
            // retry with a copy of the native libraries that the target VM can access
            Impersonation.LibraryCopy copy;
            copy = Impersonation.copyLibraries(libDir, id, namespaced);
            try {
                // Without a copy directory there is nothing to retry, so the original failure is
                // rethrown. Because that throw sits inside the try, it is also caught below and
                // receives the copy details.
                if (copy.directory != null) {
                    libDir = copy.directory;
                    this.attachFromFile(port, options, new File(NamespacePaths.toVmPath(libDir.getAbsolutePath(), id, namespaced)));
                } else {
                    throw loadException;
                }
            } catch (AgentLoadException retryException) {
                // libDir is the copy directory if one was made, otherwise the original directory,
                // so the exception names the directory that was last tried.
                retryException.setLibraryDirectory(libDir);
                retryException.setCopyDetails(copy.details);
                throw retryException;
            }
        }
    }

    /**
     * Resolves the platform-specific file name of the agent library inside libDir and loads it as
     * a native agent with the argument string built below.
     */
    private void attachFromFile(int port, String options, File libDir) throws AttachNotSupportedException, IOException, AgentLoadException, AttachException {
        final String libName = Environment.getInstance().getLibraryFileName("jprofilerti");
        File loc;
        loc = new File(libDir, libName);
        String dump;
        dump = buildAttachArgs(loc, port, options);
        queryProperties(AgentType.NATIVE, loc.getPath(), dump);
    }

    /**
     * Builds the agent argument string. Example: port 8849, loc /opt/lib/agent.so and opts
     * "nowait" give "port=8849,loc=/opt/lib/agent.so,nowait". opts must be non-null; when it is
     * empty no trailing comma is added.
     */
    private String buildAttachArgs(File loc, int port, String opts) {
        StringBuilder dump;
        dump = new StringBuilder();
        dump.append("port=").append(port).append(",loc=");
        if (PlatformInfo.isWindows()) {
            try {
                // On Windows the short path form is used. Any failure, including a Throwable from
                // the native helper, falls back to the full path.
                dump.append(Win32Helper.getShortPath(loc.getPath()));
            } catch (Throwable ex) {
                dump.append(loc.getPath());
            }
        } else {
            dump.append(loc.getPath());
        }
        if (!opts.isEmpty()) {
            dump.append(',').append(opts);
        }
        return dump.toString();
    }

    /**
     * Non-OpenJ9 targets get fresh empty property sets on every call, so lookups on them find
     * nothing. OpenJ9 properties are loaded once and cached. Two threads racing here may each load
     * them, and either result is kept.
     */
    private VmProperties getVmProperties() throws IOException, AttachException {
        if (provider != AttachProvider.Kind.OPENJ9) {
            return new VmProperties(new Properties(), new Properties());
        }
        if (openJ9Properties == null) {
            openJ9Properties = loadVmProperties();
        }
        return openJ9Properties;
    }

    /**
     * On the elevated route a null result is reported as a cancelled elevation prompt. Otherwise
     * the connection is cast to OpenJ9Connection, so this only works for providers whose connector
     * returns that type. The connection is closed even if reading fails.
     */
    public VmProperties loadVmProperties() throws IOException, AttachException {
        if (elevated) {
            VmProperties props;
            props = ElevatedHelper.loadVmProperties(this);
            if (props != null) {
                return props;
            } else {
                throw new IOException("uac cancelled");
            }
        } else {
            OpenJ9Connection dr;
            dr = (OpenJ9Connection) provider.getConnector().connect(id, tempDir, shouldImpersonate(), isNamespacedMount());
            try {
                return new VmProperties(dr.getSystemProperties(), dr.getAgentProperties());
            } finally {
                dr.close();
            }
        }
    }

    /**
     * Loads an agent of the given type with the given file and arguments and returns the
     * properties it reports. The direct route opens a fresh connection for the load.
     */
    public Properties queryProperties(AgentType requestType, String dumpFile, String dumpArgs) throws AttachNotSupportedException, IOException, AgentLoadException, AttachException {
        if (elevated) {
            return ElevatedHelper.queryProperties(this, requestType, dumpFile, dumpArgs);
        } else if (isDirectAttach()) {
            return AgentLoader.load(provider.getConnector().connect(id, tempDir, shouldImpersonate(), isNamespacedMount()), requestType, dumpFile, dumpArgs);
        } else {
            return queryLocalProperties(requestType, dumpFile, dumpArgs);
        }
    }

    /**
     * Runs AgentLoader in a helper JVM with the request type, file, arguments and the temp dir if
     * set. Each output line is split at its first '=', so "a=b=c" gives key "a" and value "b=c".
     * Lines without '=' are echoed to standard output. A non-zero exit becomes an
     * AgentLoadException carrying the helper's error output.
     */
    private Properties queryLocalProperties(AgentType requestType, String dumpFile, String dumpArgs) throws IOException, AgentLoadException, AttachException {
        final List<String> csp;
        csp = new ArrayList<String>();
        csp.add(requestType.toString());
        csp.add(dumpFile);
        csp.add(dumpArgs);
        if (tempDir != null) {
            csp.add(tempDir);
        }
        final HelperProcess.Result result = runHelper(AgentLoader.class, csp);
        if (result.getExitCode() == 0) {
            Properties props;
            props = new Properties();
            Scanner s;
            s = new Scanner(result.getOutput());
            s.useDelimiter("\n");
            while (s.hasNextLine()) {
                String line;
                line = s.nextLine();
                String[] spl;
                spl = line.split("=", 2);
                if (spl.length < 2) {
                    System.out.println(line);
                } else {
                    props.setProperty(spl[0], spl[1]);
                }
            }
            return props;
        } else {
            throw new AgentLoadException(stripLineEnd(result.getErrorOutput()));
        }
    }

    /**
     * Only when the platform supports impersonation: either forced by the system property, or the
     * target is HotSpot older than Java 11 with a known user other than root.
     */
    private boolean shouldImpersonate() {
        return Impersonation.available && (Boolean.getBoolean("zendeno.attachForceImpersonate") || hotspotHelper != null && hotspotHelper.getJavaVersion() < 11 && hotspotHelper.getUser() != null && !hotspotHelper.getUser().equals("root"));
    }

    @Override
    public boolean isNamespacedMount() {
        return namespaced;
    }

    /**
     * Starts a helper JVM with this process's java executable and class path, capped at a 32 MB
     * heap. The arguments are the helper class, the provider id, the target id and then callArgs.
     * Debug, impersonation and namespace settings are forwarded as system properties so the helper
     * attaches the same way. Non-HotSpot targets are rejected before anything is launched.
     */
    private HelperProcess.Result runHelper(Class<?> clz, List<String> callArgs) throws IOException, AttachException {
        if (hotspotHelper == null) {
            throw new AttachException("no external attach to non-hotspot vm");
        }
        final List<String> cmd = new ArrayList<String>();
        cmd.add(System.getProperty("java.home") + File.separator + "bin" + File.separator + "java");
        if (AttachClient.debug) {
            cmd.add("-Djprofiler.externalAttachDebug=true");
        }
        if (AgentLoader.failOnAlreadyLoaded) {
            cmd.add("-Djprofiler.failOnAlreadyLoaded=true");
        }
        if (shouldImpersonate()) {
            cmd.add("-Djprofiler.attachImpersonate=true");
        }
        if (isNamespacedMount()) {
            cmd.add("-Djprofiler.namespacedMount=true");
        }
        String baseDir = System.getProperty("zendeno.baseDir");
        if (baseDir != null) {
            cmd.add("-Djprofiler.baseDir=" + baseDir);
        }
        // The arguments file is only passed when it exists; otherwise a message goes to standard
        // error and the helper starts without it.
        if (RuntimeChecks.usesArgumentsFile()) {
            File file = new File(ProfilerPaths.getInstallDir(), "options/base.options");
            if (!file.isFile()) {
                System.err.println("arguments file " + file + " does not exist");
            } else {
                cmd.add("@" + file.getAbsolutePath());
            }
        }
        cmd.add("-Xmx32m");
        cmd.add("-classpath");
        cmd.add(System.getProperty("java.class.path"));
        cmd.add(clz.getName());
        cmd.add(provider.getId());
        cmd.add(String.valueOf(id));
        cmd.addAll(callArgs);
        // The native library path matches the target's bitness, not this JVM's. On macOS further
        // system and java.home library directories are appended with ':' separators.
        File libDir = hotspotHelper.is64Bit() ? ProfilerPaths.getPlatformBinDir(true) : ProfilerPaths.getPlatformBinDir(false);
        String libs = libDir.getPath();
        if (AgentEnvironment.isMacOS()) {
            libs = libs + ":/System/Library/Frameworks/ImageIO.framework/Versions/A/Resources:" + new File(System.getProperty("java.home"), "lib").getAbsolutePath() + ":" + (new File(System.getProperty("java.home"), "lib/server")).getAbsolutePath();
        }
        // With a temp dir the helper is run through the per-process variant, which is given the
        // target id.
        if (hasTempDir()) {
            return HelperProcess.runForProcess(id, cmd, libs);
        } else {
            return HelperProcess.run(cmd, libs);
        }
    }

    /**
     * Non-HotSpot and pre-8 targets report false, and Java 11 or later reports true without
     * contacting the VM. Only versions 8 to 10 ask the VM to unlock diagnostic commands, over one
     * of the three routes. On the helper route the result is true only if the helper prints "true"
     * after the result marker.
     */
    public boolean isDiagnosticUnlocked() throws IOException, AttachException {
        if (hotspotHelper == null) {
            return false;
        }
        if (hotspotHelper.getJavaVersion() < 8) {
            return false;
        }
        if (hotspotHelper.getJavaVersion() >= 11) {
            return true;
        }
        if (elevated) {
            return ElevatedHelper.isDiagnosticUnlocked(this);
        } else if (isDirectAttach()) {
            return JfrCommands.unlock((VmConnection) provider.getConnector().connect(id, tempDir, shouldImpersonate(), isNamespacedMount()));
        } else {
            return Boolean.parseBoolean(runJfrCommand("unlock", true));
        }
    }

    /**
     * Passes java.home (null for non-HotSpot) to the info query. JfrRecordings is marked active
     * only on the non-elevated routes, but the jfrRecording flag is set on all of them when a
     * recording is found.
     */
    public RecordingInfo getRecordingInfo() throws IOException, AttachException, JfrException {
        RecordingInfo result;
        if (elevated) {
            result = ElevatedHelper.getRecordingInfo(this);
        } else {
            final String javaHome;
            javaHome = hotspotHelper != null ? hotspotHelper.getJavaHome() : null;
            if (isDirectAttach()) {
                result = JfrCommands.getRecordingInfo((VmConnection) provider.getConnector().connect(id, tempDir, shouldImpersonate(), isNamespacedMount()), javaHome);
            } else {
                result = queryRecordingInfo(javaHome);
            }
            if (result.getRecording() != null) {
                JfrRecordings.markActive(id);
            }
        }
        if (result.getRecording() != null) {
            setJfrRecording(true);
        }
        return result;
    }

    /**
     * String.valueOf turns a null java home into the literal argument "null". The output is not
     * cut to one line, so the whole text after the result marker is parsed as XML. Parser failures
     * are wrapped in IOException, and a missing marker raises one too.
     */
    private RecordingInfo queryRecordingInfo(String javaHome) throws IOException, AttachException, JfrException {
        final String output;
        final List<String> args;
        args = new ArrayList<String>();
        args.add(String.valueOf(javaHome));
        output = runJfrCommand("info", false, args.toArray(new String[0]));
        if (output != null) {
            try {
                return RecordingInfo.parse(output);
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
     * With a temp dir the target writes to a temporary file that is then moved to dumpFile. The
     * direct route translates that path into the VM's view first, because the target VM itself
     * writes the file.
     */
    public void dumpRecording(String dumpFile, int timeoutSeconds) throws IOException, AttachException, JfrException {
        if (elevated) {
            ElevatedHelper.dumpRecording(this, dumpFile, timeoutSeconds);
        } else {
            String tmp;
            tmp = resolveDumpPath(dumpFile);
            if (isDirectAttach()) {
                VmConnection jvmc;
                jvmc = (VmConnection) provider.getConnector().connect(id, tempDir, shouldImpersonate(), isNamespacedMount());
                JfrCommands.dump(jvmc, NamespacePaths.toVmPath(tmp, id, namespaced), timeoutSeconds, needsLegacyJfr());
            } else {
                runDumpCommand(tmp, timeoutSeconds);
            }
            moveRecording(dumpFile, tmp);
        }
    }

    /**
     * The helper must print "true" after the result marker. The timeout and the legacy flag are
     * passed as strings.
     */
    private void runDumpCommand(String tmp, int timeoutSeconds) throws IOException, AttachException {
        if (!"true".equals(runJfrCommand("dump", true, tmp, String.valueOf(timeoutSeconds), String.valueOf(needsLegacyJfr())))) {
            throw new IOException("jfr dump not successful");
        }
    }

    /**
     * Returns at once when no recording is known. Whether or not the stop succeeds, the finally
     * block deletes any keep-dump file registered by startRecording, falling back to deleteOnExit
     * when the file cannot be removed, and the inner finally drops the registry entry even if the
     * lookup throws. The move to dumpFile happens only after a successful stop.
     */
    @Override
    public void stopRecording(String dumpFile) throws IOException, AttachException {
        if (!jfrRecording) {
            return;
        }
        String tmp;
        if (elevated) {
            ElevatedHelper.stopRecording(this, dumpFile);
        } else {
            tmp = resolveDumpPath(dumpFile);
            try {
                if (isDirectAttach()) {
                    VmConnection jvmc;
                    jvmc = (VmConnection) provider.getConnector().connect(id, tempDir, shouldImpersonate(), isNamespacedMount());
                    JfrCommands.stop(jvmc, NamespacePaths.toVmPath(tmp, id, namespaced));
                } else {
                    runStopCommand(tmp);
                }
            } finally {
                JfrRecordings.Entry entry;
                try {
                    entry = JfrRecordings.get(id);
                    if (entry != null && entry.getDumpFile() != null) {
                        File file;
                        file = new File(entry.getDumpFile());
                        if (!file.delete() && file.isFile()) {
                            file.deleteOnExit();
                        }
                    }
                } finally {
                    JfrRecordings.remove(id);
                }
            }
            moveRecording(dumpFile, tmp);
        }
    }

    /**
     * The helper must print "true" after the result marker, or the stop counts as failed.
     */
    private void runStopCommand(String tmp) throws IOException, AttachException {
        if (!"true".equals(runJfrCommand("stop", true, tmp))) {
            throw new IOException("jfr stop not successful");
        }
    }

    /**
     * Only moves when a temp dir is in use and the path differs. The file is copied, then the
     * temporary file is deleted.
     */
    private void moveRecording(String dumpFile, String tmp) throws IOException {
        if (tempDir != null && !tmp.equals(dumpFile)) {
            File file;
            file = new File(tmp);
            FileUtil.copyFile(file, new File(dumpFile));
            file.delete();
        }
    }

    /**
     * createTempFile reserves a unique "jpdump*.jfr" name in the temp dir, and the file is deleted
     * right away so only the path is kept for the target VM to write. Without a temp dir the
     * requested path is returned unchanged.
     */
    private String resolveDumpPath(String dumpFile) throws IOException {
        String tmp;
        tmp = dumpFile;
        if (this.tempDir != null) {
            File tempFile;
            tempFile = File.createTempFile("jpdump", ".jfr", new File(this.tempDir));
            tmp = tempFile.getAbsolutePath();
            tempFile.delete();
        }
        return tmp;
    }

    /**
     * Returns 0 at once for non-HotSpot targets, without setting the recording flag. Otherwise it
     * writes an optional settings file, builds the option arguments and an optional keep-dump
     * path, and starts the recording by one of the three routes. Temporary files are removed on
     * failure.
     */
    public int startRecording(boolean keepDump, RecordingSettings recordingSettings) throws IOException, AttachException, JfrException {
        int recordingId;
        if (hotspotHelper == null) {
            return 0;
        }
        if (elevated) {
            recordingId = ElevatedHelper.startRecording(this, keepDump, recordingSettings);
        } else {
            File settingsFile;
            settingsFile = null;
            try {
                settingsFile = recordingSettings.createSettingsFile(tempDir, id, namespaced);
                // With a temp dir the settings file must be made world-readable so the target VM
                // can read it. If that fails the file is dropped and the recording starts without
                // it.
                if (settingsFile != null && hasTempDir() && !LauncherUtil.setWorldReadable(settingsFile)) {
                    settingsFile.delete();
                    System.err.println("could not make " + settingsFile + " readable.");
                    settingsFile = null;
                }
                final List<String> callArgs;
                callArgs = new ArrayList<String>();
                if (recordingSettings.getOptions() != null) {
                    callArgs.add(recordingSettings.getOptions());
                }
                if (settingsFile != null) {
                    callArgs.add(NamespacePaths.toVmPath(settingsFile.getAbsolutePath(), id, namespaced));
                }
                String dumpFile;
                dumpFile = null;
                // A keep-dump path is only chosen for non-namespaced targets. As in
                // resolveDumpPath, only the reserved name is kept and the file is deleted.
                if (keepDump && !namespaced) {
                    if (tempDir != null) {
                        final File tempFile = File.createTempFile("jpdump", ".jfr", new File(tempDir));
                        dumpFile = tempFile.getAbsolutePath();
                        tempFile.delete();
                    } else {
                        dumpFile = NamespacePaths.createDumpFile(true, id, false, null).getAbsolutePath();
                    }
                }
                try {
                    if (isDirectAttach()) {
                        VmConnection jvmc;
                        jvmc = (VmConnection) provider.getConnector().connect(id, tempDir, shouldImpersonate(), isNamespacedMount());
                        recordingId = JfrCommands.start(jvmc, getDisplayName(), dumpFile, recordingSettings.getMaxSize(), callArgs);
                    } else {
                        recordingId = startCommand(dumpFile, recordingSettings.getMaxSize(), callArgs);
                    }
                    // An id of 0 means no recording was started, so nothing is registered.
                    // Otherwise the dump file is registered so stopRecording can delete it later.
                    if (recordingId != 0) {
                        JfrRecordings.register(id, displayName, dumpFile);
                    }
                } catch (Throwable throwable) {
                    if (dumpFile != null) {
                        File chunkDump;
                        chunkDump = new File(dumpFile);
                        if (!chunkDump.delete() && chunkDump.isFile()) {
                            chunkDump.deleteOnExit();
                        }
                    }
                    if (throwable instanceof IOException) {
                        throw (IOException) throwable;
                    } else if (throwable instanceof AttachException) {
                        throw (AttachException) throwable;
                    } else if (throwable instanceof JfrException) {
                        throw (JfrException) throwable;
                    } else if (throwable instanceof RuntimeException) {
                        throw (RuntimeException) throwable;
                    } else {
                        throw new RuntimeException(throwable);
                    }
                }
            } finally {
                // Runs after success and failure alike, because the settings are only needed while
                // the start command runs.
                if (settingsFile != null && !settingsFile.delete() && settingsFile.isFile()) {
                    settingsFile.deleteOnExit();
                }
            }
        }
        // Reached for any returned id, including 0 and any result from the elevated route.
        setJfrRecording(true);
        return recordingId;
    }

    /**
     * Prepares the recording name: null becomes empty, it is cut to 100 characters, and it is
     * reduced to ASCII after NFD normalization, so "Café" becomes "Cafe". A null dumpFile is
     * passed as "null". A helper result of -1 raises JfrException, while a non-numeric result or a
     * missing result marker returns 0.
     */
    private int startCommand(String dumpFile, long maxSize, List<String> callArgs) throws IOException, AttachException, JfrException {
        String out;
        List<String> args;
        int recordingId;
        args = new ArrayList<String>();
        String friendlyName;
        friendlyName = getDisplayName();
        if (friendlyName == null) {
            friendlyName = "";
        } else if (friendlyName.length() > 100) {
            friendlyName = friendlyName.substring(0, 100);
        }
        args.add(Normalizer.normalize(friendlyName, Normalizer.Form.NFD).replaceAll("[^\\x00-\\x7F]", ""));
        args.add(String.valueOf(dumpFile));
        args.add(String.valueOf(maxSize));
        args.addAll(callArgs);
        out = runJfrCommand("start", true, args.toArray(new String[0]));
        if (out != null) {
            try {
                recordingId = Integer.parseInt(out);
                if (recordingId == -1) {
                    throw new JfrException();
                }
                return recordingId;
            } catch (NumberFormatException e) {
                e.printStackTrace();
                return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Runs JfrCommands in a helper JVM. The first argument is the temp dir or the literal "null",
     * then the command and its arguments. The text after the "JFR RESULT: " marker is returned.
     * With trimLine it is cut at the first line end and trimmed, so "JFR RESULT: 42\r\nmore" gives
     * "42". Without the marker the result is null, and a non-zero exit raises AttachException with
     * the helper's error output.
     */
    private String runJfrCommand(String command, boolean trimLine, String... args) throws IOException, AttachException {
        HelperProcess.Result result;
        final List<String> helperArgs;
        helperArgs = new ArrayList<String>();
        if (tempDir != null) {
            helperArgs.add(tempDir);
        } else {
            helperArgs.add("null");
        }
        helperArgs.add(command);
        helperArgs.addAll(Arrays.asList(args));
        result = runHelper(JfrCommands.class, helperArgs);
        if (result.getExitCode() == 0) {
            int idx;
            String out;
            out = result.getOutput();
            idx = out.indexOf("JFR RESULT: ");
            if (idx > -1) {
                if (trimLine) {
                    int stop;
                    stop = out.indexOf('\n', idx);
                    int re;
                    re = out.indexOf('\r', idx);
                    // A carriage return before the newline ends the value there, so CRLF output
                    // does not leave a trailing '\r'.
                    if (re > -1 && re < stop) {
                        stop = re;
                    }
                    // No newline after the marker means the value runs to the end of the output.
                    if (stop == -1) {
                        stop = out.length();
                    }
                    return out.substring(idx + "JFR RESULT: ".length(), stop).trim();
                } else {
                    return out.substring(idx + "JFR RESULT: ".length());
                }
            } else {
                return null;
            }
        } else {
            throw new AttachException(stripLineEnd(result.getErrorOutput()));
        }
    }

    /**
     * Writes a heap dump of the target to heapFile, optionally live objects only, by one of the
     * three routes.
     */
    public void dumpHeap(String heapFile, boolean liveObjects) throws IOException, AttachException {
        if (elevated) {
            ElevatedHelper.dumpHeap(this, heapFile, liveObjects);
        } else if (isDirectAttach()) {
            HeapDumper.dump(provider.getConnector().connect(id, tempDir, shouldImpersonate(), isNamespacedMount()), heapFile, liveObjects);
        } else {
            runHeapDump(heapFile, liveObjects);
        }
    }

    // attach from this process unless a temp dir is set or impersonation is delegated to a helper process
    private boolean isDirectAttach() {
        return !hasTempDir() && (!preferExternal || !shouldImpersonate());
    }

    /**
     * Reads the target's local JMX connector address by one of the three routes; it may return
     * null when the VM reports none.
     */
    public String getLocalConnectorAddress() throws IOException, AttachException {
        if (elevated) {
            return ElevatedHelper.getLocalConnectorAddress(this);
        } else if (isDirectAttach()) {
            return ConnectorAddressReader.read(provider, id, tempDir, shouldImpersonate(), isNamespacedMount());
        } else {
            return queryConnectorAddress();
        }
    }

    /**
     * The helper prints the address on its first line. That line being the literal "null", or no
     * output lines, yields null. The split accepts both LF and CRLF line ends.
     */
    private String queryConnectorAddress() throws IOException, AttachException {
        List<String> readerArgs;
        HelperProcess.Result result;
        String[] outLines;
        readerArgs = new ArrayList<String>();
        if (tempDir != null) {
            readerArgs.add(tempDir);
        }
        result = runHelper(ConnectorAddressReader.class, readerArgs);
        if (result.getExitCode() == 0) {
            outLines = result.getOutput().split("\\r?\\n");
            if (outLines.length != 0 && !"null".equals(outLines[0])) {
                return outLines[0];
            }
            return null;
        } else {
            throw new AttachException(stripLineEnd(result.getErrorOutput()));
        }
    }

    /**
     * With a temp dir the helper writes to a reserved "jphra*.hprof" file that is copied to
     * heapFile afterwards, and only if it exists. The helper's output is always echoed to standard
     * output before the exit code is checked.
     */
    private void runHeapDump(String heapFile, boolean liveObjects) throws IOException, AttachException {
        String dumpFile;
        File file;
        dumpFile = heapFile;
        if (hasTempDir()) {
            file = File.createTempFile("jphra", ".hprof", new File(tempDir));
            dumpFile = file.getAbsolutePath();
            file.delete();
        }
        List<String> helperArgs;
        helperArgs = new ArrayList<String>();
        helperArgs.add(dumpFile);
        helperArgs.add(Boolean.toString(liveObjects));
        if (tempDir != null) {
            helperArgs.add(tempDir);
        }
        HelperProcess.Result result;
        result = runHelper(HeapDumper.class, helperArgs);
        System.out.print(result.getOutput());
        if (result.getExitCode() == 0) {
            if (hasTempDir()) {
                file = new File(dumpFile);
                if (file.isFile()) {
                    FileUtil.copyFile(file, new File(heapFile));
                    file.delete();
                }
            }
        } else {
            throw new AttachException(stripLineEnd(result.getErrorOutput()));
        }
    }

    private boolean hasTempDir() {
        return tempDir != null;
    }

    @Override
    public String toString() {
        return getNameWithPort();
    }

    /**
     * Switches all later operations to or from the ElevatedHelper route. The flag is not persisted
     * by toXml.
     */
    @Override
    public void setElevated(boolean elevated) {
        this.elevated = elevated;
    }

    @Override
    public boolean isFiltered() {
        // Applies the name filter using the running platform's executable naming.
        return matchesAttachFilter(PlatformInfo.isWindows());
    }

    public boolean isOpenJ9() {
        return provider == AttachProvider.Kind.OPENJ9;
    }

    /**
     * Returns true when the display name ends with one of PROCESS_NAMES or contains one of
     * MAIN_CLASSES. The system property turns the filter off entirely.
     */
    public boolean matchesAttachFilter(boolean windows) {
        if (Boolean.getBoolean("zendeno.ignoreAttachFilter")) {
            return false;
        }
        for (String name : PROCESS_NAMES) {
            if (windows) {
                // Only the loop variable changes; PROCESS_NAMES itself is untouched.
                name += ".exe";
            }
            if (getDisplayName().endsWith(name)) {
                return true;
            }
        }
        for (String mainClass : MAIN_CLASSES) {
            if (getDisplayName().contains(mainClass)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Mirror of the XML constructor. Null optional values are omitted and read back as null. The
     * elevated flag and cached OpenJ9 properties are not written.
     */
    @Override
    public XMLElement toXml() {
        final XMLElement element;
        element = new XMLElement(ELEMENT_NAME);
        setOptionalAttribute(element, ATTR_ID, String.valueOf(id));
        element.setAttribute(ATTR_NAMESPACED_MOUNT, String.valueOf(namespaced));
        element.setAttribute(ATTR_PROVIDER, provider.getId());
        element.setAttribute(ATTR_PROFILED, String.valueOf(profiled));
        element.setAttribute(ATTR_CONNECTED_TO_GUI, String.valueOf(connectedToGui));
        element.setAttribute(ATTR_OFFLINE, String.valueOf(offline));
        element.setAttribute(ATTR_JFR_RECORDING, String.valueOf(jfrRecording));
        setOptionalAttribute(element, ATTR_DISPLAY_NAME, displayName);
        setOptionalAttribute(element, ATTR_NAME_WITH_PORT, nameWithPort);
        element.setAttribute(ATTR_PROFILING_PORT, String.valueOf(profilingPort));
        setOptionalAttribute(element, ATTR_PROTOCOL_VERSION, protocolVersion);
        setOptionalAttribute(element, ATTR_TEMP_DIR, tempDir);
        setOptionalAttribute(element, ATTR_CONNECTOR_ADDRESS, connectorAddress);
        if (hotspotHelper != null) {
            hotspotHelper.writeTo(element);
        }
        return element;
    }

    public List<String> getCapabilities() {
        // Non-HotSpot targets report no capabilities.
        return hotspotHelper != null ? hotspotHelper.getCapabilities() : Collections.emptyList();
    }

    public static void setOptionalAttribute(XMLElement element, String key, String value) {
        if (value != null) {
            element.setAttribute(key, value);
        }
    }

    /**
     * Trims helper error output for use as an exception message; null passes through unchanged.
     */
    private static String stripLineEnd(String s) {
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

    /**
     * Only acts when HotSpot details are incomplete. It opens a HotSpot connection, refreshes the
     * details from the system and agent properties, and closes the connection in any case. Returns
     * this so calls can be chained.
     */
    public AttachableVm refresh() {
        if (hotspotHelper != null && !hotspotHelper.isComplete()) {
            try {
                final VmConnection connection;
                connection = Connectors.HOTSPOT.open(id, tempDir, shouldImpersonate(), isNamespacedMount());
                try {
                    hotspotHelper.update(connection.readSystemProperties(), connection.readAgentProperties());
                } finally {
                    connection.close();
                }
            } catch (Exception ignored) {
                // the details stay incomplete if the VM cannot be queried
            }
        }
        return this;
    }

    public boolean needsRefresh() {
        // Same condition refresh checks before querying the VM.
        return hotspotHelper != null && !hotspotHelper.isComplete();
    }

    public String getProviderId() {
        // Returns the provider kind's name, whereas the XML attribute stores its id.
        return provider.getName();
    }

    public String getProviderDescription() {
        return provider.getDescription();
    }

    public boolean isOpenJ9Provider() {
        return provider == AttachProvider.Kind.OPENJ9;
    }

    public boolean isSupported() {
        return provider.isSupported();
    }

    public boolean needsLegacyJfr() {
        // True only for HotSpot targets of Java 8 or older that report commercial features. The
        // value is passed to the dump command on both the direct and helper routes.
        return hotspotHelper != null && hotspotHelper.hasCommercialFeatures() && hotspotHelper.getJavaVersion() <= 8;
    }
}
