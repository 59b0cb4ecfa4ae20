/*
 * Works out the JVM options needed to start a JVM with profiling and prints them on one
 * standard-output line beginning with the VMARGS prefix. In local mode it probes a Java home on
 * disk to fill a JvmConfig, optionally reusing results cached in a properties file in the temp
 * directory. In remote mode it builds the JvmConfig from the given vendor, version and flags. Both
 * modes call buildVmArguments, which looks up vendor, version, mode and interface in the
 * VendorRegistry and joins their option strings. Lookup and argument failures print to System.err
 * and end the process with status 1.
 */
package com.zendeno.frontend;

import com.app.core.PlatformInfo;
import com.zendeno.frontend.jvm.JvmInterface;
import com.zendeno.frontend.jvm.JvmMode;
import com.zendeno.frontend.jvm.JvmVendor;
import com.zendeno.frontend.jvm.JvmVersion;
import com.zendeno.frontend.jvm.VendorRegistry;
import com.zendeno.frontend.settings2.JvmConfig;
import com.zendeno.frontend.jvmsettings.JvmProbe;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Iterator;
import java.util.Properties;

/**
 * This application prints the JVM arguments required for profiling to
 * standard output, either for a local Java home or for a described remote JVM.
 */
public class ProfilingArgumentsApplication {

    /**
     * Printed before both freshly built and cached argument strings.
     */
    private static final String VMARGS_PREFIX = "VMARGS: ";


    public static void main(String[] args) {
        FrontendApplication.checkJavaVersion();

        try {
            // printUsageAndExit ends the process, so args[0] is read only when it is present.
            if (args.length == 0) {
                printUsageAndExit();
            }
            if (args[0].equals("local")) {
                runLocal(args);
            } else if (args[0].equals("remote")) {
                runRemote(args);
            } else {
                printUsageAndExit();
            }
        } catch (Throwable e) {
            // Any Throwable from either mode prints a stack trace and exits with status 1.
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }


    private static void runLocal(String[] args) {
        if (args.length < 4) {
            printUsageAndExit();
        }
        int argOffset = 0;

        boolean useCache = false;
        File argumentsCacheFile = null;
        Properties argumentsCache = null;
        // -usecache shifts the positional arguments by one, so "local -usecache /opt/jdk false
        // true" reads /opt/jdk, false and true from positions 2 to 4.
        if (args[1].equals("-usecache")) {
            argOffset = 1;
            useCache = true;
            argumentsCacheFile = new File(System.getProperty("java.io.tmpdir"), "zendeno_arguments_cache.properties");
            argumentsCache = loadArgumentsCache(argumentsCacheFile);
        }

        File javaHome = new File(args[1 + argOffset]);
        // Boolean.valueOf gives true only for "true" in any letter case; anything else is false.
        boolean useJvmpiFor15 = Boolean.valueOf(args[2 + argOffset]);
        boolean useInterpreted = Boolean.valueOf(args[3 + argOffset]);

        // A cache hit prints the stored arguments and skips probing entirely; without -usecache
        // the cache is never consulted.
        if (!useCache || !findCachedArguments(argumentsCache, javaHome, useJvmpiFor15, useInterpreted)) {
            FrontendApplication.initForTooling();

            JvmConfig config = new JvmConfig();
            config.setJavaHome(javaHome.getPath());

            // The probe runs on the given home and then on its jre subdirectory, reusing the same
            // config object with its java home changed in between.
            JvmProbe probe = new JvmProbe(config);
            probe.setAllowAnyHome(true);
            probe.setSearchParents(true);
            probe.run();
            if (!probe.isFound()) {
                config.setJavaHome(new File(javaHome, "jre").getPath());
                probe.run();
            }
            if (!probe.isFound()) {
                Exception e = probe.getError();
                System.err.println("Java home \"" + javaHome.getPath() + "\" could not be checked.");
                if (e != null) {
                    e.printStackTrace(System.err);
                }
                System.exit(1);
            }

            // buildVmArguments prints the arguments itself; the returned copy is needed only for
            // the cache.
            String vmArguments = buildVmArguments(config, PlatformInfo.getAgentPath(), useJvmpiFor15, useInterpreted);
            if (useCache) {
                argumentsCache.put(buildCacheKey(javaHome, useJvmpiFor15, useInterpreted), vmArguments);
                storeArgumentsCache(argumentsCache, argumentsCacheFile);
            }
        }
    }


    /**
     * A missing or unreadable cache file yields an empty cache, so every lookup misses.
     */
    private static Properties loadArgumentsCache(File cacheFile) {
        Properties argumentsCache = new Properties();
        if (cacheFile.exists()) {
            try {
                argumentsCache.load(new FileInputStream(cacheFile));
            } catch (IOException e) {
                // simply ignore
            }
        }
        return argumentsCache;
    }


    /**
     * Write failures are ignored; the arguments have already been printed by then.
     */
    private static void storeArgumentsCache(Properties argumentsCache, File cacheFile) {
        try {
            argumentsCache.store(new FileOutputStream(cacheFile), "zendeno arguments cache");
        } catch (IOException e) {
            // simply ignore
        }
    }


    private static boolean findCachedArguments(Properties argumentsCache, File javaHome, boolean useJvmpiFor15, boolean useInterpreted) {
        String args = (String) argumentsCache.get(buildCacheKey(javaHome, useJvmpiFor15, useInterpreted));
        if (args == null) {
            return false;
        }
        System.out.print(VMARGS_PREFIX);
        System.out.println(args);
        return true;
    }


    /**
     * The key combines the path, both flags and the java executable's modification time, for
     * example /opt/jdk_false_true_0 when no executable is found. Replacing the executable changes
     * the key, so old entries no longer match.
     */
    private static String buildCacheKey(File javaHome, boolean useJvmpiFor15, boolean useInterpreted) {
        long executableTimestamp = getJavaExecutableTimestamp(javaHome);
        return javaHome.getPath() + "_" + useJvmpiFor15 + "_" + useInterpreted + "_" + executableTimestamp;
    }


    /**
     * Checks five locations in order, the .exe names first, and returns the lastModified time of
     * the first one that exists, or 0 when none does.
     */
    private static long getJavaExecutableTimestamp(File javaHome) {
        File javaBinExe = new File(javaHome, "bin/java.exe");
        if (javaBinExe.exists()) {
            return javaBinExe.lastModified();
        }

        File javaJreBinExe = new File(javaHome, "jre/bin/java.exe");
        if (javaJreBinExe.exists()) {
            return javaJreBinExe.lastModified();
        }

        File javaBin = new File(javaHome, "bin/java");
        if (javaBin.exists()) {
            return javaBin.lastModified();
        }

        File javaJreBin = new File(javaHome, "jre/bin/java");
        if (javaJreBin.exists()) {
            return javaJreBin.lastModified();
        }

        File java = new File(javaHome, "java");
        if (java.exists()) {
            return java.lastModified();
        }

        return 0;
    }


    private static void runRemote(String[] args) {
        // Positions 1 to 7 are platform, vendor, version, is_jre, classic_vm, use_jvmpi_for_15 and
        // use_interpreted.
        if (args.length < 8) {
            printUsageAndExit();
        }
        FrontendApplication.initForTooling();

        String platform = args[1];
        String javaVendor = args[2];
        String verionString = args[3];
        boolean isJre = Boolean.valueOf(args[4]);
        boolean isClassicVm = Boolean.valueOf(args[5]);
        boolean useJvmpiFor15 = Boolean.valueOf(args[6]);
        boolean useInterpreted = Boolean.valueOf(args[7]);

        JvmConfig config = new JvmConfig();
        config.setVendor(javaVendor);
        config.setVersion(verionString);
        config.setJre(isJre);

        // Special handling for classic and interpreted mode.
        if (verionString.startsWith("1.3") && javaVendor.startsWith("Sun")) {
            // For a Sun 1.3 version the mode id is forced to classic or interpreted by the
            // classic_vm flag; other vendors and versions leave the mode to selection.
            if (isClassicVm) {
                config.setModeId("classic");
            } else {
                config.setModeId("interpreted");
            }
        }

        // The platform argument goes where local mode passes the agent path; the printed line is
        // the output, and the return value is unused here.
        buildVmArguments(config, platform, useJvmpiFor15, useInterpreted);
    }


    private static String buildVmArguments(JvmConfig config, String agentPath, boolean useJvmpiFor15, boolean useInterpreted) {
        boolean isJre = config.isJre();

        // Each registry step either finds an entry or exits with status 1, so later steps use the
        // result without null checks.
        VendorRegistry registry = VendorRegistry.getDefault();
        JvmVendor vendor = registry.findVendor(config.getVendor());
        if (vendor == null) {
            System.err.println("Vendor could not be found in registry.");
            System.exit(1);
        }

        JvmVersion version = vendor.matchVersion(config.getVersion());
        if (version == null) {
            System.err.println("No version information for this vendor in registry.");
            System.exit(1);
        }

        // A flag-based mode search runs only when interpreted or JVMPI is requested. If there is
        // no such request, or the search finds nothing, the version's own selection decides,
        // followed by its fallback selection.
        JvmMode mode = null;
        if (useInterpreted || useJvmpiFor15) {
            mode = findJvmMode(useJvmpiFor15, useInterpreted, version, isJre);

            // If we didn't find an interpreted mode, we check one without
            // JVMPI.
            if (useInterpreted && mode == null) {
                mode = findJvmMode(false, useInterpreted, version, isJre);
            }
        }

        if (mode == null) {
            mode = version.selectMode(config, isJre);
            if (mode == null) {
                mode = version.selectFallbackMode(config, isJre);
            }
        }
        if (mode == null) {
            System.err.println("No JVM mode found for this version.");
            System.exit(1);
        }

        JvmInterface iface = registry.findInterface(version, mode);
        if (iface == null) {
            System.err.println("Profiling interface could not be found in registry.");
            System.exit(1);
        }

        // All three option sets are expanded through the chosen mode with the same agent path and
        // trimmed, so empty ones can be skipped.
        String modeArgs = mode.buildProfilerArguments(mode.getJvmOptions(), agentPath).trim();
        String versionArgs = mode.buildProfilerArguments(version.getJvmOptions(), agentPath).trim();
        String ifaceArgs = mode.buildProfilerArguments(iface.getOptions(), agentPath).trim();

        // The prefix is printed before the arguments are assembled, and the println below
        // completes the same line.
        System.out.print(VMARGS_PREFIX);

        // Non-empty parts are joined with single spaces in the order mode, version, interface,
        // then the 64-bit flag. For example, mode "A", version "" and interface "B" give "A B".
        StringBuffer vmArguments = new StringBuffer();
        if (modeArgs.length() > 0) {
            appendSeparator(vmArguments);
            vmArguments.append(modeArgs);
        }
        if (versionArgs.length() > 0) {
            appendSeparator(vmArguments);
            vmArguments.append(versionArgs);
        }
        if (ifaceArgs.length() > 0) {
            appendSeparator(vmArguments);
            vmArguments.append(ifaceArgs);
        }

        // 64 bit handling:
        if (config.isArchSupported()) {
            appendSeparator(vmArguments);
            vmArguments.append("-Djprofiler.64bit=true");
        }

        System.out.println(vmArguments.toString());
        return vmArguments.toString();
    }


    /**
     * Adds a space only between parts, never at the start.
     */
    private static void appendSeparator(StringBuffer vmArguments) {
        if (vmArguments.length() > 0) {
            vmArguments.append(' ');
        }
    }

    /**
     * Returns the first mode, in the version's order, whose id contains "interpreted" when that is
     * required and "JVMPI" when that is required. Because && binds tighter than ||, either unmet
     * requirement skips the mode, so with both flags set an id containing only "interpreted" is
     * skipped.
     */
    private static JvmMode findJvmMode(boolean useJvmpiFor15,
                                       boolean useInterpreted,
                                       JvmVersion version, boolean isJre) {
        Iterator<JvmMode> it = version.getModes(isJre).iterator();
        while (it.hasNext()) {
            JvmMode jvmMode = it.next();
            String modeName = jvmMode.getId();
            if (useInterpreted && modeName.indexOf("interpreted") <= -1
                        || useJvmpiFor15 && modeName.indexOf("JVMPI") <= -1) {
                continue;
            }
            return jvmMode;
        }
        return null;
    }


    /**
     * Writes both usage forms to System.err and ends the process with status 1, so no caller
     * continues after it.
     */
    private static void printUsageAndExit() {
        System.err.println("usage: arguments local [-usecache] java_home use_jvmpi_for_15{false,true} use_interpreted{false,true}");
        System.err.println("    or arguments remote platform{windows,linux,solaris,macos} java_vendor{Sun,IBM,Apple,..} java_version is_jre{false,true} classic_vm{false,true} use_jvmpi_for_15{false,true} use_interpreted{false,true}");
        System.exit(1);
    }
}
