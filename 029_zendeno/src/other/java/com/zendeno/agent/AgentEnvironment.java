package com.zendeno.agent;

import com.zendeno.agent.util.ProcessUtils;

import java.io.File;
import java.net.URL;

// This class collects static properties of the platform, as well as information about
// the agent installation.
public class AgentEnvironment {
    public final static String LIBRARY_NAME_JVMTI = "jprofilerti";

    private final static String PLATFORM_DESCRIPTOR_WINDOWS = "windows";
    private final static String PLATFORM_DESCRIPTOR_WINDOWS_X64 = "windows-x64";
    private final static String PLATFORM_DESCRIPTOR_LINUX_X86 = "linux-x86";
    private final static String PLATFORM_DESCRIPTOR_LINUX_X64 = "linux-x64";
    private final static String PLATFORM_DESCRIPTOR_LINUX_MUSL_X64 = "linux_musl-x64";
    private final static String PLATFORM_DESCRIPTOR_MACOS = "macos";
    private final static String PLATFORM_DESCRIPTOR_LINUX_PPC64LE = "linux-ppc64le";
    private final static String PLATFORM_DESCRIPTOR_LINUX_ARMHF = "linux-armhf";
    private final static String PLATFORM_DESCRIPTOR_LINUX_AARCH64 = "linux-aarch64";
    private final static String PLATFORM_DESCRIPTOR_LINUX_MUSL_AARCH64 = "linux_musl-aarch64";

    private final static String URL_FILE_PREFIX = "file:";
    private final static String URL_JAR_PREFIX = "jar:file:";

    /**
     * Defaulting to "" makes every OS check below answer false instead of failing when the
     * property is absent.
     */
    private final static String JAVA_OS_NAME = System.getProperty("os.name", "");
    private final static String JAVA_OS_ARCH = System.getProperty("os.arch", "");

    public final static String ALPINE_RELEASE_FILE_NAME = "alpine-release";
    public final static String ALPINE_RELEASE_PATH = "/etc/" + ALPINE_RELEASE_FILE_NAME;

    private static File tempDir;
    /**
     * Set once the lookup has run, even when it found no directory, so a null tempDir is cached as
     * well.
     */
    private static boolean tempDirInitialized;
    private static String nativeTempDir;

    /**
     * Stays null when the class URL cannot be found or uses a protocol other than file: or
     * jar:file:, unless setBaseDir is called.
     */
    private static File baseDir;
    private static boolean loadedFromJAR;

    static {
        initLoadingInformation();
    }

    public static File getAgentBaseDir() {
        return baseDir;
    }

    public static boolean isLoadedFromJAR() {
        return loadedFromJAR;
    }

    public static String getLibraryFileName(String libraryName) {
        if (isWindows())
            return libraryName + ".dll";
        else if (isMacOS())
            return "lib" + libraryName + ".jnilib";
        else
            return "lib" + libraryName + ".so";
    }

    /**
     * Skips the Alpine check, so "linux-x64" gives "linux" and "macos" stays "macos"; a musl
     * descriptor would give "linux_musl".
     */
    public static String getOSDescriptor() {
        String platformDescriptor = getPlatformDescriptor(false);
        int indexOfDash = platformDescriptor.indexOf('-');

        if (indexOfDash > -1)
            return platformDescriptor.substring(0, indexOfDash);

        return platformDescriptor;
    }

    /**
     * isX86 rejects any arch containing "64", so "x86_64" reaches the isX64 test. The Alpine file
     * check runs only when fetchAlpineInfo is true; otherwise musl systems get the plain Linux
     * descriptor.
     */
    public static String getPlatformDescriptor(boolean fetchAlpineInfo) {
        if (isWindowsX86()) return PLATFORM_DESCRIPTOR_WINDOWS;
        if (isWindowsX64()) return PLATFORM_DESCRIPTOR_WINDOWS_X64;
        if (isLinuxX86()) return PLATFORM_DESCRIPTOR_LINUX_X86;
        if (isLinuxX64()) {
            if (fetchAlpineInfo && isAlpine()) return PLATFORM_DESCRIPTOR_LINUX_MUSL_X64;
            return PLATFORM_DESCRIPTOR_LINUX_X64;
        }
        if (isLinuxPpc64Le()) return PLATFORM_DESCRIPTOR_LINUX_PPC64LE;
        if (isLinuxAarch64()) {
            if (fetchAlpineInfo && isAlpine()) return PLATFORM_DESCRIPTOR_LINUX_MUSL_AARCH64;
            return PLATFORM_DESCRIPTOR_LINUX_AARCH64;
        }
        if (isLinuxArm32()) return PLATFORM_DESCRIPTOR_LINUX_ARMHF;
        if (isMacOS()) return PLATFORM_DESCRIPTOR_MACOS;

        return "unknown";
    }

    public static String getLibraryPathVariableName() {
        if (isWindows())
            return "PATH";
        if (isMacOS())
            return "DYLD_LIBRARY_PATH";
        return "LD_LIBRARY_PATH";
    }

    public static boolean isLinux() {
        return JAVA_OS_NAME.toLowerCase().startsWith("linux");
    }

    public static boolean isLinuxX86() {
        return isLinux() && isX86();
    }

    public static boolean isLinuxArm32() {
        return isLinux() && isArm();
    }

    public static boolean isArm() {
        // The "arm" prefix does not match "aarch64", so the two ARM checks cannot both be true.
        return JAVA_OS_ARCH.startsWith("arm");
    }

    public static boolean isLinuxAarch64() {
        return isLinux() && isAarch64();
    }

    public static boolean isAarch64() {
        return JAVA_OS_ARCH.equals("aarch64");
    }

    public static boolean isLinuxPpc64Le() {
        return isLinux() && isPpc64Le();
    }

    public static boolean isLinuxX64() {
        return isLinux() && isX64();
    }

    public static boolean isWindows() {
        return JAVA_OS_NAME.toLowerCase().startsWith("win");
    }

    public static boolean isWindowsX64() {
        return isWindows() && isX64();
    }

    public static boolean isWindowsX86() {
        return isWindows() && isX86();
    }

    public static boolean isMacOS() {
        return JAVA_OS_NAME.toLowerCase().startsWith("mac");
    }

    public static boolean isX86() {
        return JAVA_OS_ARCH.contains("86") && !JAVA_OS_ARCH.contains("64");
    }

    public static boolean isX64() {
        return JAVA_OS_ARCH.equals("amd64") || JAVA_OS_ARCH.equals("x86_64");
    }

    public static boolean isPpc64() {
        return JAVA_OS_ARCH.equals("ppc64");
    }

    public static boolean isPpc64Le() {
        return JAVA_OS_ARCH.equals("ppc64le");
    }

    public static boolean isAlpine() {
        // Alpine is detected only by /etc/alpine-release existing as a regular file.
        return new File(ALPINE_RELEASE_PATH).isFile();
    }

    private static void initLoadingInformation() {
        // Derive the agent base directory from the URL of this class file
        String resourceName = AgentEnvironment.class.getName();
        // For example "com/zendeno/agent/AgentEnvironment.class"; the simple name taken below is
        // looked up relative to this class's package.
        resourceName = resourceName.replace('.', '/');
        resourceName = resourceName + ".class";
        int lastSlash = resourceName.lastIndexOf('/');
        String localClassFile = resourceName.substring(lastSlash + 1);

        URL codeSourceUrl = getResourceUrl(localClassFile);
        if (codeSourceUrl == null)
            return;

        String codeSource = codeSourceUrl.toString();
        // Cuts the class path and its leading slash: "jar:file:/opt/jp/bin/agent.jar!/com/..."
        // becomes "jar:file:/opt/jp/bin/agent.jar!". Decoding happens before the prefix tests, so
        // "%20" ends up as a space in the base dir.
        codeSource = getWorkaroundPath(codeSource.substring(
            0,
            codeSource.lastIndexOf(resourceName) - 1 /* drop trailing / */));

        String agentBaseDir;
        if (codeSource.startsWith(URL_JAR_PREFIX)) {
            loadedFromJAR = true;
            lastSlash = codeSource.lastIndexOf('/');
            if (lastSlash == -1) {
                // fall back to backward slashes
                lastSlash = codeSource.lastIndexOf('\\');
            }
            if (lastSlash == -1)
                return;

            // The base dir is the directory holding the JAR, "/opt/jp/bin" in the example above.
            agentBaseDir = codeSource.substring(
                URL_JAR_PREFIX.length(), lastSlash);
        } else if (codeSource.startsWith(URL_FILE_PREFIX)) {
            loadedFromJAR = false;
            // For a class directory the base dir is its root, e.g. "file:/opt/jp/classes/com/..."
            // gives "/opt/jp/classes".
            agentBaseDir = codeSource.substring(URL_FILE_PREFIX.length());
        } else {
            // other protocols leave the base directory unset
            return;
        }

        baseDir = new File(agentBaseDir);
    }

    private static URL getResourceUrl(String resourceName) {
        try {
            // Any lookup failure counts as not found, which leaves baseDir unset.
            return AgentEnvironment.class.getResource(resourceName);
        } catch (Exception ex) {
            return null;
        }
    }

    /*
     * Decodes percent-escaped UTF-8 sequences of up to three bytes.
     */
    private static String getWorkaroundPath(String encodedPath) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < encodedPath.length(); ) {
            char c = encodedPath.charAt(i);
            if (c == '%') {
                try {
                    c = unescape(encodedPath, i);
                    i += 3;
                    if ((c & 0x80) != 0) {
                        // multi-byte UTF-8 sequence
                        switch (c >> 4) {
                            case 12:
                            case 13: {
                                char c2 = unescape(encodedPath, i);
                                i += 3;
                                // "%C3%A4" gives (0x03 << 6) | 0x24 = 0xE4, 'ä'.
                                c = (char) (((c & 0x1F) << 6) | (c2 & 0x3F));
                                break;
                            }
                            case 14: {
                                char c2 = unescape(encodedPath, i);
                                i += 3;
                                char c3 = unescape(encodedPath, i);
                                i += 3;
                                // "%E2%82%AC" gives (0x2 << 12) | (0x02 << 6) | 0x2C = 0x20AC,
                                // '€'.
                                c = (char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | (c3 & 0x3F));
                                break;
                            }
                            default: {
                                throw new IllegalArgumentException();
                            }
                        }
                    }
                }
                catch (NumberFormatException ex) {
                    // Non-hex digits after '%' surface as IllegalArgumentException, which the
                    // static initializer does not catch.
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
        // Reads the two characters after the '%' at i as hex. A '%' within the last two characters
        // makes substring throw StringIndexOutOfBoundsException.
        return (char) Integer.parseInt(s.substring(i + 1, i + 3), 16);
    }

    /**
     * Overrides the agent base directory.
     */
    public static void setBaseDir(File baseDir) {
        AgentEnvironment.baseDir = baseDir;
    }

    /**
     * @return the process id of the java process where the agent is running
     */
    public static int getPid() {
        return ProcessUtils.getPid();
    }

    /**
     * Get the path of a native library for this platform given the library basename.
     *
     * @param libraryName the platform independent name of the library, e.g.
     *                    {@link AgentEnvironment#LIBRARY_NAME_JVMTI}
     * @return the path of the library below the agent base directory
     */
    public static String getLibraryPath(String libraryName, boolean fetchAlpineInfo) {
        return getAgentBaseDir() + File.separator + getRelativeLibraryPath(libraryName, fetchAlpineInfo);
    }

    /**
     * Get the relative path of a native library for this platform given the library basename.
     *
     * @param libraryName the platform independent name of the library, e.g.
     *                    {@link AgentEnvironment#LIBRARY_NAME_JVMTI}
     * @return the path of the library relative to the agent directory
     */
    public static String getRelativeLibraryPath(String libraryName, boolean fetchAlpineInfo) {
        // For example "linux-x64/libjprofilerti.so" on glibc Linux x64.
        return getPlatformDescriptor(fetchAlpineInfo) + File.separator + getLibraryFileName(libraryName);
    }

    /**
     * Convenience method that returns the relative JVMTI library path.
     */
    public static String getRelativeLibraryPath() {
        return getRelativeLibraryPath(LIBRARY_NAME_JVMTI, true);
    }

    /**
     * @return a directory that can be used as the temp directory
     */
    private static File findTempDir() {
        // Check for zendeno.tmpdir system property
        String zendenoTmpDirPropValue = System.getProperty("zendeno.tmpdir");
        // Each candidate is used only if it names an existing directory; otherwise the next one is
        // tried, and null results when none qualifies.
        if (zendenoTmpDirPropValue != null && new File(zendenoTmpDirPropValue).isDirectory()) {
            return new File(zendenoTmpDirPropValue);
        }

        // Check for ZENDENO_TMPDIR environment variable
        String zendenoTmpDirEnvValue = System.getenv("ZENDENO_TMPDIR");
        if (zendenoTmpDirEnvValue != null && new File(zendenoTmpDirEnvValue).isDirectory()) {
            return new File(zendenoTmpDirEnvValue);
        }

        // Now look to the java.io.tmpdir
        String javaIoTempDirValue = System.getProperty("java.io.tmpdir");
        if (javaIoTempDirValue != null && new File(javaIoTempDirValue).isDirectory()) {
            return new File(javaIoTempDirValue);
        }

        return null;
    }

    /**
     * Return a directory that can be used as the temp directory. This method will attempt
     * to resolve relative directory parts; if not possible it returns the file as given.
     */
    public static synchronized File getTempDir() {
        // Resolved once under the class lock. Later setNativeTempDir calls or property changes
        // have no effect after the first call.
        if (!tempDirInitialized) {
            if (nativeTempDir != null) {
                // The native directory is used as given, without an existence check or
                // canonicalization.
                tempDir = new File(nativeTempDir);
            } else {
                try {
                    File tmpdir = findTempDir();
                    try {
                        if (tmpdir != null) {
                            tempDir = tmpdir.getCanonicalFile();
                        } else {
                            tempDir = null;
                        }
                    } catch (Throwable ex) {
                        // If canonicalization fails, the directory is kept as found.
                        tempDir = tmpdir;
                    }
                } catch (Throwable ex) {
                    // A failed lookup leaves tempDir null, but it is still marked initialized.
                    ex.printStackTrace();
                }
            }

            tempDirInitialized = true;
        }

        return tempDir;
    }

    /**
     * Sets a temp directory that takes precedence over the one that would be searched for.
     */
    public static void setNativeTempDir(String tempDir) {
        nativeTempDir = tempDir;
    }
}
