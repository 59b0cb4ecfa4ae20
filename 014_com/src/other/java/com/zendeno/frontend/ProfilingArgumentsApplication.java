/*
 * Command-line tool that prints the JVM arguments needed to load the profiling agent, as one line
 * on standard output starting with "VMARGS: ". The local mode checks a real Java home with
 * JvmChecker and finds the native agent library in the install directory for that JRE. It can
 * reuse results from a properties cache in the temp directory, keyed by home path and the java
 * executable's modification time. The remote mode builds the same arguments from the platform,
 * vendor and version given on the command line, pointing the library at a ZENDENO_HOME environment
 * reference of the target platform. Both modes resolve vendor, version, mode and interface in
 * buildVmArguments; a lookup failure, a usage error or an uncaught throwable ends the process with
 * status 1.
 */
package com.zendeno.frontend;

import com.zendeno.attach.Win32Helper;
import com.zendeno.export.JreInstall;
import com.zendeno.frontend.jvmlist.JvmChecker;
import com.zendeno.frontend.session.ConfigurationException;
import com.zendeno.jvm.InterfaceDefinition;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.VendorDefinition;
import com.zendeno.jvm.VendorRegistry;
import com.zendeno.platform.Platform;
import com.zendeno.platform.PlatformUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class ProfilingArgumentsApplication {
    private static final String VMARGS_PREFIX = "VMARGS: ";

    public static void main(String[] args) {
        FrontendApplication.checkJavaVersion();
        try {
            // printUsage exits the JVM, so args[0] is never read on an empty argument list.
            if (args.length == 0) {
                printUsage();
            }
            switch (args[0]) {
                case "local":
                    runLocal(args);
                    break;
                case "remote":
                    runRemote(args);
                    break;
                case "platforms":
                    printPlatforms();
                    break;
                default:
                    printUsage();
            }
        } catch (final Throwable ex) {
            try {
                final PrintWriter pw = new PrintWriter(File.createTempFile("zendeno_arguments_error", "log"));
                ex.printStackTrace(pw);
                pw.close();
            } catch (final Throwable ignore) {
            }
            ex.printStackTrace();
            System.exit(1);
        }

        System.exit(0);
    }

    private static void runLocal(final String[] args) {
        if (args.length < 2) {
            printUsage();
        }
        int offset = 0;
        // "-usecache" in the second position shifts the Java home argument by one, so "local
        // -usecache /opt/jdk" reads the home from args[2].
        final boolean useCache = args[1].equals("-usecache");
        File cacheFile = null;
        Properties cache = null;
        if (useCache) {
            offset = 1;
            cacheFile = new File(System.getProperty("java.io.tmpdir"), "zendeno_arguments_cache.properties");
            cache = loadArgumentsCache(cacheFile);
        }
        final File javaHome = new File(args[1 + offset]);
        // A cache hit prints the stored arguments and skips starting the application and checking
        // the JVM.
        if (useCache && printCachedArguments(cache, javaHome)) {
            return;
        }
        FrontendApplication.startApplication();
        final JreInstall jre = new JreInstall();
        jre.setHome(javaHome.getPath());
        final JvmChecker checker = new JvmChecker(jre, false);
        checker.setUpdateHome(true);
        checker.setSearchParent(true);
        checker.run();
        // If the given directory is not usable, its jre subdirectory is checked instead, for JDK
        // layouts that keep the runtime there.
        if (!checker.isUsable()) {
            jre.setHome(new File(javaHome, "jre").getPath());
            checker.run();
        }
        if (!checker.isUsable()) {
            final Exception ex = checker.getError();
            System.err.println("Java home \"" + javaHome.getPath() + "\" could not be checked.");
            if (ex != null) {
                ex.printStackTrace(System.err);
            }
            System.exit(1);
        }
        final ProcessLauncher.JvmLookup jvmLookup = createJvmInfo(jre);

        File platformDir = FrontendApplication.getInstance().getInstallDir(jre);
        if (platformDir == null) {
            System.err.println("This platform is not supported.");
            System.exit(1);
        }
        if (PlatformUtils.current.isWindows()) {
            // On Windows the install directory is converted to its short path form before it goes
            // into the library path.
            platformDir = new File(Win32Helper.getShortPath(platformDir.getPath()));
        }
        final String libraryFileName = Platform.detect().toLibraryFileName(jvmLookup.getProfilingInterface().getLibrary());
        final String libraryPath = new File(platformDir, libraryFileName).getPath();
        // Prints the arguments and returns them, so the same string can be stored in the cache.
        final String vmArgs = buildVmArguments(jre, Platform.detect(), jre.is64Bit(), libraryPath);
        if (useCache) {
            cache.put(cacheKey(javaHome), vmArgs);
            saveArgumentsCache(cache, cacheFile);
        }
    }

    private static ProcessLauncher.JvmLookup createJvmInfo(final JreInstall jre) {
        ProcessLauncher.JvmLookup result = null;
        try {
            result = new ProcessLauncher.JvmLookup(jre);
        } catch (final ConfigurationException ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
        }
        return result;
    }

    /**
     * A missing or unreadable cache file yields an empty Properties, which only produces cache
     * misses.
     */
    private static Properties loadArgumentsCache(final File f) {
        final Properties properties = new Properties();
        if (f.exists()) {
            try {
                properties.load(new FileInputStream(f));
            } catch (final IOException ignore) {
            }
        }
        return properties;
    }

    private static void saveArgumentsCache(final Properties properties, final File f) {
        try {
            properties.store(new FileOutputStream(f), "zendeno arguments cache");
        } catch (final IOException ignore) {
        }
    }

    /**
     * Prints the cached arguments in the same "VMARGS: " format as buildVmArguments and returns
     * true; returns false on a miss.
     */
    private static boolean printCachedArguments(final Properties properties, final File home) {
        String arguments = (String)properties.get(cacheKey(home));
        if (arguments == null) {
            return false;
        }
        System.out.print(VMARGS_PREFIX);
        System.out.println(arguments);

        return true;
    }

    /**
     * Key is the home path, an underscore and the java executable's modification time in
     * milliseconds, so replacing the executable gives a new key and a miss.
     */
    private static String cacheKey(File home) {
        final long timestamp = getJavaExecutableTimestamp(home);
        return home.getPath() + "_" + timestamp;
    }

    /**
     * Checks the Windows executable, then the Unix one, each first in bin and then in jre/bin, and
     * finally a java file directly in home. Returns 0 when none exists.
     */
    private static long getJavaExecutableTimestamp(File home) {
        File f = new File(home, "bin/java.exe");
        if (f.exists()) {
            return f.lastModified();
        }

        f = new File(home, "jre/bin/java.exe");
        if (f.exists()) {
            return f.lastModified();
        }

        f = new File(home, "bin/java");
        if (f.exists()) {
            return f.lastModified();
        }

        f = new File(home, "jre/bin/java");
        if (f.exists()) {
            return f.lastModified();
        }

        f = new File(home, "java");
        if (f.exists()) {
            return f.lastModified();
        }

        return 0;
    }

    private static void runRemote(final String[] args) {
        // Expects platform, vendor, version, is_jre and classic_vm after "remote"; fewer ends
        // through printUsage.
        if (args.length < 6) {
            printUsage();
        }
        FrontendApplication.startApplication();
        final String platformName = args[1];
        final String vendor = args[2];
        final String version = args[3];
        final boolean isJre = Boolean.valueOf(args[4]);
        final boolean classicVm = Boolean.valueOf(args[5]);

        final JreInstall jre = new JreInstall();
        jre.setVendor(vendor);
        jre.setVersion(version);
        jre.setJre(isJre);
        // The VM type is chosen only for 1.3 versions whose JRE supports a classic VM: classic
        // when requested, interpreted otherwise.
        if (version.startsWith("1.3") && jre.supportsClassicVm()) {
            if (classicVm) {
                jre.setVmType("classic");
            } else {
                jre.setVmType("interpreted");
            }
        }

        InterfaceDefinition iface;
        // Versions starting with 1.5 use the JVMTI10 interface definition and all others JVMTI11.
        if (version.startsWith("1.5")) {
            iface = VendorRegistry.getInstance().findInterface("JVMTI10");
        } else {
            iface = VendorRegistry.getInstance().findInterface("JVMTI11");
        }

        Platform platform = Platform.fromName(platformName);
        // A name without a hyphen that is not an exact platform name is tried as a prefix, so a
        // bare family name such as "windows" can still match.
        if (platform == null && platformName.indexOf('-') < 0) {
            platform = Platform.fromPrefix(platformName);
        }
        if (platform == null) {
            System.err.println("The platform \"" + platformName + "\" is not supported.");
            System.exit(1);
        }
        // The 64-bit library directory is used only when the given name equals the platform's
        // getName(true) form.
        final boolean use64BitDLL = platformName.equals(platform.getName(true));
        final String platformDir = platform.getName(use64BitDLL);
        final String fileSeparator = platform.getFileSeparator();
        final String libraryRoot = platform.envReference("ZENDENO_HOME");
        // The library path is built with the target platform's separator and environment
        // reference, so it is expanded on the remote machine, not here.
        buildVmArguments(jre, platform, use64BitDLL,
                         libraryRoot + fileSeparator + "bin" + fileSeparator + platformDir + fileSeparator + platform
                                 .toLibraryFileName(iface.getLibrary()));
    }

    /**
     * Runs the registry lookups in order (vendor, nearest version at or below the JRE's, mode,
     * interface) and exits with status 1 at the first one that fails.
     */
    private static String buildVmArguments(final JreInstall jre, Platform platform, final boolean use64BitDLL,
            final String libraryPath) {
        final boolean jre2 = jre.isJre();
        final VendorRegistry vendorRegistry = VendorRegistry.getInstance();
        final VendorDefinition vendor = vendorRegistry.findVendor(jre.getVendor());
        if (vendor == null) {
            System.err.println("Vendor could not be found in registry.");
            System.exit(1);
        }

        JvmVersion version = vendor.findVersionOrPrevious(jre.getVersion());
        if (version == null) {
            System.err.println("No version information for this vendor in registry.");
            System.exit(1);
        }

        ModeDefinition mode = version.findMode(jre, jre2);
        if (mode == null) {
            // resolveMode is tried only when findMode finds no direct match.
            mode = version.resolveMode(jre, jre2);
        }
        if (mode == null) {
            System.err.println("No JVM mode found for this version.");
            System.exit(1);
        }

        final InterfaceDefinition iface = vendorRegistry.findInterface(version, mode);
        if (iface == null) {
            System.err.println("Profiling interface could not be found in registry.");
            System.exit(1);
        }

        // Each option group has its vendor placeholders expanded for the platform and library path
        // and is trimmed, so a group with only whitespace drops out below.
        final String modeOptions = mode.buildVendorArguments(mode.getJvmOptions(), platform, libraryPath).trim();
        final String versionOptions =
                mode.buildVendorArguments(version.getSpecificOptions(), platform, libraryPath).trim();
        final String vendorOptions = mode.buildVendorArguments(iface.getOptions(), platform, libraryPath).trim();

        // The prefix is printed before the arguments are built, so prefix and arguments end up on
        // the same output line.
        System.out.print(VMARGS_PREFIX);
        final StringBuffer sb = new StringBuffer();
        // Groups are joined with single spaces and empty ones skipped, so mode "-Xa", no version
        // options and vendor "-agentpath:x" give "-Xa -agentpath:x".
        if (modeOptions.length() > 0) {
            appendSeparator(sb);
            sb.append(modeOptions);
        }
        if (versionOptions.length() > 0) {
            appendSeparator(sb);
            sb.append(versionOptions);
        }
        if (vendorOptions.length() > 0) {
            appendSeparator(sb);
            sb.append(vendorOptions);
        }
        if (use64BitDLL) {
            appendSeparator(sb);
            sb.append("-Djprofiler.64bit=true");
        }
        System.out.println(sb.toString());

        return sb.toString();
    }

    /**
     * Adds a space only between entries, never before the first one.
     */
    private static void appendSeparator(StringBuffer sb) {
        if (sb.length() > 0) {
            sb.append(' ');
        }
    }

    /**
     * Prints both name forms of every platform, getName(true) then getName(false), the names
     * runRemote accepts.
     */
    private static void printPlatforms() {
        System.err.println("The following platform descriptors are recognized:");
        System.err.println();
        for (Platform platform : Platform.values()) {
            System.err.println(platform.getName(true));
            System.err.println(platform.getName(false));
        }
    }

    /**
     * Always ends the JVM with status 1, so callers never continue after it returns.
     */
    private static void printUsage() {
        System.err.println("usage: arguments local [-usecache] java_home");
        System.err.println("    or arguments remote platform{windows,linux-x86, ...} java_vendor{Sun,IBM,Apple,..} " +
                                   "java_version is_jre{false,true} classic_vm{false,true}");
        System.err.println("    execute \"arguments platforms\" to print the list of platform descriptors");
        System.exit(1);
    }
}
