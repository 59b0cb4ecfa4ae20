/*
 * Works out the current platform from os.name and os.arch, and from it builds native library file
 * names, platform directory names and library paths. When the class is first initialized, it finds
 * where its own class file was loaded from and sets baseDir and loadedFromJAR; getLibraryPath puts
 * baseDir in front of the relative path. It also resolves a temporary directory once, lazily, in a
 * synchronized method. It prefers a directory set through setNativeTempDir, then a system
 * property, an environment variable and java.io.tmpdir. All state is static and shared by every
 * caller.
 */
package com.zendeno.agent;

import com.zendeno.agent.util.ProcessUtil;

import java.io.File;
import java.net.URL;

public class AgentEnvironment {
    /**
     * The library name used by the no-argument getRelativeLibraryPath.
     */
    public static final String LIBRARY_NAME_JVMTI = "jprofilerti";

    private static final String PLATFORM_DESCRIPTOR_WINDOWS          = "windows";
    private static final String PLATFORM_DESCRIPTOR_WINDOWS_X64      = "windows-x64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_X86        = "linux-x86";
    private static final String PLATFORM_DESCRIPTOR_LINUX_X64        = "linux-x64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_MUSL_X64   = "linux_musl-x64";
    private static final String PLATFORM_DESCRIPTOR_MACOS            = "macos";
    private static final String PLATFORM_DESCRIPTOR_LINUX_PPC64LE    = "linux-ppc64le";
    private static final String PLATFORM_DESCRIPTOR_LINUX_ARMHF      = "linux-armhf";
    private static final String PLATFORM_DESCRIPTOR_LINUX_AARCH64    = "linux-aarch64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_MUSL_AARCH64 = "linux_musl-aarch64";

    private static final String URL_FILE_PREFIX = "file:";
    private static final String URL_JAR_PREFIX  = "jar:file:";

    /**
     * These are read once at class initialization. With the empty default every OS and
     * architecture check is false, and getPlatformDescriptor returns "unknown".
     */
    private static final String OS_NAME = System.getProperty("os.name", "");
    private static final String OS_ARCH = System.getProperty("os.arch", "");

    public static final String ALPINE_RELEASE_FILE_NAME = "alpine-release";
    /**
     * isAlpine checks whether this file exists to decide whether musl library directories apply.
     */
    public static final String ALPINE_RELEASE_PATH = "/etc/" + ALPINE_RELEASE_FILE_NAME;

    private static File    tempDir;
    /**
     * This flag is kept apart from tempDir because tempDir can stay null after resolution. The
     * flag stops later calls from trying again.
     */
    private static boolean tempDirInitialized;
    /**
     * Consulted only on the first getTempDir call, so a value set after that has no effect.
     */
    private static String  nativeTempDir;

    private static File    baseDir;
    private static boolean loadedFromJAR;

    public static File getAgentBaseDir() {
        return baseDir;
    }

    public static boolean isLoadedFromJAR() {
        return loadedFromJAR;
    }

    /**
     * For "foo" this gives "foo.dll" on Windows, "libfoo.jnilib" on macOS and "libfoo.so"
     * everywhere else.
     */
    public static String getLibraryFileName(String libraryName) {
        if (isWindows())
            return libraryName + ".dll";
        if (isMacOS())
            return "lib" + libraryName + ".jnilib";
        return "lib" + libraryName + ".so";
    }

    /**
     * Keeps the text before the first dash: "windows-x64" becomes "windows", "linux-aarch64"
     * becomes "linux", and "macos" stays as it is. Musl is never preferred here.
     */
    public static String getOSDescriptor() {
        String platform = getPlatformDescriptor(false);
        int index = platform.indexOf('-');
        if (index > -1)
            return platform.substring(0, index);
        return platform;
    }

    /**
     * The x86 checks cannot overlap the x64 ones, because isX86 rejects any arch containing "64".
     * Musl directories are chosen only when they are requested and the Alpine release file exists.
     * Anything unmatched yields "unknown".
     */
    public static String getPlatformDescriptor(boolean preferMuslLibs) {
        if (isWindowsX86())
            return PLATFORM_DESCRIPTOR_WINDOWS;
        if (isWindowsX64())
            return PLATFORM_DESCRIPTOR_WINDOWS_X64;
        if (isLinuxX86())
            return PLATFORM_DESCRIPTOR_LINUX_X86;
        if (isLinuxX64()) {
            if (preferMuslLibs && isAlpine())
                return PLATFORM_DESCRIPTOR_LINUX_MUSL_X64;
            return PLATFORM_DESCRIPTOR_LINUX_X64;
        }
        if (isLinuxPpc64Le())
            return PLATFORM_DESCRIPTOR_LINUX_PPC64LE;
        if (isLinuxAarch64()) {
            if (preferMuslLibs && isAlpine())
                return PLATFORM_DESCRIPTOR_LINUX_MUSL_AARCH64;
            return PLATFORM_DESCRIPTOR_LINUX_AARCH64;
        }
        if (isLinuxArm32())
            return PLATFORM_DESCRIPTOR_LINUX_ARMHF;
        if (isMacOS())
            return PLATFORM_DESCRIPTOR_MACOS;
        return "unknown";
    }

    public static String getLibraryPathVariableName() {
        if (isWindows())
            return "PATH";
        if (isMacOS())
            return "DYLD_LIBRARY_PATH";
        return "LD_LIBRARY_PATH";
    }

    /**
     * A case-insensitive prefix match on os.name, like isWindows and isMacOS.
     */
    public static boolean isLinux() {
        return OS_NAME.toLowerCase().startsWith("linux");
    }

    public static boolean isLinuxX86() {
        return isLinux() && isX86();
    }

    public static boolean isLinuxArm32() {
        return isLinux() && isArm();
    }

    public static boolean isArm() {
        // A prefix match, so "arm" variants match, but "aarch64" does not start with "arm" and
        // falls to isAarch64.
        return OS_ARCH.startsWith("arm");
    }

    public static boolean isLinuxAarch64() {
        return isLinux() && isAarch64();
    }

    public static boolean isAarch64() {
        return OS_ARCH.equals("aarch64");
    }

    public static boolean isLinuxPpc64Le() {
        return (isLinux() && isPpc64Le());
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

    public static boolean isX86() {
        // "x86", "i386" and "i686" are true, while "x86_64" is false because it contains "64".
        return OS_ARCH.contains("86") && !OS_ARCH.contains("64");
    }

    public static boolean isX64() {
        return OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64");
    }

    public static boolean isPpc64() {
        return OS_ARCH.equals("ppc64");
    }

    public static boolean isPpc64Le() {
        return OS_ARCH.equals("ppc64le");
    }

    public static boolean isAlpine() {
        // The file system is checked again on every call; nothing is cached.
        return new File(ALPINE_RELEASE_PATH).isFile();
    }

    private static void initLoadingInformation() {
        // Example: "com/zendeno/agent/AgentEnvironment.class". The bare file name is resolved
        // relative to this class's package.
        String classFileName = AgentEnvironment.class.getName().replace('.', '/') + ".class";
        String resourceName = classFileName.substring(classFileName.lastIndexOf('/') + 1);
        URL url = getResourceUrl(resourceName);
        
        if (url == null) {
            return;
        }
        
        String urlString = url.toString();
        // Cuts off the package path and the character before it. For example,
        // "jar:file:/opt/a/agent.jar!/com/.../AgentEnvironment.class" becomes
        // "jar:file:/opt/a/agent.jar!", and "file:/opt/classes/com/.../AgentEnvironment.class"
        // becomes "file:/opt/classes".
        String path = urlString.substring(0, urlString.lastIndexOf(classFileName) - 1);
        path = getWorkaroundPath(path); // decode percent-escaped characters in the URL

        int pos;
        String dir;
        // For a JAR the base directory is the directory that holds the archive ("/opt/a" in the
        // example above). For a plain file URL it is the classpath root. Any other scheme leaves
        // baseDir unset.
        if (path.startsWith(URL_JAR_PREFIX)) {
            loadedFromJAR = true;
            pos = path.lastIndexOf('/');
            if (pos == -1)
                pos = path.lastIndexOf('\\');
            if (pos == -1)
                return;
            dir = path.substring(URL_JAR_PREFIX.length(), pos);
        } else if (path.startsWith(URL_FILE_PREFIX)) {
            loadedFromJAR = false;
            dir = path.substring(URL_FILE_PREFIX.length());
        } else {
            return;
        }

        baseDir = new File(dir);
    }

    private static URL getResourceUrl(String resourceName) {
        URL url;
        try {
            // Any exception from the lookup is turned into null, so initLoadingInformation returns
            // early and leaves baseDir unset.
            url = AgentEnvironment.class.getResource(resourceName);
        } catch (Exception ex) {
            return null;
        }
        return url;
    }

    /**
     * Decodes percent-escaped UTF-8 sequences (up to three bytes) in the given path.
     */
    private static String getWorkaroundPath(String path) {
        // Bytes are rebuilt by their high nibble: 12 or 13 starts a two-byte sequence and 14 a
        // three-byte one. For example, "%C3%A9" gives ((0x03 << 6) | 0x29) = 0xE9 and moves i
        // forward by 6. A single-byte escape such as "%20" becomes a space and moves i forward by
        // 3.
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < path.length(); ) {
            char c = path.charAt(i);
            if (c == '%') {
                try {
                    c = unescape(path, i);
                    i += 3;
                    if ((c & 0x80) != 0)
                        switch (c >> 4) {
                            case 12:
                            case 13:
                                {
                                    char c2 = unescape(path, i);
                                    i += 3;
                                    c = (char) ((c & 0x1F) << 6 | c2 & 0x3F);
                                    break;
                                }

                            case 14:
                                {
                                    char c2 = unescape(path, i);
                                    i += 3;
                                    char c3 = unescape(path, i);
                                    i += 3;
                                    c = (char) ((c & 0xF) << 12 | (c2 & 0x3F) << 6 | c3 & 0x3F);
                                    break;
                                }

                            default:
                                // Continuation bytes used as lead bytes (high nibble 8 to 11) and
                                // four-byte leads (nibble 15) are rejected.
                                throw new IllegalArgumentException();
                        }
                } catch (NumberFormatException e) {
                    // Non-hex digits after '%' are reported as IllegalArgumentException, the same
                    // as an invalid lead byte.
                    throw new IllegalArgumentException();
                }
            } else {
                i++;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    private static char unescape(String s, int i) {
        // Parses the two characters after the '%' at index i as hex, so "%2F" gives 0x2F.
        return (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
    }

    public static void setBaseDir(File baseDir) {
        // Replaces whatever initLoadingInformation found, and getLibraryPath uses the new value
        // from then on.
        AgentEnvironment.baseDir = baseDir;
    }

    public static int getPid() {
        return ProcessUtil.getPid();
    }

    /**
     * Returns the absolute path of a native library for the given library name and OS.
     */
    public static String getLibraryPath(String libraryName, boolean preferMuslLibs) {
        // With baseDir "/opt/a", library "foo" and a non-Alpine Linux x64 host, this gives
        // "/opt/a/linux-x64/libfoo.so".
        return getAgentBaseDir() + File.separator + getRelativeLibraryPath(libraryName, preferMuslLibs);
    }

    /**
     * Returns the path (relative to the agent's base directory) of a native library for the given library name and OS.
     */
    public static String getRelativeLibraryPath(String libraryName, boolean preferMuslLibs) {
        return getPlatformDescriptor(preferMuslLibs) + File.separator + getLibraryFileName(libraryName);
    }

    /**
     * Returns the path (relative to the agent's base directory) of the JVMTI native library.
     */
    public static String getRelativeLibraryPath() {
        // Musl is preferred, so on Alpine x64 this resolves under "linux_musl-x64".
        return getRelativeLibraryPath(LIBRARY_NAME_JVMTI, true);
    }

    /**
     * Each candidate is accepted only if it names an existing directory. The order is the system
     * property, then the environment variable, then java.io.tmpdir, and null is returned if none
     * qualifies.
     */
    private static File findTempDir() {
        String agentTempDir = System.getProperty("zendeno.tmpdir");
        if (agentTempDir != null && new File(agentTempDir).isDirectory())
            return new File(agentTempDir);

        agentTempDir = System.getenv("ZENDENO_TMPDIR");
        if (agentTempDir != null && new File(agentTempDir).isDirectory())
            return new File(agentTempDir);

        agentTempDir = System.getProperty("java.io.tmpdir");   // set by the JRE
        if (agentTempDir != null && new File(agentTempDir).isDirectory())
            return new File(agentTempDir);

        return null;
    }

    public static synchronized File getTempDir() {
        if (!tempDirInitialized) {
            if (nativeTempDir != null) {
                // A directory set through setNativeTempDir wins outright, without an existence
                // check or canonicalization.
                tempDir = new File(nativeTempDir);
            } else {
                try {
                    File tempDirFile = findTempDir();
                    try {
                        if (tempDirFile != null)
                            tempDir = tempDirFile.getCanonicalFile();
                        else
                            tempDir = null;
                    } catch (Throwable ignore) {
                        // fall back to the non-canonical file
                        tempDir = tempDirFile;
                    }
                } catch (Throwable e) {
                    // After an unexpected failure, tempDir keeps its current value. The flag below
                    // is still set, so this failure is not retried.
                    e.printStackTrace();
                }
            }
            tempDirInitialized = true;
        }
        return tempDir;
    }

    public static void setNativeTempDir(String nativeTempDir) {
        AgentEnvironment.nativeTempDir = nativeTempDir;
    }

    static {
        // Static initializers run in textual order, so this runs after every static field above
        // has been assigned.
        initLoadingInformation();
    }

}
