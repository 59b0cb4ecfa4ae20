/*
 * Builds and starts a JVM process for a profiling session with the profiling agent attached, or
 * opens a Web Start application. startProcess resolves the session's JRE, wraps it in a
 * LaunchConfig, and builds the command line and environment from it. It then hands them to
 * ProcessStarter and turns any FrontendException into an error dialog. For Web Start sessions the
 * agent and VM arguments travel in the JAVAWS_VM_ARGS variable and are added to the deployment
 * properties whitelist instead of the command line.
 */
package com.zendeno.frontend;

import com.welneria.framework.listener.ListUtil;
import com.welneria.framework.listener.PathUtils;
import com.install4j.api.ApplicationRegistry;
import com.install4j.api.Util;
import com.install4j.runtime.beans.actions.properties.PropertiesFileEncoding;
import com.install4j.runtime.beans.actions.properties.PropertiesFileParameters;
import com.install4j.runtime.beans.actions.properties.PropertiesWriteParameters;
import com.install4j.runtime.beans.actions.properties.TextProperties;
import com.zendeno.attach.ProfilerPaths;
import com.zendeno.frontend.agent.CommandBuilder;
import com.zendeno.frontend.panels.FrontendException;
import com.zendeno.frontend.process.ProcessStarter;
import com.zendeno.probe.Platform;
import com.zendeno.probe.SystemEnvironment;
import com.zendeno.settings.ClassPathSource;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings3.Jre;
import com.zendeno.settings2.SessionType;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ProcessLauncher2 {
    private static final String JAVA_OPTIONS_VAR = "_JAVA_OPTIONS";
    private static final String JAVAWS_VM_ARGS_VAR = "JAVAWS_VM_ARGS";
    /**
     * Captures the library path value up to the first space or quote. Example:
     * "-Djava.library.path=/opt/lib -Xmx1g" yields "/opt/lib".
     */
    private static final Pattern LIBRARY_PATH_PATTERN = Pattern.compile("-Djava.library.path=([^ \"]*)");
    private static final String WHITELIST_KEY = "deployment.jvm.arguments.whitelist";
    private FrontendContext owner;

    /**
     * Bundles what one launch needs; the agent configuration is derived once from the JRE's VM
     * type when the object is built.
     */
    public static class LaunchConfig {
        private final CommandBuilder.AgentConfig agentConfig;
        private final Jre jvmConfig;
        private final SessionConfig2 profile;
        private final int processIndex;
        private final File workingDirectory;

        public LaunchConfig(Jre jvmConfig, SessionConfig2 profile, int processIndex) throws FrontendException {
            this(jvmConfig, profile, processIndex, null);
        }

        public LaunchConfig(Jre jvmConfig, SessionConfig2 profile, int processIndex, File workingDirectory) throws FrontendException {
            this.jvmConfig = jvmConfig;
            this.profile = profile;
            this.processIndex = processIndex;
            this.workingDirectory = workingDirectory;
            this.agentConfig = new CommandBuilder.AgentConfig(detectVmType());
        }

        private CommandBuilder.JvmType detectVmType() {
            String vmName = jvmConfig.getVmName().toLowerCase(Locale.ROOT);
            // Example: VM name "Eclipse OpenJ9 VM" with version "11.0.2" gives OPENJ9, and "IBM J9
            // VM" with "1.8.0" gives OLD_OPENJ9. Any name without "ibm" or "openj9" gives HOTSPOT.
            return (vmName.contains("ibm") || vmName.contains("openj9")) ? (!jvmConfig.getVersion().startsWith("1.") ? CommandBuilder.JvmType.OPENJ9 : CommandBuilder.JvmType.OLD_OPENJ9) : CommandBuilder.JvmType.HOTSPOT;
        }

        public Jre getJvmConfig() {
            return jvmConfig;
        }

        public CommandBuilder.AgentConfig getAgentConfig() {
            return agentConfig;
        }

        public SessionConfig2 getProfile() {
            return profile;
        }

        public int getProcessIndex() {
            return processIndex;
        }

        public File getWorkingDirectory() {
            return workingDirectory;
        }
    }

    public ProcessLauncher2(FrontendContext owner) {
        this.owner = owner;
    }

    public Process startProcess(int profilePort, SessionConfig2 profile) {
        try {
            // Pauses 200 ms before building the launch; an interrupt only cuts the pause short.
            Thread.sleep(200L);
        } catch (InterruptedException e) {
        }
        try {
            // The port is stored as the process index, which later reaches buildArgumentsFor as
            // the agent's port. No working directory is set, so the agent is located from the JRE.
            LaunchConfig launchConfig = new LaunchConfig(getJvmConfig(profile), profile, profilePort);
            String[] command = buildCommandLine(launchConfig);
            String[] environment = buildEnvironment(launchConfig);
            // Only application sessions with a non-default working directory get one; every other
            // case passes null.
            File workingDirectory = (profile.getSessionType() != SessionType.APPLICATION || profile.usesDefaultWorkingDirectory()) ? null : new File(PathUtils.normalizePath(profile.getWorkingDirectory()));
            Process process = this.owner != null ? ProcessStarter.start(command, environment, workingDirectory, this.owner) : ProcessStarter.start(workingDirectory, command, environment, null);
            return process != null ? process : null;
        } catch (FrontendException e2) {
            // Fatal exceptions show their own message; others are embedded as the reason in the
            // "JVM not configured correctly" text.
            Dialogs.showError(this.owner != null ? this.owner.getWindow() : null, FrontendMessages.getMessage("profiling.session.could.not.be.started.alert"), e2.isFatal() ? e2.getMessage() : FrontendMessages.buildText("profiling.session.could.not.be.started.message", "The program could not be started because its associated JVM \nis not configured correctly.\nReason: {0,comment:error message}").format(e2.getMessage()), 0);
            return null;
        }
    }

    /**
     * Merges option names into the comma-separated whitelist value in the deployment properties
     * file and writes the file back.
     */
    public static void writeWebStartWhitelist(List<String> options) throws FrontendException {
        File deploymentFile = getDeploymentFile();
        if (!deploymentFile.exists()) {
            throw new FrontendException(FrontendMessages.getMessage("web.start.deployment.file.unavailable.message", deploymentFile), true);
        }
        try {
            var properties = new TextProperties();
            properties.read(deploymentFile, new PropertiesFileParameters(PropertiesFileEncoding.JAVA_PROPERTIES));
            // A missing key starts an empty list, so the first added name gets no leading comma.
            String whitelistString = (String) properties.getOrDefault(WHITELIST_KEY, "");
            StringBuilder builder = new StringBuilder(whitelistString);
            for (String option : options) {
                int equalIndex = option.indexOf('=');
                // Example: "-Dfoo=bar" becomes "\"-Dfoo" with only an opening quote, while
                // "-Xmx512m" becomes "\"-Xmx512m\"".
                String optionName = equalIndex > -1 ? "\"" + option.substring(0, equalIndex) : "\"" + option + "\"";
                // Compares against the value read from the file, so names already present are not
                // added again.
                if (!whitelistString.contains(optionName)) {
                    if (builder.length() > 0) {
                        builder.append(',');
                    }
                    builder.append(optionName);
                }
            }

            properties.put(WHITELIST_KEY, builder.toString());
            properties.write(deploymentFile, new PropertiesWriteParameters(PropertiesFileEncoding.JAVA_PROPERTIES));
        } catch (Exception e) {
            e.printStackTrace();
            // Any read or write failure is printed and rethrown as a fatal exception naming the
            // file.
            throw new FrontendException(FrontendMessages.getMessage("web.start.deployment.file.error.message", deploymentFile, e.getMessage()), true);
        }
    }

    private static File getDeploymentFile() {
        return new File(System.getProperty("user.home"), ".config/icedtea-web/deployment.properties");
    }

    /**
     * Throws a non-fatal exception when no JRE of the session's configured name exists in the
     * global settings.
     */
    public static Jre getJvmConfig(SessionConfig2 session) throws FrontendException {
        Jre jre = ConfigManager.getInstance().getGlobalSettings().findJre(session.getJvmConfigName());
        if (jre != null) {
            return jre;
        }
        throw new FrontendException(FrontendMessages.getMessage("jvm.configuration.deleted.message"));
    }

    /**
     * For non-Web-Start sessions the order is: executable, agent arguments and VM options, extra
     * JVM arguments, class path, then main class and its arguments. Example: java, agent options,
     * -Xmx1g, -classpath, a.jar:b.jar, -jar, app.jar, arg1.
     */
    public static String[] buildCommandLine(LaunchConfig launchConfig) throws FrontendException {
        SessionConfig2 profile = launchConfig.getProfile();
        List<String> commandLine = new ArrayList<>();
        Jre jvmConfig = launchConfig.getJvmConfig();
        // On macOS the Web Start executable is opened as an application through "open -a".
        if (Util.isMacOS() && profile.getSessionType() == SessionType.WEBSTART) {
            commandLine.add("/usr/bin/open");
            commandLine.add("-a");
        }
        commandLine.add(getExecutable(jvmConfig, profile).getPath());
        if (profile.getSessionType() != SessionType.WEBSTART) {
            CommandBuilder.ExtraOptions extraOptions = new CommandBuilder.ExtraOptions(profile.getExtraOptions());
            commandLine.addAll(buildArgumentsFor(launchConfig.getProcessIndex(), profile, launchConfig, extraOptions));
            // Extra JVM arguments are added only when the JRE accepts them and the setting is
            // non-empty.
            if (jvmConfig.acceptsExtraArgs() && !profile.getExtraJvmArgs().isEmpty()) {
                commandLine.addAll(splitArguments(profile.getExtraJvmArgs()));
            }
            String classPath = getClassPathString(profile);
            if (classPath.length() > 0) {
                // This VM option switches the class path to an appended boot class path entry
                // instead of -classpath.
                if (profile.getVmOptions().contains("-Djprofiler.useBootClassPath=true")) {
                    commandLine.add("-Xbootclasspath/a:" + classPath);
                } else {
                    commandLine.add("-classpath");
                    commandLine.add(classPath);
                }
            }
            commandLine.addAll(getMainArguments(profile));
        } else {
            // Web Start gets only the URL here; its VM arguments are set in buildEnvironment.
            commandLine.add(profile.getWebStartUrl());
        }
        return commandLine.toArray(new String[0]);
    }

    /**
     * Returns entries meant to be prefixed to a library path variable, each followed by the path
     * separator, or an empty string. Example on Linux: "-Djava.library.path=/a;/b" plus boot entry
     * "x" gives "/a:/b:" followed by the resolved path of x and ":".
     */
    public static String buildLibraryPath(SessionConfig2 profile, LaunchConfig launchConfig) throws FrontendException {
        Jre jvmConfig = launchConfig.getJvmConfig();
        // Fails with "platform not supported" when no file can be resolved for the JRE.
        if (FrontendApplication.getInstance().resolveFile(jvmConfig) == null) {
            throw new FrontendException(FrontendMessages.getMessage("platform.not.supported.message"));
        }
        StringBuilder libraryPath = new StringBuilder();
        Matcher matcher = LIBRARY_PATH_PATTERN.matcher(profile.getVmOptions());
        if (matcher.find()) {
            // Both ':' and ';' are mapped to the platform separator, so paths written for either
            // platform are split correctly.
            String group = matcher.group(1).replace(':', File.pathSeparatorChar).replace(';', File.pathSeparatorChar);
            libraryPath.append(group);
            if (!group.endsWith(File.pathSeparator)) {
                libraryPath.append(File.pathSeparatorChar);
            }
        }
        for (String entry : profile.getBootClassPathEntries()) {
            libraryPath.append(ProfilerPaths.resolvePath(entry).getPath());
            libraryPath.append(File.pathSeparatorChar);
        }
        return libraryPath.toString();
    }

    /**
     * Copies the current process environment into "KEY=value" strings and prepends the session's
     * library path to the platform's library path variable.
     */
    private static String[] buildEnvironment(LaunchConfig launchConfig) throws FrontendException {
        SessionConfig2 profile = launchConfig.getProfile();
        Map<String, String> environment = System.getenv();
        List<String> entries = new ArrayList<>(environment.size());
        String libraryPathEntry = null;
        for (Map.Entry<String, String> entry : environment.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            // The key is matched ignoring case, so a differently cased variable name on the
            // current system is still found.
            if (SystemEnvironment.getLibPathVariable().equalsIgnoreCase(key)) {
                value = buildLibraryPath(profile, launchConfig) + value;
                libraryPathEntry = key + "=" + value;
            } else if (JAVA_OPTIONS_VAR.equals(key) || JAVAWS_VM_ARGS_VAR.equals(key)) {
                // inherited JVM options are not passed on to the profiled process
                continue;
            }
            entries.add(key + "=" + value);
        }
        // If the variable was not inherited, it is created from the session path followed by this
        // JVM's own java.library.path.
        if (libraryPathEntry == null) {
            entries.add(SystemEnvironment.getLibPathVariable() + "=" + buildLibraryPath(profile, launchConfig) + System.getProperty("java.library.path"));
        }
        if (profile.getSessionType() == SessionType.WEBSTART) {
            CommandBuilder.ExtraOptions extraOptions = new CommandBuilder.ExtraOptions(profile.getExtraOptions());
            List<String> arguments = buildArgumentsFor(launchConfig.getProcessIndex(), profile, launchConfig, extraOptions);
            entries.add("JAVAWS_VM_ARGS=" + ListUtil.join(arguments));
            // Every argument passed to Web Start is also added to the whitelist, which throws if
            // the deployment file is missing.
            writeWebStartWhitelist(arguments);
        }
        return entries.toArray(new String[0]);
    }

    /**
     * Builds arguments for a LaunchConfig without a working directory, so the agent is located
     * from the JRE.
     */
    public static List<String> buildArguments(int profilePort, SessionConfig2 profile, Jre jvmConfig, CommandBuilder.OptionWriter optionWriter) throws FrontendException {
        return buildArgumentsFor(profilePort, profile, new LaunchConfig(jvmConfig, profile, profilePort), optionWriter);
    }

    public static List<String> buildArgumentsFor(int profilePort, SessionConfig2 profile, LaunchConfig launchConfig, CommandBuilder.OptionWriter optionWriter) throws FrontendException {
        List<String> arguments = new ArrayList<>();
        addAgentArguments(arguments, profilePort, launchConfig, optionWriter);
        // The library path setting is removed from the VM options because buildLibraryPath moves
        // it into the environment.
        arguments.addAll(splitArguments(LIBRARY_PATH_PATTERN.matcher(profile.getVmOptions()).replaceAll("")));
        return arguments;
    }

    private static void addAgentArguments(List<String> arguments, int profilePort, LaunchConfig launchConfig, CommandBuilder.OptionWriter optionWriter) throws FrontendException {
        String agentPath = CommandBuilder.getAgentDirective(Platform.current());
        File workingDirectory = launchConfig.getWorkingDirectory();
        // An explicit working directory takes precedence as the root that the agent path is
        // resolved against.
        File rootDirectory = workingDirectory != null ? workingDirectory : FrontendApplication.getInstance().resolveFile(launchConfig.getJvmConfig());
        if (rootDirectory == null) {
            throw new FrontendException(FrontendMessages.getMessage("platform.not.supported.message"));
        }
        // The agent command is built from the port, option writer, agent file path and VM-specific
        // agent configuration, then split into separate arguments.
        arguments.addAll(splitArguments(CommandBuilder.buildCommand(profilePort, optionWriter, new File(rootDirectory, agentPath).getPath(), launchConfig.getAgentConfig())));
    }

    private static File getExecutable(Jre jvmConfig, SessionConfig2 profile) throws FrontendException {
        if (profile.getSessionType() == SessionType.WEBSTART) {
            // For Web Start, the executable comes from the installation directory of the first
            // registered application with this id; if none is registered, a fatal exception is
            // thrown.
            ApplicationRegistry.ApplicationInfo[] info = ApplicationRegistry.getApplicationInfoById("9615-4721-3936-4657");
            if (info.length > 0) {
                return new File(info[0].getInstallationDirectory(), SystemEnvironment.getJavaWebStartExecutable());
            }
            throw new FrontendException(FrontendMessages.getMessage("web.start.not.installed.message"), true);
        }
        // The alternative executable flag chooses between the two executable names that
        // SystemEnvironment provides.
        String executableName = profile.usesAltExecutable() ? SystemEnvironment.getJavaExecutableName() : SystemEnvironment.getJavaExecutable();
        String dir = getBinDirectory(jvmConfig);
        return new File(dir, executableName);
    }

    /**
     * Example: home "/opt/jdk" gives "/opt/jdk/bin/", and "/opt/jdk/" avoids a doubled separator.
     * A blank home gives an empty string.
     */
    private static String getBinDirectory(Jre jvmConfig) {
        String home = PathUtils.normalizePath(jvmConfig.getHomeDir());
        StringBuilder stringBuilder = new StringBuilder();
        if (home.trim().length() > 0) {
            stringBuilder.append(home);
            if (!home.endsWith(File.separator)) {
                stringBuilder.append(File.separator);
            }
            stringBuilder.append("bin");
            stringBuilder.append(File.separator);
        }
        return stringBuilder.toString();
    }

    /**
     * Returns an empty string when the resolved class path has no entries, so buildCommandLine
     * then adds no class path option.
     */
    private static String getClassPathString(SessionConfig2 profile) {
        StringBuilder sb = new StringBuilder();
        for (File file : ClassPathSource.getResolvedClassPath(profile.getClassPathSource())) {
            if (sb.length() > 0) {
                sb.append(SystemEnvironment.pathSeparator);
            }
            sb.append(file.getPath());
        }
        return sb.toString();
    }

    /**
     * Only application sessions get a main class; every other type returns an empty list.
     */
    private static List<String> getMainArguments(SessionConfig2 profile) {
        List<String> result = new ArrayList<>();
        if (profile.getSessionType() == SessionType.APPLICATION) {
            String mainClass = profile.getMainClass();
            // The suffix check ignores case: "App.JAR" is launched as "-jar App.JAR" followed by
            // the split main arguments.
            if (mainClass.toLowerCase().endsWith(".jar")) {
                result.add("-jar");
            }
            result.add(mainClass);
            result.addAll(splitArguments(profile.getMainArgs()));
        }
        return result;
    }

    /**
     * Splitting, including any quoting rules, is left entirely to ListUtil.splitInto.
     */
    private static List<String> splitArguments(String arguments) {
        ArrayList<String> result = new ArrayList<>();
        ListUtil.splitInto(result, arguments);
        return result;
    }
}
