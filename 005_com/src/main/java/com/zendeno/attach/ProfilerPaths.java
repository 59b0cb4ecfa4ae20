/*
 * Works out where the installation's directories and platform binaries live, stores them in static
 * fields and hands them out through getters. initialize must run first: resolveDirectories fills
 * the base, production root, lib, dist, agent and bin locations from the install locator or from
 * overriding system properties. resolvePlatformBinaries then picks the native binary directories,
 * registers the native library directory and loader, and launches process support with those
 * directories. The fields, and so their getters, stay null until initialize has run. Relative
 * paths given to resolvePath or resolveFile are resolved against the dist directory.
 */
package com.zendeno.attach;

import com.welneria.framework.listener.InstallLocator;
import com.welneria.framework.listener.NativeLibraries;
import com.exe4j.runtime.util.ResourceHelper;
import com.zendeno.agent.AgentEnvironment;
import com.zendeno.attach.process.ProcessSupport;
import com.zendeno.probe.NativeLibraryLoader;
import com.zendeno.probe.SystemEnvironment;

import java.io.File;
import java.io.IOException;

public class ProfilerPaths {
    public static final String BIN_DIR_NAME = "bin";
    private static final String PROBE_DIR_NAME = "probe";

    public final static String BASE_DIR_PROPERTY = "zendeno.baseDir";
    public final static String INTEGRATION_BUILD_DIR_PROPERTY =
            "zendeno.integrationTestBuildDir";

    /**
     * Comes from the install locator, or is forced to false when the integration-build property is
     * set; it chooses between the development and installed directory layouts below.
     */
    private static boolean developmentMode;
    /**
     * All of these are set by initialize; platformBinDirAlt is set to null when its directory does
     * not exist.
     */
    private static File baseDir,
        productionRoot,
        integrationsDir,
        libDir,
        distDir,
        testDir,
        agentLibsDir,
        binDir,
        agentJar,
        platformBinDir,
        platformBinDirAlt;

    /**
     * The order matters because resolvePlatformBinaries builds its paths from baseDir and
     * productionRoot, which resolveDirectories sets.
     */
    public static void initialize() throws ProfilerPathException {
        resolveDirectories();
        resolvePlatformBinaries();
    }

    public static File getBaseDir() {
        return baseDir;
    }

    public static boolean isDevelopmentMode() {
        return developmentMode;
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

    public static File getAgentLibsDir() {
        return agentLibsDir;
    }

    public static File getBinDir() {
        return binDir;
    }

    public static File getAgentJar() {
        return agentJar;
    }

    public static File getIntegrationsDir() {
        return integrationsDir;
    }

    /**
     * Built on each call from libDir, so before initialize it is just the relative path probe.
     */
    public static File getProbeDir() {
        return new File(getLibDir(), PROBE_DIR_NAME);
    }

    /**
     * In development mode, returns the production root; otherwise the
     * {@code production} sub-directory for the given platform below it.
     */
    public static File resolvePlatformDir(String platform) {
        if (developmentMode) {
            return productionRoot;
        }
        // For example, a productionRoot of /opt/p and a platform of linux-x64 give
        // /opt/p/production/linux-x64; the path is joined as a string and is not canonicalised.
        return new File(productionRoot + File.separator + "production" + File.separator + platform);
    }

    /**
     *
     * @param checkBothDirs if true, the alternative platform bin dir is returned
     * @return the platform dir, or platform dir alt
     */
    public static File getPlatformBinDir(boolean checkBothDirs) {
        // A true argument returns only the alternative directory, which may be null; there is no
        // fallback to the primary one.
        if (checkBothDirs) {
            return platformBinDirAlt;
        }
        return platformBinDir;
    }

    private static void resolveDirectories() {
        // The integration-build property takes precedence over both the install locator and the
        // base-dir property.
        String integrationBuilDir = System.getProperty(INTEGRATION_BUILD_DIR_PROPERTY);
        if (integrationBuilDir == null) {
            InstallLocator locator = InstallLocator.forClass(ProfilerPaths.class);
            developmentMode = locator.isDevelopmentMode();
            baseDir = locator.getBaseDir();
            productionRoot = locator.getProductionRoot();

            // The base-dir property replaces the locator's base directory and also moves the
            // production root to the same place.
            String baseDirProperty = System.getProperty(BASE_DIR_PROPERTY);
            if (baseDirProperty != null) {
                baseDir = new File(baseDirProperty);
                productionRoot = baseDir;
            }
        } else {
            developmentMode = false;
            baseDir = new File(integrationBuilDir);
            productionRoot = baseDir;
        }
        if (developmentMode) {
            agentJar = new File(baseDir, "agent.jar");
        } else {
            try {
                // Outside development mode both roots climb two levels unless baseDir is already
                // named java or gradle; for example, /w/build/classes/main becomes /w/build.
                if (!baseDir.getName().equals("java") && !baseDir.getName().equals("gradle")) {
                    baseDir = new File(baseDir, "../..").getCanonicalFile();
                    productionRoot = new File(productionRoot, "../..").getCanonicalFile();
                }
            } catch (IOException e) {
                // If canonicalisation fails it is only printed, and each path keeps the value it
                // had before the failing call.
                e.printStackTrace();
            }
            // agent.jar is expected in dist/bin, two levels above the production root.
            String agentPath = "../../dist/" + BIN_DIR_NAME + File.separator;
            agentJar = new File(productionRoot, agentPath + "agent.jar");
        }
        try {
            if (developmentMode) {
                // In the development layout dist is baseDir's parent, integrations and lib sit
                // beside baseDir, and a failed canonicalisation aborts with a RuntimeException.
                integrationsDir = new File(baseDir, "../integrations").getCanonicalFile();

                libDir = new File(baseDir, "../lib").getCanonicalFile();

                distDir = new File(baseDir, "..").getCanonicalFile();

                agentLibsDir = new File(libDir, "api");

                binDir = new File(distDir, BIN_DIR_NAME);
            } else {
                // In the installed layout only dist, agentLibs and bin are canonicalised, falling
                // back to the absolute path; integrationsDir and libDir keep their .. segments.
                integrationsDir = new File(productionRoot, "../../dist/integrations");
                libDir = new File(productionRoot, "../../lib");
                distDir = canonicalOrAbsolute(new File(productionRoot, "../../dist"));
                agentLibsDir = canonicalOrAbsolute(new File(productionRoot, "../gradle/zendeno/agent/libs"));
                binDir = canonicalOrAbsolute(new File(baseDir, "../../dist/" + BIN_DIR_NAME));

                // Tells ResourceHelper to use dist/.install4j as its runtime directory; this
                // happens only in the installed layout.
                ResourceHelper.setRuntimeDir(new File(distDir, ".install4j"));
            }
            // testDir is dist/test in both layouts.
            testDir = new File(distDir, "test");
        }
        catch (IOException e) {
            throw new RuntimeException("Missing directory " + e.getMessage());
        }
    }

    private static void resolvePlatformBinaries() throws ProfilerPathException {
        String detectedPlatformDirName = SystemEnvironment.getPlatformDirName(false);
        // When not running from a jar, baseDir/../../dist/bin/<platform> is tried first, then
        // baseDir/dist/bin/<platform>; if neither exists, startup fails with a RuntimeException.
        if (!isLoadedFromJar()) {
            try {
                platformBinDir = new File(baseDir, "../../dist/" + BIN_DIR_NAME + "/" + detectedPlatformDirName).getCanonicalFile();
                if (!platformBinDir.exists()) {
                    platformBinDir = new File(baseDir, "dist/" + BIN_DIR_NAME + "/" + detectedPlatformDirName).getCanonicalFile();
                    if (!platformBinDir.exists()) {
                        throw new RuntimeException("Directory " + platformBinDir.toString() + " does not " +
                            "exist.");
                    }
                }
            } catch (IOException e) {
                throw new RuntimeException("Directory " + platformBinDir.toString() + " could not be resolved.");
            }
            try {
                // The alternative directory tries the same two locations but is optional:
                // IOExceptions are ignored, and a directory that does not exist is cleared below.
                platformBinDirAlt = new File(baseDir, "../../dist/" + BIN_DIR_NAME + "/" +
                    SystemEnvironment.getPlatformDirName(true)).getCanonicalFile();
                if (!platformBinDirAlt.exists()) {
                    platformBinDirAlt = new File(baseDir, "dist/" + BIN_DIR_NAME + "/" +
                            SystemEnvironment.getPlatformDirName(true)).getCanonicalFile();
                }
            } catch (IOException ignored) {
            }
        } else {
            // From a jar, platform directories sit directly under baseDir. A missing one is
            // reported as an unsupported OS when the detected name is unknown, and as a
            // wrong-platform installation otherwise.
            File f = new File(baseDir, detectedPlatformDirName);
            if (!f.exists()) {
                if (detectedPlatformDirName.equals("unknown")) {
                    System.err.println(describeOs());
                    throw new ProfilerPathException(AttachMessages.getString("profiling.not.supported.alert"),
                        AttachMessages.getString("profiling.not.supported.message") + "\n" + describeOs());
                }

                System.out.println(f.getPath());
                // buildText supplies a default text whose {0} placeholder is filled with the path
                // of the missing directory.
                throw new ProfilerPathException(AttachMessages.getString("wrong.target.platform.alert"),
                    AttachMessages.buildText("wrong.target.platform.message",
                        "The ZendeNo distribution you have installed is not intended for the\n"
                        + "platform you are running on. The directory\n\n"
                        + "{0}\n\n"
                        + "must exist in your ZendeNo installation. Profiling will not work on this machine."
                    ).format(f.getPath()));
            }
            platformBinDir = f;
            platformBinDirAlt = new File(baseDir, SystemEnvironment.getPlatformDirName(true));
        }
        // Runs after both branches, so getPlatformBinDir(true) and ProcessSupport.launch see null
        // instead of a directory that does not exist.
        if (!platformBinDirAlt.exists()) {
            platformBinDirAlt = null;
        }

        // The loader is registered as load listener before process support is launched with the
        // resolved binary directories.
        NativeLibraries.setNativeLibDir(resolvePlatformDir(SystemEnvironment.getPlatformDirName(SystemEnvironment.isSupportedArch())));
        NativeLibraryLoader nativeLibraryLoader = new NativeLibraryLoader();
        NativeLibraries.setLoadListener(nativeLibraryLoader);
        // The callback forwards process support's completion signal to the loader; it is
        // synchronized on the anonymous callback instance.
        ProcessSupport.launch(platformBinDir, platformBinDirAlt, new ProcessSupport.Callback() {
            @Override
            public synchronized void run() {
                nativeLibraryLoader.onNativeLibsLoaded();
            }
        });
    }

    private static String describeOs() {
        return "OS-NAME: " + SystemEnvironment.osName + "\n"
             + "OS-ARCH: " + SystemEnvironment.osArch;
    }

    private static boolean isLoadedFromJar() {
        // Setting the integration-build property makes the code count as not loaded from a jar,
        // which matches the directory override in resolveDirectories.
        return AgentEnvironment.isLoadedFromJAR() && System.getProperty(INTEGRATION_BUILD_DIR_PROPERTY) == null;
    }

    public static File resolvePath(String filePath) {
        return resolveFile(new File(filePath));
    }

    public static File resolveFile(File path) {
        // Absolute paths are returned untouched. A relative path is placed under dist and
        // canonicalised where possible: lib/x.jar with dist /opt/p/dist gives
        // /opt/p/dist/lib/x.jar. Before initialize the dist directory is null, so the path
        // resolves against the working directory.
        if (!path.isAbsolute()) {
            path = new File(getDistDir(), path.getPath());
            try {
                path = path.getCanonicalFile();
            } catch (IOException e) {
                // ignore
            }
        }
        return path;
    }

    /**
     * Falls back to the absolute path, which keeps any .. segments, when canonicalisation throws.
     */
    private static File canonicalOrAbsolute(File dir) {
        try {
            return dir.getCanonicalFile();
        }
        catch (IOException e) {
            return dir.getAbsoluteFile();

        }
    }

    /**
     * Holds a second string next to the message; resolvePlatformBinaries passes an AttachMessages
     * lookup for it.
     */
    public static class ProfilerPathException extends Exception {
        private String titleKey;

        public ProfilerPathException(String titleKey, String message) {
            super(message);
            this.titleKey = titleKey;
        }

        public String getTitleKey() {
            return titleKey;
        }
    }
}
