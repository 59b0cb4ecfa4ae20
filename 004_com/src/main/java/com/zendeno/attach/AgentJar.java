/*
 * Locates the agent's install or build layout, chooses the class loader for the JVM attach
 * classes, and works out the temp directory used by the attach code and the native libraries.
 * initialize must run first. resolveDirectories fills the directory statics and, through
 * loadAttachTools and resolveTmpDir, sets attachProxy and tmpDir. initPlatformPaths then picks the
 * native binary dirs and writes the native temp dir into the jvmstat class. All state is static,
 * and the getters return null until initialize has run; temp-dir access goes through a
 * PerfDataFile field that is looked up once and cached.
 */
package com.zendeno.attach;

import com.welneria.framework.util.InstallLayout;
import com.welneria.framework.util.NativeLibraryPath;
import com.welneria.framework.util.PlatformSuffixes;
import com.exe4j.runtime.util.ResourceHelper;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.a.EncodingUtil;
import com.zendeno.attach.proxy.dynamic.DefaultLibraryClassLoader;
import com.zendeno.attach.proxy.dynamic.IsolatedClassLoader;
import com.zendeno.attach.proxy.dynamic.LibraryClassLoader;
import com.zendeno.platform.NativeLibraryLoader;
import com.zendeno.platform.PlatformDetector;

import java.io.File;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

public class AgentJar {
    public static final String BIN_DIR_NAME = "bin";
    private static final String PROBE_DIR_NAME = "probe";
    public static final String BASE_DIR_PROPERTY = "zendeno.baseDir";
    public static final String INTEGRATION_TEST_BUILD_DIR_PROPERTY = "zendeno.integrationTestBuildDir";
    private static final String PERF_DATA_FILE_CLASS = "sun.jvmstat.perfdata.monitor.protocol.local.PerfDataFile";
    private static final String JAVA_LIBRARY_PATH_PROPERTY = "java.library.path";
    /**
     * Loader for the attach and jvmstat classes, chosen in loadAttachTools; resolveTmpDirField
     * loads PerfDataFile through it, so it must be set before any temp-dir lookup.
     */
    private static LibraryClassLoader attachProxy;
    /**
     * True when the located layout is a development build; it selects the build-dir branches for
     * the agent jar, the other directories and getProductionDir.
     */
    private static boolean fromBuildDir;
    private static File baseDir;
    private static File distDir;
    private static File integrationsDir;
    private static File libDir;
    private static File rootDir;
    private static File testDir;
    private static File agentLibsDir;
    private static File binDir;
    private static File agentJarFile;
    private static File platformBinDir;
    private static File secondaryPlatformBinDir;
    /**
     * Reflected PerfDataFile.getTempDirectory and tmpDirName. fieldResolved makes the lookup run
     * only once, even when it fails, so a failed lookup leaves both null from then on.
     */
    private static Method getTempDirMethod;
    private static Field tmpDirField;
    private static boolean fieldResolved;
    /**
     * tmpDir is the jvmstat temp dir. attachTmpDir is the same path, except on Windows, where a
     * trailing all-digit directory name is dropped (see resolveTmpDir).
     */
    private static String tmpDir;
    private static String attachTmpDir;

    /**
     * Order matters: initPlatformPaths reads the baseDir that resolveDirectories sets, and its
     * setTmpDir call needs the attachProxy created during resolveDirectories.
     */
    public static void initialize() throws AlertException {
        resolveDirectories();
        initPlatformPaths();
    }

    public static File getBaseDir() {
        return baseDir;
    }

    public static boolean isFromBuildDir() {
        return fromBuildDir;
    }

    public static File getLibDir() {
        return libDir;
    }

    public static File getRootDir() {
        return rootDir;
    }

    public static File getTestDir() {
        return testDir;
    }

    public static File getAgentLibsDir() {
        return agentLibsDir;
    }

    public static File getBinDir() {
        return binDir;
    }

    public static File getAgentJarFile() {
        return agentJarFile;
    }

    public static File getIntegrationsDir() {
        return integrationsDir;
    }

    public static File getProbeDir() {
        return new File(getLibDir(), PROBE_DIR_NAME);
    }

    /**
     * Build layouts return distDir itself; installs append production/<type>, so type "x" gives
     * <distDir>/production/x.
     */
    public static File getProductionDir(String type) {
        if (fromBuildDir) {
            return distDir;
        } else {
            return new File(distDir + File.separator + "production" + File.separator + type);
        }
    }

    /**
     * The secondary dir is set to null by initPlatformPaths when it does not exist, so passing
     * true may return null.
     */
    public static File getPlatformBinDir(boolean secondArch) {
        if (secondArch) {
            return secondaryPlatformBinDir;
        } else {
            return platformBinDir;
        }
    }

    private static void resolveDirectories() {
        // The integration test property wins over both the located layout and zendeno.baseDir,
        // and it always clears fromBuildDir.
        String integrationTestBuildDir = System.getProperty(INTEGRATION_TEST_BUILD_DIR_PROPERTY);
        if (integrationTestBuildDir == null) {
            InstallLayout layout = InstallLayout.locate(AgentJar.class);
            fromBuildDir = layout.isDevBuild();
            baseDir = layout.baseDir();
            distDir = layout.distDir();
            // zendeno.baseDir replaces the located dirs, and base and dist then name the same
            // directory.
            String zendenoBaseDir = System.getProperty(BASE_DIR_PROPERTY);
            if (zendenoBaseDir != null) {
                baseDir = new File(zendenoBaseDir);
                distDir = baseDir;
            }
        } else {
            fromBuildDir = false;
            baseDir = new File(integrationTestBuildDir);
            distDir = baseDir;
        }
        if (fromBuildDir) {
            agentJarFile = new File(baseDir, "agent.jar");
        } else {
            try {
                // Unless baseDir ends in a java or gradle directory, both base and dist move up
                // two levels. A canonicalization failure is only printed and leaves both
                // unchanged.
                if (!(baseDir.getName().equals("java") || baseDir.getName().equals("gradle"))) {
                    baseDir = new File(baseDir, "../..").getCanonicalFile();
                    distDir = new File(distDir, "../..").getCanonicalFile();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
            // The jar then lies at <distDir>/../../dist/bin/agent.jar.
            String relativeAgentJarPath = "../../dist/" + BIN_DIR_NAME + File.separator;
            agentJarFile = new File(distDir, relativeAgentJarPath + "agent.jar");
        }
        // Build-dir paths are canonicalized strictly, and any IOException becomes a
        // RuntimeException. Install paths mostly use canonicalOrAbsolute, which cannot throw, and
        // integrationsDir and libDir stay non-canonical.
        try {
            if (fromBuildDir) {
                integrationsDir = new File(baseDir, "../integrations").getCanonicalFile();
                libDir = new File(baseDir, "../lib").getCanonicalFile();
                rootDir = new File(baseDir, "..").getCanonicalFile();
                testDir = new File(rootDir, "test");
                agentLibsDir = new File(libDir, "api");
                binDir = new File(rootDir, "bin");
            } else {
                integrationsDir = new File(distDir, "../../dist/integrations");
                libDir = new File(distDir, "../../lib");
                rootDir = canonicalOrAbsolute(new File(distDir, "../../dist"));
                testDir = canonicalOrAbsolute(new File(distDir, "../../modules/integration_test/testResources/gui"));
                agentLibsDir = canonicalOrAbsolute(new File(distDir, "../gradle/zendeno/agent/libs"));
                binDir = canonicalOrAbsolute(new File(baseDir, "../../dist/" + BIN_DIR_NAME));
                ResourceHelper.setRuntimeDir(new File(rootDir, ".install4j"));
            }
        } catch (IOException e) {
            throw new RuntimeException("Missing directory " + e.getMessage());
        }
        // Must come after the directory setup, because the attach jars are looked up under libDir.
        loadAttachTools();
    }

    /**
     * A plain prefix test on java.version; a missing property counts as not 1.6.
     */
    private static boolean isJava16() {
        return System.getProperty("java.version", "").startsWith("1.6");
    }

    private static void loadAttachTools() {
        File attachToolsJar = new File(libDir, "attachTools.jar");
        // On macOS with Java 6, attachTools.jar is added to the class path, any failure is
        // ignored, and DefaultLibraryClassLoader is used. Every other setup builds an
        // IsolatedClassLoader over the platform's attachProvider jar and attachTools.jar, each
        // only if it exists, and passes four package prefixes; sun.jvmstat. is the package of
        // PERF_DATA_FILE_CLASS.
        if (useMacOsAttach()) {
            try {
                // we have a special implementation for MacOS and Java 6
                ClassPathExtender.addToClassPath(attachToolsJar.getCanonicalFile());
            } catch (Throwable t) {
            }
            attachProxy = new DefaultLibraryClassLoader();
        } else {
            String baseName = PlatformDetector.getBaseOsName();
            // The jar name is attachProvider plus the suffix that PlatformSuffixes gives for the
            // base OS name, inside lib/attachProviders.
            File attachProviderJar = new File(libDir, "attachProviders" + File.separator + "attachProvider" + PlatformSuffixes.suffixFor(baseName) + ".jar");
            List<URL> bootstrapExportedJars = new ArrayList<URL>();
            addIfExists(bootstrapExportedJars, attachProviderJar);
            addIfExists(bootstrapExportedJars, attachToolsJar);
            attachProxy = new IsolatedClassLoader(bootstrapExportedJars.toArray(new URL[0]), AgentJar.class.getClassLoader(), "com.sun.tools.attach.", "sun.jvmstat.", "sun.tools.attach.", "sun.management.counter.");
        }
        // resolveTmpDir loads PerfDataFile through attachProxy, so it must run after the proxy is
        // set.
        resolveTmpDir();
    }

    private static boolean useMacOsAttach() {
        return AgentEnvironment.isMacOS() && isJava16();
    }

    /**
     * Missing files are skipped, so the isolated loader may receive zero, one or two URLs.
     */
    private static void addIfExists(List<URL> urls, File f) {
        if (f.exists()) {
            try {
                urls.add(f.toURI().toURL());
            } catch (MalformedURLException ex) {
                throw new RuntimeException(ex);
            }
        }
    }

    private static synchronized void resolveTmpDir() {
        // When java.io.tmpdir appears among the JVM input arguments, the default temp dir is
        // written into the jvmstat field and tmpDir falls back to defaultTmpDir below. Otherwise
        // the field's current String value is read into tmpDir.
        if (isTmpDirSetOnCommandLine()) {
            setTmpDir(defaultTmpDir());
        } else {
            Field f = resolveTmpDirField();
            if (f != null) {
                try {
                    Object o = f.get(null);
                    if (o instanceof String) {
                        tmpDir = (String) o;
                    }
                } catch (Throwable t) {
                    t.printStackTrace();
                }
            }
        }
        if (tmpDir == null) tmpDir = defaultTmpDir();
        attachTmpDir = tmpDir;
        // On Windows, a temp dir whose last name parses as an int is cut back to its parent for
        // attachTmpDir: C:\Temp\2 gives C:\Temp. C:\Temp stays unchanged because parseInt throws.
        if (PlatformDetector.isWindows()) {
            try {
                File f2 = new File(tmpDir);
                Integer.parseInt(f2.getName());
                attachTmpDir = f2.getParentFile().getAbsolutePath();
            } catch (NumberFormatException ignored) {
            }
        }
    }

    public static synchronized String getTmpDir() {
        return tmpDir;
    }

    /**
     * Writes only the reflected jvmstat field, not the cached tmpDir, and does nothing when the
     * field could not be resolved. Errors are printed, not thrown.
     */
    public static synchronized void setTmpDir(String tmpDir) {
        try {
            Field f = resolveTmpDirField();
            if (f != null) {
                f.set(null, tmpDir);
            }
        } catch (Throwable t) {
            t.printStackTrace();
        }
    }

    private static synchronized Field resolveTmpDirField() {
        // The flag is set before the lookup, so an exception is printed once and every later call
        // returns the cached value without retrying.
        if (!fieldResolved) {
            fieldResolved = true;
            try {
                Class<?> perfDataFileClass = attachProxy.loadClass(PERF_DATA_FILE_CLASS);
                Field f = perfDataFileClass.getField("tmpDirName");
                // From Java 9 on, a final or non-public tmpDirName cannot be used and yields null.
                // On older JVMs the field is made accessible and FINAL is cleared through Field's
                // own modifiers field, so that set can write it. The warning is skipped in the
                // macOS Java 6 setup.
                if ((Modifier.isFinal(f.getModifiers()) || !Modifier.isPublic(f.getModifiers()))) {
                    if (EncodingUtil.isJava9OrLater()) {
                        System.err.println(perfDataFileClass.getName() + " should have public field (Java 9+)");
                        f = null;
                    } else {
                        if (!useMacOsAttach()) {
                            System.err.println(perfDataFileClass.getName() + " should have public field");
                        }
                        f.setAccessible(true);
                        Field modifiersF = Field.class.getDeclaredField("modifiers");
                        modifiersF.setAccessible(true);
                        modifiersF.setInt(f, f.getModifiers() & ~Modifier.FINAL);
                    }
                }
                tmpDirField = f;
                // Reached only when getField and the modifier handling did not throw; otherwise
                // getTempDirMethod stays null and getTempDirectoryFromVm returns null.
                getTempDirMethod = perfDataFileClass.getMethod("getTempDirectory");
            } catch (Throwable t) {
                t.printStackTrace();
            }
        }
        return tmpDirField;
    }

    /**
     * A substring match over every input argument, so any flag that mentions java.io.tmpdir
     * counts. Any failure while reading the arguments gives false.
     */
    private static boolean isTmpDirSetOnCommandLine() {
        try {
            for (String input : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                if (input.contains("java.io.tmpdir")) {
                    return true;
                }
            }
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    private static void initPlatformPaths() throws AlertException {
        String baseName = PlatformDetector.getDirName(false);
        // Outside a jar, or whenever the integration-test property is set, each bin dir is tried
        // first at <baseDir>/../../dist/bin/<name> and then at <baseDir>/dist/bin/<name>. A
        // missing primary dir throws a RuntimeException.
        if (!isLoadedFromJar()) {
            try {
                platformBinDir = new File(baseDir, "../../dist/" + BIN_DIR_NAME + "/" + baseName).getCanonicalFile();
                if (!platformBinDir.exists()) {
                    platformBinDir = new File(baseDir, "dist/" + BIN_DIR_NAME + "/" + baseName).getCanonicalFile();
                    if (!platformBinDir.exists()) {
                        throw new RuntimeException("Directory " + platformBinDir.toString() + " does not exist.");
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException("Directory " + platformBinDir.toString() + " could not be resolved.");
            }
            try {
                secondaryPlatformBinDir = new File(baseDir, "../../dist/" + BIN_DIR_NAME + "/" + PlatformDetector.getDirName(true)).getCanonicalFile();
                if (!secondaryPlatformBinDir.exists()) {
                    secondaryPlatformBinDir = new File(baseDir, "dist/" + BIN_DIR_NAME + "/" + PlatformDetector.getDirName(true)).getCanonicalFile();
                }
            } catch (IOException e) {
            }
        } else {
            // From a jar, the platform dirs sit directly under baseDir. A missing primary dir
            // raises an AlertException: with the unsupported-platform text when the name is
            // "unknown", and otherwise with the wrong-distribution text naming the expected path.
            File targetDistDir = new File(baseDir, baseName);
            if (!targetDistDir.exists()) {
                if (baseName.equals("unknown")) {
                    System.err.println(describeOs());
                    throw new AlertException(AttachMessages.getString("profiling.not.supported.alert"), AttachMessages.getString("profiling.not.supported.message") + "\n" + describeOs());
                } else {
                    System.out.println(targetDistDir.getPath());
                    throw new AlertException(AttachMessages.getString("wrong.target.platform.alert"),
                            AttachMessages.buildText("wrong.target.platform.message",
                                    "The ZendeNo distribution you have installed is not intended for the\n" +
                                            "platform you are running on. The directory\n\n" +
                                            "{0}\n\n" +
                                            "must exist in your ZendeNo installation. Profiling will not work on this machine."
                            ).format(targetDistDir.getPath())
                    );
                }
            }
            platformBinDir = targetDistDir;
            secondaryPlatformBinDir = new File(baseDir, PlatformDetector.getDirName(true));
        }
        // A secondary dir that does not exist is stored as null.
        if (!secondaryPlatformBinDir.exists()) {
            secondaryPlatformBinDir = null;
        }
        // Native libraries come from the dir that matches the running JVM: the secondary dir when
        // isCurrentArch64 is true, the primary dir otherwise.
        NativeLibraryPath.setLibraryDir(getPlatformBinDir(PlatformDetector.isCurrentArch64()));
        NativeLibraryPath.register(new NativeLibraryLoader());
        // Writes the temp dir reported by NativeLibraryPath into the jvmstat field through
        // setTmpDir.
        setTmpDir(NativeLibraryPath.getTempDir());
    }

    private static String describeOs() {
        return "OS-NAME: " + PlatformDetector.OS_NAME + "\n" +
                "OS-ARCH: " + PlatformDetector.OS_ARCH;
    }

    /**
     * The integration-test property forces the non-jar branch of initPlatformPaths, even when
     * running from a jar.
     */
    private static boolean isLoadedFromJar() {
        return AgentEnvironment.isLoadedFromJAR() && System.getProperty(INTEGRATION_TEST_BUILD_DIR_PROPERTY) == null;
    }

    public static String getAttachTmpDir() {
        return attachTmpDir;
    }

    /**
     * Windows takes the first non-null of TMP, TEMP, USERPROFILE, the Win32Helper Windows
     * directory, SystemRoot and finally c:\windows. macOS uses TMPDIR or /tmp, and every other OS
     * gets /tmp.
     */
    public static String defaultTmpDir() {
        if (PlatformDetector.isWindows()) {
            String p = System.getenv("TMP");
            if (p == null) {
                p = System.getenv("TEMP");
            }
            if (p == null) {
                p = System.getenv("USERPROFILE");
            }
            if (p == null) {
                try {
                    p = Win32Helper.getWindowsDirectory();
                } catch (Throwable ignored) {
                }
            }
            if (p == null) {
                p = System.getenv("SystemRoot");
            }
            if (p == null) {
                p = "c:\\windows";
            }
            return p;
        } else if (PlatformDetector.isMacOs()) {
            String p = System.getenv("TMPDIR");
            if (p == null) {
                p = "/tmp";
            }
            return p;
        } else {
            return "/tmp";
        }
    }

    public static File resolveFile(String fileName) {
        return resolveFile(new File(fileName));
    }

    /**
     * Absolute paths are returned unchanged. Relative ones are joined to rootDir and
     * canonicalized, and the joined path is kept as is if canonicalization throws.
     */
    public static File resolveFile(File f) {
        if (!f.isAbsolute()) {
            f = new File(getRootDir(), f.getPath());
            try {
                f = f.getCanonicalFile();
            } catch (IOException ignored) {
            }
        }
        return f;
    }

    private static File canonicalOrAbsolute(File f) {
        try {
            return f.getCanonicalFile();
        } catch (IOException e) {
            return f.getAbsoluteFile();
        }
    }

    /**
     * Calls the static getTempDirectory found by resolveTmpDirField. Any failure, including a
     * method that was never found, is printed and gives null.
     */
    public static String getTempDirectoryFromVm() {
        try {
            return (String) getTempDirMethod.invoke(null);
        } catch (Throwable t) {
            t.printStackTrace();
            return null;
        }
    }

    public static LibraryClassLoader getAttachProxy() {
        return attachProxy;
    }

    /**
     * Before Java 9, puts dir at the front of java.library.path and clears ClassLoader.sys_paths
     * so the JDK rebuilds it, calling initLibraryPaths where that method exists. On Java 9 or
     * later it returns true at once and changes nothing.
     */
    public static boolean addLibraryPath(File dir) {
        if (EncodingUtil.isJava9OrLater()) {
            return true;
        }
        if (dir == null) return false;
        String dirS = dir.getPath();
        String currentProp = System.getProperty(JAVA_LIBRARY_PATH_PROPERTY);
        // An empty property is replaced by dir. A dir already contained in it, checked as a
        // substring, leaves it as is. Otherwise dir goes first, so /b added to /a gives /b:/a on
        // Unix.
        if (currentProp == null || currentProp.trim().length() == 0) {
            currentProp = dirS;
        } else if (currentProp.contains(dirS)) {
            return true;
        } else {
            currentProp = dirS + File.pathSeparator + currentProp;
        }
        System.setProperty(JAVA_LIBRARY_PATH_PROPERTY, currentProp);
        // If reflection on sys_paths fails, the result is false even though the property was
        // already changed; a failure of initLibraryPaths alone is ignored.
        try {
            Field sysPaths = ClassLoader.class.getDeclaredField("sys_paths");
            sysPaths.setAccessible(true);
            sysPaths.set(null, null);
            try {
                Method m2 = ClassLoader.class.getDeclaredMethod("initLibraryPaths");
                m2.setAccessible(true);
                m2.invoke(null);
            } catch (Exception ignored) {
            }
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Checked error that carries a title next to its message; initPlatformPaths throws it when the
     * installation lacks a dir for this platform.
     */
    public static class AlertException extends Exception {
        private String title;

        public AlertException(String title, String message) {
            super(message);
            this.title = title;
        }

        public String getTitle() {
            return title;
        }
    }
}
