/*
 * Works out where the install or build directories are and builds the class loader that reaches
 * the JDK attach and jvmstat classes. initialize must run before anything else. configurePaths
 * chooses the integration-build, dev or installed layout and fills the static directory fields. It
 * then calls loadAttachClassLoader, which creates attachLoader, and initTempDir, which reads the
 * perf-data temp directory through that loader. initInstallation then picks the native binary
 * directory for the platform and registers it with NativeLibraryPath. The getters only return
 * these static fields, so they are null until initialize has run. Temp-directory state is guarded
 * by the class lock in the synchronized methods.
 */
package com.zendeno.attach;

import com.welneria.framework.util.PlatformSuffixes;
import com.welneria.framework.util.InstallLayout;
import com.welneria.framework.util.NativeLibraryPath;
import com.welneria.framework.util.ReflectionUtils;
import com.exe4j.runtime.util.ResourceHelper;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.attach.support.LibraryClassLoader;
import com.zendeno.attach.support.EncapsulatingClassLoader;
import com.zendeno.attach.support.ParentClassLoader;
import com.zendeno.platform.NativeLibraryLoader;
import com.zendeno.platform.PlatformUtils;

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

public class AttachPaths {
    public static final String BIN_DIR_NAME = "bin";
    private static final String PROBE_NAME = "probe";

    /**
     * When set, and only if INTEGRATION_BUILD_DIR_PROPERTY is not set, this replaces both baseDir
     * and rootDir taken from InstallLayout.
     */
    public static final String BASE_DIR_PROPERTY = "zendeno.baseDir";
    /**
     * When set, it wins over everything else: it forces non-dev mode and its value becomes both
     * baseDir and rootDir.
     */
    public static final String INTEGRATION_BUILD_DIR_PROPERTY = "zendeno.integrationTestBuildDir";

    /**
     * Loaded through attachLoader; its public static tmpDirName field and getTempDirectory method
     * are accessed reflectively.
     */
    private static final String PERF_DATA_CLASS_NAME = "sun.jvmstat.perfdata.monitor.protocol.local.PerfDataFile";

    private static final String LIBRARY_PATH_PROPERTY = "java.library.path";

    /**
     * Created in loadAttachClassLoader. It must exist before getTmpDirField runs, because that
     * method loads PERF_DATA_CLASS_NAME through it.
     */
    private static LibraryClassLoader attachLoader;

    /**
     * True only when InstallLayout reports a dev build and no integration build dir is set; it
     * selects which relative layout every directory below uses.
     */
    private static boolean devMode;

    /**
     * baseDir and rootDir start from InstallLayout's baseDir and distDir (or from a property). In
     * non-dev mode both move two levels up unless baseDir is named java or gradle. nativeBinDir
     * and altNativeBinDir are filled later by initInstallation.
     */
    private static File baseDir, rootDir, jreDir, integrationsDir, docDir,
            libDir, distDir, testDir, javadocDir, apiDir, binDir, agentJar, nativeBinDir,
            altNativeBinDir;
    /**
     * Looked up together with tempDirField. queryTempDir invokes it, and falls back to null when
     * the lookup failed.
     */
    private static Method tempDirMethod;
    private static Field tempDirField;
    /**
     * Makes the reflective lookup run at most once; a failed attempt is not retried and leaves
     * tempDirField null.
     */
    private static boolean tempDirInitialized;

    /**
     * Value read from PerfDataFile, or defaultTempDir when that fails; setTempDir writes the
     * PerfDataFile field and does not update this one.
     */
    private static String tempDir;
    /**
     * Same as tempDir, except on Windows: when the last path component is numeric, its parent is
     * used instead.
     */
    private static String attachTempDir;

    /**
     * Order matters: initInstallation resolves paths from baseDir and calls setTempDir, which
     * needs the attachLoader created inside configurePaths.
     */
    public static void initialize() throws AttachException {
        AttachPaths.configurePaths();
        AttachPaths.initInstallation();
    }

    public static File getBaseDir() {
        return baseDir;
    }

    public static boolean isDevMode() {
        return devMode;
    }

    public static File getLibDir() {
        return libDir;
    }

    public static File getDistDir() {
        return distDir;
    }

    public static File getTestDir() {
        return testDir;
    }

    public static File getJavadocDir() {
        return javadocDir;
    }

    public static File getApiDir() {
        return apiDir;
    }

    public static File getBinDir() {
        return binDir;
    }

    public static File getAgentJar() {
        return agentJar;
    }

    public static File getJreDir() {
        return jreDir;
    }

    public static File getIntegrationsDir() {
        return integrationsDir;
    }

    public static File getDocDir() {
        return docDir;
    }

    /**
     * In dev mode fileName is ignored and rootDir itself is returned; otherwise the result is
     * rootDir/production/fileName.
     */
    public static File getProductionFile(String fileName) {
        if (devMode) return rootDir;
        return new File(rootDir + File.separator + "production" + File.separator + fileName);
    }

    public static File getProbeFile() {
        return new File(getLibDir(), PROBE_NAME);
    }

    /**
     * The alternative directory may be null when it was not found on disk.
     */
    public static File getNativeBinDir(boolean alternative) {
        if (alternative) return altNativeBinDir;
        return nativeBinDir;
    }

    private static void configurePaths() {
        // Precedence: the integration build dir property first, then InstallLayout, overridden by
        // the baseDir property when present.
        String buildDir = System.getProperty(INTEGRATION_BUILD_DIR_PROPERTY);
        if (buildDir == null) {
            InstallLayout fileLocator = InstallLayout.locate(AttachPaths.class);
            devMode = fileLocator.isDevBuild();
            baseDir = fileLocator.baseDir();
            rootDir = fileLocator.distDir();
            String baseDirSystemProperty = System.getProperty(BASE_DIR_PROPERTY);
            if (baseDirSystemProperty != null) {
                baseDir = new File(baseDirSystemProperty);
                rootDir = baseDir;
            }
        } else {
            devMode = false;
            baseDir = new File(buildDir);
            rootDir = baseDir;
        }

        if (devMode) {
            agentJar = new File(baseDir, "agent.jar");
        } else {
            try {
                // For example, a baseDir of /opt/z/a/b becomes /opt/z. An IOException during
                // canonicalization is only printed, and the path that failed keeps its old value.
                if (!baseDir.getName().equals("java") && !baseDir.getName().equals("gradle")) {
                    baseDir = new File(baseDir, "../..").getCanonicalFile();
                    rootDir = new File(rootDir, "../..").getCanonicalFile();
                }
            } catch (IOException e) {
                //noinspection CallToPrintStackTrace
                e.printStackTrace();
            }
            // For a rootDir of /r/a/b this gives /r/a/b/../../dist/bin/agent.jar, which stays
            // uncanonicalized, i.e. /r/dist/bin/agent.jar.
            String agentJarPosRoot = "../../dist/" + BIN_DIR_NAME + File.separator;
            agentJar = new File(rootDir, agentJarPosRoot + "agent.jar");
        }

        try {
            // Dev layout: the directories are siblings of baseDir, and a failure to canonicalize
            // any of them ends in the RuntimeException below.
            if (devMode) {
                integrationsDir = new File(baseDir, "../integrations").getCanonicalFile();
                docDir = new File(baseDir, "../doc").getCanonicalFile();
                libDir = new File(baseDir, "../lib").getCanonicalFile();
                distDir = new File(baseDir, "..").getCanonicalFile();
                testDir = new File(distDir, "test");
                apiDir = new File(libDir, "api");
                binDir = new File(distDir, BIN_DIR_NAME);
                javadocDir = new File(distDir, "api/javadoc");
            } else {
                // Installed layout: paths are mostly relative to rootDir, but javadocDir and
                // binDir are relative to baseDir. integrationsDir and libDir keep their ../..
                // form. Each canonicalization below fails on its own: apiDir and binDir then stay
                // unset, and the others keep the raw path.
                integrationsDir = new File(rootDir, "../../dist/integrations");
                docDir = new File(rootDir, "../../dist/doc");
                javadocDir = new File(baseDir, "../gradle/zendeno/help/javadoc");
                libDir = new File(rootDir, "../../lib");
                distDir = new File(rootDir, "../../dist");
                testDir = new File(rootDir, "../../modules/integration_test/testResources/gui");
                try {
                    apiDir = new File(rootDir, "../gradle/zendeno/agent/libs").getCanonicalFile();
                } catch (IOException ignored) {
                }
                try {
                    binDir = new File(baseDir, "../../dist/" + BIN_DIR_NAME).getCanonicalFile();
                } catch (IOException ignored) {
                }
                try {
                    distDir = distDir.getCanonicalFile();
                } catch (IOException ignored) {
                }
                try {
                    testDir = testDir.getCanonicalFile();
                } catch (IOException ignored) {
                }
                try {
                    javadocDir = javadocDir.getCanonicalFile();
                } catch (IOException ignored) {
                }
                try {
                    docDir = docDir.getCanonicalFile();
                } catch (IOException ignored) {
                }

                // Points the runtime resource helper at the dist/.install4j directory.
                ResourceHelper.setRuntimeDir(new File(distDir, ".install4j"));
            }
        } catch (IOException e) {
            // A failed dev-mode canonicalization surfaces here as an unchecked exception carrying
            // the IOException message.
            throw new RuntimeException("Missing directory " + e.getMessage());
        }

        try {
            // jreDir is kept only if baseDir/../jre canonicalizes and contains a bin directory;
            // otherwise it is null.
            jreDir = new File(baseDir, "../jre").getCanonicalFile();
        } catch (IOException e) {
            jreDir = null;
        }
        if (jreDir != null && !new File(jreDir, "bin").exists()) jreDir = null;


        // Runs last because the loader's jars are looked up under libDir, which must already be
        // set.
        loadAttachClassLoader();
    }

    private static boolean isJava16() {
        // A missing java.version property reads as "" and so gives false.
        return System.getProperty("java.version", "").startsWith("1.6");
    }

    private static void loadAttachClassLoader() {
        try {
            // Any failure to export jdk.internal.perf from Object's module is printed, and setup
            // continues.
            ReflectionUtils.exportPackages(Object.class, "jdk.internal.perf");
        } catch (Throwable t) {
            t.printStackTrace();
        }
        File toolsJar = new File(libDir, "attachTools.jar");
        // macOS on Java 1.6 appends the tools jar to the class path and uses ParentClassLoader;
        // every other platform gets an EncapsulatingClassLoader over the jars found.
        if (AgentEnvironment.isMacOS() && isJava16()) {
            try {
                ClassPathExtender.addToClassPath(toolsJar.getCanonicalFile());
            } catch (Throwable ignored) {
            }
            attachLoader = new ParentClassLoader();
        } else {
            String normalizedOs = PlatformUtils.getOsFamily();
            // For example, libDir/attachProviders/attachProvider<suffix>.jar, where the suffix
            // comes from PlatformSuffixes for the OS family.
            File providerJar = new File(libDir, "attachProviders" + File.separator + "attachProvider" + PlatformSuffixes.suffixFor(normalizedOs) + ".jar");
            List<URL> urls = new ArrayList<URL>();
            // Jars that are missing are skipped, so the URL list may end up empty.
            addIfExists(urls, providerJar);
            addIfExists(urls, toolsJar);

            attachLoader = new EncapsulatingClassLoader(urls.toArray(new URL[urls.size()]),
                    AttachPaths.class.getClassLoader(),
                    "com.sun.tools.attach.", "sun.jvmstat.", "sun.tools.attach.");
        }
        // Must follow loader creation, since reading the temp dir loads PerfDataFile through
        // attachLoader.
        initTempDir();
    }

    /**
     * Does nothing for a missing file; a malformed URL is rethrown unchecked.
     */
    private static void addIfExists(List<URL> url, File file) {
        if (file.exists()) {
            try {
                url.add(file.toURI().toURL());
            } catch (MalformedURLException e) {
                //noinspection ProhibitedExceptionThrown
                throw new RuntimeException(e);
            }
        }
    }


    private static synchronized void initTempDir() {
        // If any JVM argument mentions java.io.tmpdir, the default temp dir is pushed into
        // PerfDataFile instead of being read from it, and tempDir is left for the fallback below.
        if (hasTmpDirArgument()) {
            setTempDir(defaultTempDir());
        } else {
            Field tmpDirField = getTmpDirField();
            if (tmpDirField != null) {
                try {
                    Object dir = tmpDirField.get(null);
                    if (dir instanceof String) tempDir = (String) dir;
                } catch (Throwable t) {
                    //noinspection CallToPrintStackTrace
                    t.printStackTrace();
                }
            }
        }
        // tempDir is still null when the argument branch was taken, when the field lookup failed,
        // or when the field held a non-String.
        if (tempDir == null) tempDir = defaultTempDir();

        attachTempDir = tempDir;
        // Example: C:\Temp\2 yields attachTempDir C:\Temp, while tempDir stays C:\Temp\2; a
        // non-numeric last component leaves both equal.
        if (PlatformUtils.current.isWindows()) {
            try {
                // PerfData may reside in a numeric sub directory, then its parent is used
                File dir = new File(tempDir);
                Integer.parseInt(dir.getName());
                attachTempDir = dir.getParentFile().getAbsolutePath();
            } catch (NumberFormatException ignored) {
            }
        }
    }

    /**
     * Returns the value set by initTempDir; setTempDir does not change it.
     */
    public static synchronized String getTempDir() {
        return tempDir;
    }

    /**
     * Writes the static tmpDirName of PerfDataFile as loaded by attachLoader. It silently does
     * nothing when the lookup failed, and any error is only printed.
     */
    public static synchronized void setTempDir(String newTempDir) {
        try {
            Field tmpDirField = getTmpDirField();
            if (tmpDirField != null) tmpDirField.set(null, newTempDir);
        } catch (Throwable t) {
            //noinspection CallToPrintStackTrace
            t.printStackTrace();
        }
    }

    /**
     * Only the first call does the lookup. If the field is final, FINAL is cleared through
     * Field.modifiers so that set works, and a warning is printed on Windows. A failure in
     * getMethod leaves tempDirField set but tempDirMethod null.
     */
    private static synchronized Field getTmpDirField() {
        if (!tempDirInitialized) {
            tempDirInitialized = true;
            try {
                Class<?> perfDataFileClass = attachLoader.loadClass(PERF_DATA_CLASS_NAME);
                Field _tempDirField = perfDataFileClass.getField("tmpDirName");
                ReflectionUtils.makeAccessible(_tempDirField);
                if (Modifier.isFinal(_tempDirField.getModifiers())) {
                    if (AgentEnvironment.isWindows()) {
                        System.err.println(perfDataFileClass.getName() + " has unexpected final field");
                    }
                    Field modifiersField = Field.class.getDeclaredField("modifiers");
                    ReflectionUtils.makeAccessible(modifiersField);
                    modifiersField.setInt(_tempDirField, _tempDirField.getModifiers() & ~Modifier.FINAL);
                }
                tempDirField = _tempDirField;
                tempDirMethod = perfDataFileClass.getMethod("getTempDirectory");
            } catch (Throwable t) {
                //noinspection CallToPrintStackTrace
                t.printStackTrace();
            }
        }
        return tempDirField;
    }

    private static boolean hasTmpDirArgument() {
        try {
            for (String ch : ManagementFactory.getRuntimeMXBean().getInputArguments()) {
                // Substring match, so for example -Djava.io.tmpdir=/x counts; any failure reading
                // the arguments counts as false.
                if (ch.contains("java.io.tmpdir")) return true;
            }
            return false;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Not loaded from a jar: the directory tries baseDir/../../dist/bin/<platform>, then
     * baseDir/dist/bin/<platform>, and throws a RuntimeException if neither exists. Loaded from a
     * jar: baseDir/<platform> must exist, otherwise AttachException is thrown, with a separate
     * message when the platform name is unknown.
     */
    private static void initInstallation() throws AttachException {
        String binString = PlatformUtils.getPlatformName(false);
        if (!isLoadedFromJar()) {
            try {
                nativeBinDir = new File(baseDir, "../../dist/" + BIN_DIR_NAME + "/" + binString).getCanonicalFile();
                if (!nativeBinDir.exists()) {
                    nativeBinDir = new File(baseDir, "dist/" + BIN_DIR_NAME + "/" + binString).getCanonicalFile();
                    if (!nativeBinDir.exists()) {
                        throw new RuntimeException("Directory " + nativeBinDir.toString() + " does not exist.");
                    }
                }
            } catch (IOException ignored) {
                throw new RuntimeException("Directory " + nativeBinDir.toString() + " could not be resolved.");
            }
            try {
                // The alternative platform name gets the same two candidates, but finding neither
                // raises no error.
                altNativeBinDir = new File(baseDir, "../../dist/" + BIN_DIR_NAME + "/" + PlatformUtils.getPlatformName(true)).getCanonicalFile();
                if (!altNativeBinDir.exists()) {
                    altNativeBinDir = new File(baseDir, "dist/" + BIN_DIR_NAME + "/" + PlatformUtils.getPlatformName(true)).getCanonicalFile();
                }
            } catch (IOException ignored) {
            }
        } else {
            File nativeBinDir32 = new File(baseDir, binString);
            if (!nativeBinDir32.exists()) {
                if (binString.equals("unknown")) {
                    System.err.println("OS-NAME: " + PlatformUtils.OS_NAME);
                    System.err.println("OS-ARCH: " + PlatformUtils.OS_ARCH);
                    throw new AttachException("Profiling not supported", "The platform you are running on is currently not" +
                            " supported for profiling.\n" +
                            "OS-NAME: " + PlatformUtils.OS_NAME + "\n" +
                            "OS-ARCH: " + PlatformUtils.OS_ARCH);
                }
                // The expected path is printed to stdout before the exception is thrown.
                System.out.println(nativeBinDir32.getPath());
                throw new AttachException("Wrong target platform for installation",
                        "The ZendeNo distribution you have installed is not intended for the\n" +
                                "platform you are running on. The directory\n\n" +
                                nativeBinDir32.getPath() + "\n\n" +
                                "must exist in your ZendeNo installation. Profiling will not work on this machine.");
            }

            nativeBinDir = nativeBinDir32;
            altNativeBinDir = new File(baseDir, PlatformUtils.getPlatformName(true));
        }

        // A missing alternative directory becomes null, which getNativeBinDir(true) then returns.
        if (!altNativeBinDir.exists()) altNativeBinDir = null;

        // Uses the alternative directory when the architecture is known, then pushes
        // NativeLibraryPath's temp dir into PerfDataFile.
        NativeLibraryPath.setLibraryDir(getNativeBinDir(PlatformUtils.hasKnownArch()));
        NativeLibraryPath.register(new NativeLibraryLoader());
        setTempDir(NativeLibraryPath.getTempDir());
    }

    private static boolean isLoadedFromJar() {
        // Uses the same property name as INTEGRATION_BUILD_DIR_PROPERTY, so an integration build
        // never counts as jar mode.
        return AgentEnvironment.isLoadedFromJAR() && System.getProperty("zendeno.integrationTestBuildDir") == null;
    }

    public static String getAttachTempDir() {
        return attachTempDir;
    }

    public static String defaultTempDir() {
        // Windows falls back in this order: TMP, TEMP, USERPROFILE, Win32Helper, SystemRoot, then
        // c:\windows.
        if (PlatformUtils.current.isWindows()) {
            String tmpDir = System.getenv("TMP");
            if (tmpDir == null) tmpDir = System.getenv("TEMP");
            if (tmpDir == null) tmpDir = System.getenv("USERPROFILE");
            if (tmpDir == null) {
                try {
                    tmpDir = Win32Helper.getTempDir();
                } catch (Throwable ignored) {
                }
            }
            if (tmpDir == null) {
                tmpDir = System.getenv("SystemRoot");
            }
            if (tmpDir == null) tmpDir = "c:\\windows";
            return tmpDir;
        }

        // macOS uses TMPDIR, or /tmp when it is unset.
        if (PlatformUtils.current.isMac()) {
            String tmpDir = System.getenv("TMPDIR");
            if (tmpDir == null) tmpDir = "/tmp";
            return tmpDir;
        }

        // linux and others
        return "/tmp";
    }

    public static File resolvePath(String fileName) {
        return resolveAgainstBase(new File(fileName));
    }

    /**
     * Absolute files are returned unchanged. A relative one such as config/x becomes
     * <distDir>/config/x, canonicalized when possible.
     */
    public static File resolveAgainstBase(File file) {
        if (!file.isAbsolute()) {
            // resolve relative to install dir
            file = new File(getDistDir(), file.getPath());
            try {
                file = file.getCanonicalFile();
            } catch (IOException ignored) {
            }
        }
        return file;
    }

    /**
     * Invokes the static getTempDirectory. It returns null, after printing the error, when the
     * method lookup failed or the call throws.
     */
    public static String queryTempDir() {
        try {
            return (String) tempDirMethod.invoke(null);
        } catch (Throwable t) {
            //noinspection CallToPrintStackTrace
            t.printStackTrace();
            return null;
        }
    }

    public static LibraryClassLoader getAttachLoader() {
        return attachLoader;
    }


    /**
     * Returns false for a null path. A path already contained in java.library.path (substring
     * test) returns true with no change; otherwise the path is prepended.
     */
    public static boolean addLibraryPath(File path) {
        if (path == null) return false;

        String libPath = System.getProperty(LIBRARY_PATH_PROPERTY);
        String newPath = path.getPath();

        if (libPath != null && libPath.trim().length() != 0) {
            if (libPath.contains(newPath)) return true;
            newPath = newPath + File.pathSeparator + libPath;
        }

        System.setProperty(LIBRARY_PATH_PROPERTY, newPath);

        try {
            // Reset the cached library paths so that the changed
            // property is picked up next time.
            Field field = ClassLoader.class.getDeclaredField("sys_paths");
            ReflectionUtils.makeAccessible(field);
            field.set(null, null);
        } catch (Exception ignored) {
            return false;
        }

        return true;
    }

    /**
     * reason is a short title and the message is the long explanation, as in the two throws in
     * initInstallation.
     */
    public static class AttachException extends Exception {
        private String reason;

        public AttachException(String reason, String msg) {
            super(msg);
            this.reason = reason;
        }

        public String getReason() {
            return reason;
        }

    }


}
