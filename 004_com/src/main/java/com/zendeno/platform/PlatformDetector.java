/*
 * Classifies the running system from the os.name and os.arch properties, read once when the class
 * initializes, through boolean predicates that the other methods combine. getDirName and
 * getBaseOsName turn those predicates into library directory names. An OS code fixed in a static
 * block selects the library path variable, script extensions and comment prefix. The *For variants
 * accept any code, which lets HostPlatform ask about a target other than the current one.
 */
package com.zendeno.platform;

import com.zendeno.agent.AgentEnvironment;

/**
 * Simple OS and architecture detection based on the "os.name" and "os.arch" system properties.
 * Unlike {@link HostPlatform#detect()}, it also covers operating systems without a Host Platform.
 */
public class PlatformDetector {
    /**
     * OS codes shared with HostPlatform.getCategory; OS_UNKNOWN falls to the default branch of
     * every switch below.
     */
    public static final int OS_UNKNOWN = 0;
    public static final int OS_WINDOWS = 1;
    public static final int OS_LINUX = 2;
    public static final int OS_SOLARIS = 3;
    public static final int OS_MACOS = 4;
    public static final int OS_HPUX = 5;
    public static final int OS_AIX = 6;
    public static final int OS_FREEBSD = 7;

    private static final String ARCH_AMD64 = "amd64";
    private static final String ARCH_X86_64 = "x86_64";
    private static final String ARCH_SPARCV9 = "sparcv9";
    private static final String ARCH_PPC64 = "ppc64";
    private static final String ARCH_IA64W = "IA64W";
    private static final String ARCH_AARCH64 = "aarch64";
    public static final String UNKNOWN_DIR = "unknown";
    public static final String WINDOWS_DIR = "windows";
    public static final String LINUX_X86_DIR = "linux-x86";
    public static final String SOLARIS_SPARC_DIR = "solaris-sparc";
    public static final String MACOS_DIR = "macos";
    public static final String WINDOWS_X64_DIR = "windows-x64";
    public static final String LINUX_X64_DIR = "linux-x64";
    public static final String LINUX_MUSL_X64_DIR = "linux_musl-x64";
    public static final String SOLARIS_SPARCV9_DIR = "solaris-sparcv9";
    public static final String SOLARIS_X86_DIR = "solaris-x86";
    public static final String SOLARIS_X64_DIR = "solaris-x64";
    public static final String HPUX_IA64N_DIR = "hpux-ia64n";
    public static final String HPUX_IA64W_DIR = "hpux-ia64w";
    public static final String AIX_PPC_DIR = "aix-ppc";
    public static final String AIX_PPC64_DIR = "aix-ppc64";
    public static final String FREEBSD_X86_DIR = "freebsd-x86";
    public static final String FREEBSD_X64_DIR = "freebsd-x64";
    public static final String LINUX_PPC_DIR = "linux-ppc";
    public static final String LINUX_PPC64_DIR = "linux-ppc64";
    public static final String LINUX_PPC64LE_DIR = "linux-ppc64le";
    public static final String LINUX_ARMHF_DIR = "linux-armhf";
    public static final String LINUX_AARCH64_DIR = "linux-aarch64";

    /**
     * Read during class initialization and declared before the static block below, which relies on
     * them being set already.
     */
    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_ARCH = System.getProperty("os.arch");
    public static final String OS_VERSION = System.getProperty("os.version");
    public static final String PATH_SEPARATOR = System.getProperty("path.separator");

    private PlatformDetector() {}

    public static boolean isSunOs() {
        return OS_NAME.equals("SunOS");
    }

    public static boolean isSparc32() {
        return isSunOs() && OS_ARCH.equals("sparc");
    }

    public static boolean isSparcV9() {
        return isSunOs() && OS_ARCH.equals(ARCH_SPARCV9);
    }

    public static boolean isLinux() {
        // A case-insensitive prefix test, unlike isSunOs and isHpux, which need an exact,
        // case-sensitive os.name.
        return OS_NAME.toLowerCase().startsWith("linux");
    }

    public static boolean isAlpine() {
        // Requires both a Linux os.name and AgentEnvironment's Alpine check.
        return isLinux() && AgentEnvironment.isAlpine();
    }

    public static boolean isLinuxX86() {
        return isLinux() && isX86_32();
    }

    public static boolean isLinuxX64() {
        return isLinux() && isAmd64();
    }

    private static boolean isX86_32() {
        // True for values such as "x86" or "i386", but false for "x86_64", whose "64" excludes it.
        return (OS_ARCH.contains("86") && !OS_ARCH.contains("64"));
    }

    private static boolean isAmd64() {
        return (OS_ARCH.equals(ARCH_AMD64) || OS_ARCH.equals(ARCH_X86_64));
    }

    public static boolean isAix() {
        return OS_NAME.toLowerCase().equals("aix");
    }

    public static boolean isFreeBsd() {
        return OS_NAME.toLowerCase().equals("freebsd");
    }

    public static boolean isWindows() {
        return OS_NAME.toLowerCase().startsWith("win");
    }

    public static boolean isMacOs() {
        return OS_NAME.toLowerCase().startsWith("mac");
    }

    public static boolean isLinuxArm() {
        return isLinux() && isArm();
    }

    private static boolean isArm() {
        // Any value starting with "arm" counts, and so does aarch64, so one Linux ARM result
        // covers both 32 and 64 bit.
        return OS_ARCH.startsWith("arm") || isAarch64();
    }

    private static boolean isAarch64() {
        return OS_ARCH.startsWith("aarch64");
    }

    public static boolean isLinuxPpc() {
        return isLinux() && isPpc32();
    }

    public static boolean isLinuxPpc64() {
        return isLinux() && isPpc64();
    }

    public static boolean isLinuxPpc64le() {
        return isLinux() && isPpc64le();
    }

    private static boolean isPpc64le() {
        return OS_ARCH.equals("ppc64le");
    }

    private static boolean isPpc32() {
        return OS_ARCH.equals("ppc");
    }

    private static boolean isPpc64() {
        return OS_ARCH.equals(ARCH_PPC64);
    }

    public static boolean isHpux() {
        // HP-UX on any other architecture is not recognised, so it ends up as OS_UNKNOWN in the
        // static block.
        return OS_NAME.equals("HP-UX") && (OS_ARCH.equals("IA64N") || OS_ARCH.equals(ARCH_IA64W));
    }

    public static String getDirName(boolean arch64) {
        // arch64 comes from the caller and is never checked against os.arch, so Linux on "i386"
        // with arch64 true still gives "linux-x64". Tests run in order and the first match wins.
        // ppc64le ignores arch64, macOS always gives "macos", and anything unmatched yields
        // "unknown".
        if (isWindows()) {
            return arch64 ? WINDOWS_X64_DIR : WINDOWS_DIR;
        }
        if (isLinuxX64() || isLinuxX86()) {
            // Alpine changes only the 64-bit name; 32-bit x86 Linux uses "linux-x86" with either
            // libc.
            return AgentEnvironment.isAlpine() ? (arch64 ? LINUX_MUSL_X64_DIR : LINUX_X86_DIR) : (arch64 ? LINUX_X64_DIR : LINUX_X86_DIR);
        }
        if (isLinuxArm()) {
            return arch64 ? LINUX_AARCH64_DIR : LINUX_ARMHF_DIR;
        }
        if (isSparc32() || isSparcV9()) {
            return arch64 ? SOLARIS_SPARCV9_DIR : SOLARIS_SPARC_DIR;
        }
        if (isSunOs()) {
            return arch64 ? SOLARIS_X64_DIR : SOLARIS_X86_DIR;
        }
        if (isMacOs()) {
            return MACOS_DIR;
        }
        if (isHpux()) {
            return arch64 ? HPUX_IA64W_DIR : HPUX_IA64N_DIR;
        }
        if (isAix()) {
            return arch64 ? AIX_PPC64_DIR : AIX_PPC_DIR;
        }
        if (isLinuxPpc64le()) {
            return LINUX_PPC64LE_DIR;
        }
        if (isLinuxPpc() || isLinuxPpc64()) {
            return arch64 ? LINUX_PPC64_DIR : LINUX_PPC_DIR;
        }
        if (isFreeBsd()) {
            return arch64 ? FREEBSD_X64_DIR : FREEBSD_X86_DIR;
        }
        return UNKNOWN_DIR;
    }

    public static String getBaseOsName() {
        // Uses the 32-bit directory name up to its first hyphen: "linux-x86" gives "linux", while
        // "windows", "macos" and "unknown" come back whole.
        String dirName = getDirName(false);
        int sepPos = dirName.indexOf('-');
        if (sepPos > -1) {
            return dirName.substring(0, sepPos);
        } else {
            return dirName;
        }
    }

    public static String getLibFileName(String soName, boolean arch64) {
        if (isWindows()) {
            return soName + ".dll";
        }
        if (isMacOs()) {
            // The arch64 flag matters only on macOS, where it chooses ".dylib" over ".jnilib".
            return "lib" + soName + (arch64 ? ".dylib" : ".jnilib");
        }
        return "lib" + soName + ".so";
    }

    public static String getLibExtension() {
        // Returned without a leading dot, so callers that match file names by substring also match
        // it in the middle of a name.
        if (isWindows()) {
            return "dll";
        }
        if (isMacOs()) {
            return "dylib";
        }
        return "so";
    }

    private static int osCategory;
    private static String[] scriptExtensionsCache;

    static {
        // Runs after the property constants above are set. SunOS maps to OS_SOLARIS for any
        // architecture, while HP-UX must also pass the architecture check in isHpux.
        if (isWindows()) {
            osCategory = OS_WINDOWS;
        } else if (isLinux()) {
            osCategory = OS_LINUX;
        } else if (isSunOs()) {
            osCategory = OS_SOLARIS;
        } else if (isMacOs()) {
            osCategory = OS_MACOS;
        } else if (isHpux()) {
            osCategory = OS_HPUX;
        } else if (isAix()) {
            osCategory = OS_AIX;
        } else if (isFreeBsd()) {
            osCategory = OS_FREEBSD;
        } else {
            osCategory = OS_UNKNOWN;
        }
    }

    public static String getLibPathEnvVar() {
        return libPathEnvVarFor(osCategory);
    }

    public static String libPathEnvVarFor(int osCategory) {
        switch (osCategory) {
            case OS_WINDOWS:
                return "PATH";
            case OS_MACOS:
                return "DYLD_LIBRARY_PATH";
            case OS_AIX:
                return "LIBPATH";
            case OS_HPUX:
                return "SHLIB_PATH";
            case OS_LINUX:
            case OS_SOLARIS:
            case OS_FREEBSD:
            default:
                // Linux, Solaris, FreeBSD and OS_UNKNOWN all fall through to LD_LIBRARY_PATH.
                return "LD_LIBRARY_PATH";
        }
    }

    public static String getJavaLauncherName() {
        if (isWindows()) {
            // Windows gets the console-less javaw.exe; other systems use plain java, the same name
            // that getJavaName returns.
            return "javaw.exe";
        } else {
            return "java";
        }
    }

    public static String getJavawsName() {
        if (isWindows()) {
            return "javaws.exe";
        } else {
            return "javaws";
        }
    }

    public static String getJavaName() {
        if (isWindows()) {
            return "java.exe";
        } else {
            return "java";
        }
    }

    public static String getJavadocName() {
        if (isWindows()) {
            return "javadoc.exe";
        } else {
            return "javadoc";
        }
    }

    /**
     * @return true if the current architecture is 64 bit, like amd64, sparcv9, or ppc64.
     */
    public static boolean isCurrentArch64() {
        return isKnown64Arch(OS_ARCH);
    }

    public static boolean isKnown64Arch(String osArch) {
        // Exact, case-sensitive matches only, so "ppc64le", "IA64N" and "i386" all count as not 64
        // bit.
        return osArch.equals(ARCH_AMD64)
                || osArch.equals(ARCH_X86_64)
                || osArch.equals(ARCH_SPARCV9)
                || osArch.equals(ARCH_PPC64)
                || osArch.equals(ARCH_IA64W)
                || osArch.equals(ARCH_AARCH64);
    }

    public static String[] getScriptExtensions() {
        // Computed lazily on the first call, after which every caller gets the same array, so
        // changing its elements changes later results.
        if (scriptExtensionsCache == null) {
            scriptExtensionsCache = scriptExtensionsFor(osCategory);
        }
        return scriptExtensionsCache;
    }

    public static String[] scriptExtensionsFor(int category) {
        switch (category) {
            case OS_WINDOWS:
                // Builds a new array on every call; the non-Windows list holds an empty extension
                // alongside "sh".
                return new String[]{"bat", "cmd"};
            default:
                return new String[]{"", "sh"};
        }
    }

    public static String getScriptCommentPrefix() {
        return commentPrefixFor(osCategory);
    }

    public static String commentPrefixFor(int category) {
        switch (category) {
            case OS_WINDOWS:
                // Windows batch files use rem; every other code, OS_UNKNOWN included, gets "#".
                return "rem";
            default:
                return "#";
        }
    }
}
