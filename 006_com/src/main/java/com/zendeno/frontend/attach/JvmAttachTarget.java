/*
 * Describes one local JVM found through the attach API and loads agents into it. The private
 * constructor reads the process's jvmstat performance counters once and keeps snapshots of them:
 * the connector address, the Java home, the bitness, the zendeno.* state flags and a display name.
 * Most getters only return these snapshots; the connector address changes later through
 * loadConnectorAddress. attach loads a Java or native agent and returns the agent's result
 * properties. It works in-process through VirtualMachine, or through a child java process from the
 * target's own Java home when the bitness of this JVM differs from the target's.
 * loadConnectorAddress and attachAgentWithOptions build the agent path and options for the two
 * uses.
 */
package com.zendeno.frontend.attach;

import com.zendeno.attach.AgentType;
import com.install4j.api.Util;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.zendeno.frontend.ControllerApplication;
import com.zendeno.frontend.EnableApplication;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.jvm.InterfaceDefinition;
import com.zendeno.jvm.VendorRegistry;
import com.welneria.framework.io.StreamGobbler;
import com.welneria.framework.platform.Platform;
import com.welneria.framework.platform.SystemUtil;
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
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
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
 * Instances are Serializable, but usePlainAttach is transient, so a deserialized copy takes the
 * bitness-based attach path until setUsePlainAttach(true) is called again.
 */
public class JvmAttachTarget implements Serializable {
    public static final String UNKNOWN_NAME = "<unknown>";

    /**
     * Read once at class load. When the system property is true, each constructed target dumps
     * every jvmstat counter to stderr.
     */
    private static final boolean debugEnabled = Boolean.getBoolean("zendeno.debugJvmStat");
    /**
     * findLaunchedPath returns the first pattern that matches, so order decides priority. The
     * first property wins over the second, and for each property the quoted form is tried before
     * the unquoted one.
     */
    private static final Collection displayNamePatterns;

    static {
        displayNamePatterns = buildPatterns("zendeno.displayName", "visualvm.display.name");
    }

    /**
     * Builds two patterns per property. For "-Dzendeno.displayName='My App'" the quoted pattern
     * yields "My App". For "-Dzendeno.displayName=Server -Xmx1g" the unquoted pattern yields
     * "Server", because that pattern needs a space after the value.
     */
    private static Collection buildPatterns(String... properties) {
        List patterns = new ArrayList();
        for (String property : properties) {
            patterns.add(Pattern.compile("-D" + property + "=[\"']([^\"']*)[\"']"));
            patterns.add(Pattern.compile("-D" + property + "=([^ ]*) "));
        }
        return Collections.unmodifiableCollection(patterns);
    }

    /**
     * ".*" captures everything after the equals sign to the end of the line, including any later
     * arguments; findLaunchedPath trims it back to an existing path.
     */
    private static final Pattern moduleNamePattern = Pattern.compile("-Dexe4j.moduleName=(.*)");

    /**
     * Matched with endsWith against the display name, with ".exe" appended on Windows.
     */
    private static final List filteredProcessNames = Arrays.asList("ZendeNo.app", "zendeno", "jpenable", "jphelper");

    /**
     * Matched by substring against the display name, so a command line that contains one of these
     * class names is filtered.
     */
    private static final List filteredClasses = Arrays.asList(
            FrontendApplication.class,
            EnableApplication.class,
            ControllerApplication.class
    );

    /**
     * Removed from the front of the display name, so a process started through this launcher shows
     * only the launched target.
     */
    private static final String LAUNCHER_PREFIX = "com.install4j.runtime.launcher.Launcher launch ";

    private transient boolean usePlainAttach;
    private String pid;
    private String javaHome;
    private String vmInfo;
    /**
     * Null until the target publishes the JMX connector counter or loadConnectorAddress fills it
     * from the management agent.
     */
    private String connectorAddress;
    private boolean loaded;
    private boolean guiConnected;
    private boolean offline;
    private boolean is64Bit;
    private String displayName;
    private String description;
    /**
     * Stays -1 when the zendeno.port counter is absent or not a number.
     */
    private int port = -1;
    private String protocol;
    private boolean perfino;

    /**
     * Wraps the checked jvmstat and URI exceptions in IOException, so callers handle a single
     * exception type.
     */
    public static JvmAttachTarget forDescriptor(VirtualMachineDescriptor descriptor) throws IOException {
        try {
            return new JvmAttachTarget(descriptor);
        } catch (MonitorException e) {
            throw new IOException(e);
        } catch (URISyntaxException e) {
            throw new IOException(e);
        }
    }

    private JvmAttachTarget(VirtualMachineDescriptor descriptor) throws MonitorException, URISyntaxException {
        pid = descriptor.id();
        MonitoredVm monitoredVm = getMonitoredVm2(descriptor);
        if (debugEnabled) {
            printMonitors(monitoredVm);
        }
        // Each value is null when the target lacks that counter, for example when no JMX agent is
        // running yet.
        connectorAddress = findMonitorValue("sun.management.JMXConnectorServer.address", monitoredVm);
        javaHome = findMonitorValue("java.property.java.home", monitoredVm);
        vmInfo = findMonitorValue("java.property.java.vm.info", monitoredVm);
        // If the Java home has a jre subdirectory, that subdirectory is used. The
        // lib/management-agent.jar path in loadConnectorAddress and the bin/java path in
        // attachViaProcess then resolve inside it.
        if (new File(javaHome, "jre").exists()) javaHome += File.separator + "jre";

        // Boolean.parseBoolean(null) is false, so a missing counter reads as false.
        loaded = Boolean.parseBoolean(findMonitorValue("zendeno.loaded", monitoredVm));
        offline = Boolean.parseBoolean(findMonitorValue("zendeno.offline", monitoredVm));
        guiConnected = Boolean.parseBoolean(findMonitorValue("zendeno.guiConnected", monitoredVm));
        protocol = findMonitorValue("zendeno.protocol", monitoredVm);
        perfino = Boolean.parseBoolean(findMonitorValue("perfino", monitoredVm));
        try {
            // A missing counter gives null, and Integer.parseInt(null) also throws
            // NumberFormatException, so both cases leave port at -1.
            port = Integer.parseInt(findMonitorValue("zendeno.port", monitoredVm));
        } catch (NumberFormatException e) {
            // no port
        }

        String vmName = findMonitorValue("java.property.java.vm.name", monitoredVm);
        // For VM names containing this vendor string, bitness comes from the VM version containing
        // "x86_64". All other names go through is64BitJvm.
        if (vmName != null && vmName.contains("JRockit")) {
            String vmVersion = findMonitorValue("java.property.java.vm.version", monitoredVm);
            is64Bit = vmVersion != null && vmVersion.contains("x86_64");
        } else {
            is64Bit = is64BitJvm(vmName);
        }
        displayName = determineDisplayName(descriptor, monitoredVm);
        // For display name "server" and pid "1234" this gives "server [1234]", which toString also
        // returns.
        description = displayName + " [" + descriptor.id() + "]";
    }

    public String getPid() {
        return pid;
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

    public String getDescription() {
        return description;
    }

    public String getDisplayName() {
        return displayName;
    }

    public boolean is64Bit() {
        return is64Bit;
    }

    /**
     * True only when the target's java.vm.info counter contains "sharing"; false when the counter
     * is missing.
     */
    public boolean isSharingEnabled() {
        return vmInfo != null && vmInfo.contains("sharing");
    }

    private MonitoredVm getMonitoredVm2(VirtualMachineDescriptor descriptor) throws URISyntaxException, MonitorException {
        // A null host identifier selects the local host, and "//" plus the pid names the VM on
        // that host.
        return MonitoredHost.getMonitoredHost(new HostIdentifier((String) null)).getMonitoredVm(new VmIdentifier("//" + descriptor.id()));
    }

    private String findMonitorValue(String name, MonitoredVm monitoredVm) throws MonitorException {
        Monitor monitor = monitoredVm.findByName(name);
        // Returns the counter's value as a string, or null when no counter has that name.
        return monitor != null ? monitor.getValue().toString() : null;
    }

    /**
     * Picks a path found in the VM arguments, else the descriptor's trimmed display name, else
     * UNKNOWN_NAME. It then strips LAUNCHER_PREFIX. If the result names an existing file, only the
     * file name is kept: "/opt/app/run.jar" becomes "run.jar".
     */
    private String determineDisplayName(VirtualMachineDescriptor descriptor, MonitoredVm monitoredVm) throws MonitorException {
        String path = findLaunchedPath(monitoredVm);
        String result;
        if (path != null && path.length() > 0) result = path;
        else
            result = descriptor.displayName().trim();
        if (result.length() == 0) result = UNKNOWN_NAME;
        if (result.startsWith(LAUNCHER_PREFIX)) result = result.substring(LAUNCHER_PREFIX.length());
        File file = new File(result);
        if (file.exists()) result = file.getName();
        // Checked again because stripping the prefix can leave an empty string.
        if (result.length() == 0) return UNKNOWN_NAME;
        return result;
    }

    /**
     * Returns the value of the first display-name pattern that matches, then tries the module-name
     * option. Returns null when neither gives anything, including when the target has no
     * java.rt.vmArgs counter.
     */
    private String findLaunchedPath(MonitoredVm monitoredVm) throws MonitorException {
        String vmArgs = findMonitorValue("java.rt.vmArgs", monitoredVm);
        if (vmArgs != null) {
            Iterator iterator = displayNamePatterns.iterator();
            while (iterator.hasNext()) {
                Pattern pattern = (Pattern) iterator.next();
                Matcher matcher = pattern.matcher(vmArgs);
                if (matcher.find()) return matcher.group(1);
            }
            Matcher matcher = moduleNamePattern.matcher(vmArgs);
            if (matcher.find()) {
                // Shortens the capture at spaces from the right until an existing path remains.
                // For "/opt/my app/srv -Xmx1g" it tests the whole string, then "/opt/my app/srv",
                // then "/opt/my". It returns the first one that exists, so paths containing spaces
                // survive.
                String candidate = matcher.group(1);
                int l = candidate.length();
                do {
                    candidate = candidate.substring(0, l);

                    File file = new File(candidate);
                    if (file.exists()) return candidate;

                    l = candidate.lastIndexOf(' ', l - 1);
                } while (l > -1);
            }
        }
        return null;
    }

    /**
     * Does nothing once an address is known. Otherwise it loads the management-agent jar from the
     * target's Java home and reads the local connector address from the properties the agent
     * returns. That address can still be null.
     */
    public void loadConnectorAddress() throws AttachNotSupportedException, AgentInitializationException, AgentLoadException, IOException {
        if (connectorAddress == null) {
            connectorAddress = attach(AgentType.JAVA, javaHome + File.separator + "lib" + File.separator + "management-agent.jar",
                    "com.sun.management.jmxremote").getProperty("com.sun.management.jmxremote.localConnectorAddress");
        }
    }

    /**
     * Same as attachAgentWithOptions with no extra options.
     */
    public void attachAgent(int port) throws AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        attachAgentWithOptions(port, "");
    }

    /**
     * Takes the native library from the bin directory that matches the target's bitness. The
     * platform-specific file name comes from the library of the JVMTI11 interface definition.
     */
    public void attachAgentWithOptions(int port, String agentOptions) throws AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        File binDir = FrontendApplication.getInstance().getBinDirectory(is64Bit);
        InterfaceDefinition profilingInterface = VendorRegistry.getInstance().findInterface("JVMTI11");
        String libFileName = Platform.detect().getLibraryFileName(profilingInterface.getLibrary());

        File libFile = new File(binDir, libFileName);
        String options = buildAgentOptions(libFile, port, agentOptions);
        attach(AgentType.NATIVE, libFile.getPath(), options);
    }

    /**
     * With port 8849 and agent options "nowait" this gives "port=8849,loc=<library path>,nowait".
     * The trailing comma part is left off when agentOptions is empty.
     */
    private String buildAgentOptions(File libFile, int port, String agentOptions) {
        StringBuilder options = new StringBuilder();
        options.append("port=").append(port).append(",loc=");
        if (Util.isWindows()) {
            try {
                // Any Throwable from the short-name lookup falls back to the long path.
                options.append(FolderInfo.getShortPathName(libFile.getPath()));
            } catch (Throwable e) {
                options.append(libFile.getPath());
            }
        } else {
            options.append(libFile.getPath());
        }
        if (agentOptions.length() > 0) {
            options.append(',');
            options.append(agentOptions);
        }
        return options.toString();
    }

    /**
     * usePlainAttach routes everything to ElevatedAttach. Otherwise bitness decides: the same
     * bitness as this JVM loads in-process, and a different bitness goes through a child process.
     */
    public Properties attach(AgentType agentType, String jarOrLibPath, String options) throws AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        if (usePlainAttach) {
            return ElevatedAttach.attachAgent(this, agentType, jarOrLibPath, options);
        } else {
            // Both sides use the same "64" test. This side's input is this frontend JVM's own
            // java.vm.name.
            if (is64Bit == is64BitJvm(System.getProperty("java.vm.name"))) {
                return attachViaLoader(agentType, jarOrLibPath, options);
            } else {
                return attachViaProcess(agentType, jarOrLibPath, options);
            }
        }
    }

    private Properties attachViaLoader(AgentType agentType, String jarOrLibPath, String options) throws AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
        // If the native library directory cannot be added to the library path, the in-process
        // attach is skipped in favour of the child process.
        if (!SystemUtil.addToLibraryPath(SystemUtil.getNativeLibDir())) {
            System.err.println("ERROR: Could not modify java library path");
            return attachViaProcess(agentType, jarOrLibPath, options);
        }
        VirtualMachine virtualMachine = VirtualMachine.attach(pid);
        return AgentLoader.loadAgent(virtualMachine, agentType, jarOrLibPath, options);
    }

    /**
     * Runs AgentLoader as the main class under the target's java binary, passing the pid, agent
     * type, path and options as arguments. On exit code 0 it reads the child's stdout as key=value
     * lines. Otherwise it throws AgentLoadException with the child's stderr as the message.
     */
    private Properties attachViaProcess(AgentType agentType, String jarOrLibPath, String options) throws IOException, AgentLoadException {
        List command = new ArrayList();
        command.add(javaHome + File.separator + "bin" + File.separator + "java");
        // On the two platforms checked here, a 64-bit target needs the launcher's 64-bit data
        // model flag.
        if ((Util.isSolaris() || Util.isHpux()) && is64Bit()) {
            command.add("-d64");
        }
        command.add("-classpath");
        command.add(System.getProperty("java.class.path"));
        command.add(AgentLoader.class.getName());
        command.add(pid);
        command.add(agentType.toString());
        command.add(jarOrLibPath);
        command.add(options);

        ProcessBuilder processBuilder = new ProcessBuilder(command);

        // put the matching binary directory on the library path of the child process

        Map environment = processBuilder.environment();
        // Every spelling of the library path variable is removed first, because environment keys
        // can differ in case. Only the single bin directory set below is then on the child's
        // library path.
        removeEnvironmentKey(environment, SystemUtil.getLibraryPathVariable());
        File binDir;
        // A 64-bit target gets the alternate bin directory, any other target the default one.
        if (is64Bit) {
            binDir = FrontendApplication.getInstance().getAltBinDir();
        } else {
            binDir = FrontendApplication.getInstance().getBinDir();
        }
        environment.put(SystemUtil.getLibraryPathVariable(), binDir.getPath());

        Process process = processBuilder.start();
        StringBuffer output = new StringBuffer();
        // Both streams are drained on their own threads so the child does not block on a full pipe
        // while waitFor runs.
        new StreamGobbler(process.getInputStream(), output, false).start();
        StringBuffer errors = new StringBuffer();
        new StreamGobbler(process.getErrorStream(), errors, false).start();

        // Starts at 1 so an interrupted wait is treated as a failure.
        int result = 1;
        try {
            result = process.waitFor();
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        if (result == 0) {
            Properties properties = new Properties();
            Scanner scanner = new Scanner(output.toString());
            scanner.useDelimiter("\n");
            while (scanner.hasNextLine()) {
                String line = scanner.nextLine();
                // The limit of 2 splits at the first '=' only, so "a=b=c" stores key "a" with
                // value "b=c".
                String[] parts = line.split("=", 2);
                properties.setProperty(parts[0], parts[1]);
            }
            return properties;
        } else {
            throw new AgentLoadException(errors.toString());
        }
    }

    /**
     * Collects the matching keys first and removes them afterwards, so the map is not changed
     * while its key set is being iterated.
     */
    private void removeEnvironmentKey(Map environment, String key) {
        List keysToRemove = new ArrayList();
        Iterator iterator = environment.keySet().iterator();
        while (iterator.hasNext()) {
            String entryKey = (String) iterator.next();
            if (entryKey.toLowerCase().equals(key.toLowerCase())) {
                keysToRemove.add(entryKey);
            }
        }
        iterator = keysToRemove.iterator();
        while (iterator.hasNext()) {
            String keyToRemove = (String) iterator.next();
            environment.remove(keyToRemove);
        }
    }

    /**
     * A null name counts as 32-bit. A name such as "... 64-Bit Server VM" counts as 64-bit because
     * it contains "64".
     */
    private boolean is64BitJvm(String vmName) {
        if (vmName == null) return false;
        return vmName.contains("64");
    }

    public String toString() {
        return getDescription();
    }

    private void printMonitors(MonitoredVm monitoredVm) throws MonitorException {
        List monitors = monitoredVm.findByPattern(".*");
        for (Iterator iterator = monitors.iterator(); iterator.hasNext(); ) {
            Monitor monitor = (Monitor) iterator.next();
            System.err.println(monitor.getName() + "=" + monitor.getValue());
        }
    }

    public void setUsePlainAttach(boolean usePlainAttach) {
        this.usePlainAttach = usePlainAttach;
    }

    /**
     * The system property zendeno.ignoreAttachFilter turns filtering off. Otherwise a process is
     * ignored when its display name ends with a filtered name (with ".exe" on Windows, so
     * "jpenable.exe") or contains a filtered class name.
     */
    public boolean shouldIgnoreProcess() {
        if (Boolean.getBoolean("zendeno.ignoreAttachFilter")) return false;
        Iterator iterator = filteredProcessNames.iterator();
        while (iterator.hasNext()) {
            String name = (String) iterator.next();
            if (Util.isWindows()) name += ".exe";
            if (getDisplayName().endsWith(name)) return true;
        }
        iterator = filteredClasses.iterator();
        while (iterator.hasNext()) {
            Class clazz = (Class) iterator.next();
            if (getDisplayName().contains(clazz.getName())) return true;
        }
        return false;
    }
}
