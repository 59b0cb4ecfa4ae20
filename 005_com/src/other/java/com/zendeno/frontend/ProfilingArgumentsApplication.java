/*
 * Prints the JVM arguments that load the profiling agent on stdout, after a "VMARGS: " prefix, and
 * reports problems on stderr through the exit status. "local" checks an installed Java home,
 * locates the native library in the platform directory, and can cache the result. The cache is a
 * temp-directory properties file keyed by path and java executable timestamp. "remote" builds the
 * arguments from platform, vendor and version given as text, with a library path written for the
 * target machine. Both modes end in buildVmArgs, which resolves vendor, version, JVM mode and
 * profiling interface from ProfilingRegistry and joins their arguments.
 */
package com.zendeno.frontend;

import com.welneria.framework.util.Platform;
import com.welneria.framework.util.SystemInfo;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.zendeno.common.jvm.JvmInfo;
import com.zendeno.common.registry.JvmMode;
import com.zendeno.common.registry.ProfilingInterface;
import com.zendeno.common.registry.ProfilingRegistry;
import com.zendeno.common.registry.VendorInfo;
import com.zendeno.common.registry.VersionInfo;
import com.zendeno.frontend.config.JvmConfigurationException;
import com.zendeno.frontend.config.jvm.check.JavaHomeChecker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class ProfilingArgumentsApplication {
    /**
     * Same text that findCachedArgs and buildVmArgs print literally before the argument line.
     */
    private static final String VM_ARGS_PREFIX = "VMARGS: ";

    public static void main(String[] args) {
        // Only the light initialization runs here; initializeFull is called later, only when
        // arguments must actually be computed.
        FrontendApplication.initialize();
        try {
            // printUsage exits with status 1, so args[0] is never read from an empty array.
            if (args.length == 0) {
                printUsage();
            }
            switch (args[0]) {
                case "remote":
                    runRemote(args);
                    break;
                case "local":
                    runLocal(args);
                    break;
                case "platforms":
                    listPlatforms();
                    break;
                default:
                    printUsage();
                    break;
            }
        } catch (Throwable e) {
            try {
                // Writing the error log is best effort; a failure there is ignored so the original
                // trace still reaches stderr.
                PrintWriter writer = new PrintWriter(File.createTempFile("zendeno_arguments_error", "log"));
                e.printStackTrace(writer);
                writer.close();
            } catch (Throwable e1) {
            }
            e.printStackTrace();
            System.exit(1);
        }
        System.exit(0);
    }

    private static void runLocal(String[] args) {
        // printUsage exits, so args[1] below is present.
        if (args.length < 2) {
            printUsage();
        }
        int offset = 0;
        boolean useCache = false;
        File cacheFile = null;
        Properties cache = null;
        // "-usecache" is recognized only directly after "local" and shifts the Java home one
        // position, e.g. "local -usecache /opt/jdk" gives offset 1 and javaHome args[2].
        if (args[1].equals("-usecache")) {
            offset = 0 + 1;
            useCache = true;
            cacheFile = new File(System.getProperty("java.io.tmpdir"), "zendeno_arguments_cache.properties");
            cache = loadCache(cacheFile);
        }
        File javaHome = new File(args[1 + offset]);
        // On a cache hit findCachedArgs has already printed the arguments, so nothing else runs.
        if (!useCache || !findCachedArgs(cache, javaHome)) {
            FrontendApplication.initializeFull();
            JvmInfo javaInfo = new JvmInfo();
            javaInfo.setJavaHome(javaHome.getPath());
            JavaHomeChecker checker = new JavaHomeChecker(javaInfo, false);
            checker.setQuiet(true);
            checker.setFullCheck(true);
            // The given home is checked first, and if that fails its jre subdirectory is tried
            // with the same checker.
            checker.run();
            if (!checker.isSuccessful()) {
                javaInfo.setJavaHome(new File(javaHome, "jre").getPath());
                checker.run();
            }
            if (!checker.isSuccessful()) {
                // The checker's error may be null, in which case only the message line is printed.
                Exception error = checker.getError();
                System.err.println("Java home \"" + javaHome.getPath() + "\" could not be checked.");
                if (error != null) {
                    error.printStackTrace(System.err);
                }
                System.exit(1);
            }
            JavaInstallation installation = createJavaInfo(javaInfo);
            File platformDir = FrontendApplication.getInstance().getPlatformDirectory(javaInfo);
            if (platformDir == null) {
                System.err.println("This platform is not supported.");
                System.exit(1);
            }
            if (SystemInfo.isWindows()) {
                // On Windows the platform directory is converted to its short path form before it
                // goes into the library path.
                platformDir = new File(FolderInfo.getShortPathName(platformDir.getPath()));
            }
            String libraryName = Platform.current().getLibraryFileName(installation.getProfilingInterface().getLibraryName());
            String libraryPath = new File(platformDir, libraryName).getPath();
            // Local mode uses the current platform and the bitness reported by the checked JVM.
            String vmArgs = buildVmArgs(javaInfo, Platform.current(), javaInfo.is64Bit(), libraryPath);
            if (useCache) {
                // Stored under the same key findCachedArgs looks up, so a later run with an
                // unchanged java executable hits the cache.
                cache.put(cacheKey(javaHome), vmArgs);
                saveCache(cache, cacheFile);
            }
        }
    }

    private static JavaInstallation createJavaInfo(JvmInfo javaInfo) {
        try {
            // On a configuration error the message is printed and the process exits; the following
            // return is never reached but Java requires it.
            return new JavaInstallation(javaInfo);
        } catch (JvmConfigurationException error) {
            System.err.println(error.getMessage());
            System.exit(1);
            return null;
        }
    }

    private static Properties loadCache(File cacheFile) {
        Properties cache = new Properties();
        if (cacheFile.exists()) {
            try {
                // A read error is ignored, leaving whatever was loaded, and missing entries simply
                // count as cache misses.
                cache.load(new FileInputStream(cacheFile));
            } catch (IOException e) {
            }
        }
        return cache;
    }

    private static void saveCache(Properties cache, File cacheFile) {
        try {
            // Write errors are ignored because the arguments have already been printed.
            cache.store(new FileOutputStream(cacheFile), "zendeno arguments cache");
        } catch (IOException e) {
        }
    }

    private static boolean findCachedArgs(Properties cache, File javaHome) {
        // No entry for this path and timestamp means a miss and a full computation.
        String vmArgs = (String) cache.get(cacheKey(javaHome));
        if (vmArgs == null) {
            return false;
        }
        System.out.print("VMARGS: ");
        System.out.println(vmArgs);
        return true;
    }

    // The key includes the timestamp of the java executable so that updated installations are not served from the cache
    private static String cacheKey(File javaHome) {
        long timestamp = javaExeTimestamp(javaHome);
        return javaHome.getPath() + "_" + timestamp;
    }

    private static long javaExeTimestamp(File javaHome) {
        // Probes bin/java.exe, jre/bin/java.exe, bin/java, jre/bin/java and then java in the home
        // itself, taking the first that exists. If none exists it returns 0, so the key ends in
        // "_0".
        File binJavaExe = new File(javaHome, "bin/java.exe");
        if (binJavaExe.exists()) {
            return binJavaExe.lastModified();
        }
        File jreJavaExe = new File(javaHome, "jre/bin/java.exe");
        if (jreJavaExe.exists()) {
            return jreJavaExe.lastModified();
        }
        File binJava = new File(javaHome, "bin/java");
        if (binJava.exists()) {
            return binJava.lastModified();
        }
        File jreJava = new File(javaHome, "jre/bin/java");
        if (jreJava.exists()) {
            return jreJava.lastModified();
        }
        File java = new File(javaHome, "java");
        if (java.exists()) {
            return java.lastModified();
        }
        return 0L;
    }

    private static void runRemote(String[] args) {
        // Needs five values after "remote": platform, vendor, version, is_jre and classic_vm.
        if (args.length < 6) {
            printUsage();
        }
        FrontendApplication.initializeFull();
        String platform = args[1];
        String vendor = args[2];
        String version = args[3];
        // Boolean.valueOf is true only for "true" in any case; any other text yields false.
        boolean isJre = Boolean.valueOf(args[4]).booleanValue();
        boolean classicVm = Boolean.valueOf(args[5]).booleanValue();
        JvmInfo javaInfo = new JvmInfo();
        javaInfo.setVendor(vendor);
        javaInfo.setVersion(version);
        javaInfo.setJre(isJre);
        // A VM mode is set only for 1.3 versions whose JvmInfo supports the classic VM.
        if (version.startsWith("1.3") && javaInfo.supportsClassicVm()) {
            if (classicVm) {
                javaInfo.setVmMode("classic");
            } else {
                javaInfo.setVmMode("interpreted");
            }
        }
        ProfilingInterface profilingInterface;
        // Versions starting with "1.5" use the JVMTI10 interface and all others use JVMTI11. Only
        // its library name is used here, because buildVmArgs looks up its own interface.
        if (version.startsWith("1.5")) {
            profilingInterface = ProfilingRegistry.getInstance().getProfilingInterface("JVMTI10");
        } else {
            profilingInterface = ProfilingRegistry.getInstance().getProfilingInterface("JVMTI11");
        }
        Platform descriptor = Platform.forDescriptor(platform);
        // descriptors without a '-' are also looked up by their short name
        if (descriptor == null && platform.indexOf(45) < 0) {
            descriptor = Platform.forShortName(platform);
        }
        // An unknown platform exits with status 1; "arguments platforms" lists the accepted
        // descriptors.
        if (descriptor == null) {
            System.err.println("The platform \"" + platform + "\" is not supported.");
            System.exit(1);
        }
        // True only when the given text equals the platform's 64-bit descriptor; anything else
        // selects the 32-bit descriptor in the library path.
        boolean is64Bit = platform.equals(descriptor.getDescriptor(true));
        // The path is built in the target platform's syntax, with a ZENDENO_HOME variable
        // reference and that platform's separator, since it is resolved on the remote machine; the
        // printed output is the only result.
        buildVmArgs(javaInfo, descriptor, is64Bit, descriptor.formatVariable("ZENDENO_HOME") + descriptor.getFileSeparator() + "bin" + descriptor.getFileSeparator() + descriptor.getDescriptor(is64Bit) + descriptor.getFileSeparator() + descriptor.getLibraryFileName(profilingInterface.getLibraryName()));
    }

    /**
     * Each registry level must resolve in turn (vendor, version, JVM mode, interface), and a
     * missing level prints a message to stderr and exits with status 1. Returns the joined
     * arguments without the prefix, for caching.
     */
    private static String buildVmArgs(JvmInfo javaInfo, Platform descriptor, boolean is64Bit, String libraryPath) {
        VendorInfo vendor;
        VersionInfo version;
        ProfilingInterface profilingInterface;
        boolean jre = javaInfo.isJre();
        ProfilingRegistry registry = ProfilingRegistry.getInstance();
        VendorInfo vendor2 = registry.getVendor(javaInfo.getVendor());
        if (vendor2 == null) {
            System.err.println("Vendor could not be found in registry.");
            System.exit(1);
            vendor = vendor2;
        } else {
            vendor = vendor2;
        }
        VersionInfo version2 = vendor.getVersion(javaInfo.getVersion());
        if (version2 == null) {
            System.err.println("No version information for this vendor in registry.");
            System.exit(1);
            version = version2;
        } else {
            version = version2;
        }
        // A JVM mode matching this JvmInfo is preferred, falling back to the version's default
        // mode.
        JvmMode jvmMode = version.findJvmMode(javaInfo, jre);
        if (jvmMode == null) {
            jvmMode = version.getDefaultJvmMode(javaInfo, jre);
        }
        if (jvmMode == null) {
            System.err.println("No JVM mode found for this version.");
            System.exit(1);
        }
        ProfilingInterface profilingInterface2 = registry.findProfilingInterface(version, jvmMode);
        if (profilingInterface2 == null) {
            System.err.println("Profiling interface could not be found in registry.");
            System.exit(1);
            profilingInterface = profilingInterface2;
        } else {
            profilingInterface = profilingInterface2;
        }
        // All three templates are resolved through the JVM mode with the same platform and library
        // path, then trimmed so that blank ones are skipped below.
        String jvmModeArgs = jvmMode.resolveArguments(jvmMode.getArguments(), descriptor, libraryPath).trim();
        String versionArgs = jvmMode.resolveArguments(version.getArguments(), descriptor, libraryPath).trim();
        String interfaceArgs = jvmMode.resolveArguments(profilingInterface.getArguments(), descriptor, libraryPath).trim();
        // The prefix is printed before the buffer is built, so stdout gets "VMARGS: " plus the
        // joined line.
        System.out.print("VMARGS: ");
        StringBuffer buffer = new StringBuffer();
        if (jvmModeArgs.length() > 0) {
            appendSeparator(buffer);
            buffer.append(jvmModeArgs);
        }
        if (versionArgs.length() > 0) {
            appendSeparator(buffer);
            buffer.append(versionArgs);
        }
        if (interfaceArgs.length() > 0) {
            appendSeparator(buffer);
            buffer.append(interfaceArgs);
        }
        // For 64-bit targets a system property flag is appended last.
        if (is64Bit) {
            appendSeparator(buffer);
            buffer.append("-Djprofiler.64bit=true");
        }
        System.out.println(buffer.toString());
        return buffer.toString();
    }

    /**
     * Adds a space only between parts, never a leading one: appending "a" then "b" gives "a b".
     */
    private static void appendSeparator(StringBuffer buffer) {
        if (buffer.length() > 0) {
            buffer.append(' ');
        }
    }

    private static void listPlatforms() {
        // Written to stderr, two lines per platform: the 64-bit descriptor, then the 32-bit one.
        System.err.println("The following platform descriptors are recognized:");
        System.err.println();
        for (Platform descriptor : Platform.values()) {
            System.err.println(descriptor.getDescriptor(true));
            System.err.println(descriptor.getDescriptor(false));
        }
    }

    private static void printUsage() {
        System.err.println("usage: arguments local [-usecache] java_home");
        System.err.println("    or arguments remote platform{windows,linux-x86, ...} java_vendor{Sun,IBM,Apple,..} java_version is_jre{false,true} classic_vm{false,true}");
        System.err.println("    execute \"arguments platforms\" to print the list of platform descriptors");
        // Always exits with status 1, so callers rely on it not returning.
        System.exit(1);
    }
}
