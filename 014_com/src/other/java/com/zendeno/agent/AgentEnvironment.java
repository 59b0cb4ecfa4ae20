/*
 * Works out the current operating system and CPU architecture from the cached "os.name", "os.arch"
 * and "sun.arch.abi" system properties and maps them to platform descriptor strings. These feed
 * the native library file names and relative paths. When the class initializes, it locates the
 * directory it was loaded from, either the folder holding its JAR or a classes directory, and
 * stores it in shared static state. Callers can replace that directory with setBaseDir. A
 * temporary directory is looked up the first time getTempDir is called and then cached for every
 * later call.
 */
package com.zendeno.agent;

import java.io.File;
import java.net.URL;

/**
 * Common environment information used by all agents.
 * Static.
 */
public class AgentEnvironment {

    /** Name of the platform-specific library file. */
    public static final String LIBRARY_NAME_JVMTI = "jprofilerti";

    // Platform descriptors corresponding to supported platforms
    private static final String PLATFORM_DESCRIPTOR_WINDOWS = "windows";
    private static final String PLATFORM_DESCRIPTOR_WINDOWS_X64 = "windows-x64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_X86 = "linux-x86";
    private static final String PLATFORM_DESCRIPTOR_LINUX_X64 = "linux-x64";
    private static final String PLATFORM_DESCRIPTOR_SOLARIS_SPARC = "solaris-sparc";
    private static final String PLATFORM_DESCRIPTOR_SOLARIS_SPARCV9 = "solaris-sparcv9";
    private static final String PLATFORM_DESCRIPTOR_SOLARIS_X86 = "solaris-x86";
    private static final String PLATFORM_DESCRIPTOR_SOLARIS_X64 = "solaris-x64";
    private static final String PLATFORM_DESCRIPTOR_MACOS = "macos";
    private static final String PLATFORM_DESCRIPTOR_HPUX_PARISC = "hpux-parisc";
    private static final String PLATFORM_DESCRIPTOR_HPUX_PARISC64 = "hpux-parisc64";
    private static final String PLATFORM_DESCRIPTOR_HPUX_IA64N = "hpux-ia64n";
    private static final String PLATFORM_DESCRIPTOR_HPUX_IA64W = "hpux-ia64w";
    private static final String PLATFORM_DESCRIPTOR_AIX_PPC = "aix-ppc";
    private static final String PLATFORM_DESCRIPTOR_AIX_PPC64 = "aix-ppc64";
    private static final String PLATFORM_DESCRIPTOR_FREEBSD_X86 = "freebsd-x86";
    private static final String PLATFORM_DESCRIPTOR_FREEBSD_X64 = "freebsd-x64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_PPC = "linux-ppc";
    private static final String PLATFORM_DESCRIPTOR_LINUX_PPC64 = "linux-ppc64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_ARM = "linux-arm";   // software float ABI
    private static final String PLATFORM_DESCRIPTOR_LINUX_ARMHF = "linux-armhf"; // hardware float ABI
    private static final String PLATFORM_DESCRIPTOR_LINUX_AARCH64 = "linux-aarch64";

    private static final String URL_FILE_PREFIX = "file:";
    private static final String URL_JAR_PREFIX = "jar:file:";
    private static final String SYSPROP_OS_NAME = "os.name";
    private static final String SYSPROP_OS_ARCH = "os.arch";
    /**
     * These values are read once during class initialization, so every platform check uses these
     * cached values. The ABI defaults to the empty string, so its comparisons never run on null.
     */
    private static final String OS_NAME = System.getProperty(SYSPROP_OS_NAME);
    private static final String OS_ARCH = System.getProperty(SYSPROP_OS_ARCH);
    private static final String ARCH_ABI = System.getProperty("sun.arch.abi", "");

    /**
     * Set by initLoadingInformation or setBaseDir. It stays null when the load location cannot be
     * worked out.
     */
    private static File baseDir;
    private static boolean loadedFromJAR;

    static {
        // Runs when the class is first initialized, so getAgentBaseDir and isLoadedFromJAR already
        // have their values by the time any caller reaches them.
        initLoadingInformation();
    }

    /**
     * A native method, so it only links once the matching native library has been loaded. Before
     * that, calling it throws UnsatisfiedLinkError.
     */
    private static native int getPid0();

    public static File getAgentBaseDir() {
        return baseDir;
    }

    public static boolean isLoadedFromJAR() {
        return loadedFromJAR;
    }

    /**
     * Example for the name "foo": "foo.dll" on Windows, "libfoo.jnilib" on macOS and "libfoo.sl"
     * on PA-RISC HP-UX. Every other platform, including Itanium HP-UX, gets "libfoo.so".
     */
    public static String getLibraryFileName(String name) {
        if (isWindows()) {
            return name + ".dll";
        }
        if (isMacOS()) {
            return "lib" + name + ".jnilib";
        }
        if (isHpuxParisc32() || isHpuxParisc64()) {
            return "lib" + name + ".sl";
        }
        return "lib" + name + ".so";
    }

    /**
     * Keeps the part before the first dash. For example "linux-x64" becomes "linux", while "macos"
     * and "unknown" have no dash and come back unchanged.
     */
    public static String getOSDescriptor() {
        String platformDescriptor = getPlatformDescriptor();
        int dashIndex = platformDescriptor.indexOf('-');
        if (dashIndex > -1) {
            return platformDescriptor.substring(0, dashIndex);
        } else {
            return platformDescriptor;
        }
    }

    /**
     * The first matching check wins, so order matters. The soft-float ARM test must come before
     * isLinuxArm, because isLinuxArm also matches soft-float systems.
     */
    public static String getPlatformDescriptor() {
        if (isWindowsX86()) {
            return PLATFORM_DESCRIPTOR_WINDOWS;
        } else if (isWindowsX64()) {
            return PLATFORM_DESCRIPTOR_WINDOWS_X64;
        } else if (isLinuxX86()) {
            return PLATFORM_DESCRIPTOR_LINUX_X86;
        } else if (isLinuxX64()) {
            return PLATFORM_DESCRIPTOR_LINUX_X64;
        } else if (isLinuxPpc()) {
            return PLATFORM_DESCRIPTOR_LINUX_PPC;
        } else if (isLinuxPpc64()) {
            return PLATFORM_DESCRIPTOR_LINUX_PPC64;
        } else if (isLinuxArmSoftFloat()) {
            return PLATFORM_DESCRIPTOR_LINUX_ARM;
        } else if (isLinuxAarch64()) {
            return PLATFORM_DESCRIPTOR_LINUX_AARCH64;
        } else if (isLinuxArm()) {
            return PLATFORM_DESCRIPTOR_LINUX_ARMHF;
        } else if (isSolarisSparc()) {
            return PLATFORM_DESCRIPTOR_SOLARIS_SPARC;
        } else if (isSolarisSparcv9()) {
            return PLATFORM_DESCRIPTOR_SOLARIS_SPARCV9;
        } else if (isSolarisX86()) {
            return PLATFORM_DESCRIPTOR_SOLARIS_X86;
        } else if (isSolarisX64()) {
            return PLATFORM_DESCRIPTOR_SOLARIS_X64;
        } else if (isFreeBSDx86()) {
            return PLATFORM_DESCRIPTOR_FREEBSD_X86;
        } else if (isFreeBSDx64()) {
            return PLATFORM_DESCRIPTOR_FREEBSD_X64;
        } else if (isMacOS()) {
            return PLATFORM_DESCRIPTOR_MACOS;
        } else if (isHpuxParisc32()) {
            return PLATFORM_DESCRIPTOR_HPUX_PARISC;
        } else if (isHpuxParisc64()) {
            return PLATFORM_DESCRIPTOR_HPUX_PARISC64;
        } else if (isHpuxIa64n()) {
            return PLATFORM_DESCRIPTOR_HPUX_IA64N;
        } else if (isHpuxIa64w()) {
            return PLATFORM_DESCRIPTOR_HPUX_IA64W;
        } else if (isAixPpc32()) {
            return PLATFORM_DESCRIPTOR_AIX_PPC;
        } else if (isAixPpc64()) {
            return PLATFORM_DESCRIPTOR_AIX_PPC64;
        }
        return "unknown";
    }

    /**
     * Names the environment variable the platform's dynamic loader searches for shared libraries.
     * Linux and every unlisted OS fall back to LD_LIBRARY_PATH.
     */
    public static String getLibraryPathVariableName() {
        if (isWindows()) {
            return "PATH";
        } else if (isMacOS()) {
            return "DYLD_LIBRARY_PATH";
        } else if(isHpux()) {
            return "SHLIB_PATH";
        } else if(isAix()) {
            return "LIBPATH";
        } else {
            return "LD_LIBRARY_PATH";
        }
    }

    private static boolean isAix() {
        return OS_NAME.equals("AIX");
    }

    private static boolean isAixPpc64() {
        return isAix() && isPpc64();
    }

    private static boolean isAixPpc32() {
        return isAix() && isPpc();
    }

    public static boolean isSolaris() {
        return OS_NAME.equals("SunOS");
    }

    public static boolean isSolarisSparc() {
        return isSolaris() && OS_ARCH.equals("sparc");
    }

    public static boolean isSolarisSparcv9() {
        return isSolaris() && OS_ARCH.equals("sparcv9");
    }

    public static boolean isSolarisX86() {
        return isSolaris() && isX86();
    }

    public static boolean isSolarisX64() {
        return isSolaris() && isX64();
    }

    public static boolean isFreeBSD() {
        return OS_NAME.equals("FreeBSD");
    }

    public static boolean isFreeBSDx86() {
        return isFreeBSD() && isX86();
    }

    public static boolean isFreeBSDx64() {
        return isFreeBSD() && isX64();
    }

    public static boolean isLinux() {
        // Linux, Windows and macOS are matched by a case-insensitive prefix. AIX, SunOS, FreeBSD
        // and HP-UX need an exact, case-sensitive name.
        return OS_NAME.toLowerCase().startsWith("linux");
    }

    public static boolean isLinuxX86() {
        return isLinux() && isX86();
    }

    private static boolean isLinuxArmSoftFloat() {
        return isLinux() && isArmSoftFloat();
    }

    public static boolean isLinuxArm() {
        // In this case, if it's not the above, it's hardware floating point
        return isLinux() && isArm();
    }

    public static boolean isLinuxAarch64() {
        return isLinux() && OS_ARCH.equals("aarch64");
    }

    public static boolean isLinuxPpc() {
        return isLinux() && isPpc();
    }

    public static boolean isLinuxPpc64() {
        return isLinux() && isPpc64();
    }

    public static boolean isLinuxX64() {
        return isLinux() && isX64();
    }

    public static boolean isWindows() {
        return OS_NAME.toLowerCase().startsWith("win");
    }

    public static boolean isWindowsX64() {
        return isWindows() && isX64();
    }

    public static boolean isWindowsX86() {
        return isWindows() && isX86();
    }

    public static boolean isMacOS() {
        return OS_NAME.toLowerCase().startsWith("mac");
    }

    /**
     * Matches by prefix, so any "os.name" beginning with "Windows 98", "Windows 95" or "Windows
     * Me" counts.
     */
    public static boolean isWindows95() {
        return OS_NAME.startsWith("Windows 98") || OS_NAME.startsWith("Windows 95") || OS_NAME.startsWith("Windows Me");
    }

    public static boolean isWindows2000() {
        return OS_NAME.startsWith("Windows 2000") || OS_NAME.startsWith("Windows XP");
    }

    public static boolean isHpux() {
        return OS_NAME.equals("HP-UX");
    }

    private static boolean isHpuxIa64n() {
        return isHpux() && OS_ARCH.equals("IA64N");
    }

    private static boolean isHpuxIa64w() {
        return isHpux() && OS_ARCH.equals("IA64W");
    }

    public static boolean isHpuxParisc32() {
        return isHpux() && OS_ARCH.equals("PA_RISC2.0");
    }

    public static boolean isHpuxParisc64() {
        return isHpux() && OS_ARCH.equals("PA_RISC2.0W");
    }

    private static boolean isX86() {
        // "x86" and "i386" match. "x86_64" is rejected by the "64" test, and "amd64" does not
        // contain "86", so 64-bit systems are left to isX64.
        return OS_ARCH.contains("86") && !OS_ARCH.contains("64");
    }

    private static boolean isX64() {
        return OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64");
    }

    private static boolean isArm() {
        return OS_ARCH.startsWith("arm");
    }
    
    private static boolean isArmSoftFloat() {
        // Soft float is chosen only when the ABI property is exactly "gnueabi". If the property is
        // absent it is empty, so the system is treated as hard float.
        return isArm() && ARCH_ABI.equals("gnueabi");
    }

    private static boolean isPpc() {
        return OS_ARCH.equals("ppc");
    }

    private static boolean isPpc64() {
        return OS_ARCH.equals("ppc64");
    }

    private static void initLoadingInformation() {
        // For example this gives "com/zendeno/agent/AgentEnvironment.class", which is later
        // searched for inside the resource URL.
        String initString = AgentEnvironment.class.getName().replace('.', '/') + ".class";
        // the resource is looked up relative to this class, so only the simple file name is used
        URL resourceURL = getResourceUrl(initString.substring(initString.lastIndexOf('/') + 1));
        if (resourceURL == null) {
            // If the class file cannot be found as a resource, baseDir stays null and
            // loadedFromJAR stays false.
            return;
        }

        String resourceName = resourceURL.toString();
        // Cuts the class path plus the one character before it.
        // "jar:file:/opt/a/agent.jar!/com/zendeno/agent/AgentEnvironment.class" becomes
        // "jar:file:/opt/a/agent.jar!", and "file:/opt/a/classes/com/..." becomes
        // "file:/opt/a/classes". This relies on the URL containing initString.
        resourceName = resourceName.substring(0, resourceName.lastIndexOf(initString) - 1);
        // Percent escapes are decoded only after the class path has been cut off, so a directory
        // such as "/opt/my%20dir" becomes "/opt/my dir" before it is turned into a File.
        resourceName = getWorkaroundPath(resourceName);

        String agentPath;
        // The JAR branch keeps the text between "jar:file:" and the last separator, which is the
        // directory holding the JAR. For example "jar:file:/opt/a/agent.jar!" gives "/opt/a".
        if (resourceName.startsWith(URL_JAR_PREFIX)) {
            loadedFromJAR = true;
            int index = resourceName.lastIndexOf('/');
            if (index == -1) {
                index = resourceName.lastIndexOf('\\');
            }
            if (index == -1) {
                // With no '/' or '\' separator, loadedFromJAR is already true but baseDir stays
                // null.
                return;
            }
            agentPath = resourceName.substring(URL_JAR_PREFIX.length(), index);
        } else if (resourceName.startsWith(URL_FILE_PREFIX)) {
            loadedFromJAR = false;
            // The whole remainder after "file:" is the classes directory, for example
            // "/opt/a/classes".
            agentPath = resourceName.substring(URL_FILE_PREFIX.length());
        } else {
            // Any other URL scheme leaves both fields at their defaults.
            return;
        }
        baseDir = new File(agentPath);
    }

    /**
     * Any exception thrown while looking up the resource is turned into null, which the caller
     * treats as an unknown location.
     */
    private static URL getResourceUrl(String resourceName) {
        try {
            return AgentEnvironment.class.getResource(resourceName);
        } catch (Exception e) {
            return null;
        }
    }

    // decodes percent-escaped UTF-8 sequences in a URL path
    private static String getWorkaroundPath(String path) {
        char c;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        try {
            while (i < path.length()) {
                c = path.charAt(i);
                switch (c) {
                    case '%':
                        c = unescape(path, i);
                        // Each escape takes three characters: the '%' and two hex digits.
                        i += 3;

                        // A set high bit marks the lead byte of a multi-byte UTF-8 sequence. 0xC
                        // and 0xD in the top nibble start two-byte sequences and 0xE starts
                        // three-byte ones. Any other high-bit value, such as 4-byte leads or stray
                        // continuation bytes, throws IllegalArgumentException.
                        if ((c & 0x80) != 0) {
                            switch (c >> 4) {
                                case 0xc:
                                case 0xd: {
                                    char char2 = unescape(path, i);
                                    i += 3;
                                    // Example "%C3%A9": ((0xC3 & 0x1f) << 6) | (0xA9 & 0x3f) =
                                    // 0xC0 | 0x29 = 0xE9.
                                    c = (char)(((c & 0x1f) << 6) | (char2 & 0x3f));
                                    break;
                                }

                                case 0xe: {
                                    char char2 = unescape(path, i);
                                    i += 3;
                                    char char3 = unescape(path, i);
                                    i += 3;
                                    // Example "%E2%82%AC": (0x2 << 12) | (0x02 << 6) | 0x2C =
                                    // 0x20AC. Continuation bytes are masked but not checked for
                                    // their 10xxxxxx prefix.
                                    c = (char)(((c & 0xf) << 12) | ((char2 & 0x3f) << 6) | (char3 & 0x3f));
                                    break;
                                }

                                default:
                                    throw new IllegalArgumentException();
                            }
                        }
                        break;

                    default:
                        ++i;
                        break;
                }
                sb.append(c);
            }
        } catch (NumberFormatException e) {
            // Non-hex digits after '%' are reported as IllegalArgumentException. A '%' too close
            // to the end instead makes substring throw StringIndexOutOfBoundsException, which is
            // not converted.
            throw new IllegalArgumentException();
        }
        return sb.toString();
    }

    private static char unescape(String s, int i) {
        // Parses the two hex digits that follow the '%' at index i. For example "%20" gives 0x20.
        return (char)Integer.parseInt(s.substring(i + 1, i + 3), 16);
    }

    /**
     * Replaces the directory found at class initialization, and affects every later
     * getAgentBaseDir and getLibraryPath call.
     */
    public static void setBaseDir(File baseDir) {
        AgentEnvironment.baseDir = baseDir;
    }

    public static int getPid() {
        return getPid0();
    }

    public static String getLibraryPath(String agentName) {
        // Example: base "/opt/a" on linux-x64 with the name "foo" gives
        // "/opt/a/linux-x64/libfoo.so". A null base directory is concatenated as the text "null".
        return getAgentBaseDir() + File.separator + getRelativeLibraryPath(agentName);
    }

    public static String getRelativeLibraryPath(String agentName) {
        return getPlatformDescriptor() + File.separator + getLibraryFileName(agentName);
    }

    public static String getRelativeLibraryPath() {
        // Same as the one-argument form, but uses the built-in library name LIBRARY_NAME_JVMTI.
        return getPlatformDescriptor() + File.separator + getLibraryFileName(LIBRARY_NAME_JVMTI);
    }

    private static File findTempDir() {
        // Lookup order is the "zendeno.tmpdir" system property, then the ZENDENO_TMPDIR
        // environment variable, then "java.io.tmpdir". Each candidate is used only if it is an
        // existing directory, and null is returned if none qualifies.
        String customTempDirPath = System.getProperty("zendeno.tmpdir");
        if (customTempDirPath != null) {
            File customTempDir = new File(customTempDirPath);
            if (customTempDir.isDirectory()) {
                // Returns a new File built from the same path, not the one that was checked.
                return new File(customTempDirPath);
            }
        }

        String envTempDirPath = System.getenv("ZENDENO_TMPDIR");
        if (envTempDirPath != null) {
            File envTempDir = new File(envTempDirPath);
            if (envTempDir.isDirectory()) {
                return new File(envTempDirPath);
            }
        }

        String javaTempDirPath = System.getProperty("java.io.tmpdir");
        if (javaTempDirPath != null) {
            File javaTmpDir = new File(javaTempDirPath);
            if (javaTmpDir.isDirectory()) {
                return new File(javaTempDirPath);
            }
        }
        return null;
    }

    /**
     * Cached result of getTempDir. It is only meaningful once tempDirInitialized is true.
     */
    private static File tempDir;

    /**
     * Separates "not looked up yet" from a lookup that found nothing, so a null result is also
     * cached.
     */
    private static boolean tempDirInitialized = false;

    /**
     * Synchronized so the lookup runs at most once. The path is canonicalized when possible, and
     * if that throws, the uncanonical directory is kept. Even when the lookup itself fails, the
     * stack trace is printed and the flag is still set, so the failure is not retried and null is
     * returned from then on.
     */
    public static synchronized File getTempDir() {
        if (!tempDirInitialized) {
            try {
                File t = findTempDir();
                try {
                    if (t != null) {
                        tempDir = t.getCanonicalFile();
                    } else {
                        tempDir = null;
                    }
                } catch (Throwable tt) {
                    tempDir = t;
                }
            } catch (Throwable t) {
                t.printStackTrace();
            }
            tempDirInitialized = true;
        }
        return tempDir;
    }

}
