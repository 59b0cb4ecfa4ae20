/*
 * Starts a profiled JVM for a session. It resolves the session's JVM configuration, builds the
 * command line and the child environment, then hands both to the process starter. Most sessions
 * get the Java executable followed by the agent options, VM parameters, extra parameters, class
 * path and application arguments. Web start sessions get the launcher and the JNLP address
 * instead, with the agent options carried in an environment variable and added to the deployment
 * whitelist file. Any library path option is moved out of the VM parameters into the platform's
 * library path variable, and LaunchConfig bundles the JVM, session, port and detected VM type for
 * the static builders.
 */
package com.zendeno.frontend;

import com.welneria.framework.util.CommandLineUtil;
import com.welneria.framework.util.PathUtil;
import com.install4j.api.ApplicationRegistry;
import com.install4j.api.Util;
import com.install4j.runtime.beans.actions.properties.PropertiesFileEncoding;
import com.install4j.runtime.beans.actions.properties.PropertiesFileParameters;
import com.install4j.runtime.beans.actions.properties.PropertiesWriteParameters;
import com.install4j.runtime.beans.actions.properties.TextProperties;
import com.zendeno.platform.Environment;
import com.zendeno.platform.PlatformInfo;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.session.ClassPathUtil;
import com.zendeno.session.Session;
import com.zendeno.session.SessionSettings;
import com.zendeno.settings.JvmConfiguration;
import com.zendeno.session.types.LaunchMode;
import com.zendeno.session.types.SessionType;
import com.zendeno.frontend.agent.AgentArguments;
import com.zendeno.frontend.agent.AgentArguments.JvmInfo;
import com.zendeno.frontend.agent.AgentArguments.JvmType;
import com.zendeno.frontend.agent.AgentArguments.LoopbackOption;
import com.zendeno.frontend.agent.AgentArguments.OptionWriter;
import com.zendeno.frontend.error.LaunchException;
import com.zendeno.frontend.process.ProcessStarter;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessLauncher {

    /**
     * This variable and the next are dropped from the inherited environment; the second is set
     * again only for web start sessions, holding the agent arguments.
     */
    private static final String JAVA_OPTIONS_VAR = "_JAVA_OPTIONS";
    private static final String WEBSTART_ARGS_VAR = "JAVAWS_VM_ARGS";
    /**
     * Captures the value up to the first space or double quote, e.g.
     * "-Djava.library.path=/opt/lib:/x -Xmx1g" yields /opt/lib:/x; the same pattern also strips
     * the option from the VM parameters.
     */
    private static final Pattern LIBRARY_PATH_PATTERN = Pattern.compile("-Djava.library.path=([^ \"]*)");
    private static final String WHITELIST_KEY = "deployment.jvm.arguments.whitelist";
    /**
     * May be null; then the process starts without a parent and error dialogs get no owner window.
     */
    private MainFrame parent;

    public ProcessLauncher(MainFrame parent) {
        this.parent = parent;
    }

    public Process launch(int port, Session session) {
        try {
            // Waits 200 ms before building anything; if interrupted, the launch simply goes on.
            Thread.sleep(200);
        } catch (InterruptedException e) {
        }
        try {
            // The three-argument constructor leaves the working directory null, so the agent
            // library folder comes from the application.
            LaunchConfig config = new LaunchConfig(findJvmConfig(session), session, port);
            String[] command = buildCommand(config);
            String[] env = buildEnvironment(config);
            // A working directory is passed only for application sessions with a non-default
            // directory; every other case passes null to the starter.
            File workingDir = session.getType() == SessionType.APPLICATION && !session.isDefaultWorkingDirectory() ? new File(PathUtil.resolve(session.getWorkingDirectory())) : null;
            Process process;
            if (parent != null) {
                process = ProcessStarter.startWithParent(command, env, workingDir, parent);
            } else {
                process = ProcessStarter.start(workingDir, command, env, null);
            }
            return process != null ? process : null;
        } catch (LaunchException exception) {
            // Every launch failure ends here. The exception text is shown as is when it carries a
            // user message, otherwise it fills the reason slot of the template, and null is
            // returned to the caller.
            Dialogs.showMessage(parent != null ? parent.getWindow() : null, Messages.get("profiling.session.could.not.be.started.alert"), exception.hasUserMessage() ? exception.getMessage() : Messages.getFormat("profiling.session.could.not.be.started.message", "The program could not be started because its associated JVM \n" + "is not configured correctly.\n" + "Reason: {0,comment:error message}").format(exception.getMessage()), 0);
            return null;
        }
    }

    /**
     * Merges agent arguments into the whitelist entry of the deployment file, which must already
     * exist, and writes the file back.
     */
    public static void addToWhitelist(List<String> agentArgs) throws LaunchException {
        File file = getDeploymentFile();
        if (!file.exists()) {
            throw new LaunchException(Messages.get("web.start.deployment.file.unavailable.message", file), true);
        }
        try {
            TextProperties properties = new TextProperties();
            properties.read(file, new PropertiesFileParameters(PropertiesFileEncoding.JAVA_PROPERTIES));
            // A missing key starts from an empty string, so the first appended entry gets no
            // leading comma.
            String old = (String) properties.getOrDefault(WHITELIST_KEY, "");
            StringBuilder builder = new StringBuilder(old);
            for (String agentArg : agentArgs) {
                int assignIdx = agentArg.indexOf('=');
                String quoted;
                // arguments with a value are whitelisted by their name prefix only
                if (assignIdx > -1) {
                    // E.g. -agentpath:/a/lib.so=port=8849 becomes "-agentpath:/a/lib.so with only
                    // an opening quote, while -Xverify:none becomes "-Xverify:none" in full
                    // quotes.
                    quoted = "\"" + agentArg.substring(0, assignIdx);
                } else {
                    quoted = "\"" + agentArg + "\"";
                }
                // An entry already present in the value read from the file is not appended again.
                if (!(old.contains(quoted))) {
                    if (builder.length() > 0) {
                        builder.append(',');
                    }
                    builder.append(quoted);
                }
            }
            properties.put(WHITELIST_KEY, builder.toString());
            properties.write(file, new PropertiesWriteParameters(PropertiesFileEncoding.JAVA_PROPERTIES));
        } catch (Exception ex) {
            ex.printStackTrace();
            throw new LaunchException(Messages.get("web.start.deployment.file.error.message", file, ex.getMessage()), true);
        }
    }

    private static File getDeploymentFile() {
        // A fixed path under the user's home directory; existence is checked by addToWhitelist,
        // not here.
        return new File(System.getProperty("user.home"), ".config/icedtea-web/deployment.properties");
    }

    /**
     * Looks up the session's configuration id in the global settings; null means the configuration
     * was deleted and becomes a launch exception.
     */
    public static JvmConfiguration findJvmConfig(Session session) throws LaunchException {
        JvmConfiguration config = SessionSettings.getInstance().getJvmConfigurations().findById(session.getJvmConfigurationId());
        if (config == null) {
            throw new LaunchException(Messages.get("jvm.configuration.deleted.message"));
        }
        return config;
    }

    /**
     * E.g. a macOS web start session gives /usr/bin/open -a <launcher> <jnlp url>; other platforms
     * drop the first two parts.
     */
    public static String[] buildCommand(LaunchConfig config) throws LaunchException {
        com.zendeno.session.Session session = config.getSession();
        List<String> result = new ArrayList<>();
        JvmConfiguration jvm = config.getJvm();
        if (Util.isMacOS() && session.getType() == SessionType.WEBSTART) {
            result.add("/usr/bin/open");
            result.add("-a");
        }
        result.add(getJavaExecutable(jvm, session).getPath());
        if (session.getType() != SessionType.WEBSTART) {
            // The boolean is true when the session type's launch mode is LAUNCH.
            LoopbackOption loopbackOption = new LoopbackOption(session.getProfilingSettings(), session.getType().getLaunchMode() == LaunchMode.LAUNCH);
            result.addAll(buildArguments(config.getPort(), session, config, loopbackOption));
            // Extra parameters are added only when the JVM configuration supports them and the
            // session has any.
            if (jvm.supportsAdditionalParameters() && !session.getAdditionalVmParameters().isEmpty()) {
                result.addAll(splitArguments(session.getAdditionalVmParameters()));
            }
            String classpath = buildClassPath(session);
            if (classpath.length() > 0) {
                // If the VM parameters contain this boot class path flag, the class path is
                // appended to the boot class path instead of being passed with -classpath.
                if (session.getVmParameters().contains("-Djprofiler.useBootClassPath=true")) {
                    result.add("-Xbootclasspath/a:" + classpath);
                } else {
                    result.add("-classpath");
                    result.add(classpath);
                }
            }
            result.addAll(buildAppArguments(session));
        } else {
            result.add(session.getJnlpUrl());
        }
        return result.toArray(new String[0]);
    }

    /**
     * Returns a prefix for the library path variable. It is the value of any -Djava.library.path
     * option in the VM parameters, then each resolved library path entry, each followed by the
     * platform separator so an existing value can be appended directly. Throws when no agent
     * library directory exists for this JVM.
     */
    public static String buildLibraryPath(Session session, LaunchConfig config) throws LaunchException {
        JvmConfiguration jvmConfiguration = config.getJvm();
        if (FrontendApplication.getInstance().getAgentLibraryDirectory(jvmConfiguration) == null) {
            throw new LaunchException(Messages.get("platform.not.supported.message"));
        }
        StringBuilder result = new StringBuilder();
        Matcher matcher = LIBRARY_PATH_PATTERN.matcher(session.getVmParameters());
        if (matcher.find()) {
            // Both ':' and ';' become the platform separator, e.g. on Linux /a;/b becomes /a:/b,
            // and then a trailing ':' is added.
            String libPath = matcher.group(1).replace(':', File.pathSeparatorChar).replace(';', File.pathSeparatorChar);
            result.append(libPath);
            if (!libPath.endsWith(File.pathSeparator)) {
                result.append(File.pathSeparatorChar);
            }
        }
        for (String plugin : session.getLibraryPathEntries()) {
            File f = ProfilerPaths.resolvePath(plugin);
            result.append(f.getPath());
            result.append(File.pathSeparatorChar);
        }
        return result.toString();
    }

    private static String[] buildEnvironment(LaunchConfig config) throws LaunchException {
        Session session = config.getSession();
        Map<String, String> env = System.getenv();
        List<String> envList = new ArrayList<>(env.size());
        String libOption = null;
        for (Map.Entry<String, String> entry : env.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The key is matched ignoring case, and its existing value is kept after the prefix.
            if (PlatformInfo.getLibraryPathVariable().equalsIgnoreCase(key)) {
                value = buildLibraryPath(session, config) + value;
                libOption = key + "=" + value;
            } else if (JAVA_OPTIONS_VAR.equals(key) || WEBSTART_ARGS_VAR.equals(key)) {
                continue;
            }
            envList.add(key + "=" + value);
        }
        if (libOption == null) {
            // When the environment has no such variable, one is added with the prefix followed by
            // this JVM's own java.library.path.
            envList.add(PlatformInfo.getLibraryPathVariable() + "=" + buildLibraryPath(session, config) + System.getProperty("java.library.path"));
        }
        if (session.getType() == SessionType.WEBSTART) {
            // Web start takes the agent and VM arguments through the environment, since its
            // command line carries only the JNLP address.
            LoopbackOption loopbackOption = new LoopbackOption(session.getProfilingSettings(), session.getType().getLaunchMode() == LaunchMode.LAUNCH);
            List<String> args = buildArguments(config.getPort(), session, config, loopbackOption);
            envList.add(WEBSTART_ARGS_VAR + "=" + CommandLineUtil.join(args));
            // If the deployment file is missing or cannot be written, the launch exception stops
            // the launch before any process starts.
            addToWhitelist(args);
        }
        return envList.toArray(new String[0]);
    }

    /**
     * Wraps the JVM configuration in a LaunchConfig without a working directory, so the agent
     * library folder comes from the application.
     */
    public static List<String> buildArguments(int port, Session session, JvmConfiguration jvm, OptionWriter optionsWriter) throws LaunchException {
        return buildArguments(port, session, new LaunchConfig(jvm, session, port), optionsWriter);
    }

    public static List<String> buildArguments(final int port, final Session session, final LaunchConfig config, OptionWriter optionsWriter) throws LaunchException {
        List<String> args = new ArrayList<>();
        addAgentArguments(args, port, config, optionsWriter);
        // The library path option is stripped because buildEnvironment passes its value through
        // the library path variable instead.
        String filteredArgs = LIBRARY_PATH_PATTERN.matcher(session.getVmParameters()).replaceAll("");
        args.addAll(splitArguments(filteredArgs));
        return args;
    }

    private static void addAgentArguments(List<String> args, int port, LaunchConfig config, OptionWriter optionsWriter) throws LaunchException {
        String libraryName = AgentArguments.getAgentLibraryName(Environment.getCurrent());
        File workingDir = config.getWorkingDir();
        // A working directory on the config takes precedence over the application's agent library
        // directory as the folder holding the agent library.
        File libDir = workingDir != null ? workingDir : FrontendApplication.getInstance().getAgentLibraryDirectory(config.getJvm());
        if (libDir == null) {
            throw new LaunchException(Messages.get("platform.not.supported.message"));
        }
        // The agent option string is built from the port, the option writer, the full library file
        // path and the detected VM type, then split like a command line.
        String agentArgs = AgentArguments.buildAgentArgs(port, optionsWriter, new File(libDir, libraryName).getPath(), config.getRunner());
        args.addAll(splitArguments(agentArgs));
    }

    private static File getJavaExecutable(JvmConfiguration jvm, Session session) throws LaunchException {
        if (session.getType() == SessionType.WEBSTART) {
            // Web start uses the launcher from the first installed application registered under
            // this id; if none is installed, a user-visible launch exception is thrown.
            ApplicationRegistry.ApplicationInfo[] applicationInfoArr = ApplicationRegistry.getApplicationInfoById("9615-4721-3936-4657");
            if (applicationInfoArr.length > 0) {
                return new File(applicationInfoArr[0].getInstallationDirectory(), PlatformInfo.getWebStartExecutable());
            }
            throw new LaunchException(Messages.get("web.start.not.installed.message"), true);
        }
        // The session chooses between the windowed and the console Java executable inside the
        // configuration's bin directory.
        String name = session.isWindowedLauncher() ? PlatformInfo.getWindowedJavaExecutable() : PlatformInfo.getJavaExecutable();
        return new File(getBinDirectory(jvm), name);
    }

    /**
     * On Unix a Java home of /opt/jdk or /opt/jdk/ gives /opt/jdk/bin/; a blank home gives an
     * empty string.
     */
    private static String getBinDirectory(JvmConfiguration jvm) {
        String directory = PathUtil.resolve(jvm.getJavaHome());
        StringBuilder result = new StringBuilder();
        if (directory.trim().length() > 0) {
            result.append(directory);
            if (!directory.endsWith(File.separator)) {
                result.append(File.separator);
            }
            result.append("bin");
            result.append(File.separator);
        }
        return result.toString();
    }

    private static String buildClassPath(Session session) {
        StringBuilder builder = new StringBuilder();
        // Resolved class path entries are joined with the platform class path separator; an empty
        // result makes buildCommand omit the class path option.
        for (File insert : ClassPathUtil.getResolvedClassPath(session.getClassPath())) {
            if (builder.length() > 0) {
                builder.append(PlatformInfo.CLASS_PATH_SEPARATOR);
            }
            builder.append(insert.getPath());
        }
        return builder.toString();
    }

    /**
     * Only application sessions get arguments. A main class ending in .jar in any case (e.g.
     * App.JAR) is preceded by -jar, and the program arguments follow, split like a command line.
     */
    private static List<String> buildAppArguments(Session session) {
        List<String> args = new ArrayList<>();
        if (session.getType() == SessionType.APPLICATION) {
            String mainClass = session.getMainClass();
            if (mainClass.toLowerCase().endsWith(".jar")) {
                args.add("-jar");
            }
            args.add(mainClass);
            String programArgs = session.getProgramArguments();
            args.addAll(splitArguments(programArgs));
        }
        return args;
    }

    /**
     * Splitting follows command-line rules from the utility, so quoted parts with spaces stay one
     * argument.
     */
    private static List<String> splitArguments(String argString) {
        List<String> args = new ArrayList<>();
        CommandLineUtil.split(args, argString);
        return args;
    }

    /**
     * Immutable bundle of the inputs the builders need; the VM type is computed once in the
     * constructor from the configuration's vendor and version.
     */
    public static class LaunchConfig {

        private final JvmConfiguration jvm;
        private final Session session;
        private final int port;
        private final JvmInfo runner;
        private final File workingDir;

        public LaunchConfig(JvmConfiguration jvm, Session session, int port) throws LaunchException {
            this(jvm, session, port, null);
        }

        public LaunchConfig(JvmConfiguration jvm, Session session, int port, File workingDir) throws LaunchException {
            this.jvm = jvm;
            this.session = session;
            this.port = port;
            this.workingDir = workingDir;
            this.runner = new JvmInfo(resolveVmType());
        }

        /**
         * A vendor containing ibm or openj9, in any case, selects the J9 types: version 1.8.0
         * gives OLD_OPENJ9 and 11.0.2 gives OPENJ9. Every other vendor is HOTSPOT, whatever its
         * version.
         */
        private JvmType resolveVmType() {
            String vendor = jvm.getVendor().toLowerCase(Locale.ROOT);
            if (vendor.contains("ibm") || vendor.contains("openj9")) {
                String version = jvm.getVersion();
                if (version.startsWith("1.")) {
                    return JvmType.OLD_OPENJ9;
                } else {
                    return JvmType.OPENJ9;
                }
            }
            return JvmType.HOTSPOT;
        }

        public JvmConfiguration getJvm() {
            return jvm;
        }

        public JvmInfo getRunner() {
            return runner;
        }

        public Session getSession() {
            return session;
        }

        public int getPort() {
            return port;
        }

        /**
         * Null when the config was built with the three-argument constructor.
         */
        public File getWorkingDir() {
            return workingDir;
        }

    }

}
