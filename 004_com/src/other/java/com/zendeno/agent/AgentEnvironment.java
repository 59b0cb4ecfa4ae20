/*
 * Works out where the agent's classes were loaded from, which OS and processor it runs on, and
 * from these the path of the platform-specific native library. A static initializer derives the
 * base directory and the jar flag from the URL of this class file, percent-decoding it before
 * stripping its prefix, and setBaseDir can replace that result later. The OS and architecture
 * predicates read os.name and os.arch, captured once at class load, and getPlatformDescriptor
 * combines them into a directory name that getRelativeLibraryPath joins with getLibraryFileName. A
 * temp directory is resolved on the first getTempDir call and cached, and a natively supplied path
 * takes precedence if it was set before that call.
 */
package com.zendeno.agent;

import java.io.File;
import java.net.URL;

public class AgentEnvironment {

    /**
     * Logical library name used by the no-argument getRelativeLibraryPath, which passes it with
     * musl detection switched on.
     */
    public static final String LIBRARY_NAME_JVMTI = "jprofilerti";

    /**
     * Directory names for native libraries, one per supported OS and architecture pair;
     * getPlatformDescriptor returns one of these or "unknown".
     */
    private static final String PLATFORM_DESCRIPTOR_WINDOWS = "windows";
    private static final String PLATFORM_DESCRIPTOR_WINDOWS_X64 = "windows-x64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_X86 = "linux-x86";
    private static final String PLATFORM_DESCRIPTOR_LINUX_X64 = "linux-x64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_MUSL_X64 = "linux_musl-x64";
    private static final String PLATFORM_DESCRIPTOR_SOLARIS_SPARC = "solaris-sparc";
    private static final String PLATFORM_DESCRIPTOR_SOLARIS_SPARCV9 = "solaris-sparcv9";
    private static final String PLATFORM_DESCRIPTOR_SOLARIS_X86 = "solaris-x86";
    private static final String PLATFORM_DESCRIPTOR_SOLARIS_X64 = "solaris-x64";
    private static final String PLATFORM_DESCRIPTOR_MACOS = "macos";
    private static final String PLATFORM_DESCRIPTOR_HPUX_IA64N = "hpux-ia64n";
    private static final String PLATFORM_DESCRIPTOR_HPUX_IA64W = "hpux-ia64w";
    private static final String PLATFORM_DESCRIPTOR_AIX_PPC = "aix-ppc";
    private static final String PLATFORM_DESCRIPTOR_AIX_PPC64 = "aix-ppc64";
    private static final String PLATFORM_DESCRIPTOR_FREEBSD_X86 = "freebsd-x86";
    private static final String PLATFORM_DESCRIPTOR_FREEBSD_X64 = "freebsd-x64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_PPC = "linux-ppc";
    private static final String PLATFORM_DESCRIPTOR_LINUX_PPC64 = "linux-ppc64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_PPC64LE = "linux-ppc64le";
    private static final String PLATFORM_DESCRIPTOR_LINUX_ARMHF = "linux-armhf";
    private static final String PLATFORM_DESCRIPTOR_LINUX_AARCH64 = "linux-aarch64";

    /**
     * A class inside a jar yields a URL starting with "jar:file:", and a class in a directory
     * yields one starting with "file:"; any other scheme leaves baseDir null.
     */
    private static final String URL_FILE_PREFIX = "file:";
    private static final String URL_JAR_PREFIX = "jar:" + URL_FILE_PREFIX;

    /**
     * Both properties are read once at class load. The empty default makes every OS test false, so
     * getPlatformDescriptor gives "unknown", getLibraryFileName gives a ".so" name and
     * getLibraryPathVariableName gives LD_LIBRARY_PATH.
     */
    private static final String OS_NAME = System.getProperty("os.name", "");
    private static final String OS_ARCH = System.getProperty("os.arch", "");

    public static final String ALPINE_RELEASE_FILE_NAME = "alpine-release";

    /**
     * The existence of this regular file is the only thing isAlpine checks.
     */
    public static final String ALPINE_RELEASE_PATH = "/etc/" + ALPINE_RELEASE_FILE_NAME;

    /**
     * tempDirInitialized, not a non-null tempDir, records that resolution has run, so a null
     * result is cached too and is not retried.
     */
    private static File tempDir;
    private static boolean tempDirInitialized;
    /**
     * Set by setNativeTempDir and read only on the first getTempDir call.
     */
    private static String nativeTempDir;

    /**
     * Stays null if the class URL could not be obtained or has an unrecognised scheme.
     */
    private static File baseDir;
    private static boolean loadedFromJAR;

    static {
        // Runs during class initialization, so baseDir and loadedFromJAR are set before any static
        // method can be called.
        initLoadingInformation();
    }

    private static native int getPid0();

    public static File getAgentBaseDir() {
        return baseDir;
    }

    public static boolean isLoadedFromJAR() {
        return loadedFromJAR;
    }

    /**
     * Returns the library file name including a suffix like '.so'.
     * The format of library file names differs for each platform.
     *
     * @param libraryName Logical name of library (without platform specific prefix or suffix)
     * @return Platform specific file name of the library
     */
    public static String getLibraryFileName(String libraryName) {
        // For the name "x" this gives "x.dll" on Windows, "libx.jnilib" on Mac and "libx.so"
        // everywhere else, including an unknown OS.
        if (isWindows()) {
            return libraryName + ".dll";
        } else if (isMacOS()) {
            return "lib" + libraryName + ".jnilib";
        } else {
            return "lib" + libraryName + ".so";
        }
    }

    /**
     * Returns the OS part of the platform descriptor.
     */
    public static String getOSDescriptor() {
        // Passing false means Alpine still reports "linux" and not "linux_musl".
        final String platformDescriptor = getPlatformDescriptor(false);
        // Keeps the part before the first dash, e.g. "windows-x64" becomes "windows", while
        // "macos" and "unknown" have no dash and come back unchanged.
        int i = platformDescriptor.indexOf('-');
        if (i > -1) {
            return platformDescriptor.substring(0, i);
        }
        return platformDescriptor;
    }

    /**
     * Returns a description of the combination of processor architecture and OS.
     * @param isJava15 If <tt>true</tt>, the musl descriptor is returned on Alpine Linux x64
     */
    public static String getPlatformDescriptor(boolean isJava15) {
        // The checks run in this order and the first match wins.
        if (isWindowsX86()) {
            return PLATFORM_DESCRIPTOR_WINDOWS;
        }
        if (isWindowsX64()) {
            return PLATFORM_DESCRIPTOR_WINDOWS_X64;
        }
        if (isLinuxX86()) {
            return PLATFORM_DESCRIPTOR_LINUX_X86;
        }
        if (isLinuxX64()) {
            // The musl variant is chosen only when the caller asks for it and /etc/alpine-release
            // exists; every other Linux x64 case gets linux-x64.
            if (isJava15 && isAlpine()) {
                return PLATFORM_DESCRIPTOR_LINUX_MUSL_X64;
            }
            return PLATFORM_DESCRIPTOR_LINUX_X64;
        }
        if (isLinuxPpc64Le()) {
            return PLATFORM_DESCRIPTOR_LINUX_PPC64LE;
        }
        if (isLinuxPpc()) {
            return PLATFORM_DESCRIPTOR_LINUX_PPC;
        }
        if (isLinuxPpc64()) {
            return PLATFORM_DESCRIPTOR_LINUX_PPC64;
        }
        if (isLinuxAarch64()) {
            return PLATFORM_DESCRIPTOR_LINUX_AARCH64;
        }
        if (isLinuxArm32()) {
            return PLATFORM_DESCRIPTOR_LINUX_ARMHF;
        }
        if (isSolarisSparc()) {
            return PLATFORM_DESCRIPTOR_SOLARIS_SPARC;
        }
        if (isSolarisSparcv9()) {
            return PLATFORM_DESCRIPTOR_SOLARIS_SPARCV9;
        }
        if (isSolarisX86()) {
            return PLATFORM_DESCRIPTOR_SOLARIS_X86;
        }
        if (isSolarisX64()) {
            return PLATFORM_DESCRIPTOR_SOLARIS_X64;
        }
        if (isFreeBSDx86()) {
            return PLATFORM_DESCRIPTOR_FREEBSD_X86;
        }
        if (isFreeBSDx64()) {
            return PLATFORM_DESCRIPTOR_FREEBSD_X64;
        }
        // os.arch is not consulted here, so every Mac architecture maps to the single "macos"
        // directory.
        if (isMacOS()) {
            return PLATFORM_DESCRIPTOR_MACOS;
        }
        if (isHpuxIa64n()) {
            return PLATFORM_DESCRIPTOR_HPUX_IA64N;
        }
        if (isHpuxIa64w()) {
            return PLATFORM_DESCRIPTOR_HPUX_IA64W;
        }
        if (isAixPpc32()) {
            return PLATFORM_DESCRIPTOR_AIX_PPC;
        }
        if (isAixPpc64()) {
            return PLATFORM_DESCRIPTOR_AIX_PPC64;
        }
        // Reached for an empty os.name, or for an OS and architecture pair not listed above, e.g.
        // Linux on an architecture none of the Linux tests accepts.
        return "unknown";
    }

    /**
     * Returns the OS-dependent name of the environment variable containing the library path
     */
    public static String getLibraryPathVariableName() {
        // Gives the name of the search-path variable for shared libraries. Anything that is not
        // Windows, Mac, HP-UX or AIX, including an unknown OS, falls through to LD_LIBRARY_PATH.
        if (isWindows()) {
            return "PATH";
        }
        if (isMacOS()) {
            return "DYLD_LIBRARY_PATH";
        }
        if (isHpux()) {
            return "SHLIB_PATH";
        }
        if (isAix()) {
            return "LIBPATH";
        }
        return "LD_LIBRARY_PATH";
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

    /**
     * 64-Bit Sparc.
     */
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
        // Linux, Windows and Mac use a case-insensitive prefix match, but AIX, Solaris, FreeBSD
        // and HP-UX need the exact os.name.
        return OS_NAME.toLowerCase().startsWith("linux");
    }

    public static boolean isLinuxX86() {
        return isLinux() && isX86();
    }

    public static boolean isLinuxArm32() {
        // Any os.arch starting with "arm" counts, e.g. "arm" or "armv7l"; "aarch64" does not start
        // with it and has its own test.
        return isLinux() && OS_ARCH.startsWith("arm");
    }

    public static boolean isLinuxAarch64() {
        return isLinux() && OS_ARCH.equals("aarch64");
    }

    public static boolean isLinuxPpc64Le() {
        return isLinux() && isPpc64Le();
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
     * Returns true if this is Windows 95, 98 or ME.
     */
    public static boolean isWindows95() {
        return OS_NAME.startsWith("Windows 98") ||
               OS_NAME.startsWith("Windows 95") ||
               OS_NAME.startsWith("Windows Me");
    }

    /**
     * Returns true if this is Windows 2000 or XP.
     */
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

    private static boolean isX86() {
        // Matches values such as "x86" or "i386"; excluding "64" keeps "x86_64" out, and isX64
        // handles that value instead.
        return OS_ARCH.contains("86") && !OS_ARCH.contains("64");
    }

    private static boolean isX64() {
        // Both common os.arch spellings of 64-bit x86 are accepted.
        return OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64");
    }

    private static boolean isPpc() {
        return OS_ARCH.equals("ppc");
    }

    private static boolean isPpc64() {
        return OS_ARCH.equals("ppc64");
    }

    private static boolean isPpc64Le() {
        return OS_ARCH.equals("ppc64le");
    }

    public static boolean isAlpine() {
        // The file system is checked again on every call; the result is not cached.
        return new File(ALPINE_RELEASE_PATH).isFile();
    }

    private static void initLoadingInformation() {
        // "com/zendeno/agent/AgentEnvironment.class". The short name resolves relative to this
        // class's package.
        String classFileName = AgentEnvironment.class.getName().replace('.', '/') + ".class";
        // Keeping only the text after the last '/' gives the bare file name needed for that
        // package-relative lookup.
        String shortName = classFileName.substring(classFileName.lastIndexOf('/') + 1);

        URL classFileUrl = getResourceUrl(shortName);
        // With no URL, baseDir stays null and loadedFromJAR stays false.
        if (classFileUrl == null) {
            return;
        }

        String workAroundUrl = classFileUrl.toString();
        // For "jar:file:/opt/a/lib/agent.jar!/com/zendeno/agent/AgentEnvironment.class", cutting
        // one character before the class path drops the '/' of "!/" and leaves
        // "jar:file:/opt/a/lib/agent.jar!". For
        // "file:/opt/a/classes/com/zendeno/agent/AgentEnvironment.class" it leaves
        // "file:/opt/a/classes".
        String agentBaseDirFileName = workAroundUrl.substring(0, workAroundUrl.lastIndexOf(classFileName) - 1);
        // Decoding runs before the prefix checks, so for example "%20" in the path becomes a space
        // in the resulting File.
        agentBaseDirFileName = getWorkaroundPath(agentBaseDirFileName);

        String agentBaseDirFilePath;
        if (agentBaseDirFileName.startsWith(URL_JAR_PREFIX)) {
            // Running in a jar
            loadedFromJAR = true;

            // This also drops the jar file name. In the example the last '/' comes just before
            // "agent.jar!", so the base directory is the jar's parent "/opt/a/lib". A backslash is
            // looked for only when there is no forward slash.
            int i = agentBaseDirFileName.lastIndexOf('/');
            if (i == -1) {
                i = agentBaseDirFileName.lastIndexOf('\\');
            }
            if (i == -1) {
                // With no separator baseDir stays null, but loadedFromJAR has already been set to
                // true.
                return;
            }

            agentBaseDirFilePath = agentBaseDirFileName.substring(URL_JAR_PREFIX.length(), i);
        } else if (agentBaseDirFileName.startsWith(URL_FILE_PREFIX)) {
            // Running without a jar
            loadedFromJAR = false;

            // With no jar, the class-path root itself, e.g. "/opt/a/classes", becomes the base
            // directory.
            agentBaseDirFilePath = agentBaseDirFileName.substring(URL_FILE_PREFIX.length());
        }
        else {
            return;
        }

        baseDir = new File(agentBaseDirFilePath);
    }

    private static URL getResourceUrl(String className) {
        try {
            // Any exception from the lookup is turned into null, which the caller treats as an
            // unknown location.
            return AgentEnvironment.class.getResource(className);
        }
        catch (Exception e) {
            return null;
        }
    }

    // Decodes %-escaped UTF-8 sequences in a URL path
    private static String getWorkaroundPath(String fullPath) {
        StringBuilder sb = new StringBuilder();

        int fullPathLength = fullPath.length();

        // i moves by 1 for a plain character and by 3 for each %XX triple, so every branch
        // advances it by exactly the characters it consumed.
        for (int i = 0; i < fullPathLength;) {
            char c = fullPath.charAt(i);

            if (c != '%') {
                i += 1;
            }
            else {
                try {
                    c = unescape(fullPath, i);
                    i += 3;

                    // A set high bit marks a UTF-8 lead byte, and its top four bits tell how many
                    // escaped bytes follow.
                    if ((c & 0x80) != 0) {
                        switch (c >> 4) {
                            // Two-byte sequence: "%C3%A9" gives 0xC3 and 0xA9, and (0x03 << 6) |
                            // 0x29 = 0xE9, which is 'é'.
                            case 0xC:
                            case 0xD: {
                                char c2 = unescape(fullPath, i);
                                i += 3;
                                c = (char) (((c & 0x1F) << 6) | (c2 & 0x3F));
                                break;
                            }

                            // A three-byte sequence joins 4 + 6 + 6 payload bits into one 16-bit
                            // char.
                            case 0xE: {
                                char c2 = unescape(fullPath, i);
                                i += 3;
                                char c3 = unescape(fullPath, i);
                                i += 3;
                                c = (char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | (c3 & 0x3F));
                                break;
                            }

                            // Lead bytes 0x80 to 0xBF and 0xF0 to 0xFF are rejected, so four-byte
                            // sequences cause an IllegalArgumentException.
                            default:
                                throw new IllegalArgumentException();
                        }
                    }
                }
                catch (NumberFormatException e) {
                    // Characters that are not hex digits after a '%' also surface as an
                    // IllegalArgumentException.
                    throw new IllegalArgumentException();
                }
            }

            sb.append(c);
        }

        return sb.toString();
    }

    private static char unescape(String s, int i) {
        // Parses the two characters after position i as hex, e.g. "%2F" at i gives 0x2F.
        return (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
    }

    public static void setBaseDir(File baseDir) {
        // Replaces the value derived at class load, and later getLibraryPath calls use the new
        // value.
        AgentEnvironment.baseDir = baseDir;
    }

    public static int getPid() {
        return getPid0();
    }

    public static String getLibraryPath(String libraryName, boolean isJava15) {
        // With baseDir /opt/a/lib on Linux x64 and the name "x", this returns
        // "/opt/a/lib/linux-x64/libx.so".
        return getAgentBaseDir() + File.separator + getRelativeLibraryPath(libraryName, isJava15);
    }

    public static String getRelativeLibraryPath(String libraryName, boolean isJava15) {
        return getPlatformDescriptor(isJava15) + File.separator + getLibraryFileName(libraryName);
    }

    public static String getRelativeLibraryPath() {
        // Passes true, so on Alpine x64 this points into linux_musl-x64.
        return getRelativeLibraryPath(LIBRARY_NAME_JVMTI, true);
    }

    private static File findTempDir() {
        // Precedence: zendeno.tmpdir property, then ZENDENO_TMPDIR, then java.io.tmpdir. A
        // candidate counts only if it is an existing directory.
        String zendenoTmpDir = System.getProperty("zendeno.tmpdir");
        if (zendenoTmpDir != null && new File(zendenoTmpDir).isDirectory()) {
            return new File(zendenoTmpDir);
        }

        String zendenoTmpDirEnv = System.getenv("ZENDENO_TMPDIR");
        if (zendenoTmpDirEnv != null && new File(zendenoTmpDirEnv).isDirectory()) {
            return new File(zendenoTmpDirEnv);
        }

        String tmpDir = System.getProperty("java.io.tmpdir");
        if (tmpDir != null && new File(tmpDir).isDirectory()) {
            return new File(tmpDir);
        }

        return null;
    }

    public static synchronized File getTempDir() {
        if (!tempDirInitialized) {
            // A native path wins and is used as given, without the directory check or
            // canonicalization that the Java candidates go through.
            if (nativeTempDir != null) {
                tempDir = new File(nativeTempDir);
            } else {
                try {
                    File tempDirCandidate = findTempDir();
                    try {
                        if (tempDirCandidate != null) {
                            // The canonical form resolves relative parts and symbolic links; if
                            // that fails, the candidate is kept as it is.
                            tempDir = tempDirCandidate.getCanonicalFile();
                        } else {
                            tempDir = null;
                        }
                    }
                    catch (Throwable getCanonicalFileException) {
                        tempDir = tempDirCandidate;
                    }
                }
                catch (Throwable findTempDirException) {
                    // A failure in the lookup itself is only printed. tempDir keeps whatever it
                    // held and is still marked as initialized, so the lookup is not tried again.
                    findTempDirException.printStackTrace();
                }
            }
            tempDirInitialized = true;
        }
        return tempDir;
    }

    public static void setNativeTempDir(String aNativeTempDir) {
        // Must be called before the first getTempDir call; after that getTempDir returns the
        // cached result and ignores this value.
        nativeTempDir = aNativeTempDir;
    }
}
