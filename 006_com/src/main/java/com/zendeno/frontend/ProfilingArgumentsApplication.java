/*
 * Command-line tool that prints the JVM arguments needed to load the profiling agent. The output
 * is a single line prefixed with "VMARGS: ". The "local" mode inspects a Java home on this machine
 * and can reuse results from a properties cache in the temp directory. The "remote" mode builds
 * the arguments from a platform descriptor, vendor, version and VM flags given on the command
 * line. Both modes end in computeVmArgs, which looks up the vendor, version, mode and interface in
 * VendorRegistry and joins the resulting option groups. Errors print a message and exit with 1;
 * any uncaught throwable is also logged to a temporary file.
 */
package com.zendeno.frontend;

import com.welneria.framework.platform.SystemUtil;
import com.install4j.runtime.installer.platform.win32.FolderInfo;
import com.zendeno.export.JreInstall;
import com.zendeno.jvm.InterfaceDefinition;
import com.zendeno.jvm.JvmVersion;
import com.zendeno.jvm.ModeDefinition;
import com.zendeno.jvm.VendorDefinition;
import com.zendeno.jvm.VendorRegistry;
import com.zendeno.frontend.jvmsearch.JvmChecker;
import com.zendeno.frontend.session.ConfigurationException;
import com.zendeno.platform.Platform;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Properties;

public class ProfilingArgumentsApplication
{
    /**
     * The prefix is printed by both fresh and cached output, so callers can find the argument line
     * in the same way for either.
     */
    private static final String VM_ARGS_PREFIX = "VMARGS: ";
    
    public static void main(String[] args)
    {
        FrontendApplication.checkJavaVersion();
        
        try
        {
            if (args.length == 0) {
                // printUsage always exits with 1, so an empty argument array never reaches
                // args[0].
                printUsage();
            }
            if (args[0].equals("local")) {
                runLocal(args);
            }
            else if (args[0].equals("remote")) {
                runRemote(args);
            }
            else if (args[0].equals("platforms")) {
                printPlatforms();
            }
            else {
                printUsage();
            }
        }
        catch (Throwable e) {
            try {
                // Failure details are written to a temp file as well as stderr, so they survive
                // when the console output is not captured; failures while writing that log are
                // ignored.
                PrintWriter writer = new PrintWriter(File.createTempFile("zendeno_arguments_error", "log"));
                e.printStackTrace(writer);
                writer.close();
            }
            catch (Throwable ex) {}
            e.printStackTrace();
            System.exit(1);
        }
        
        // Reached only after a successful mode run; the error path has already exited with 1.
        System.exit(0);
    }
    
    private static void runLocal(String[] args)
    {
        if (args.length < 2) {
            printUsage();
        }

        int argCounter = 0;
        boolean useCache = false;
        File cacheFile = null;
        Properties cacheContent = null;
        
        // With "-usecache" the Java home moves to the third argument and the cache file is loaded
        // from java.io.tmpdir.
        if (args[1].equals("-usecache")) {
            argCounter = 1;
            useCache = true;
            cacheFile = new File(System.getProperty("java.io.tmpdir"), "zendeno_arguments_cache.properties");
            cacheContent = loadArgumentsCache(cacheFile);
        }
        
        File javaHome = new File(args[1 + argCounter]);
        // On a cache hit printCachedArguments has already printed the line, and the expensive JVM
        // check is skipped entirely.
        if (!useCache || !printCachedArguments(cacheContent, javaHome)) {
            FrontendApplication.initForGui();
            JreInstall sessionSettings = new JreInstall();
            sessionSettings.setJavaHome(javaHome.getPath());
            JvmChecker checker = new JvmChecker(sessionSettings, false);
            checker.setAllowUnknown(true);
            checker.setSearchParent(true);
            checker.run();
            // A failed check is retried with the jre subdirectory as the home. checker.run is
            // reused on the changed settings, so the second run sees the new path.
            if (!checker.isValid()) {
                sessionSettings.setJavaHome(new File(javaHome, "jre").getPath());
                checker.run();
            }
            if (!checker.isValid()) {
                Exception ex = checker.getError();
                System.err.println("Java home \"" + javaHome.getPath() + "\" could not be checked.");
                if (ex != null) {
                    ex.printStackTrace(System.err);
                }
                System.exit(1);
            }
            ProfilingSetup setup = createJavaHome(sessionSettings);
            File pathToZendenoHome = FrontendApplication.getInstance().getDirectoryFor(sessionSettings);
            // A null directory means no agent binaries exist for this JVM's platform, which ends
            // the process.
            if (pathToZendenoHome == null) {
                System.err.println("This platform is not supported.");
                System.exit(1);
            }
            // On Windows the directory path is passed through FolderInfo.getShortPathName before
            // the library path is built from it.
            if (SystemUtil.isWindows()) {
                pathToZendenoHome = new File(FolderInfo.getShortPathName(pathToZendenoHome.getPath()));
            }
            String libraryFileName = Platform.detect().toLibraryFileName(setup.getProfiling().getLibrary());
            String pathToZendenoLibrary = new File(pathToZendenoHome, libraryFileName).getPath();
            String argumentString = computeVmArgs(sessionSettings, Platform.detect(), sessionSettings.is64Bit(), pathToZendenoLibrary);
            
            // The freshly computed line, which computeVmArgs has already printed, is stored under
            // the key for this Java home and the whole cache is written back.
            if (useCache) {
                cacheContent.put(buildCacheKey(javaHome), argumentString);
                saveArgumentsCache(cacheContent, cacheFile);
            }
        }
    }
    
    
    /**
     * Never returns null to its caller in practice: a ConfigurationException prints its message
     * and exits, and the return after exit only satisfies the compiler's flow check.
     */
    private static ProfilingSetup createJavaHome(JreInstall sessionSettings)
    {
        try {
            return new ProfilingSetup(sessionSettings);
        }
        catch (ConfigurationException ex) {
            System.err.println(ex.getMessage());
            System.exit(1);
            return null;
        }
    }
    
    /**
     * A missing file or a read error yields an empty cache, which makes every lookup miss.
     */
    private static Properties loadArgumentsCache(File cacheFile)
    {
        Properties cache = new Properties();
        if (cacheFile.exists()) {
            try {
                cache.load(new FileInputStream(cacheFile));
            }
            catch (IOException ex) {
            }
        }
        
        return cache;
    }

    /**
     * Write failures are ignored, so a cache that cannot be saved only costs a later
     * recomputation.
     */
    private static void saveArgumentsCache(Properties cacheContent, File cacheFile)
    {
        try {
            cacheContent.store(new FileOutputStream(cacheFile), "zendeno arguments cache");
        }
        catch (IOException ex) {
        }
    }

    private static boolean printCachedArguments(Properties cacheContent, File javaHome)
    {
        String value = (String)cacheContent.get(buildCacheKey(javaHome));
        if (value == null) {
            return false;
        }
        
        System.out.print(VM_ARGS_PREFIX);
        System.out.println(value);
        return true;
    }
    
    /**
     * The key combines the path with the modification time of the Java launcher. Replacing the JVM
     * at the same path therefore yields a new key and a cache miss. For example, "/opt/jdk" with
     * time 1234 gives "/opt/jdk_1234".
     */
    private static String buildCacheKey(File javaHome)
    {
        long javaTimestamp = getJavaTimestamp(javaHome);
        return javaHome.getPath() + "_" + javaTimestamp;
    }

    /**
     * Probes the Windows launcher first, then the Unix one, each directly under bin and under
     * jre/bin, and finally a bare "java" in the home itself. The first file found supplies the
     * time; if none exists, 0 is returned.
     */
    private static long getJavaTimestamp(File javaHome)
    {
        File file = new File(javaHome, "bin/java.exe");
        if (file.exists()) {
            return file.lastModified();
        }
        file = new File(javaHome, "jre/bin/java.exe");
        if (file.exists()) {
            return file.lastModified();
        }
        
        file = new File(javaHome, "bin/java");
        if (file.exists()) {
            return file.lastModified();
        }
        file = new File(javaHome, "jre/bin/java");
        if (file.exists()) {
            return file.lastModified();
        }
        
        file = new File(javaHome, "java");
        if (file.exists()) {
            return file.lastModified();
        }

        return 0;
    }
    
    /**
     * Expects exactly the positional arguments shown by printUsage; fewer than six exits through
     * printUsage.
     */
    private static void runRemote(String[] args)
    {
        if (args.length < 6) {
            printUsage();
        }
        FrontendApplication.initForGui();

        String platformName = args[1];
        String vendor = args[2];
        String version = args[3];
        boolean jre = Boolean.valueOf(args[4]).booleanValue();
        boolean classic = Boolean.valueOf(args[5]).booleanValue();

        JreInstall sessionSettings = new JreInstall();
        sessionSettings.setVendor(vendor);
        sessionSettings.setVersion(version);
        sessionSettings.setJre(jre);
        // set vm mode in case this is an old 1.3 version
        if (version.startsWith("1.3") && sessionSettings.supportsClassicVm()) {
            if (classic) {
                sessionSettings.setVmType("classic");
            }
            else {
                sessionSettings.setVmType("interpreted");
            }
        }
        
        
        final InterfaceDefinition profilingInterface;
        // Versions starting with "1.5" use the "JVMTI10" interface entry, and all others use
        // "JVMTI11"; only that interface's library name is used here.
        if (version.startsWith("1.5")) {
            profilingInterface = VendorRegistry.getInstance().findInterface("JVMTI10");
        }
        else {
            profilingInterface = VendorRegistry.getInstance().findInterface("JVMTI11");
        }
        
        Platform platform = Platform.fromName(platformName);
        // Prefix matching is tried only for names without a dash, so a full descriptor that is not
        // recognised is reported rather than loosely matched.
        if (platform == null && platformName.indexOf('-') < 0) {
            platform = Platform.fromPrefix(platformName);
        }
        if (platform == null) {
            System.err.println("The platform \"" + platformName + "\" is not supported.");
            System.exit(1);
        }
        
        // The descriptor selects 64-bit only when it equals the platform's 64-bit name, as listed
        // by printPlatforms.
        boolean is64Bit = platformName.equals(platform.getName(true));
        // The path keeps ZENDENO_HOME as an environment variable reference in the target
        // platform's syntax, since it is resolved on the remote machine.
        String pathToZendenoLibrary = platform.envReference("ZENDENO_HOME") + 
                                        platform.getFileSeparator() +
                                        "bin" +
                                        platform.getFileSeparator() +
                                        platform.getName(is64Bit) +
                                        platform.getFileSeparator() +
                                        platform.toLibraryFileName(profilingInterface.getLibrary());

        // The returned string is not needed, because computeVmArgs prints the line itself.
        computeVmArgs(sessionSettings, platform, is64Bit, pathToZendenoLibrary);
    }

    /**
     * Looks up the vendor, then the requested version or the nearest previous one, then a mode,
     * trying findMode before resolveMode. Each lookup that fails prints an error and exits with 1.
     * The mode builds three option groups, each trimmed, and they are printed and returned joined
     * by single spaces.
     */
    private static String computeVmArgs(JreInstall sessionSettings, Platform platform, boolean is64BitLibrary, String pathToZendenoLibrary)
    {
        boolean jre = sessionSettings.isJre();
        VendorRegistry interfaceRegistry = VendorRegistry.getInstance();
        VendorDefinition vendorEntry = interfaceRegistry.findVendor(sessionSettings.getVendor());
        if (vendorEntry == null) {
            System.err.println("Vendor could not be found in registry.");
            System.exit(1);
        }
        JvmVersion interfaceType = vendorEntry.findVersionOrPrevious(sessionSettings.getVersion());
        if (interfaceType == null) {
            System.err.println("No version information for this vendor in registry.");
            System.exit(1);
        }
        ModeDefinition argumentBuilder = interfaceType.findMode(sessionSettings, jre);
        if (argumentBuilder == null) {
            argumentBuilder = interfaceType.resolveMode(sessionSettings, jre);
        }
        if (argumentBuilder == null) {
            System.err.println("No JVM mode found for this version.");
            System.exit(1);
        }
        InterfaceDefinition profilingInterface = interfaceRegistry.findInterface(interfaceType, argumentBuilder);
        if (profilingInterface == null) {
            System.err.println("Profiling interface could not be found in registry.");
            System.exit(1);
        }

        String baseOptions = argumentBuilder.buildVendorArguments(argumentBuilder.getJvmOptions(), platform, pathToZendenoLibrary).trim();
        String interfaceOptions = argumentBuilder.buildVendorArguments(interfaceType.getSpecificOptions(), platform, pathToZendenoLibrary).trim();
        String agentOptions = argumentBuilder.buildVendorArguments(profilingInterface.getOptions(), platform, pathToZendenoLibrary).trim();

        System.out.print(VM_ARGS_PREFIX);
        
        StringBuffer result = new StringBuffer();

        // Empty groups are skipped and appendSeparator adds a space only after existing text. For
        // example, "-Xa", "" and "-agentpath:x" give "-Xa -agentpath:x", with no leading or
        // doubled spaces.
        if (baseOptions.length() > 0) {
            appendSeparator(result);
            result.append(baseOptions);
        }
    
        if (interfaceOptions.length() > 0) {
            appendSeparator(result);
            result.append(interfaceOptions);
        }

        if (agentOptions.length() > 0) {
            appendSeparator(result);
            result.append(agentOptions);
        }
        
        // The 64-bit system property is appended last, and only when the library path targets a
        // 64-bit build.
        if (is64BitLibrary) {
            appendSeparator(result);
            result.append("-Djprofiler.64bit=true");
        }
        
        System.out.println(result.toString());
        
        return result.toString();
    }

    private static void appendSeparator(StringBuffer buffer)
    {
        if (buffer.length() > 0) {
            buffer.append(' ');
        }
    }
    
    /**
     * Prints both the 64-bit and the 32-bit name of every platform, which are the descriptors
     * runRemote accepts.
     */
    private static void printPlatforms()
    {
        System.err.println("The following platform descriptors are recognized:");
        System.err.println();
        Platform[] platforms = Platform.values();
        for (int i = 0; i < platforms.length; i++) {
            Platform platform = platforms[i];
            System.err.println(platform.getName(true));
            System.err.println(platform.getName(false));
        }
    }
    
    private static void printUsage()
    {
        System.err.println("usage: arguments local [-usecache] java_home");
        System.err.println("    or arguments remote platform{windows,linux-x86, ...} java_vendor{Sun,IBM,Apple,..} java_version is_jre{false,true} classic_vm{false,true}");
        System.err.println("    execute \"arguments platforms\" to print the list of platform descriptors");
        System.exit(1);
    }

}
