/*
 * Builds the command line and environment for launching a JVM to be profiled, then starts it
 * through ProcessStarter. A JvmLookup resolves the session's JVM configuration against the vendor
 * registry into a version, a mode and a profiling interface, and their option strings become the
 * first JVM arguments. For Web Start sessions the command holds only the javaws executable and the
 * JNLP URL. The JVM options, plus heap settings read from the downloaded JNLP, travel in the
 * JAVAWS_VM_ARGS variable, and the deployment properties file is edited first. Any
 * -Djava.library.path value in the VM arguments is moved out of the options and prepended to the
 * platform library path variable.
 */
package com.zendeno.frontend;

import com.welneria.framework.io.FileIO;
import com.welneria.framework.io.NetworkSupport;
import com.welneria.framework.gui.CascadingFrame;
import com.welneria.framework.gui.ProgressDialogs;
import com.welneria.framework.util.PathUtils;
import com.welneria.framework.util.StringUtils;
import com.install4j.api.Util;
import com.zendeno.attach.AttachPaths;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.process.ProcessStarter;
import com.zendeno.frontend.session.ConfigurationException;
import com.zendeno.jvm.InterfaceDefinition;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.jvm.VendorDefinition;
import com.zendeno.jvm.VendorRegistry;
import com.zendeno.launch.SessionType;
import com.zendeno.platform.Platform;
import com.zendeno.platform.PlatformUtils;
import com.zendeno.settings.ClassPathProvider;
import com.zendeno.settings.ProfilerConfig;
import com.zendeno.settings.SessionConfig;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.input.SAXBuilder;

public class ProcessLauncher {
    /**
     * This variable and JAVAWS_ENV are both dropped from the inherited environment, so the
     * frontend's values do not reach the launched JVM; JAVAWS_ENV is set afresh for Web Start.
     */
    private static final String JAVA_OPTIONS_ENV = "_JAVA_OPTIONS";
    private static final String JAVAWS_ENV = "JAVAWS_VM_ARGS";
    /**
     * Captures the value up to the next space or quote; in "-Xmx1g -Djava.library.path=/a:/b -ea"
     * the group is "/a:/b".
     */
    private static final Pattern LIBRARY_PATH_PATTERN = Pattern.compile("-Djava.library.path=([^ \"]*)");
    private static final String INSECURE_LAUNCHER_KEY = "deployment.security.use.insecure.launcher";

    private SessionFrame owner;

    public ProcessLauncher(SessionFrame owner) {
        this.owner = owner;
    }

    public Process startProcess(int sessionID, SessionConfig sessionConf) {
        try {
            // Short delay before launching; an interrupt only cuts it short.
            Thread.sleep(200);
        } catch (InterruptedException e) {
            // do nothing
        }

        Process proc;
        try {
            JreInstall jvmConfig = findJvmConfig(sessionConf);
            JvmLookup jvmLookup = new JvmLookup(jvmConfig);
            String[] args = buildJvmArgs(sessionID, sessionConf, jvmLookup);
            String[] env = buildEnvironment(sessionID, sessionConf, jvmLookup);

            File workDir;
            // Only plain application sessions with an explicit working directory get one; every
            // other case passes null.
            if (sessionConf.attachToCurrentSession() == SessionType.APPLICATION && !sessionConf.isStartupWorkingDirectory())
                workDir = new File(PathUtils.normalizePath(sessionConf.getWorkingDirectory()));
            else
                workDir = null;

            // The insecure launcher property is switched on before javaws starts.
            if (sessionConf.attachToCurrentSession() == SessionType.WEBSTART)
                setInsecureLauncher(true);

            // Without an owner frame, the overload that takes the directory first is used.
            if (owner != null)
                proc = ProcessStarter.start(args, env, workDir, owner);
            else
                proc = ProcessStarter.start(workDir, args, env, null);
        } catch (ConfigurationException e) {
            // Failures from resolving the JVM, building the arguments or building the environment
            // all end here, with a message and a null result.
            IconLoader.showMessage(owner != null ? owner.getWindow() : null, "Profiling session could not be started", "The program could not be started because its associated JVM \n" +
                    "is not configured correctly.\n" +
                    "Reason: " + e.getMessage(), 0);
            return null;
        }

        if (proc == null)
            return null;
        else
            return proc;
    }

    /**
     * Edits the user's deployment.properties as text. If the key is present, only the exact
     * "key=false" or "key=true" text is swapped; if it is absent, the key is appended only when
     * switching on. A missing file and any exception are reported on stderr and otherwise ignored.
     */
    public static void setInsecureLauncher(boolean on) {
        try {
            File insecureLauncherPropertiesFile = deploymentPropertiesFile();
            if (!insecureLauncherPropertiesFile.exists()) {
                System.err.println("File " + insecureLauncherPropertiesFile + " does not exist");
                return;
            }
            String propertiesText = FileIO.readText(insecureLauncherPropertiesFile);
            if (propertiesText.contains(INSECURE_LAUNCHER_KEY)) {
                if (on)
                    propertiesText = propertiesText.replace(INSECURE_LAUNCHER_KEY + "=false", INSECURE_LAUNCHER_KEY + "=true");
                else
                    propertiesText = propertiesText.replace(INSECURE_LAUNCHER_KEY + "=true", INSECURE_LAUNCHER_KEY + "=false");
            } else if (on)
                propertiesText += System.lineSeparator() + INSECURE_LAUNCHER_KEY + "=true";

            FileIO.writeText(insecureLauncherPropertiesFile, propertiesText);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Chooses the per-user deployment properties location for Windows, macOS or other systems; on
     * Windows it is found through the LocalLow directory beside APPDATA.
     */
    private static File deploymentPropertiesFile() {
        File insecureLauncherPropertiesFile;
        if (Util.isWindows())
            insecureLauncherPropertiesFile = new File(System.getenv("APPDATA"), "..\\LocalLow\\Sun\\Java\\Deployment\\deployment.properties");
        else if (Util.isMacOS())
            insecureLauncherPropertiesFile = new File(System.getProperty("user.home"), "Library/Application Support/Oracle/Java/Deployment/deployment.properties");
        else
            insecureLauncherPropertiesFile = new File(System.getProperty("user.home"), ".java/deployment/deployment.properties");
        return insecureLauncherPropertiesFile;
    }

    /**
     * The configuration is looked up by the session's id, so a deleted JVM configuration surfaces
     * as a ConfigurationException.
     */
    public static JreInstall findJvmConfig(SessionConfig sessionConf) throws ConfigurationException {
        JreInstall jvmConfig = ProfilerConfig.getInstance().getSettingsStore().getJvmConfig(sessionConf.getJvmConfigurationId());
        if (jvmConfig == null)
            throw new ConfigurationException("JVM configuration has been deleted.");
        return jvmConfig;
    }

    public static String[] buildJvmArgs(int sessionID, SessionConfig sessionConf, JreInstall jvmConfig) throws ConfigurationException {
        // Building the JvmLookup resolves the registry entries and can throw before any argument
        // is built.
        return buildJvmArgs(sessionID, sessionConf, new JvmLookup(jvmConfig));
    }

    /**
     * The result is ordered as executable, registry options, session VM options, module options,
     * class path, then main class and program arguments. For a Web Start session it holds only the
     * executable and the JNLP URL.
     */
    public static String[] buildJvmArgs(int sessionID, SessionConfig sessionConf, JvmLookup jvmLookup) throws ConfigurationException {
        List<String> args = new ArrayList<>();

        JreInstall jvmConfig = jvmLookup.getJvmConfig();
        args.add(buildJavaExecutable(jvmConfig, sessionConf));

        if (sessionConf.attachToCurrentSession() != SessionType.WEBSTART) {
            args.addAll(collectJvmOptions(sessionID, sessionConf, jvmLookup, new ModeDefinition.RawParameter(sessionConf.getProfilerOptions())));
            // Module options are added only for JVMs that support modules, and only when some are
            // set.
            if (jvmConfig.supportsModules() && !sessionConf.getModuleOptions().isEmpty())
                args.addAll(splitArgs(sessionConf.getModuleOptions()));

            String classPath = buildClassPath(sessionConf);
            // An empty class path adds nothing. When the VM arguments contain the useBootClassPath
            // flag, the entries are appended to the boot class path instead of being given with
            // -classpath.
            if (classPath.length() > 0) {
                if (sessionConf.getVmArguments().contains("-Djprofiler.useBootClassPath=true"))
                    args.add("-Xbootclasspath/a:" + classPath);
                else {
                    args.add("-classpath");
                    args.add(classPath);
                }
            }
            args.addAll(buildApplicationArgs(sessionConf));
        } else // Java Web Start
            args.add(sessionConf.getJnlpUrl());

        return args.toArray(new String[args.size()]);
    }

    /**
     * Unless it is empty, the result always ends with a path separator, so it can be put in front
     * of an existing value. On Linux, VM arguments with "-Djava.library.path=/a;/b" plus one
     * configured path resolving to /c yield "/a:/b:/c:".
     */
    public static String buildLibraryPath(SessionConfig sessionConf, JvmLookup jvmLookup) throws ConfigurationException {
        // Throws when no install directory is known for this JVM, the same check that
        // addRegistryArgs makes.
        if (FrontendApplication.getInstance().getInstallDir(jvmLookup.getJvmConfig()) == null)
            throw new ConfigurationException("This platform is not supported.");

        StringBuilder libPathBuf = new StringBuilder();
        Matcher libraryPathMatcher = LIBRARY_PATH_PATTERN.matcher(sessionConf.getVmArguments());
        if (libraryPathMatcher.find()) {
            String libPath = libraryPathMatcher.group(1).replace(':', File.pathSeparatorChar).replace(';', File.pathSeparatorChar);
            libPathBuf.append(libPath);
            if (!libPath.endsWith(File.pathSeparator))
                libPathBuf.append(File.pathSeparatorChar);
        }
        for (String libraryPath : sessionConf.getLibraryPaths()) {
            libPathBuf.append(AttachPaths.resolvePath(libraryPath).getPath());
            libPathBuf.append(File.pathSeparatorChar);
        }
        return libPathBuf.toString();
    }

    /**
     * Copies the frontend's environment as NAME=value entries, adjusting the library path variable
     * and leaving out the two Java options variables. For Web Start it adds a freshly built
     * JAVAWS_VM_ARGS entry.
     */
    public String[] buildEnvironment(int sessionID, SessionConfig sessionConf, JvmLookup jvmLookup) throws ConfigurationException {
        Map<String, String> currentEnvironment = System.getenv();
        List<String> env = new ArrayList<>(currentEnvironment.size());
        String libPathVarEntry = null;

        // copy environment and prepend library path
        for (Map.Entry<String, String> envEntry : currentEnvironment.entrySet()) {
            String envName = envEntry.getKey();
            String envValue = envEntry.getValue();

            // The variable name is matched ignoring case. libPathVarEntry only records that the
            // variable was found, so the fallback below is skipped.
            if (PlatformUtils.getLibPathVariable().equalsIgnoreCase(envName)) {
                envValue = buildLibraryPath(sessionConf, jvmLookup) + envValue;
                libPathVarEntry = envName + "=" + envValue;
            } else if (JAVA_OPTIONS_ENV.equals(envName) || JAVAWS_ENV.equals(envName))
                continue;

            env.add(envName + "=" + envValue);
        }

        // When the variable was absent, it is created from the library path followed by this JVM's
        // own java.library.path property.
        if (libPathVarEntry == null) {
            // create the lib path environment entry
            String libPathValue = buildLibraryPath(sessionConf, jvmLookup) + System.getProperty("java.library.path");
            env.add(PlatformUtils.getLibPathVariable() + "=" + libPathValue);
        }

        if (sessionConf.attachToCurrentSession() == SessionType.WEBSTART) {
            // The same options as on the command-line path, followed by the heap and property
            // settings from the JNLP, quoted into one string.
            List<String> javaWsArgs = collectJvmOptions(sessionID, sessionConf, jvmLookup, new ModeDefinition.RawParameter(sessionConf.getProfilerOptions()));
            addJnlpArguments(javaWsArgs, sessionConf);
            final String javaWsArgsString = StringUtils.quoteList(javaWsArgs);
            env.add(JAVAWS_ENV + "=" + javaWsArgsString);
        }

        return env.toArray(new String[env.size()]);
    }

    /**
     * The heap values default to the text NULL when the JNLP could not be fetched or has no java
     * or j2se element, and the jnlpx.heapsize entry is added in every case. Each JNLP property
     * becomes a system property: name foo with value 1 gives -Dfoo=1, while names starting with
     * '-' are used as they are.
     */
    private void addJnlpArguments(List<String> args, SessionConfig sessionConf) {
        String minMem = "NULL";
        String maxMem = "NULL";
        // fetch the JNLP file to set the same heap parameters that Java Web Start uses
        Element jnlp = fetchJnlp(sessionConf);
        if (jnlp != null) {
            // The java element is preferred; j2se is read only when java is missing.
            Element javaElement = jnlp.getChild("java");
            if (javaElement == null)
                javaElement = jnlp.getChild("j2se");
            if (javaElement != null) {
                minMem = javaElement.getAttributeValue("initial-heap-size");
                if (minMem != null)
                    args.add("-Xms" + minMem);
                maxMem = javaElement.getAttributeValue("max-heap-size");
                if (maxMem != null)
                    args.add("-Xmx" + maxMem);
                String jvmArgs = javaElement.getAttributeValue("java-vm-args");
                if (jvmArgs != null)
                    StringUtils.addTokens(args, jvmArgs);
            }
            List<Element> properties = jnlp.getChildren("property");
            for (Element p : properties) {
                String name = p.getAttributeValue("name");
                String value = p.getAttributeValue("value");
                if (name != null && value != null) {
                    args.add((name.startsWith("-") ? "" : "-D") + name + "=" + value);
                }
            }
        }
        args.add("-Djnlpx.heapsize=" + minMem + "," + maxMem);
    }

    private Element fetchJnlp(SessionConfig sessionConf) {
        // Runs the download under a progress dialog owned by the active window and returns its
        // result, which is null on failure.
        return ProgressDialogs.runWithProgress(() -> downloadJnlp(sessionConf), "Fetching JNLP file ...", CascadingFrame.getActiveWindow());
    }

    private Element downloadJnlp(SessionConfig sessionConf) {
        Element jnlp;
        try {
            URL jnlpUrl = new URL(sessionConf.getJnlpUrl());
            NetworkSupport.prepareUrl(jnlpUrl);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            HttpURLConnection conn = (HttpURLConnection)jnlpUrl.openConnection();
            // A 4xx response resets the network support once and reopens the connection. If the
            // second attempt fails, the catch below turns it into a null result.
            if (conn.getResponseCode()/100 == 4) {
                NetworkSupport.reset();
                conn = (HttpURLConnection)jnlpUrl.openConnection();
            }
            // The whole body is buffered, and toString decodes it with the platform default
            // charset.
            FileIO.copy(conn.getInputStream(), bos);
            SAXBuilder saxBuilder = new SAXBuilder();
            // the downloaded file must not pull in external entities or DTDs
            saxBuilder.setFeature("http://xml.org/sax/features/external-general-entities", false);
            saxBuilder.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            saxBuilder.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
            Document jnlpDoc = saxBuilder.build(new StringReader(bos.toString()));
            // Only the resources element is kept. It is null when the root has none, and any
            // exception also yields null.
            jnlp = jnlpDoc.getRootElement().getChild("resources");
        } catch (Exception e) {
            jnlp = null;
        }
        return jnlp;
    }

    public static List<String> collectJvmOptions(int sessionID, SessionConfig sessionConf, JreInstall jvmConfig, ModeDefinition.ParameterAppender offlineAppender) throws ConfigurationException {
        return collectJvmOptions(sessionID, sessionConf, new JvmLookup(jvmConfig), offlineAppender);
    }

    /**
     * Registry-derived options come first, then the session's VM arguments with every
     * -Djava.library.path=... removed, because buildLibraryPath moves that value into the
     * environment.
     */
    public static List<String> collectJvmOptions(int sessionID, SessionConfig sessionConf, JvmLookup jvmLookup, ModeDefinition.ParameterAppender offlineAppender) throws ConfigurationException {
        List<String> jvmOptions = new ArrayList<>();
        addRegistryArgs(jvmOptions, sessionID, jvmLookup, offlineAppender);
        String ownVmArgs = LIBRARY_PATH_PATTERN.matcher(sessionConf.getVmArguments()).replaceAll("");
        jvmOptions.addAll(splitArgs(ownVmArgs));
        return jvmOptions;
    }

    /**
     * Builds the path of the profiling library inside the install directory. It then expands up to
     * three option strings with that path, in the order mode, version, interface; blank strings
     * are skipped and each result is tokenized.
     */
    private static void addRegistryArgs(List<String> args, int sessionID, JvmLookup jvmLookup, ModeDefinition.ParameterAppender offlineAppender) throws ConfigurationException {
        InterfaceDefinition profilingInterface = jvmLookup.getProfilingInterface();
        ModeDefinition jvmMode = jvmLookup.getJvmMode();
        JvmVersion versionInfo = jvmLookup.getVersionInfo();

        String libName = Platform.detect().toLibraryFileName(profilingInterface.getLibrary());

        File zendenoHome = FrontendApplication.getInstance().getInstallDir(jvmLookup.getJvmConfig());
        if (zendenoHome == null)
            throw new ConfigurationException("This platform is not supported.");

        String libPath = new File(zendenoHome, libName).getPath();

        String modeArgs = jvmMode.getJvmOptions().trim();
        String versionArgs = versionInfo.getSpecificOptions().trim();
        String intfArgs = profilingInterface.getOptions().trim();

        if (modeArgs.length() > 0)
            args.addAll(splitArgs(jvmMode.buildArguments(sessionID, modeArgs, offlineAppender, libPath)));
        if (versionArgs.length() > 0)
            args.addAll(splitArgs(jvmMode.buildArguments(sessionID, versionArgs, offlineAppender, libPath)));
        if (intfArgs.length() > 0)
            args.addAll(splitArgs(jvmMode.buildArguments(sessionID, intfArgs, offlineAppender, libPath)));
    }

    /**
     * Returns the path of javaws for Web Start, java when the session wants a native console, and
     * javaw otherwise. With home /jdk, a console session gives /jdk/bin/ plus the java name. macOS
     * Web Start uses /usr/bin/, and a blank home leaves only the bare name.
     */
    private static String buildJavaExecutable(JreInstall jvmConfig, SessionConfig sessionConf) {
        StringBuilder jvmExeBuf = new StringBuilder();
        if (Util.isMacOS() && sessionConf.attachToCurrentSession() == SessionType.WEBSTART) {
            jvmExeBuf.append("/usr/bin/");
        } else {
            String jvmHome = PathUtils.normalizePath(jvmConfig.getHome());
            if (jvmHome.trim().length() > 0) {
                jvmExeBuf.append(jvmHome);
                if (!jvmHome.endsWith(File.separator))
                    jvmExeBuf.append(File.separator);
                jvmExeBuf.append("bin").append(File.separator);
            }
        }
        if (sessionConf.attachToCurrentSession() == SessionType.WEBSTART)
            jvmExeBuf.append(PlatformUtils.getJavawsName());
        else if (sessionConf.isNativeConsole())
            jvmExeBuf.append(PlatformUtils.getJavaName());
        else
            jvmExeBuf.append(PlatformUtils.getJavawName());
        return jvmExeBuf.toString();
    }

    /**
     * Joins the resolved class path entries with the platform path separator; no entries give an
     * empty string.
     */
    private static String buildClassPath(SessionConfig sessionConf) {
        StringBuilder cpBuf = new StringBuilder();
        Collection<File> classPath = ClassPathProvider.getResolvedClassPath(sessionConf.getClassPathEntries());
        for (File file : classPath) {
            if (cpBuf.length() > 0)
                cpBuf.append(PlatformUtils.PATH_SEPARATOR);
            cpBuf.append(file.getPath());
        }
        return cpBuf.toString();
    }

    /**
     * Only application sessions get a main class and arguments. A main class ending in .jar, in
     * any letter case, is preceded by -jar, so App.JAR gives -jar App.JAR.
     */
    private static List<String> buildApplicationArgs(SessionConfig sessionConf) {
        List<String> args = new ArrayList<>();
        if (sessionConf.attachToCurrentSession() == SessionType.APPLICATION) {
            String mainClass = sessionConf.getMainClass();
            if (mainClass.toLowerCase().endsWith(".jar"))
                args.add("-jar");
            args.add(mainClass);
            args.addAll(splitArgs(sessionConf.getArguments()));
        }
        return args;
    }

    private static List<String> splitArgs(String argString) {
        ArrayList<String> args = new ArrayList<String>();
        StringUtils.addTokens(args, argString);
        return args;
    }

    /**
     * Resolves a JVM configuration against the VendorRegistry inside the constructor, so any
     * instance that exists has a non-null version, mode and profiling interface.
     */
    public static class JvmLookup {
        private JreInstall jvmConfig;
        private JvmVersion versionInfo;
        private ModeDefinition jvmMode;
        private InterfaceDefinition profilingInterface;

        public JvmLookup(JreInstall jvmConfig) throws ConfigurationException {
            this.jvmConfig = jvmConfig;

            resolve();
        }

        public JreInstall getJvmConfig() {
            return jvmConfig;
        }

        public JvmVersion getVersionInfo() {
            return versionInfo;
        }

        public ModeDefinition getJvmMode() {
            return jvmMode;
        }

        public InterfaceDefinition getProfilingInterface() {
            return profilingInterface;
        }

        /**
         * Each step needs the one before it: the vendor by name, the version from
         * findVersionOrPrevious, the mode from findMode with resolveMode as fallback, and the
         * interface for that version and mode. Any missing piece throws with its own message.
         */
        private void resolve() throws ConfigurationException {
            boolean isJre = jvmConfig.isJre();

            VendorRegistry registry = VendorRegistry.getInstance();

            VendorDefinition vendDef = registry.findVendor(jvmConfig.getVendorName());
            if (vendDef == null)
                throw new ConfigurationException("Vendor could not be found in registry.");

            versionInfo = vendDef.findVersionOrPrevious(jvmConfig.getVersion());
            if (versionInfo == null)
                throw new ConfigurationException("No version information for this vendor in registry.");

            jvmMode = versionInfo.findMode(jvmConfig, isJre);
            if (jvmMode == null)
                jvmMode = versionInfo.resolveMode(jvmConfig, isJre);
            if (jvmMode == null)
                throw new ConfigurationException("No JVM mode for this version found.");

            profilingInterface = registry.findInterface(versionInfo, jvmMode);
            if (profilingInterface == null)
                throw new ConfigurationException("Profiling interface could not be found in registry.");
        }
    }

}
