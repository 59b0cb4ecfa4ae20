/*
 * Describes one local JVM found through the attach API, reading its details once in the
 * constructor from the target's jvmstat counters: Java home, JMX address, ZendeNo status flags,
 * port and a resolved name. Later calls load agents into that JVM: loadManagementAgent fills in a
 * missing JMX address, and loadNativeAgent builds options for a JVMTI library matching the
 * target's bitness. loadAgent chooses between a delegate, a direct attach from this process and a
 * helper process started with the target's own java launcher. matchesAttachFilter recognizes
 * ZendeNo's own tools by their resolved name.
 */
package com.zendeno.frontend.attach;

import com.install4j.api.Util;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.zendeno.common.agent.NativeLibrary;
import com.zendeno.common.agent.NativeLibraryRegistry;
import com.zendeno.frontend.ControllerApplication;
import com.zendeno.frontend.EnableApplication;
import com.zendeno.frontend.FrontendApplication;
import com.shared.util.io.StreamReaderThread;
import com.shared.util.misc.Flags;
import com.shared.util.misc.LibraryNameMapper;
import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Scanner;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import sun.jvmstat.monitor.HostIdentifier;
import sun.jvmstat.monitor.Monitor;
import sun.jvmstat.monitor.MonitorException;
import sun.jvmstat.monitor.MonitoredHost;
import sun.jvmstat.monitor.MonitoredVm;
import sun.jvmstat.monitor.VmIdentifier;

/**
 * Describes a local JVM that can be attached to.
 */
public class JvmProcess implements Serializable {
    public static final String UNKNOWN_NAME = "<unknown>";

    /**
     * Set by the zendeno.debugJvmStat system property; makes the constructor print every counter
     * of the target to standard error.
     */
    private static final boolean DEBUG_JVMSTAT = Boolean.getBoolean("zendeno.debugJvmStat");

    /**
     * The greedy group captures everything after the option to the end of the argument string,
     * including later arguments, which findModuleDirectory cuts away.
     */
    private final static Pattern MODULE_NAME_PATTERN = Pattern.compile("-Dexe4j.moduleName=(.*)");

    /**
     * Matched as suffixes of the resolved name, with .exe appended on Windows.
     */
    private static final List<String> ATTACH_FILTER_NAMES = Arrays.asList(
            "ZendeNo.app",
            "zendeno",
            "jpenable",
            "jphelper"
    );

    /**
     * Matched by fully qualified class name anywhere in the resolved name.
     */
    private static final List<Class<?>> ATTACH_FILTER_CLASSES = Arrays.asList(
            FrontendApplication.class,
            EnableApplication.class,
            ControllerApplication.class
    );

    private static final String LAUNCHER_PREFIX = "com.install4j.runtime.launcher.Launcher launch ";

    /**
     * Transient, so a deserialized copy always starts with false and uses the direct or
     * helper-process path.
     */
    private transient boolean useInProcess;
    /**
     * jmxAddress is null when the target has no JMX connector counter, until loadManagementAgent
     * sets it.
     */
    private String id, javaHome, vmInfo, jmxAddress;
    /**
     * A missing counter gives false, since parseBoolean treats null as false.
     */
    private boolean loaded, guiConnected, offline, is64Bit;
    private String name, displayName;
    /**
     * Stays -1 when the target publishes no zendeno.port monitor.
     */
    private int port = -1;
    private String protocol;

    public static JvmProcess create(VirtualMachineDescriptor descriptor) throws IOException {
        try {
            return new JvmProcess(descriptor);
        } catch (MonitorException e) {
            throw new IOException(e);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    /**
     * Reads every value once; nothing is refreshed if the target changes later.
     */
    private JvmProcess(VirtualMachineDescriptor descriptor) throws MonitorException, URISyntaxException {
        id = descriptor.id();

        MonitoredVm monitoredVm = getMonitoredVm2(descriptor);
        if (DEBUG_JVMSTAT) {
            dumpMonitors(monitoredVm);
        }
        jmxAddress = findMonitorValue("sun.management.JMXConnectorServer.address", monitoredVm);
        javaHome = findMonitorValue("java.property.java.home", monitoredVm);
        vmInfo = findMonitorValue("java.property.java.vm.info", monitoredVm);
        // When the Java home has a jre subdirectory it is used instead, e.g. /opt/jdk becomes
        // /opt/jdk/jre; loadManagementAgent and loadInNewProcess build their paths from it.
        if (new File(javaHome, "jre").exists()) {
            javaHome = javaHome + File.separator + "jre";
        }
        loaded = Boolean.parseBoolean(findMonitorValue("zendeno.loaded", monitoredVm));
        offline = Boolean.parseBoolean(findMonitorValue("zendeno.offline", monitoredVm));
        guiConnected = Boolean.parseBoolean(findMonitorValue("zendeno.guiConnected", monitoredVm));
        protocol = findMonitorValue("zendeno.protocol", monitoredVm);
        try {
            // parseInt also throws NumberFormatException on null, so a missing counter leaves port
            // at -1, like a malformed one.
            port = Integer.parseInt(findMonitorValue("zendeno.port", monitoredVm));
        } catch (NumberFormatException ignored) {
        }
        String vmName = findMonitorValue("java.property.java.vm.name", monitoredVm);
        is64Bit = is64BitJvm(vmName);
        name = resolveDisplayName(descriptor, monitoredVm);
        // Example: name "app.jar" and id "4711" give "app.jar [4711]".
        displayName = name + " [" + descriptor.id() + "]";

    }

    public String getId() {
        return id;
    }

    public String getJavaHome() {
        return javaHome;
    }

    public String getJmxAddress() {
        return jmxAddress;
    }

    public boolean isLoaded() {
        return loaded;
    }

    public boolean isGuiConnected() {
        return guiConnected;
    }

    public boolean isOffline() {
        return offline;
    }

    public int getPort() {
        return port;
    }

    public String getProtocol() {
        return protocol;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getName() {
        return name;
    }

    public boolean is64Bit() {
        return is64Bit;
    }

    /**
     * True only when the VM info string mentions sharing; false when that counter is missing.
     */
    public boolean isDataSharing() {
        return vmInfo != null && vmInfo.contains("sharing");
    }

    /**
     * Opens the jvmstat view of the target on the local host, using the attach id in a VM
     * identifier of the form //id.
     */
    private MonitoredVm getMonitoredVm2(VirtualMachineDescriptor descriptor)
            throws URISyntaxException, MonitorException {
        HostIdentifier hostIdentifier = new HostIdentifier(/* local host */(String) null);
        MonitoredHost monitoredHost =
                MonitoredHost.getMonitoredHost(hostIdentifier);
        VmIdentifier vmIdentifier = new VmIdentifier("//" + descriptor.id());
        return monitoredHost.getMonitoredVm(vmIdentifier);
    }

    private String findMonitorValue(String name, MonitoredVm mvm) throws MonitorException {
        Monitor monitor = mvm.findByName(name);
        if (monitor != null) {
            return monitor.getValue().toString();
        } else {
            return null;
        }
    }

    /**
     * Resolves a short name: the descriptor's trimmed display name, or the module path from the VM
     * arguments when that is empty; then the launcher prefix is stripped and an existing file path
     * is reduced to its last component. Example: "com.install4j.runtime.launcher.Launcher launch
     * /opt/app/tool" becomes "/opt/app/tool", then "tool" if that file exists.
     */
    private String resolveDisplayName(VirtualMachineDescriptor descriptor, MonitoredVm mvm)
            throws MonitorException {
        String name = descriptor.displayName().trim();
        if (name.length() == 0) {
            name = findModuleDirectory(mvm);
        }
        if (name.startsWith(LAUNCHER_PREFIX)) {
            name = name.substring(LAUNCHER_PREFIX.length());
        }
        File file = new File(name);
        if (file.exists()) {
            name = file.getName();
        }
        if (name.length() == 0) {
            return UNKNOWN_NAME;
        } else {
            return name;
        }
    }

    /**
     * The captured value may run past the path into other arguments, so it is cut back at each
     * space from the right until an existing file is found: "/opt/my app -Xmx1g" tries the whole
     * value, then "/opt/my app", then "/opt/my". Returns an empty string when nothing exists or
     * the option is absent.
     */
    private String findModuleDirectory(MonitoredVm mvm) throws MonitorException {
        String vmArgs = findMonitorValue("java.rt.vmArgs", mvm);
        if (vmArgs != null) {
            Matcher matcher = MODULE_NAME_PATTERN.matcher(vmArgs);
            if (matcher.find()) {
                String moduleName = matcher.group(1);
                int endIdx = moduleName.length();
                // shorten the value at spaces until an existing file is found
                do {
                    String candidateName = moduleName.substring(0, endIdx);
                    if (new File(candidateName).exists()) {
                        return candidateName;
                    }
                } while ((endIdx = moduleName.lastIndexOf(' ', endIdx - 1)) > -1);
            }
        }
        return "";
    }

    public void loadManagementAgent() throws AttachNotSupportedException, AgentInitializationException, AgentLoadException, IOException {
        // Loads the management agent only when no JMX address is known, then reads the local
        // connector address from the reported properties; the field stays null if that key is
        // missing.
        if (jmxAddress == null) {
            Properties p = loadAgent(AgentType.JAVA,
                    javaHome + File.separator + "lib" + File.separator + "management-agent.jar",
                    "com.sun.management.jmxremote");
            jmxAddress = p.getProperty("com.sun.management.jmxremote.localConnectorAddress");
        }
    }

    public void attachNativeAgent(int port) throws AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        loadNativeAgent(port, "");
    }

    /**
     * Loads a JVMTI agent.
     * 
     * @param port the port that is passed to the agent
     * @param extraOptions extra options that are passed to the agent
     */
    public void loadNativeAgent(int port, String extraOptions) throws AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        // The bin directory and library are chosen for the target's bitness, not this process's.
        File binDir = FrontendApplication.getInstance().getBinDirFor(is64Bit);
        NativeLibrary architecture = NativeLibraryRegistry.getInstance().find("JVMTI11");
        String libraryName = LibraryNameMapper.getInstance().mapLibraryName(architecture.getName());
        File libraryPath = new File(binDir, libraryName);
        String options = buildAgentOptions(libraryPath, port, extraOptions);
        loadAgent(AgentType.NATIVE, libraryPath.getPath(), options);
    }

    /**
     * Example: port 8849, library /opt/z/bin/lib.so and extra "a=b" give
     * "port=8849,loc=/opt/z/bin/lib.so,a=b"; an empty extra adds no trailing comma. On Windows the
     * short path form is used, falling back to the full path if the lookup throws anything.
     */
    private String buildAgentOptions(File libraryPath, int port, String extra) {
        StringBuilder result = new StringBuilder();
        result.append("port=");
        result.append(port);
        result.append(",loc=");
        if (Util.isWindows()) {
            try {
                result.append(FolderInfo.getShortPathName(libraryPath.getPath()));
            } catch (Throwable t) {
                result.append(libraryPath.getPath());
            }
        } else {
            result.append(libraryPath.getPath());
        }

        if (extra.length() > 0) {
            result.append(',');
            result.append(extra);
        }

        return result.toString();
    }

    /**
     * Loads an agent into the target JVM, in this process if the bitness matches, otherwise in a helper process.
     *
     * @return the properties reported after loading the agent
     */
    public Properties loadAgent(AgentType agentType, String agentPath, String options)
            throws AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        // Order of choice: a set useInProcess hands the work to AgentLoadDelegate; a bitness
        // mismatch with this JVM forces a helper process; otherwise this process adds its native
        // library path and attaches directly, using the helper process if the path cannot be
        // added.
        if (useInProcess) {
            return AgentLoadDelegate.loadAgent(this, agentType, agentPath, options);
        }

        if (is64Bit != is64BitJvm(System.getProperty("java.vm.name"))) {
            return loadInNewProcess(agentType, agentPath, options);
        }

        if (!Flags.addToLibraryPath(Flags.getNativeLibraryPath())) {
            System.err.println("ERROR: Could not modify java library path");
            return loadInNewProcess(agentType, agentPath, options);
        }

        return AgentLoader.loadAgent(VirtualMachine.attach(id),
                agentType, agentPath, options);
    }

    /**
     *
     * @return the properties printed by the helper process
     */
    private Properties loadInNewProcess(AgentType agentType, String agentPath, String options) throws IOException, AgentLoadException {
        // Runs the target's java launcher with this process's class path and AgentLoader as main
        // class, passing id, agent type, path and options as arguments.
        List<String> args = new ArrayList<String>();

        args.add(javaHome + File.separator + "bin" + File.separator + "java");
        args.add("-classpath");
        args.add(System.getProperty("java.class.path"));
        args.add(AgentLoader.class.getName());
        args.add(id);
        args.add(agentType.toString());
        args.add(agentPath);
        args.add(options);

        ProcessBuilder builder = new ProcessBuilder(args);
        Map<String, String> env = builder.environment();

        // Any existing library path variable is removed regardless of key case before the new
        // value is set; 64-bit targets get the alternate bin directory, others the regular one.
        removeEnvironmentKey(env, Flags.getLibraryPathEnvName());
        File binDir = is64Bit ? FrontendApplication.getInstance().getAltBinDir() : FrontendApplication.getInstance().getBinDir();
        env.put(Flags.getLibraryPathEnvName(), binDir.getPath());

        Process subProcess = builder.start();
        StringBuffer subOut = new StringBuffer();
        new StreamReaderThread(subProcess.getInputStream(), subOut, false).start();
        StringBuffer subErr = new StringBuffer();
        new StreamReaderThread(subProcess.getErrorStream(), subErr, false).start();
        // Starts as failure, so an interrupted wait is reported as an AgentLoadException.
        int returnCode = 1;
        try {
            returnCode = subProcess.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        // A non-zero exit reports the helper's error output; on success each output line is split
        // at its first '=', so "a=b=c" sets key "a" to "b=c".
        if (returnCode != 0) {
            throw new AgentLoadException(subErr.toString());
        } else {
            Properties result = new Properties();
            Scanner resultScanner = new Scanner(subOut.toString());
            resultScanner.useDelimiter("\n");
            while (resultScanner.hasNextLine()) {
                String line = resultScanner.nextLine();
                String[] split = line.split("=", 2);
                result.setProperty(split[0], split[1]);
            }
            return result;
        }
    }

    /**
     * Collects matching keys first and removes them afterwards, since removing while iterating
     * keySet would fail; matching ignores case, so "Path" and "PATH" both go.
     */
    private void removeEnvironmentKey(Map<String, String> env, String key) {
        List<String> toRemove = new ArrayList<String>();
        for (String candidate : env.keySet()) {
            if (candidate.toLowerCase().equals(key.toLowerCase())) {
                toRemove.add(candidate);
            }
        }
        for (String s : toRemove) {
            env.remove(s);
        }
    }

    /**
     * Null counts as 32-bit; any name containing "64" counts as 64-bit.
     */
    private boolean is64BitJvm(String vmName) {
        if (vmName == null) {
            return false;
        } else {
            return vmName.contains("64");
        }
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    private void dumpMonitors(MonitoredVm mvm) throws MonitorException {
        //noinspection unchecked
        List<Monitor> monitors = mvm.findByPattern(".*");
        for (Monitor monitor : monitors) {
            System.err.println(monitor.getName() + "=" + monitor.getValue());
        }
    }

    /**
     * Not serialized, so it must be set again on a deserialized copy.
     */
    public void setUseInProcess(boolean useInProcess) {
        this.useInProcess = useInProcess;
    }

    /**
     * Returns true for ZendeNo's own processes; the system property zendeno.ignoreAttachFilter
     * turns the filter off entirely.
     */
    public boolean matchesAttachFilter() {
        if (Boolean.getBoolean("zendeno.ignoreAttachFilter")) {
            return false;
        }

        // Appending .exe changes only the loop variable, not the list, so on Windows "zendeno" is
        // checked as the suffix "zendeno.exe".
        for (String name : ATTACH_FILTER_NAMES) {
            if (Util.isWindows()) {
                name += ".exe";
            }
            if (getName().endsWith(name)) {
                return true;
            }
        }

        // Substring match, so a name such as "com.zendeno.frontend.FrontendApplication -x" is
        // filtered.
        for (Class<?> aClass : ATTACH_FILTER_CLASSES) {
            if (getName().contains(aClass.getName())) {
                return true;
            }
        }

        return false;
    }
}
