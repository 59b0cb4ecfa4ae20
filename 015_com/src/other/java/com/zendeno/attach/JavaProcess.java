/*
 * Describes one local JVM, found through its performance counters, and runs attach operations
 * against it. The private constructor reads the target's counters once into fields: Java home,
 * version, data model, connector address, profiler flags and display name. The XML constructor and
 * toXml carry most of those fields across a save and load. Most operations try three routes in a
 * fixed order: an in-process bridge once setInProcess(true) has been called, then the native
 * attach library when useAttachLibrary allows it, then a child JVM started by startChildProcess
 * that runs a helper class and reports back on standard output. A non-null tempDir turns off the
 * library route and changes how files are passed between processes.
 */
package com.zendeno.attach;

import com.welneria.framework.context.FrameworkContext;
import com.exe4j.runtime.util.FileUtil;
import com.install4j.runtime.launcher.util.LauncherUtil;
import com.zendeno.common.Environment;
import com.zendeno.common.PropertyStore;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.util.AgentPlatform;
import com.zendeno.attach.proxy.attach.AgentInitializationException;
import com.zendeno.attach.proxy.attach.AgentLoadException;
import com.zendeno.attach.proxy.attach.AttachNotSupportedException;
import com.zendeno.attach.proxy.attach.AttachProxyEntry;
import com.zendeno.attach.proxy.attach.VirtualMachineProxy;
import com.zendeno.attach.proxy.monitor.MonitorEntry;
import com.zendeno.attach.proxy.monitor.MonitorException;
import com.zendeno.attach.proxy.monitor.MonitoredHostFinder;
import com.zendeno.attach.proxy.monitor.MonitoredHostProxy;
import com.zendeno.attach.settings.AttachCallback;
import com.zendeno.attach.settings.AttachException;
import com.zendeno.attach.settings.AttachHelper;
import com.zendeno.attach.settings.AttachResult;
import com.zendeno.attach.settings.JfrSettings;
import com.zendeno.cli.EnableApplication;
import com.zendeno.cli.HprofApplication;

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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.n3.nanoxml.IXMLElement;
import net.n3.nanoxml.XMLElement;

/**
 * Serializable, but inProcess is transient, so a deserialized copy starts with the bridge route
 * off until setInProcess is called again.
 */
public class JavaProcess implements Serializable {
	public static final String UNKNOWN_VALUE = "<unknown>";

    private static final String DYNAMIC_AGENT_OPTION_DISABLED = "-XX:-EnableDynamicAgentLoading";
    /**
     * The order of this list sets the order in which extractDynamicAgentOptions joins the flags it
     * finds.
     */
    private static final List<String> DYNAMIC_AGENT_OPTIONS =
    		Arrays.asList(DYNAMIC_AGENT_OPTION_DISABLED, "-XX:+EnableDynamicAgentLoading");
	
	/**
	 * Read once when the class loads; when true, the constructor prints every counter of the
	 * target VM to standard error.
	 */
	private static final boolean DEBUG_JVM_STAT = Boolean.getBoolean("zendeno.debugJvmStat");

	/**
	 * Each name gets two patterns, quoted first and then unquoted, and findDisplayNameFromVmArgs
	 * returns the first match in that order.
	 */
	private static final Collection<Pattern> DISPLAY_NAME_PATTERNS =
			buildDisplayNamePatterns("zendeno.displayName", "visualvm.display.name");

    private static final String JVM_ELEMENT_NAME = "jvm";
	
	private static final String ATTR_ID = "id";
	private static final String ATTR_JAVA_HOME = "javaHome";
	private static final String ATTR_JAVA_VM_INFO = "javaVmInfo";
	private static final String ATTR_ATTACH_VM_ARGS = "attachVmArgs";
	private static final String ATTR_CONNECTOR_ADDRESS = "connectorAddress";
	private static final String ATTR_PROFILED = "profiled";
	private static final String ATTR_CONNECTED_TO_GUI = "connectedToGui";
	private static final String ATTR_OFFLINE = "offline";
    private static final String ATTR_IS_64_BIT = "is64Bit";
	private static final String ATTR_DISPLAY_NAME = "displayName";
	private static final String ATTR_NAME_WITH_PORT = "nameWithPort";
	private static final String ATTR_PROFILING_PORT = "profilingPort";
    private static final String ATTR_PROTOCOL_VERSION = "protocolVersion";
    private static final String ATTR_PERFINO = "perfino";
    private static final String ATTR_TEMP_DIR = "tempDir";

	static final String CONNECTOR_ADDRESS_PROPERTY = "sun.management.JMXConnectorServer.address";
    private static final String VM_ARGS_PROPERTY = "java.rt.vmArgs";

	public static final String HSPERFDATA_PREFIX = "hsperfdata_";
	
	/**
	 * For the name "zendeno.displayName", the argument text "-Dzendeno.displayName='My App'
	 * -Xmx1g" matches the quoted pattern with group "My App". The unquoted pattern needs a
	 * trailing space, so a bare value at the very end of the argument string is not matched.
	 */
	private static Collection<Pattern> buildDisplayNamePatterns(String... names) {
		List<Pattern> pattern = new ArrayList<Pattern>();
		for (String name : names) {
			pattern.add(Pattern.compile("-D" + name + "=[\"']([^\"']*)[\"']"));
			pattern.add(Pattern.compile("-D" + name + "=([^ ]*) "));
		}
		return Collections.unmodifiableCollection(pattern);
	}

	/**
	 * The group takes everything to the end of the argument string, because a module name may hold
	 * spaces. findDisplayNameFromVmArgs cuts this down later.
	 */
	private static final Pattern EXE4J_MODULE_PATTERN = Pattern.compile("-Dexe4j.moduleName=(.*)");
	
	/**
	 * Used by isAttachFiltered: a display name ending in one of these (with ".exe" on Windows)
	 * excludes the process.
	 */
	private static final List<String> APP_NAMES = Arrays.asList("ZendeNo.app", "zendeno", "jpenable", "jphelper", "jpdump");
	private static final List<String> ATTACH_FILTER_CLASSES = Arrays.asList("com.zendeno.frontend.FrontendApplication",
			EnableApplication.class.getName(), "com.zendeno.cli.ControllerApplication", HprofApplication.class.getName());
	
	/**
	 * Removed from the start of a display name so that only the launched program remains.
	 */
	private static final String LAUNCHER_PREFIX = "com.install4j.runtime.launcher.Launcher launch ";
	
	public static JavaProcess forDescriptor(AttachProxyEntry descriptor) throws IOException {
		return forDescriptorWithArgs(descriptor, null);
	}

	/**
	 * Both checked exceptions from the constructor are wrapped in IOException, so callers handle a
	 * single type. A null tempDirectory selects the direct routes.
	 */
	public static JavaProcess forDescriptorWithArgs(AttachProxyEntry descriptor,
			String tempDirectory) throws IOException {
		try {
			return new JavaProcess(descriptor, tempDirectory);
		} catch (MonitorException ex) {
			throw new IOException(ex);
		} catch (URISyntaxException ex) {
			throw new IOException(ex);
		}
	}

	/**
	 * When true, every route goes through InProcessBridge, whatever the library or temp-dir
	 * settings are.
	 */
	private transient boolean inProcess;
	
	// these are set by the constructors
	private String vmId;
	private String javaHome;
	private String vmInfo;
	private String attachVmArgs;
	private String connectorAddress;
	private boolean profiled;
	private boolean connectedToGui;
	private boolean offline;
    private boolean is64Bit;
    private boolean isPostJava8;
    private boolean isJava10OrLater;
    private int majorVersion;
	private String displayName;
	private String nameWithPort;
	/**
	 * -1 means no port is known. It stays -1 when the counter is missing or is not a number.
	 */
	private int profilingPort = -1;
	private String protocolVersion;
	private boolean perfino;
	/**
	 * Null means no temporary directory. When set, useAttachLibrary is false, child processes get
	 * the directory as an argument, and heap dumps and property files pass through it.
	 */
	private final String tempDir;

	private JavaProcess(AttachProxyEntry descriptor, String tempDir) throws MonitorException, URISyntaxException {
		vmId = descriptor.id();
		this.tempDir = tempDir;
		// Each later getVmProperty call looks up a counter by name in this one handle. A missing
		// counter yields null.
		MonitoredHostFinder monitoredVm = findMonitoredVm(vmId);
		if (DEBUG_JVM_STAT) {
			dumpVmSystemProperties(monitoredVm);
		}
		connectorAddress = getVmProperty(monitoredVm, CONNECTOR_ADDRESS_PROPERTY);
        javaHome = getVmProperty(monitoredVm, "java.property.java.home");
        vmInfo = getVmProperty(monitoredVm, "java.property.java.vm.info");
        // Only the dynamic-agent-loading flags are kept from the full argument string. Other
        // options are dropped.
        attachVmArgs = extractDynamicAgentOptions(getVmProperty(monitoredVm, VM_ARGS_PROPERTY));
        // A Java home that has a "jre" subdirectory is redirected into it.
        if (new File(javaHome, "jre").exists()) {
        	javaHome += File.separator + "jre";
        }
		// Boolean.parseBoolean(null) is false, so a missing counter counts as false for each of
		// these flags.
		profiled = Boolean.parseBoolean(getVmProperty(monitoredVm, "zendeno.loaded"));
		offline = Boolean.parseBoolean(getVmProperty(monitoredVm, "zendeno.offline"));
		connectedToGui = Boolean.parseBoolean(getVmProperty(monitoredVm, "zendeno.guiConnected"));
		protocolVersion = getVmProperty(monitoredVm, "zendeno.protocol");
		perfino = Boolean.parseBoolean(getVmProperty(monitoredVm, "perfino"));
		try {
            // Any parse failure is swallowed and the initial -1 is kept.
            String portText = getVmProperty(monitoredVm, "zendeno.port");
            if(portText != null) {
                profilingPort = Integer.parseInt(portText);
            }
		} catch (NumberFormatException ex) {
            // ignore
        }

        // Examples: "1.8.0_292" gives isPostJava8 false and majorVersion 8 (the "1." prefix is
        // removed, then the text is cut at the first '.'). "11.0.2" gives isPostJava8 and
        // isJava10OrLater true with major 11. "9-ea" is post-8 but not 10+, and cutting at '-'
        // gives 9. A missing version leaves all three at false/0.
        String version = getVmProperty(monitoredVm, "java.property.java.version");
        if(version != null) {
            isPostJava8 = !version.startsWith("1.");
            isJava10OrLater = isPostJava8 && !version.startsWith("9.") && !version.equals("9") && !version.startsWith("9-");
            // After the "1." prefix is removed, the text is cut first at '.' and then at '-'.
            // Whatever remains must parse as an integer, otherwise majorVersion falls back to 0.
            String numeric = version;
            if(numeric.startsWith("1.")) {
                numeric = version.substring(2);
            }
            int dotIndex = numeric.indexOf('.');
            if(dotIndex > -1) {
                numeric = numeric.substring(0, dotIndex);
            }
            dotIndex = numeric.indexOf('-');
            if(dotIndex > -1) {
                numeric = numeric.substring(0, dotIndex);
            }
            try {
                majorVersion = Integer.parseInt(numeric);
            } catch (NumberFormatException e) {
                majorVersion = 0;
            }
        }

        String vmName = getVmProperty(monitoredVm, "java.property.java.vm.name");
		// The data model is found from different counters depending on the VM name. Only the last
		// branch falls back to searching the name itself for "64".
		if(vmName != null && vmName.contains("JRockit")) {
		    String vmVersion = getVmProperty(monitoredVm, "java.property.java.vm.version");
		    is64Bit = vmVersion != null && vmVersion.contains("x86_64");
        } else if (vmName != null && vmName.startsWith("SAP")) {
		    String vmInfoText = getVmProperty(monitoredVm, "java.property.java.vm.info");
		    // In this branch a missing vm.info counter counts as 64-bit. Otherwise the info text
		    // must contain "amd64" or "x86_64".
		    is64Bit = vmInfoText == null || vmInfoText.contains("amd64") || vmInfoText.contains("x86_64");
        } else {
            is64Bit = isDataModel64(vmName);
        }

		displayName = resolveDisplayName(descriptor, monitoredVm);
		// For example, display name "run.jar" and id "1234" give "run.jar [1234]".
		nameWithPort = displayName + " [" + descriptor.id() + "]";
	}
	
	/**
	 * Restores the fields written by toXml. A missing attribute falls back to null, or to the
	 * field's initial value for booleans and the port. majorVersion, isPostJava8 and
	 * isJava10OrLater are not among the attributes, so here they keep their defaults of 0 and
	 * false.
	 */
	public JavaProcess(IXMLElement element) {
		vmId = element.getAttribute(ATTR_ID, null);
		javaHome = element.getAttribute(ATTR_JAVA_HOME, null);
		vmInfo = element.getAttribute(ATTR_JAVA_VM_INFO, null);
        attachVmArgs = element.getAttribute(ATTR_ATTACH_VM_ARGS, null);
		connectorAddress = element.getAttribute(ATTR_CONNECTOR_ADDRESS, null);
		// String.valueOf(profiled) reads the field before it is assigned, which is its default
		// false. The same pattern supplies the defaults on the following lines.
		profiled = Boolean.parseBoolean(element.getAttribute(ATTR_PROFILED, String.valueOf(profiled)));
		connectedToGui = Boolean.parseBoolean(element.getAttribute(ATTR_CONNECTED_TO_GUI, String.valueOf(connectedToGui)));
		offline = Boolean.parseBoolean(element.getAttribute(ATTR_OFFLINE, String.valueOf(offline)));
        is64Bit = Boolean.parseBoolean(element.getAttribute(ATTR_IS_64_BIT, String.valueOf(is64Bit)));
		displayName = element.getAttribute(ATTR_DISPLAY_NAME, null);
		nameWithPort = element.getAttribute(ATTR_NAME_WITH_PORT, null);
		// Integer.parseInt throws NumberFormatException if the attribute holds non-numeric text.
		// When the attribute is absent, the default -1 is used.
		profilingPort = Integer.parseInt(element.getAttribute(ATTR_PROFILING_PORT, String.valueOf(profilingPort)));
		protocolVersion = element.getAttribute(ATTR_PROTOCOL_VERSION, null);
		perfino = Boolean.parseBoolean(element.getAttribute(ATTR_PERFINO, String.valueOf(perfino)));
		tempDir = element.getAttribute(ATTR_TEMP_DIR, null);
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
	
	public boolean hasClassSharing() {
	    // True only when the recorded vm.info text contains "sharing". A null vmInfo gives false.
	    return vmInfo != null && vmInfo.contains("sharing");
	}

	public int getMajorVersion() {
        return majorVersion;
    }

    /**
     * Prefers a name taken from the VM arguments, then the trimmed descriptor name. It removes the
     * launcher prefix, shortens a path that exists locally to its file name, and falls back to
     * UNKNOWN_VALUE when nothing is left.
     */
    private String resolveDisplayName(AttachProxyEntry entry, MonitoredHostFinder monitoredVm) throws MonitorException {
		String name = findDisplayNameFromVmArgs(monitoredVm);
		if(name == null || name.length() <= 0) {
            name = entry.displayName().trim();
        }
		if(name.length() == 0) {
			name = UNKNOWN_VALUE;
		}
		// strip off launcher prefix for install4j products
		if(name.startsWith(LAUNCHER_PREFIX)) {
			name = name.substring(LAUNCHER_PREFIX.length());
		}
		// strip path and use only the file name
		File file = new File(name);
		// Only paths that exist on this machine are shortened, so "/opt/app/run.jar" becomes
		// "run.jar" only if that file is present. Otherwise the full text is kept.
		if(file.exists()) {
			name = file.getName();
		}
		// Needed again because removing the launcher prefix can leave an empty string, for example
		// when the name was exactly the prefix.
		if(name.length() == 0) {
			return UNKNOWN_VALUE;
		}
		return name;
	}

	/**
	 * Tries the display-name patterns in list order, then the module-name argument. Returns null
	 * when the argument counter is missing or nothing usable is found.
	 */
	private String findDisplayNameFromVmArgs(MonitoredHostFinder monitoredVm) throws MonitorException {
		String vmArgs = getVmProperty(monitoredVm, VM_ARGS_PROPERTY);
		if (vmArgs != null) {
			for (Pattern pattern : DISPLAY_NAME_PATTERNS) {
				Matcher matcher = pattern.matcher(vmArgs);
				if (matcher.find()) {
					return matcher.group(1);
				}
			}
			
    		// module names may contain spaces, so try ever shorter prefixes that name an existing file
			Matcher matcher = EXE4J_MODULE_PATTERN.matcher(vmArgs);
			if (matcher.find()) {
				String string = matcher.group(1);
				int pos = string.length();
				// Example: a group of "/opt/my app/run -x" tries the full text, then "/opt/my
				// app/run", then "/opt/my". It stops at the first one that exists as a file, and
				// gives up when no space is left before the current cut.
				do {
					String sub = string.substring(0, pos);
					if (new File(sub).exists()) {
						return sub;
					}
					pos = string.lastIndexOf(' ', pos - 1);
				} while(pos > -1);
			}
		}
		
		return null;
	}

	/**
	 * Does nothing if an address is already known. Otherwise it loads the management agent jar
	 * from the target's Java home when that jar exists, or else queries the address by another
	 * route and throws if none is returned.
	 */
	public void resolveConnectorAddress() throws AttachNotSupportedException, AgentInitializationException,
			AgentLoadException, IOException, URISyntaxException, MonitorException {
		if (connectorAddress == null) {
            String agentJar = javaHome + File.separator + "lib" + File.separator + "management-agent.jar";
            if(new File(agentJar).exists()) {
                // The agent runs as a Java agent with the jmxremote argument, and the address is
                // read from the properties it returns.
                Properties props = runAgentCommand(AgentType.JAVA, agentJar, "com.sun.management.jmxremote");
                connectorAddress = props.getProperty("com.sun.management.jmxremote.localConnectorAddress");
            } else {
                connectorAddress = fetchConnectorAddress();
                if(connectorAddress == null) {
                    throw new AttachNotSupportedException("VM properties do not contain " + CONNECTOR_ADDRESS_PROPERTY);
                }
            }
		}
	}

	public void loadAgent(int port) throws AgentInitializationException, IOException, AgentLoadException,
			AttachNotSupportedException {
		loadAgent(port, "");
	}

	/**
	 * Picks the native library directory that matches the target's data model, because the library
	 * must match the target VM's bitness, and loads the library as a native agent with arguments
	 * from buildNativeArgs.
	 */
	public void loadAgent(int port, String options) throws AgentInitializationException, IOException, AgentLoadException,
			AttachNotSupportedException {
		File directory = AttachDirectories.getLibraryDirectory(is64Bit);
		String jprofilerti = PropertyStore.getInstance().getLibraryFileName("jprofilerti");
		File attachLibrary = new File(directory, jprofilerti);
        String nativeArgs = buildNativeArgs(attachLibrary, port, options);
        runAgentCommand(AgentType.NATIVE, attachLibrary.getPath(), nativeArgs);
	}

    /**
     * For example, port 5000 and options "a=1" give "port=5000,loc=<library path>,a=1". An empty
     * options string adds no trailing comma.
     */
    private String buildNativeArgs(File attachLibrary, int port, String options) {
        StringBuilder sb = new StringBuilder();
        sb.append("port=");
        sb.append(port);
        sb.append(",loc=");
        if(Environment.CURRENT.isWindows()) {
            // On Windows a short path is passed, and any failure, including a Throwable from the
            // helper, falls back to the ordinary path.
            try {
                sb.append(Win32Helper.toShortPath(attachLibrary.getPath()));
            } catch (Throwable ex) {
                sb.append(attachLibrary.getPath());
            }
        } else {
            sb.append(attachLibrary.getPath());
        }
        if(options.length() > 0) {
            sb.append(',');
            sb.append(options);
        }
        return sb.toString();
    }

    /**
     * Unlike the other operations, the library route here also requires AttachDirectories to judge
     * the library usable in the current framework context. Otherwise the agent is loaded from a
     * child JVM.
     */
    public Properties runAgentCommand(AgentType agentType, String path, String options) throws AgentInitializationException, IOException, AgentLoadException, AttachNotSupportedException {
		Properties result;
	
		if (inProcess) {
			result = InProcessBridge.runAgentCommand(this, agentType, path, options);
		} else if (useAttachLibrary() && AttachDirectories.isAttachLibraryUsable(FrameworkContext.current())) {
			VirtualMachineProxy vm = VirtualMachineProxy.Provider.getStatic().attach(vmId);
			result = AgentLauncher.loadAgent(vm, agentType, path, options, isJava10OrLater, tempDir);
		} else {
			result = runAgentInChild(agentType, path, options);
		}

		return result;
	}

    /**
     * The child reads its arguments by position after the VM id: agent type, path, options, the
     * Java-10-or-later flag, and the temp dir only if one is set.
     */
    private Properties runAgentInChild(AgentType type, String path, String options) throws IOException,
            AgentLoadException, AttachNotSupportedException {
        List<String> arguments = new ArrayList<String>();
        arguments.add(type.toString());
        arguments.add(path);
        arguments.add(options);
        arguments.add(String.valueOf(isJava10OrLater));
        if(tempDir != null) {
        	arguments.add(tempDir);
        }
		ProcessLauncher.ProcessResult executionResult = startChildProcess(AgentLauncher.class, arguments);
        if (executionResult.getExitCode() == 0) {
            Properties props = new Properties();
            // Each output line is split at its first '=', so "a=b=c" stores key "a" with value
            // "b=c". Lines with no '=' are echoed to this process's standard output instead of
            // being stored.
            Scanner scanner = new Scanner(executionResult.getOutput());
            scanner.useDelimiter("\n");
            while(scanner.hasNextLine()) {
                String line = scanner.nextLine();
                String[] keyValue = line.split("=", 2);
                if(keyValue.length < 2) {
                    System.out.println(line);
                } else {
					props.setProperty(keyValue[0], keyValue[1]);
				}
            }
            return props;
        } else {
            // A non-zero exit turns the child's error output into the exception message.
            throw new AgentLoadException(trimTrailingNewline(executionResult.getErrorOutput()));
        }
    }

    private ProcessLauncher.ProcessResult startChildProcess(Class<?> clazz, List<String> arguments) throws IOException,
			AttachNotSupportedException {

		List<String> javaArguments = new ArrayList<String>();
		String java;
		boolean separateTI;
		boolean is64Bit;
		// When the data models match, the child runs on this JVM. Otherwise it runs on the
		// target's own Java home, so its bitness matches the target, and the Java version checks
		// and data model are taken from the target.
		if (isArchMatching()) {
			java = System.getProperty("java.home");
			separateTI = AgentPlatform.isJava9OrLater();
			is64Bit = System.getProperty("sun.arch.data.model", "64").equals("64");
		} else {
			java = javaHome;
			separateTI = getMajorVersion() >= 9;
			is64Bit = is64Bit();
		}
		javaArguments.add(java + File.separator + "bin" + File.separator + "java");

        // -d64/-d32 are disallowed in later JVMs
		if ((!separateTI && is64Bit && (Environment.CURRENT.needsDataModelFlag() || Environment.CURRENT.allowsDataModelFlag()))) {
			javaArguments.add("-d64");
		}
		if(AgentLauncher.EXTERNAL_ATTACH_DEBUG) {
			// Forward -Djprofiler.externalAttachDebug=true to the child process
			javaArguments.add("-Djprofiler.externalAttachDebug=true");
		}
        String baseDir = System.getProperty("zendeno.baseDir");
        if(baseDir != null) {
            javaArguments.add("-Djprofiler.baseDir=" + baseDir);
        }
        
        // From Java 9 on, the base options file is passed as an @argument file. If it is missing,
        // only a warning is printed and the child starts without it.
        if (separateTI) {
        	File variablesFile = new File(AttachDirectories.getBaseDirectory(), "options/base.options");
			if (!variablesFile.isFile()) {
				System.err.println("arguments file " + variablesFile + " does not exist");
			} else {
				javaArguments.add("@" + variablesFile.getAbsolutePath());
			}
		}

		javaArguments.add("-Xmx32m");

		javaArguments.add("-classpath");
		javaArguments.add(System.getProperty("java.class.path"));
		javaArguments.add(clazz.getName());
        javaArguments.add(vmId);
		javaArguments.addAll(arguments);

		// This uses the target's data model from the field, not the local is64Bit chosen above, so
		// the native library always matches the target.
		String libraryPath = this.is64Bit ? AttachDirectories.getLibraryDirectory(true).getPath() : AttachDirectories.getLibraryDirectory(false).getPath();
		if (AgentEnvironment.isMacOS()) {
			libraryPath += ":/System/Library/Frameworks/ImageIO.framework/Versions/A/Resources:" +
					new File(java, "lib").getAbsolutePath() + ":" +
					new File(java, "lib/server").getAbsolutePath();
		}
		
        // With a temp dir the launch goes through launchForVm with the VM id. Otherwise it is a
        // plain launch.
        ProcessLauncher.ProcessResult result = hasTempDir() ? ProcessLauncher.launchForVm(vmId, javaArguments, libraryPath)
        		: ProcessLauncher.launch(javaArguments, libraryPath);
		
		return result;
	}
	
	/**
	 * Versions below 8 are never supported and 11 or later always are. For 8 to 10 the target is
	 * asked through the "unlock" command on the active route.
	 */
	public boolean isHprofSupported() throws IOException, AttachNotSupportedException {
		if (majorVersion < 8) {
			return false;
		}
		if (majorVersion >= 11) {
			return true;
		}
		if (inProcess) {
			return InProcessBridge.isHprofSupported(this);
		} else if (useAttachLibrary()) {
			VirtualMachineProxy vm = VirtualMachineProxy.Provider.getStatic().attach(vmId);
			return AttachHelper.unlock(vm, tempDir);
		} else {
			return Boolean.parseBoolean(executeCommand("unlock"));
		}
	}
	
	/**
	 * Waits until the attach operation described by the given result has completed.
	 */
	public void waitForAttach(final AttachResult result, AttachCallback callback) throws IOException, AttachNotSupportedException,
			AttachException {
		result.waitFor(new AttachResult.CompletionCheck() {
			@Override
			public boolean isComplete() {
				return isDone(result);
			}
		}, callback);
	}

    /**
     * Any Throwable, including a failed attach, counts as done, so a waitForAttach loop ends
     * instead of polling forever.
     */
    public boolean isDone(AttachResult attachResult) {
    	try {
	    	if (inProcess) {
	    		return InProcessBridge.isDone(this, attachResult.getHandle());
	    	} else if (useAttachLibrary()) {
	    		VirtualMachineProxy vm = VirtualMachineProxy.Provider.getStatic().attach(vmId);
	    		return AttachHelper.isDone(vm, tempDir, majorVersion, attachResult.getHandle());
			} else {
				return Boolean.parseBoolean(executeCommand("done", String.valueOf(majorVersion), String.valueOf(attachResult.getHandle())));
			}
    	} catch (Throwable t) {
    		return true;
    	}
    }

    /**
     * Returns null when the start reports error number 0. Otherwise it returns an AttachResult
     * that carries the error number and protocol version, for later waiting with waitForAttach.
     */
    public AttachResult startAttach(String attachId, int protocolVersion, JfrSettings jfrSettings)
            throws IOException, AttachNotSupportedException, AttachFailedException {
    	int errNo;
    	if (inProcess) {
    		errNo = InProcessBridge.startAttach(this, attachId, protocolVersion, jfrSettings);
    	} else {
    		File propertyFile = jfrSettings.createPropertyFile(majorVersion);
    		// With a temp dir the property file must be world-readable. If that fails, the file is
    		// deleted and the start goes ahead without it.
    		if (propertyFile != null && hasTempDir() && !LauncherUtil.setWorldReadable(propertyFile)) {
        		System.err.println("could not make " + propertyFile + " readable.");
				propertyFile.delete();
				propertyFile = null;
			}
    		
            List<String> arguments = new ArrayList<String>();
			arguments.add(jfrSettings.getConfiguration().getName());
			if (propertyFile != null) {
	            arguments.add(propertyFile.getAbsolutePath());
			}
            
            try {
				if (useAttachLibrary()) {
					VirtualMachineProxy vm = VirtualMachineProxy.Provider.getStatic().attach(vmId);
					errNo = AttachHelper.start(vm, tempDir, attachId, protocolVersion, arguments);
				} else {
					errNo = startRemote(attachId, protocolVersion, arguments);
				}
            } finally {
                // The property file is removed whether the start succeeds or throws. If deleting
                // fails while the file still exists, it is scheduled for deletion at exit.
                if (propertyFile != null && !propertyFile.delete() && propertyFile.isFile()) {
                	propertyFile.deleteOnExit();
                }
            }    		
    	}
    	
    	if (errNo == 0) {
    		return null;
    	} else {
    		return new AttachResult(errNo, protocolVersion);
    	}
    }
	
	/**
	 * A missing or non-numeric result maps to 0, which is success. A result of -1 throws
	 * AttachFailedException, and any other number is returned as the error number.
	 */
	private int startRemote(String attachId, int protocolVersion, List<String> arguments) throws IOException,
			AttachNotSupportedException, AttachFailedException {
		
        List<String> command = new ArrayList<String>();
		command.add(attachId);
        command.add(String.valueOf(protocolVersion));
        command.addAll(arguments);
        String result = executeCommand("start", command.toArray(new String[0]));
        if (result != null) {
			try {
				int value = Integer.parseInt(result);
				if (value == -1) {
					throw new AttachFailedException();
				}
				return value;
			} catch (NumberFormatException ex) {
				ex.printStackTrace();
			}
		}
        return 0;
	}
	
	/**
	 * The helper's first argument is always the temp dir or the literal text "null", so the
	 * command name stays in the second position.
	 */
	private String executeCommand(String command, String... params) throws IOException,
			AttachNotSupportedException {
        List<String> commandArgs = new ArrayList<String>();
        if (tempDir != null) {
        	commandArgs.add(tempDir);
        } else {
            commandArgs.add("null");
        }
        commandArgs.add(command);
        commandArgs.addAll(Arrays.asList(params));
        ProcessLauncher.ProcessResult result = startChildProcess(AttachHelper.class, commandArgs);
        if (result.getExitCode() != 0) {
            throw new AttachNotSupportedException(trimTrailingNewline(result.getErrorOutput()));
        }
        // the child reports its result on a line starting with the marker
        String output = result.getOutput();
        // For output "log\nJFR RESULT: 3\r\n", the value runs from after the marker up to the
        // earlier of '\n' and '\r', giving "3". Output without the marker gives null.
        int pos = output.indexOf("JFR RESULT: ");
        if (pos > -1) {
			int start = pos + "JFR RESULT: ".length();
			int end;
			end = output.indexOf('\n', pos);
			int carriageReturn = output.indexOf('\r', pos);
			if (carriageReturn > -1 && carriageReturn < end) {
				end = carriageReturn;
			}
			if (end == -1) {
				end = output.length();
			}
			return output.substring(start, end).trim();
		} else {
			return null;
		}
	}

	public void dumpHeap(String fileName, boolean forceGC) throws IOException, AttachNotSupportedException {
		if (inProcess) {
			InProcessBridge.dumpHeap(this, fileName, forceGC);
		} else if (useAttachLibrary()) {
			VirtualMachineProxy vm = VirtualMachineProxy.Provider.getStatic().attach(vmId);
			HeapDumper.dumpHeap(vm, fileName, forceGC, tempDir);
		} else {
			writeHeapDump(fileName, forceGC);
		}
	}
	
	/**
	 * The native library is used only when it is loaded, no temp dir is set, the data models
	 * match, and the target is Java 8 or older.
	 */
	private boolean useAttachLibrary() {
		return VirtualMachineProxy.Provider.ATTACH_LIBRARY_LOADED && !hasTempDir() && isArchMatching() && !isPostJava8;
	}

	public String fetchConnectorAddress() throws IOException, AttachNotSupportedException, MonitorException {
		if(inProcess) {
			return InProcessBridge.fetchConnectorAddress(this);
		} else if(useAttachLibrary()) {
        	return ConnectorQuery.query(vmId, tempDir);
        } else {
        	return queryConnectorAddress();
        }
	}

	/**
	 * The child prints the address on its first line, and the literal "null" there means the
	 * target has no address.
	 */
	private String queryConnectorAddress() throws IOException, AttachNotSupportedException {
        List<String> arguments = new ArrayList<String>();
		if (tempDir != null) {
			arguments.add(tempDir);
		}

        ProcessLauncher.ProcessResult result = startChildProcess(ConnectorQuery.class, arguments);
        if (result.getExitCode() != 0) {
            throw new AttachNotSupportedException(trimTrailingNewline(result.getErrorOutput()));
        } else {
            String[] lines = result.getOutput().split("\\r?\\n");
			if (lines.length == 0 || "null".equals(lines[0])) {
				return null;
			} else {
                return lines[0];
            }
        }
    }

	/**
	 * With a temp dir the dump is written into that directory first and copied to fileName
	 * afterwards. Otherwise the child writes straight to fileName.
	 */
	private void writeHeapDump(String fileName, boolean forceGC) throws IOException, AttachNotSupportedException {
		String dumpPath = fileName;
		if (hasTempDir()) {
			// The temp file is created and then deleted only to get a unique name. The child
			// creates the dump at that path.
			File tmpFile = File.createTempFile("jphra", ".hprof", new File(tempDir));
			dumpPath = tmpFile.getAbsolutePath();
			tmpFile.delete();
		}
		
		List<String> commandArgs = new ArrayList<String>();
		commandArgs.add(dumpPath);
        commandArgs.add(Boolean.toString(forceGC));
		if (tempDir != null) {
			commandArgs.add(tempDir);
		}
        ProcessLauncher.ProcessResult result = startChildProcess(HeapDumper.class, commandArgs);
		// The child's output is forwarded before the exit code is checked, so it is shown even
		// when the dump fails.
		System.out.print(result.getOutput());
		if (result.getExitCode() != 0) {
			throw new AttachNotSupportedException(trimTrailingNewline(result.getErrorOutput()));
        }
		
		if (hasTempDir()) {
			File tmpFile = new File(dumpPath);
			// Copying back is skipped if the child produced no file at the temp path.
			if (tmpFile.isFile()) {
				FileUtil.copyFile(tmpFile, new File(fileName));
				tmpFile.delete();
			}
		}
	}

    private boolean hasTempDir() {
        return this.tempDir != null;
    }

    /**
     * A null VM name counts as 32-bit. Otherwise any "64" in the name counts as 64-bit.
     */
    private boolean isDataModel64(String vmName) {
		if(vmName == null) {
            return false;
        }

		return vmName.contains("64");
    }
	
	@Override
	public String toString() {
		return getNameWithPort();
	}

	public void setInProcess(boolean inProcess) {
		this.inProcess = inProcess;
	}
	
	/**
	 * Compares the target's data model with this JVM's, using the same name test as isDataModel64.
	 */
	protected boolean isArchMatching() {
		return is64Bit == isDataModel64(System.getProperty("java.vm.name"));
	}

	public boolean isAttachFilteredOnPlatform() {
		return isAttachFiltered(Environment.CURRENT.isWindows());
	}

	/**
	 * A process is filtered when its display name ends with one of the application names (with
	 * ".exe" on Windows) or contains one of the listed class names. The
	 * zendeno.ignoreAttachFilter system property turns filtering off.
	 */
	public boolean isAttachFiltered(boolean windows) {
		if (Boolean.getBoolean("zendeno.ignoreAttachFilter")) {
			return false;
		}
		
		for (String applicationName : APP_NAMES) {
			if (windows) {
				// Only the loop variable changes, so on Windows "jpenable" is compared as
				// "jpenable.exe" while the list stays the same.
				applicationName += ".exe";
			}
			if (getDisplayName().endsWith(applicationName)) {
				return true;
			}
		}
		
		for (String applicationClass : ATTACH_FILTER_CLASSES) {
			if (getDisplayName().contains(applicationClass)) {
				return true;
			}
		}
		
		return false;
	}

	/**
	 * The boolean flags and the port are always written. String fields are written only when
	 * non-null, which matches the null defaults read by the XML constructor.
	 */
	public XMLElement toXml() {
		XMLElement element = new XMLElement(JVM_ELEMENT_NAME);
		setAttributeIfNotNull(element, ATTR_ID, vmId);
		setAttributeIfNotNull(element, ATTR_JAVA_HOME, javaHome);
		setAttributeIfNotNull(element, ATTR_JAVA_VM_INFO, vmInfo);
        setAttributeIfNotNull(element, ATTR_ATTACH_VM_ARGS, attachVmArgs);
		setAttributeIfNotNull(element, ATTR_CONNECTOR_ADDRESS, connectorAddress);
		element.setAttribute(ATTR_PROFILED, String.valueOf(profiled));
		element.setAttribute(ATTR_CONNECTED_TO_GUI, String.valueOf(connectedToGui));
		element.setAttribute(ATTR_OFFLINE, String.valueOf(offline));
        element.setAttribute(ATTR_IS_64_BIT, String.valueOf(is64Bit));
		setAttributeIfNotNull(element, ATTR_DISPLAY_NAME, displayName);
		setAttributeIfNotNull(element, ATTR_NAME_WITH_PORT, nameWithPort);
		element.setAttribute(ATTR_PROFILING_PORT, String.valueOf(profilingPort));
		setAttributeIfNotNull(element, ATTR_PROTOCOL_VERSION, protocolVersion);
		element.setAttribute(ATTR_PERFINO, String.valueOf(perfino));
		setAttributeIfNotNull(element, ATTR_TEMP_DIR, tempDir);
		return element;
	}

	public List<String> getDynamicAgentOptions() {
		// Only the disabling flag is reported. An enabling flag, or none at all, gives an empty
		// list.
		if (attachVmArgs != null && attachVmArgs.contains(DYNAMIC_AGENT_OPTION_DISABLED)) {
			return Collections.singletonList(DYNAMIC_AGENT_OPTION_DISABLED);
		} else {
			return Collections.emptyList();
		}
	}

    /**
     * "-Xmx1g -XX:+EnableDynamicAgentLoading" gives "-XX:+EnableDynamicAgentLoading". When both
     * flags are present, they are joined in list order with one space. When neither is present, or
     * the input is null, the result is null.
     */
    private static String extractDynamicAgentOptions(String vmArgs) {
    	if (vmArgs != null) {
        	StringBuilder builder = new StringBuilder();
        	for (String option : DYNAMIC_AGENT_OPTIONS) {
				if (vmArgs.contains(option)) {
					if (builder.length() > 0) {
						builder.append(" ");
					}
					builder.append(option);
				}
			}
        	if (builder.length() > 0) {
				return builder.toString();
			}
    	}
    	return null;
    }

    private static void setAttributeIfNotNull(XMLElement element, String attribute, String value) {
		if (value != null) {
			element.setAttribute(attribute, value);
		}
	}

	/**
	 * The VM id is turned into an identifier of the form "//<id>" on the host returned for a null
	 * host name.
	 */
	static MonitoredHostFinder findMonitoredVm(String vmId) throws URISyntaxException, MonitorException {
		return MonitoredHostProxy.Loader.getStatic().getMonitoredHost(null)
				.getMonitoredVm(MonitoredHostProxy.Loader.newVmIdentifier("//" + vmId));
	}

	private static void dumpVmSystemProperties(MonitoredHostFinder monitoredVm) throws MonitorException {
		for (MonitorEntry entry : monitoredVm.findByPattern(".*")) {
			System.err.println(entry.getName() + "=" + entry.getValue());
		}
	}

	/**
	 * Returns the counter's value as a string, or null when no counter has that name.
	 */
	static String getVmProperty(MonitoredHostFinder monitoredVm, String name) throws MonitorException {
		MonitorEntry entry = monitoredVm.findByName(name);
		if (entry != null) {
			return entry.getValue().toString();
		}
		return null;
	}

	/**
	 * Removes surrounding whitespace from child error output before it becomes an exception
	 * message. Null is returned unchanged.
	 */
	private static String trimTrailingNewline(String string) {
		if (string != null) {
			string = string.trim();
			if (string.endsWith("\n")) {
				string = string.substring(0, string.length() - 1);
			}
			if (string.endsWith("\r")) {
				string = string.substring(0, string.length() - 1);
			}
		}
		return string;
	}
}
