/*
 * Turns a stored session configuration into a running JVM process with the profiling agent
 * attached. It resolves the configured JRE into registry entries for vendor version, JVM mode and
 * interface, builds the command line and the environment from them, and passes both to
 * ProcessLauncher. The command line order is: executable, agent options from the registry, user VM
 * arguments, extra JRE arguments, class path, then the main class or jar with its arguments.
 * WebStart sessions pass only the JNLP URL on the command line and carry the options in
 * JAVAWS_VM_ARGS. The static builders can be used without an instance; launch uses the owner
 * window, when set, for starting and for its error dialog.
 */
package com.zendeno.frontend;

import com.welneria.framework.io.FileUtils;
import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ProgressDialog2;
import com.welneria.framework.util.ArgumentSplitter;
import com.welneria.framework.util.PathResolver;
import com.install4j.api.Util;
import com.install4j.runtime.installer.helper.content.TextRequestHandler;
import com.zendeno.attach.AgentJar;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.ClassPathProvider;
import com.zendeno.config.SessionConfig;
import com.zendeno.config.session.SessionType;
import com.zendeno.backend.jvm.Jre;
import com.zendeno.jvm.InterfaceDefinition;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.jvm.VendorDefinition;
import com.zendeno.jvm.VendorRegistry;
import com.zendeno.frontend.launch.ProcessLauncher;
import com.zendeno.frontend.settings.FrontendException;
import com.zendeno.platform.HostPlatform;
import com.zendeno.platform.PlatformDetector;

import java.io.File;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;
import org.xml.sax.InputSource;

public class SessionUtils {
    /**
     * Both this variable and the next one are dropped from the child environment in
     * buildEnvironment.
     */
    private static final String JAVA_OPTIONS_VAR = "_JAVA_OPTIONS"; // Java launcher options variable
    private static final String WEBSTART_VM_ARGS_VAR = "JAVAWS_VM_ARGS"; // JavaWebstart options variable

    /**
     * Captures a -Djava.library.path value up to the first space or quote, e.g.
     * "-Djava.library.path=/opt/lib -Xmx1g" gives /opt/lib.
     */
    private static final Pattern LIBRARY_PATH_PATTERN = Pattern.compile("-Djava.library.path=([^ \"]*)");
    private static final String INSECURE_LAUNCHER_KEY = "deployment.security.use.insecure.launcher";

    private MainWindow owner;

    public SessionUtils(MainWindow owner) {
        this.owner = owner;
    }

    /**
     * Returns the started process, or null when the launcher returns none or the JVM setup fails.
     * In the failure case an error dialog is shown.
     */
    public Process launch(int port, SessionConfig config) {
        try {
            // brief delay before starting the process
            Thread.sleep(200);
        } catch (InterruptedException e) {
            // ignored
        }

        try {
            Jre jre = getJvmConfig(config);
            StartCommandOptions options = new StartCommandOptions(jre);
            String[] vmArgs = buildVmArgs(port, config, options);
            String[] env = buildEnvironment(port, config, options);
            File libWorkingDir;
            // A working directory is passed only for APPLICATION sessions that do not use the
            // startup working directory. In every other case it is null.
            if (config.getConnectionType() != SessionType.APPLICATION || config.isStartupWorkingDirectory())
                libWorkingDir = null;
            else
                libWorkingDir = new File(PathResolver.resolve(config.getWorkingDirectory()));

            //WebStart only: set the insecure launcher property
            if (config.getConnectionType() == SessionType.WEBSTART)
                setInsecureLauncher(true);
            
            Process process;
            // With an owner window the process is started through startForWindow. Otherwise the
            // plain start is used.
            if (owner != null) {
                process = ProcessLauncher.startForWindow(vmArgs, env, libWorkingDir, owner);
            } else {
                process = ProcessLauncher.start(libWorkingDir, vmArgs, env, null);
            }
            if (process == null)
                return null;
            return process;
        } catch (FrontendException e) {
            // Only FrontendException is caught here, and its message fills the Reason line of the
            // dialog.
            DialogUtil.showMessage(owner != null ? owner.getWindow() : null, FrontendMessages.getMessage("profiling.session.could.not.be.started.alert"), FrontendMessages.buildText("profiling.session.could.not.be.started.message", "The program could not be started because its associated JVM \n" +
                    "is not configured correctly.\n" +
                    "Reason: {0,comment:error message}").format(e.getMessage()), 0);
            return null;
        }
    }

    /**
     * Edits the per-user deployment.properties file as plain text. An existing key has its value
     * switched by string replacement, which matches only the exact key=true or key=false text
     * without spaces. A missing key is appended only when enabling: with no key present, true adds
     * a line ending in =true, while false leaves the file unchanged. A missing file is reported on
     * stderr, and any other error is printed and swallowed.
     */
    public static void setInsecureLauncher(boolean insecureLauncher) {
        try {
            File deploymentPropertiesFile = getDeploymentFile();
            if (!deploymentPropertiesFile.exists()) {
                System.err.println("File " + deploymentPropertiesFile + " does not exist");
                return;
            }

            String deploymentPropertiesContent = FileUtils.readText(deploymentPropertiesFile);
            if (deploymentPropertiesContent.contains(INSECURE_LAUNCHER_KEY)) {
                if (insecureLauncher)
                    deploymentPropertiesContent = deploymentPropertiesContent.replace(INSECURE_LAUNCHER_KEY + "=false", INSECURE_LAUNCHER_KEY + "=true");
                else
                    deploymentPropertiesContent = deploymentPropertiesContent.replace(INSECURE_LAUNCHER_KEY + "=true", INSECURE_LAUNCHER_KEY + "=false");
            } else if (insecureLauncher) {
                deploymentPropertiesContent += System.lineSeparator() + INSECURE_LAUNCHER_KEY + "=true";
            }

            FileUtils.writeText(deploymentPropertiesFile, deploymentPropertiesContent);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Per-platform location of the user's deployment properties: under LocalLow next to APPDATA on
     * Windows, under Library/Application Support in the home folder on macOS, and
     * ~/.java/deployment elsewhere.
     */
    private static File getDeploymentFile() {
        if (Util.isWindows())
            return new File(System.getenv("APPDATA"),"..\\LocalLow\\Sun\\Java\\Deployment\\deployment.properties");
        else if (Util.isMacOS())
            return new File(System.getProperty("user.home"), "Library/Application Support/Oracle/Java/Deployment/deployment.properties");
        else
            return new File(System.getProperty("user.home"), ".java/deployment/deployment.properties");
    }

    public static Jre getJvmConfig(SessionConfig config) throws FrontendException {
        // A session refers to its JRE by id. A null lookup means the referenced configuration no
        // longer exists.
        Jre jre = ConfigManager.getInstance().getJreConfigs().findJre(config.getJreId());
        if (jre == null)
            throw new FrontendException("JVM configuration has been deleted.");
        return jre;
    }

    public static String[] getVmArgs(int port, SessionConfig config, Jre jre) throws FrontendException {
        StartCommandOptions options = new StartCommandOptions(jre);
        return buildVmArgs(port, config, options);
    }

    public static String[] buildVmArgs(int port, SessionConfig config, StartCommandOptions options) throws FrontendException {
		List<String> command = new ArrayList<String>();
		Jre jre = options.getConfig();
		command.add(buildJavaExecutable(jre, config));
		
		if (config.getConnectionType() != SessionType.WEBSTART) {
	        // Agent and user VM options go before -classpath and the main class, because the java
	        // launcher passes anything after the main class to the application instead of the JVM.
	        command.addAll(collectJvmOptions(port, config, options, new ModeDefinition.RawParameter(config.getProfilingSettings())));

            // Extra JRE arguments are added only when the JRE supports them and the string is
            // non-empty.
            if (jre.supportsExtraArgs() && !config.getAdditionalJreArgs().isEmpty())
                command.addAll(splitArgs(config.getAdditionalJreArgs()));

            String classPath = buildClassPath(config);
		    if (classPath.length() > 0) {
	            // A specific boot-class-path system property set to true anywhere in the VM
	            // arguments switches from -classpath to -Xbootclasspath/a:.
	            if (config.getVmArguments().contains("-Djprofiler.useBootClassPath=true"))
	                command.add("-Xbootclasspath/a:" + classPath);
	            else {
	                command.add("-classpath");
	                command.add(classPath);
	            }
		    }
	
		    command.addAll(buildAppArgs(config));
		} else {
		    // JavaWebstart
			command.add(config.getJnlpUrl());
		}
		
		return command.toArray(new String[0]);
	}
    
    /**
     * Builds a prefix for the library path variable. It starts with any -Djava.library.path value
     * from the VM arguments, with ':' and ';' turned into the platform separator. Each configured
     * library path, resolved through AgentJar, follows, each with a trailing separator. For
     * example, on Linux with -Djava.library.path=/a;/b and one library lib1, the result is /a:/b:
     * then the resolved lib1 path and ':'. The method throws when the JRE has no agent library
     * directory.
     */
    public static String buildLibraryPath(SessionConfig config, StartCommandOptions options) throws FrontendException {
        Jre jre = options.getConfig();
        if (FrontendApplication.getInstance().getAgentLibraryDir(jre) == null)
            throw new FrontendException("This platform is not supported.");

        StringBuilder sb = new StringBuilder();
        Matcher m = LIBRARY_PATH_PATTERN.matcher(config.getVmArguments());
        if (m.find()) {
            String libPath = m.group(1);
            libPath = libPath.replace(':', File.pathSeparatorChar);
            libPath = libPath.replace(';', File.pathSeparatorChar);
            sb.append(libPath);
            // The trailing separator lets the next part be appended without a check, and lets
            // callers put an existing value straight after the prefix.
            if (!libPath.endsWith(File.pathSeparator))
                sb.append(File.pathSeparatorChar);
        }
        for (String lib : config.getLibraryPaths()) {
            sb.append(AgentJar.resolveFile(lib).getPath());
            sb.append(File.pathSeparatorChar);
        }
        return sb.toString();
    }
    
    /**
     * Copies the current process environment into KEY=value strings. The prefix from
     * buildLibraryPath is placed in front of the platform's library path variable, and the two
     * options variables are left out.
     */
    public String[] buildEnvironment(int port, SessionConfig config, StartCommandOptions options) throws FrontendException {
        Map<String, String> env = System.getenv();
        List<String> envList = new ArrayList<>(env.size());
        String libraryPathEnvVariable = null;
        for (Map.Entry<String, String> entry: env.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The name is matched ignoring case, and the key keeps its original spelling. For
            // example, with prefix /agent/lib: and an existing value /usr/lib, the variable
            // becomes /agent/lib:/usr/lib.
            if (PlatformDetector.getLibPathEnvVar().equalsIgnoreCase(key)) {
                value = buildLibraryPath(config, options) + value;
                // This value only records whether the variable was present; the check below uses
                // it.
                libraryPathEnvVariable = key + '=' + value;
            } else if (JAVA_OPTIONS_VAR.equals(key) || WEBSTART_VM_ARGS_VAR.equals(key)) {
                // filter those out
                continue;
            }
            envList.add(key + '=' + value);
        }

        // When the variable is absent, it is added with this JVM's java.library.path property
        // after the prefix.
        if (libraryPathEnvVariable == null)
            envList.add(PlatformDetector.getLibPathEnvVar() + '=' + buildLibraryPath(config, options) + System.getProperty("java.library.path"));
        
        // The WebStart command line carries only the URL, so the agent and VM options, plus those
        // read from the JNLP file, go into JAVAWS_VM_ARGS as one joined string.
        if (config.getConnectionType() == SessionType.WEBSTART) {
            List<String> command = collectJvmOptions(port, config, options, new ModeDefinition.RawParameter(config.getProfilingSettings()));
            addWebStartArgs(command, config);
            String commandString = ArgumentSplitter.join(command);
            envList.add(WEBSTART_VM_ARGS_VAR + "=" + commandString);
        }
        return envList.toArray(new String[0]);
    }
    
    /**
     * Appends to the option list the heap sizes, any java-vm-args and each property from the java
     * element of the JNLP resources, or from j2se when there is no java element. The list always
     * ends with -Djnlpx.heapsize=initial,max.
     */
    private void addWebStartArgs(List<String> command, SessionConfig config) {
        String initialHeapSize = "NULL";
        String maxHeapSize = "NULL";
        // collect arguments from the jnlp file
        Element resources = fetchJnlp(config);
        if (resources != null) {
            Element j2seElement = resources.getChild("java");
            if (j2seElement == null)
                j2seElement = resources.getChild("j2se");
            if (j2seElement != null) {
                // A missing attribute sets the value to null, which concatenates as text, e.g.
                // -Djnlpx.heapsize=null,512m. When no resources could be read, the value is
                // NULL,NULL.
                initialHeapSize = j2seElement.getAttributeValue("initial-heap-size");
                if (initialHeapSize != null)
                    command.add("-Xms" + initialHeapSize);
                maxHeapSize = j2seElement.getAttributeValue("max-heap-size");
                if (maxHeapSize != null)
                    command.add("-Xmx" + maxHeapSize);
                String javaVmArgs = j2seElement.getAttributeValue("java-vm-args");
                if (javaVmArgs != null)
                    ArgumentSplitter.split(command, javaVmArgs);
            }
            @SuppressWarnings("unchecked")
            List<Element> children = resources.getChildren("property");
            for (Element element : children) {
                String name = element.getAttributeValue("name");
                String value = element.getAttributeValue("value");
                if (name != null && value != null)
                    command.add((name.startsWith("-") ? "" : "-D") + name + "=" + value);
            }
        }
        command.add("-Djnlpx.heapsize=" + initialHeapSize + "," + maxHeapSize);
    }

    private Element fetchJnlp(final SessionConfig config) {
        // The download runs under a progress dialog parented to the active window.
        return ProgressDialog2.runWithProgress(() -> {return downloadJnlp(config);}, FrontendMessages.getMessage("fetching.jnlp.file.label"), BaseFrame.getActiveWindow());
    }

    private Element downloadJnlp(final SessionConfig config) {
        // Returns the resources child of the JNLP root, or null when no text comes back or
        // anything fails, including a malformed document.
        try (TextRequestHandler handler = new TextRequestHandler(1)){
            final String jnlpText = handler.connect(config.getJnlpUrl()).getTextResponse().getText();
            if (jnlpText != null) {
                SAXBuilder builder = new SAXBuilder();
                // external entities and DTDs are not resolved
                builder.setEntityResolver((publicId, systemId) -> new InputSource(new StringReader("")));
                return builder.build(new StringReader(jnlpText)).getRootElement().getChild("resources");
            }
        } catch (Exception e) {
            // ignored
        }
        return null;
    }

    public static List<String> getJvmOptions(int port, SessionConfig config, Jre jre, ModeDefinition.ParameterAppender extraOptions) throws FrontendException {
        StartCommandOptions options = new StartCommandOptions(jre);
        // Resolving the JRE comes first, so missing registry data fails here with
        // FrontendException.
        return collectJvmOptions(port, config, options, extraOptions);
    }

    public static List<String> collectJvmOptions(int port, SessionConfig config, StartCommandOptions options, ModeDefinition.ParameterAppender extraOptions) throws FrontendException {
        List<String> list = new ArrayList<String>();
        addConfiguredOptions(list, port, options, extraOptions);
        
        // Any library path setting is removed from the user's VM arguments, because
        // buildLibraryPath moves its value into the library path environment variable instead.
        String vmArgs = LIBRARY_PATH_PATTERN.matcher(config.getVmArguments()).replaceAll("");
        list.addAll(splitArgs(vmArgs));
        return list;
    }

    /**
     * Adds options from three registry sources in a fixed order: the JVM mode, the vendor version
     * and the interface entry. Each non-blank template is expanded by the mode's buildArguments
     * with the port, the extra parameters and the agent library path, then split into separate
     * arguments.
     */
    private static void addConfiguredOptions(List<String> target, int port, StartCommandOptions options, ModeDefinition.ParameterAppender extraOptions) throws FrontendException {
        InterfaceDefinition registryEntry = options.getRegistryEntry();
        ModeDefinition jvmMode = options.getJvmMode();
        JvmVersion vendorVersion = options.getVendorVersion();
        String lib = registryEntry.getLibrary();
        HostPlatform platform = HostPlatform.detectOrDefault();
        // toLibFileName maps the library name from the registry to the host platform's file name
        // form.
        lib = platform.toLibFileName(lib);
        File libDir = FrontendApplication.getInstance().getAgentLibraryDir(options.getConfig());
        if (libDir == null)
            throw new FrontendException("This platform is not supported.");

        String libPath = new File(libDir, lib).getPath();
        String modeOptions = jvmMode.getJvmOptions().trim();
        String vendorOptions = vendorVersion.getSpecificOptions().trim();
        String interfaceOptions = registryEntry.getOptions().trim();
        if (modeOptions.length() > 0) 
            target.addAll(splitArgs(jvmMode.buildArguments(port, modeOptions, extraOptions, libPath)));

        if (vendorOptions.length() > 0)
            target.addAll(splitArgs(jvmMode.buildArguments(port, vendorOptions, extraOptions, libPath)));

        if (interfaceOptions.length() > 0)
            target.addAll(splitArgs(jvmMode.buildArguments(port, interfaceOptions, extraOptions, libPath)));
    }

    /**
     * Builds the executable path from the resolved JRE home plus bin, or /usr/bin/ for WebStart on
     * macOS, followed by the WebStart, console or default launcher name. For example, home
     * /opt/jdk gives /opt/jdk/bin/ and then the name. A blank home leaves only the bare name.
     */
    private static String buildJavaExecutable(Jre jre, SessionConfig config) {
        StringBuilder sb = new StringBuilder();
        // on macOS, WebStart is launched from /usr/bin/
        if (Util.isMacOS() && config.getConnectionType() == SessionType.WEBSTART) {
            sb.append("/usr/bin/");
        } else {
            String base = jre.getHomeDirectory();
            String dir = PathResolver.resolve(base);
            if (dir.trim().length() > 0) {
                sb.append(dir);
                // The check avoids a doubled separator when the home already ends with one.
                if (!dir.endsWith(File.separator)) {
                    sb.append(File.separator);
                }
                sb.append("bin");
                sb.append(File.separator);
            }
        }

        if (config.getConnectionType() == SessionType.WEBSTART)
            sb.append(PlatformDetector.getJavawsName());
        else if (config.isConsoleLaunch())
             sb.append(PlatformDetector.getJavaName());
        else
            sb.append(PlatformDetector.getJavaLauncherName());
        return sb.toString();
    }
    
    /**
     * Joins the resolved class path entries with the platform separator. An empty result makes
     * buildVmArgs leave out the class path option.
     */
    private static String buildClassPath(SessionConfig config) {
        StringBuilder buf = new StringBuilder();
        for (File f : ClassPathProvider.getResolvedClassPath(config.getClassPath())) {
            if (buf.length() > 0) 
                buf.append(PlatformDetector.PATH_SEPARATOR);
            buf.append(f.getPath());
        }
        return buf.toString();
    }
    
    private static List<String> buildAppArgs(SessionConfig config) {
        List<String> list = new ArrayList<>();
        // Only APPLICATION sessions get a main class and arguments; other session types add
        // nothing here.
        if (config.getConnectionType() == SessionType.APPLICATION) {
            
            String classPathAppName = config.getMainClass();
            // A main class ending in .jar in any letter case is started with -jar, e.g. App.JAR
            // gives -jar App.JAR.
            if (classPathAppName.toLowerCase().endsWith(".jar"))
                list.add("-jar");
            list.add(classPathAppName);
            list.addAll(splitArgs(config.getArguments()));
        }
        return list;
    }    
    
    private static List<String> splitArgs(String line) {
        List<String> splicedArgs = new ArrayList<>();
        ArgumentSplitter.split(splicedArgs, line);
        return splicedArgs;
    }    
    
    /**
     * Resolves a JRE once into the registry data the builders need: vendor version, JVM mode and
     * profiling interface. Construction throws FrontendException when any of these is missing, so
     * a built instance has all four fields set.
     */
    public static class StartCommandOptions {
	    private Jre config;
	    private JvmVersion vendorVersion;
	    private ModeDefinition jvmMode;
	    private InterfaceDefinition registryEntry;
	
	    public StartCommandOptions(Jre config) throws FrontendException {
	        this.config = config;
	        resolve();
	    }
	
	    public Jre getConfig() {
	        return config;
	    }
	
	    public JvmVersion getVendorVersion() {
	        return vendorVersion;
	    }
	
	    public ModeDefinition getJvmMode() {
	        return jvmMode;
	    }
	
	    public InterfaceDefinition getRegistryEntry() {
	        return registryEntry;
	    }
	
	    private void resolve() throws FrontendException {
	        boolean is64bit = config.is64Bit();
	        VendorRegistry registry = VendorRegistry.getInstance();
            // A vendor that the registry does not know falls back to the OpenJDK entry.
            VendorDefinition vendor = registry.findVendor(config.getVendor());
            if (vendor == null)
                vendor = registry.findVendor("OpenJDK");
	        vendorVersion = vendor.findVersionOrPrevious(config.getVersion());
	        if (vendorVersion == null)
	            throw new FrontendException("No version information for this vendor in registry.");
	        
	        // findMode is tried first and resolveMode second. Construction fails only when both
	        // return null.
	        jvmMode = vendorVersion.findMode(config, is64bit);
	        if (jvmMode == null)
	            jvmMode = vendorVersion.resolveMode(config, is64bit);
	        if (jvmMode == null)
	            throw new FrontendException("No JVM mode for this version found.");
	
	        registryEntry = registry.findInterface(vendorVersion, jvmMode);
	        if (registryEntry == null)
	            throw new FrontendException("Profiling interface could not be found in registry.");
	    }
	}
}
