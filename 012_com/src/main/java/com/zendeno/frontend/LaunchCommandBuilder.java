/*
 * Builds and starts the process for a profiling session. It resolves the session's JVM
 * configuration, assembles the command line (executable, registry profiling options, user VM
 * parameters, boot class path, class path, then main class or launcher) and builds an environment
 * whose native library path variable gets extra directories in front. It hands both to
 * ProcessLauncher with a working directory chosen by session type. Local, applet and Web Start
 * sessions take different branches. Web Start packs the collected JVM options into one
 * jnlpx.vmargs property and puts the Web Start jars on the launcher's boot class path. A
 * JvmConfigException raised while building reaches start, which shows it in an error dialog and
 * returns null.
 */
package com.zendeno.frontend;

import com.welneria.framework.platform.StringUtils;
import com.app.common.core.PathUtil;
import com.app.core.PlatformInfo;
import com.install4j.api.windows.SpecialFolder;
import com.install4j.api.windows.WinFileSystem;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.zendeno.frontend.config.AppServices;
import com.zendeno.frontend.config.JvmConfigException;
import com.zendeno.frontend.jvm.JvmInterface;
import com.zendeno.frontend.jvm.JvmMode;
import com.zendeno.frontend.jvm.JvmVendor;
import com.zendeno.frontend.jvm.JvmVersion;
import com.zendeno.frontend.jvm.VendorRegistry;
import com.zendeno.frontend.config.jvmconfig.JvmConfig;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.sessiontypes.SessionType;
import com.zendeno.frontend.sessiontypes.WebStartVersion;
import com.zendeno.frontend.terminal.ProcessLauncher;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.swing.JOptionPane;

public class LaunchCommandBuilder
{
    /**
     * Subdirectory of a Java home that holds the launcher executables; javawsDir also falls back
     * to it as the Web Start launcher directory.
     */
    public static final String BIN_DIRECTORY = "bin";
    /**
     * buildEnvironment leaves this variable out of the environment copied for the child process.
     */
    private static final String JAVA_OPTIONS_VAR = "_JAVA_OPTIONS";
    /**
     * Appended to both the Windows application data folder and the Windows directory to form the
     * Web Start deployment homes.
     */
    private static final String DEPLOYMENT_DIR = "Sun/Java/Deployment";
    /**
     * Appended to the user home for the user deployment home on non-Windows, non-Aqua systems, and
     * to "/etc" for the system one.
     */
    private static final String USER_DEPLOYMENT_PATH = "/.java/.deployment";
    private static final String WEBSTART_CACHE_PATH = "/Library/Caches/Java Web Start/cache";
    private static final String MAC_WEBSTART_DIR = "/Applications/Utilities/Java/Java Web Start.app/Contents/MacOS/";

    /**
     * Supplies the parent window for error dialogs and is passed on to ProcessLauncher.
     */
    private SessionContext context;

    /**
     * Finds a -Djava.library.path option in the VM parameters; group 1 runs up to the next space
     * or double quote, so "-Djava.library.path=/opt/lib -Xmx64m" gives "/opt/lib".
     */
    private static final Pattern LIBRARY_PATH_PATTERN = Pattern.compile("-Djava.library.path=([^ \"]*)");

    public LaunchCommandBuilder(SessionContext context)
    {
        this.context = context;
    }

    /**
     * Returns the started process, or null when the JVM configuration is rejected, the Web Start
     * installation checks fail, or ProcessLauncher yields no process.
     */
    public Process start(int launchId, SessionConfig2 session)
    {
        try
        {
            // Waits 200 ms before building anything; an interrupt only ends the wait early and the
            // launch goes on.
            Thread.sleep(200);
        }
        catch (InterruptedException e)
        {}

        try
        {
            JvmConfig jvmConfig = jvmFor(session);
            String[] args = buildCommandLine(launchId, session, jvmConfig);
            String[] env = buildEnvironment(session, jvmConfig);
            // Null is what applet sessions and local sessions with the default working directory
            // pass to ProcessLauncher.
            File javaWorkingDir = null;
            SessionType sessionType = session.getSessionType();
            // Since && binds tighter than ||, this reads: applet, or local with the default
            // working directory.
            if (session.getSessionType() == SessionType.APPLET
                || session.getSessionType() == SessionType.LOCAL && session.isDefaultWorkingDirectory())
            {
                javaWorkingDir = null;
            }
            else if (sessionType == SessionType.LOCAL)
            {
                javaWorkingDir = new File(PathUtil.resolvePath(session.getWorkingDirectory()));
            }
            else if (sessionType == SessionType.WEBSTART) {
                // Web Start needs two checks: the launcher directory must exist, and the lib
                // directory must contain javaws.jar. Either failure shows a dialog and aborts, and
                // on success the process runs in the launcher directory.
                File javawsDir = javawsDir(session, jvmConfig, false);
                if (!javawsDir.exists())
                {
                    showInvalidWebstartDir(javawsDir);
                    return null;
                }
                File libDir = javawsDir(session, jvmConfig, true);
                if (!new File(libDir, "javaws.jar").exists())
                {
                    showInvalidWebstartDir(libDir);
                    return null;
                }
                javaWorkingDir = javawsDir;
            }
            Process process = ProcessLauncher.startProcess(args, env, javaWorkingDir, context);
            return process != null ? process : null;
        }
        catch (JvmConfigException e)
        {
            FrontendUtil.showMessage(context.getWindow(), "The program could not be started because its associated JVM \n" + "is not configured correctly.\n" + "Reason: " + e.getMessage(), JOptionPane.ERROR_MESSAGE);
            return null;
        }
    }

    private void showInvalidWebstartDir(File javawsDir)
    {
        FrontendUtil.showMessage(context.getWindow(), "The directory " + javawsDir + "\n" + "does not seem to contain a valid Java Web Start installation.", JOptionPane.ERROR_MESSAGE);
    }

    /**
     * Rejects a configuration name that no longer resolves, and applet sessions whose
     * configuration is a JRE rather than a JDK.
     */
    public static JvmConfig jvmFor(SessionConfig2 session) throws JvmConfigException
    {
        JvmConfig jvmConfig = AppServices.getInstance().getJvmConfigs().findJvmConfig(session.getJvmConfigName());
        if (jvmConfig == null) {
            throw new JvmConfigException("JVM configuration has been deleted.");
        }
        if (session.getSessionType() == SessionType.APPLET && jvmConfig.isJre())
        {
            throw new JvmConfigException("Applet profiling is not possible with a JRE but only with a JDK.");
        }
        return jvmConfig;
    }

    /**
     * Web Start sessions name a second configuration, and addRegistryArgs takes the vendor and
     * version from it. The jvmFor configuration still supplies the executable and Web Start paths.
     */
    private static JvmConfig webstartJvmFor(SessionConfig2 session) throws JvmConfigException
    {
        JvmConfig jvmConfig = AppServices.getInstance().getJvmConfigs().findJvmConfig(session.getWebStartJvmConfigName());
        if (jvmConfig == null)
        {
            throw new JvmConfigException("Webstart JVM configuration has been deleted.");
        }
        return jvmConfig;
    }

    public static String[] buildCommandLine(int launchId, SessionConfig2 session, JvmConfig jvmConfig) throws JvmConfigException
    {
        List args = new ArrayList();
        args.add(javaExecutable(jvmConfig, session));
        args.addAll(buildJvmArgs(launchId, session, jvmConfig, false, false, new JvmMode.OptionsSuffix(session.getOptionsSuffix())));
        if (session.getSessionType() != SessionType.WEBSTART) {
            args.add(bootClassPathArg(false));
        }
        String classPathArg = classPathArg(session, jvmConfig);
        if (classPathArg.length() > 0)
        {
            args.add("-classpath");
            args.add(classPathArg);
        }
        args.addAll(mainClassArgs(session));
        return (String[])args.toArray(new String[args.size()]);
    }

    /**
     * Builds a native library search path rather than a class path. Order is platform directory,
     * the embedded java.library.path value, then each configured library directory, with a
     * separator after every part. On Unix with platform dir /p, "-Djava.library.path=/x;/y" and
     * library path [/z], the result is "/p:/x:/y:/z:".
     */
    public static String buildBootClassPath(SessionConfig2 session, JvmConfig jvmConfig) throws JvmConfigException
    {
        File libDir = FrontendApplication.getInstance().getPlatformDir(jvmConfig);
        if (libDir == null)
        {
            throw new JvmConfigException("This platform is not supported.");
        }

        StringBuffer libPath = new StringBuffer();
        libPath.append(libDir.toString());
        libPath.append(File.pathSeparatorChar);

        Matcher m = LIBRARY_PATH_PATTERN.matcher(session.getVmParameters());
        if (m.find())
        {
            String embeddedLibPath = m.group(1);
            // Both ':' and ';' are turned into the platform's path separator.
            embeddedLibPath = embeddedLibPath.replace(':', File.pathSeparatorChar);
            embeddedLibPath = embeddedLibPath.replace(';', File.pathSeparatorChar);
            libPath.append(embeddedLibPath);
            // Skips the extra separator when the embedded value already ends with one, so no empty
            // entry appears.
            if (!embeddedLibPath.endsWith(File.pathSeparator))
            {
                libPath.append(File.pathSeparatorChar);
            }
        }

        for (Iterator i = session.getLibraryPath().iterator(); i.hasNext();)
        {
            String dir = (String)i.next();
            libPath.append(dir);
            libPath.append(File.pathSeparatorChar);
        }
        return libPath.toString();
    }

    /**
     * Copies the current environment as name=value strings. The library path variable is matched
     * ignoring case, and buildBootClassPath's output is put in front of its value. Because that
     * output ends with a separator, the old value stays a separate entry. If the variable is
     * absent, one is added ending with this JVM's java.library.path.
     */
    public String[] buildEnvironment(SessionConfig2 session, JvmConfig jvmConfig) throws JvmConfigException
    {
        Properties systemProps = PlatformInfo.getEnvironment();
        List newProps = new ArrayList(systemProps.size());
        String libPathPropLine = null;
        for (Enumeration keys = systemProps.propertyNames(); keys.hasMoreElements();)
        {
            String name = (String)keys.nextElement();
            String value = systemProps.getProperty(name);
            if (PlatformInfo.getLibraryPathVariable().equalsIgnoreCase(name))
            {
                value = buildBootClassPath(session, jvmConfig) + value;
                libPathPropLine = name + "=" + value;
            }
            else if (JAVA_OPTIONS_VAR.equals(name))
            {
                // Skips the add below, so this variable is not passed to the child.
                continue;
            }
            newProps.add(name + "=" + value);
        }
        if (libPathPropLine == null)
        {
            newProps.add(PlatformInfo.getLibraryPathVariable() + "=" + buildBootClassPath(session, jvmConfig) + System.getProperty("java.library.path"));
        }
        return (String[])newProps.toArray(new String[newProps.size()]);
    }

    /**
     * Registry options for the chosen profiling mode come first, then the user's VM parameters
     * without java.library.path. For Web Start every collected option is moved into one
     * jnlpx.vmargs value, and the list then holds only launcher properties. The two flags steer
     * mode choice in addRegistryArgs, and appender is passed through to the mode's argument
     * building.
     */
    public static List<String> buildJvmArgs(int launchId, SessionConfig2 session, JvmConfig jvmConfig, boolean jvmpiPreferred, boolean interpretedPreferred, JvmMode.ArgAppender appender) throws JvmConfigException
    {
        List args = new ArrayList();
        addRegistryArgs(args, launchId, session, jvmConfig, jvmpiPreferred, interpretedPreferred, appender);

        // the library path is passed through the environment instead
        String jvmArgs = LIBRARY_PATH_PATTERN.matcher(session.getVmParameters()).replaceAll("");
        args.addAll(splitArgs(jvmArgs));

        if (session.getSessionType() == SessionType.WEBSTART)
        {
            StringBuffer buffer = new StringBuffer();
            // Iterator.remove empties the list while joining, so ["-Xa","-Xb"] becomes "-Xa -Xb "
            // followed by the boot class path option.
            for (Iterator i = args.iterator(); i.hasNext();)
            {
                String str = (String)i.next();
                buffer.append(str);
                buffer.append(' ');
                i.remove();
            }
            // Passing true makes bootClassPathArg use the Windows short path name inside the
            // space-joined vmargs string.
            buffer.append(bootClassPathArg(true));
            // For Web Start, classPathArg returns just the three Web Start jars, which go on the
            // launcher's own boot class path.
            args.add("-Xbootclasspath/a:" + classPathArg(session, jvmConfig));
            args.add("-Djnlpx.vmargs=" + buffer.toString());

            File javawsDir = javawsDir(session, jvmConfig, false);
            File libJavawsDir = javawsDir(session, jvmConfig, true);
            args.add("-Djnlpx.home=" + javawsDir.getPath());

            args.add("-Djnlpx.heapsize=NULL,NULL");

            if (PlatformInfo.isAquaLookAndFeel())
            {
                args.add("-Djava.security.policy=file://localhost/System/Library/PrivateFrameworks/JavaApplicationLauncher.framework/Resources/WebStartHome/javaws.policy");
            }
            else
            {
                args.add("-Djava.security.policy=file:" + policyFile(libJavawsDir));
            }

            // Deployment homes are set on Aqua and for every Web Start version except 1.2.
            if (PlatformInfo.isAquaLookAndFeel() || session.getWebStartVersion() != WebStartVersion.VERSION_1_2)
            {
                File userDeploymentDir;
                File systemDeploymentDir;
                if (PlatformInfo.isWindows())
                {
                    userDeploymentDir = new File(WinFileSystem.getSpecialFolder(SpecialFolder.APPDATA, false), DEPLOYMENT_DIR);
                    systemDeploymentDir = new File(WinFileSystem.getWindowsDirectory(), DEPLOYMENT_DIR);
                }
                else if (PlatformInfo.isAquaLookAndFeel())
                {
                    // On Aqua the launcher also receives these settings and the path of the Java
                    // executable to run.
                    args.add("-Djnlpx.splashport=-1");
                    args.add("-Djnlpx.remove=false");
                    args.add("-Djnlpx.jvm=" + javaExecutable(jvmConfig, session));
                    userDeploymentDir = new File(System.getProperty("user.home") + WEBSTART_CACHE_PATH);
                    systemDeploymentDir = new File(MAC_WEBSTART_DIR);
                }
                else
                {
                    userDeploymentDir = new File(System.getProperty("user.home") + USER_DEPLOYMENT_PATH);
                    systemDeploymentDir = new File("/etc" + USER_DEPLOYMENT_PATH);
                }
                args.add("-Djnlpx.deployment.system.home=" + systemDeploymentDir.getPath());
                args.add("-Djnlpx.deployment.user.home=" + userDeploymentDir.getPath());
            }
        }
        return args;
    }

    /**
     * Mode choice first tries findJvmMode with both preference flags. If interpreted was preferred
     * and nothing matched, it retries without the JVMPI requirement, then falls to
     * version.selectMode and last selectFallbackMode. A missing vendor, version, mode or interface
     * throws. Options are appended in mode, version, interface order, each expanded by
     * mode.buildJvmArguments and split into tokens; blank option strings add nothing.
     */
    private static void addRegistryArgs(List<String> list,
                                        int launchId,
                                        SessionConfig2 session,
                                        JvmConfig jvmConfig,
                                        boolean jvmpiPreferred,
                                        boolean interpretedPreferred,
                                        JvmMode.ArgAppender appender) throws JvmConfigException
    {
        if (session.getSessionType() == SessionType.WEBSTART)
        {
            // Reassigns only the local parameter, so the caller's configuration is unaffected.
            jvmConfig = webstartJvmFor(session);
        }
        boolean isJre = jvmConfig.isJre();
        VendorRegistry vendorRegistry = VendorRegistry.getDefault();
        JvmVendor vendor = vendorRegistry.findVendor(jvmConfig.getVendor());
        if (vendor == null) {
            throw new JvmConfigException("Vendor could not be found in registry.");
        }
        JvmVersion version = vendor.matchVersion(jvmConfig.getVersion());
        if (version == null) {
            throw new JvmConfigException("No version information for this vendor in registry.");
        }

        JvmMode mode = null;
        if (interpretedPreferred || jvmpiPreferred)
        {
            mode = findJvmMode(jvmpiPreferred, interpretedPreferred, version, isJre);
            if (interpretedPreferred && mode == null)
            {
                mode = findJvmMode(false, interpretedPreferred, version, isJre);
            }
        }
        if (mode == null)
        {
            mode = version.selectMode(jvmConfig, isJre);
        }
        if (mode == null) {
            mode = version.selectFallbackMode(jvmConfig, isJre);
        }
        if (mode == null) {
            throw new JvmConfigException("No JVM mode for this version found.");
        }

        JvmInterface jvmInterface = vendorRegistry.findInterface(version, mode);
        if (jvmInterface == null) {
            throw new JvmConfigException("Profiling interface could not be found in registry.");
        }

        String modeOptions = mode.getJvmOptions().trim();
        String versionOptions = version.getJvmOptions().trim();
        String interfaceOptions = jvmInterface.getOptions().trim();
        if (modeOptions.length() > 0) {
            list.addAll(splitArgs(mode.buildJvmArguments(launchId, modeOptions, appender)));
        }
        if (versionOptions.length() > 0) {
            list.addAll(splitArgs(mode.buildJvmArguments(launchId, versionOptions, appender)));
        }
        if (interfaceOptions.length() > 0) {
            list.addAll(splitArgs(mode.buildJvmArguments(launchId, interfaceOptions, appender)));
        }
    }

    /**
     * Returns the first mode of the version whose name contains "interpreted" if that is preferred
     * and "JVMPI" if that is preferred. With both flags false the first mode matches, and null
     * comes back when none qualifies.
     */
    private static JvmMode findJvmMode(boolean jvmpiPreferred, boolean interpretedPreferred, JvmVersion version, boolean isJre)
    {
        for (Iterator<JvmMode> it = version.getModes(isJre).iterator(); it.hasNext();)
        {
            JvmMode mode = it.next();
            String name = mode.getName();
            if (interpretedPreferred && name.indexOf("interpreted") <= -1
                || jvmpiPreferred && name.indexOf("JVMPI") <= -1)
            {
                continue;
            }
            return mode;
        }
        return null;
    }

    /**
     * Uses javaws.policy directly in the directory when it exists; otherwise returns the security
     * subdirectory path without checking it.
     */
    private static String policyFile(File javawsDir)
    {
        if (new File(javawsDir.getPath(), "javaws.policy").exists())
        {
            return javawsDir.getPath() + "/javaws.policy";
        }
        else
        {
            return javawsDir.getPath() + "/security/javaws.policy";
        }
    }

    /**
     * Aqua always uses the fixed application bundle directory, and version 1.2 uses the configured
     * Web Start directory whatever libDir is. Otherwise it looks for javaws under the Java home
     * (its jre subdirectory for a JDK) and uses it if it contains javaws.jar. Failing that it uses
     * lib when libDir is true, else bin. A JDK at /jdk without /jdk/jre/javaws/javaws.jar gives
     * /jdk/jre/lib or /jdk/jre/bin.
     */
    private static File javawsDir(SessionConfig2 session, JvmConfig jvmConfig, boolean libDir)
    {
        if (PlatformInfo.isAquaLookAndFeel())
        {
            return new File(MAC_WEBSTART_DIR);
        }
        File javawsDir;
        if (session.getWebStartVersion() == WebStartVersion.VERSION_1_2)
        {
            javawsDir = new File(session.getWebStartDirectory());
        }
        else
        {
            File javawsHome = new File(jvmConfig.getJavaHome());
            if (!jvmConfig.isJre())
            {
                javawsHome = new File(javawsHome, "jre");
            }
            javawsDir = new File(javawsHome, "javaws");
            if (!javawsDir.exists() || !new File(javawsDir, "javaws.jar").exists())
            {
                if (libDir)
                {
                    javawsDir = new File(javawsHome, "lib");
                }
                else
                {
                    javawsDir = new File(javawsHome, BIN_DIRECTORY);
                }
            }
        }
        return javawsDir;
    }

    private static String bootClassPathArg(boolean absolutePathNeeded)
    {
        String bootClassPath = FrontendApplication.getInstance().getBootClassPathFile().getPath();
        if (absolutePathNeeded && PlatformInfo.isWindows())
        {
            // Only when absolutePathNeeded is true and the platform is Windows.
            bootClassPath = FolderInfo.getShortPathName(bootClassPath);
        }
        return "-Xbootclasspath/a:" + bootClassPath;
    }

    /**
     * Java home "/opt/jdk" gives "/opt/jdk/bin/" plus the platform's windowed or plain Java
     * executable name, then passed through toExecutablePath. A home ending with a separator gets
     * no second one. A blank home leaves just the executable name.
     */
    private static String javaExecutable(JvmConfig jvmConfig, SessionConfig2 session)
    {
        StringBuffer jviBuffer = new StringBuffer();
        String javaPath = PathUtil.resolvePath(jvmConfig.getJavaHome());
        if (javaPath.trim().length() > 0)
        {
            jviBuffer.append(javaPath);
            if (!javaPath.endsWith(File.separator))
            {
                jviBuffer.append(File.separator);
            }
            jviBuffer.append(BIN_DIRECTORY);
            jviBuffer.append(File.separator);
        }
        if (session.isWindowedJava()) {
            jviBuffer.append(PlatformInfo.getWindowedJavaExecutable());
        } else {
            jviBuffer.append(PlatformInfo.getJavaExecutable());
        }
        return PlatformInfo.toExecutablePath(jviBuffer.toString());
    }

    /**
     * Local sessions use their configured class path, applets get an empty string, and Web Start
     * gets the three jars from the lib directory. The shared counter i keeps separators between
     * entries only.
     */
    private static String classPathArg(SessionConfig2 session, JvmConfig jvmConfig)
    {
        StringBuffer classPathArg = new StringBuffer();
        int i = 0;
        SessionType sessionType = session.getSessionType();
        if (sessionType != SessionType.APPLET && sessionType != SessionType.WEBSTART)
        {
            i = appendClassPath(session.getClassPath(), classPathArg, i);
        }
        if (sessionType == SessionType.WEBSTART)
        {
            appendClassPath(javawsJars(javawsDir(session, jvmConfig, true)), classPathArg, i);
        }
        return classPathArg.toString();
    }

    /**
     * i counts entries already written, so a separator comes before each entry except the first
     * overall. Relative entries are made canonical against the current working directory. If that
     * throws IOException the entry is kept as written. Returns the updated count.
     */
    private static int appendClassPath(List classPathEntries, StringBuffer classPathArg, int i)
    {
        for (Iterator j = classPathEntries.iterator(); j.hasNext();)
        {
            String classPathEntry = (String)j.next();
            if (i++ > 0)
            {
                classPathArg.append(PlatformInfo.PATH_SEPARATOR);
            }
            File classPathEntryFile = new File(classPathEntry);
            System.err.println("classPathEntryFile = " + classPathEntryFile);
            if (!classPathEntryFile.isAbsolute()) {
                try
                {
                    classPathEntryFile = classPathEntryFile.getCanonicalFile();
                    classPathEntry = classPathEntryFile.getPath();
                }
                catch (IOException e)
                {
                    e.printStackTrace();
                }
                System.err.println("absolute classPathEntryFile = " + classPathEntryFile);
            }
            classPathArg.append(classPathEntry);
        }
        return i;
    }

    /**
     * All three jars are listed whether or not the files exist.
     */
    private static List<String> javawsJars(File libDir)
    {
        ArrayList list = new ArrayList();
        list.add(new File(libDir, "javaws.jar").toString());
        list.add(new File(libDir, "javaws-l10n.jar").toString());
        list.add(new File(libDir, "deploy.jar").toString());
        return list;
    }

    /**
     * Applets run sun.applet.AppletViewer on the applet URL and Web Start runs com.sun.javaws.Main
     * on the JNLP URL. Local sessions get the main class, or -jar before it when it ends in ".jar"
     * in any case, followed by the tokenised arguments. Other session types give an empty list.
     */
    private static List<String> mainClassArgs(SessionConfig2 session)
    {
        List args = new ArrayList();
        SessionType sessionType = session.getSessionType();
        if (sessionType == SessionType.APPLET)
        {
            args.add("sun.applet.AppletViewer");
            args.add(session.getAppletUrl());
        }
        else if (sessionType == SessionType.WEBSTART)
        {
            args.add("com.sun.javaws.Main");
            args.add(session.getJnlpUrl());
        }
        else if (sessionType == SessionType.LOCAL)
        {
            String executable = session.getMainClass();
            if (executable.toLowerCase().endsWith(".jar")) {
                args.add("-jar");
            }
            args.add(executable);
            args.addAll(splitArgs(session.getArguments()));
        }
        return args;
    }

    /**
     * Tokenising, including any quoting rules, is left to StringUtils.tokenizeInto.
     */
    private static List<String> splitArgs(String argString)
    {
        ArrayList args = new ArrayList();
        StringUtils.tokenizeInto(args, argString);
        return args;
    }
}
