/*
 * Models each supported target operating system and architecture as an enum constant that carries
 * its library directory names, and derives names, separators, install paths and file naming for
 * that target. detect turns the running JVM's properties into a constant, or null, by way of
 * PlatformDetector predicates, while fromDirName and fromBaseName turn stored names back into
 * constants. Lookups by category (library path variable, script extensions, comment prefix) map
 * the constant to a PlatformDetector OS code and reuse that class's tables.
 */
package com.zendeno.platform;

import java.io.File;

public enum HostPlatform {
    WINDOWS("windows-x64", "windows", "windows-x32", "windows-x64"),
    LINUX_X86("linux-x64", "linux-x86", "linux-x86"),
    LINUX_MUSL_X86("linux_musl-x64", "linux-x86", "linux-x86"),
    LINUX_ARM("linux-aarch64", "linux-armhf", "linux-arm"),
    LINUX_PPC64LE("linux-ppc64le", "linux-ppc64le", "linux-ppc"),
    LINUX_PPC("linux-ppc64", "linux-ppc", "linux-ppc"),
    MACOS("macos", "macos", "macos"),
    AIX("aix-ppc64", "aix-ppc", "aix"),
    SOLARIS_SPARC("solaris-sparcv9", "solaris-sparc", "solaris"),
    SOLARIS_X86("solaris-x64", "solaris-x86", "solaris"),
    HPUX_IA64("hpux-ia64w", "hpux-ia64n", "hpux"),
    FREEBSD_X86("freebsd-x64", "freebsd-x86", "freebsd");

    /**
     * Holds the first constructor argument, the directory name that getArchName(true) returns;
     * getDisplayName does not read it.
     */
    private final String displayName;
    /**
     * Directory name for getArchName(false), and also the source of getBaseOs.
     */
    private final String altDirName;
    private final String fallbackDirName;
    /**
     * Set only for WINDOWS; getAltArchName prefers it over fallbackDirName when asked for 64 bit.
     */
    private final String extraDirName;

    /**
     * Maps properties "os.name" and "os.arch" to a Host Platform. In case OS and arch is not supported,
     * Linux x86 is returned as a default
     *
     * @return always a Host platform
     */
    public static HostPlatform detectOrDefault() {
        HostPlatform platform = detect();
        return platform != null ? platform : HostPlatform.LINUX_X86;
    }

    /**
     * Maps properties "os.name" and "os.arch" to a Host Platform. In case OS and arch is not supported,
     * null is returned.
     *
     * @return maybe a supported Host Platform
     */
    public static HostPlatform detect() {
        // Order matters because the first matching test wins. Linux ppc64le is tested before plain
        // ppc and ppc64, and SPARC before any other SunOS, so a SunOS machine that is not SPARC
        // falls through to SOLARIS_X86.
        if (PlatformDetector.isWindows()) {
            return WINDOWS;
        }
        if (PlatformDetector.isLinuxX64() || PlatformDetector.isLinuxX86()) {
            // 32-bit and 64-bit x86 Linux share one constant; only the libc check splits off the
            // musl variant.
            return PlatformDetector.isAlpine() ? LINUX_MUSL_X86 : LINUX_X86;
        }
        if (PlatformDetector.isLinuxPpc64le()) {
            return LINUX_PPC64LE;
        }
        if (PlatformDetector.isLinuxPpc() || PlatformDetector.isLinuxPpc64()) {
            return LINUX_PPC;
        }
        if (PlatformDetector.isLinuxArm()) {
            return LINUX_ARM;
        }
        if (PlatformDetector.isSparc32() || PlatformDetector.isSparcV9()) {
            return SOLARIS_SPARC;
        }
        if (PlatformDetector.isSunOs()) {
            return SOLARIS_X86;
        }
        if (PlatformDetector.isMacOs()) {
            return MACOS;
        }
        if (PlatformDetector.isHpux()) {
            return HPUX_IA64;
        }
        if (PlatformDetector.isAix()) {
            return AIX;
        }
        if (PlatformDetector.isFreeBsd()) {
            return FREEBSD_X86;
        }
        return null;
    }

    /**
     * Maps "lib/" subdirectory names to Host Platforms
     *
     * @param dirName lib/ Host Platform subdirectory
     * @return the associated Host Platform
     */
    public static HostPlatform fromDirName(String dirName) {
        for (HostPlatform val : values()) {
            // Checks both directory names and returns the first match in declaration order, so
            // "linux-x86", which LINUX_X86 and LINUX_MUSL_X86 share, yields LINUX_X86. An
            // unmatched name gives null, and a null name throws NullPointerException.
            if (dirName.equals(val.getArchName(false)) || dirName.equals(val.getArchName(true))) {
                return val;
            }
        }
        return null;
    }

    public static HostPlatform fromBaseName(String baseName) {
        for (HostPlatform value : HostPlatform.values()) {
            // Several constants share a base OS, so the first one declared wins: "linux" gives
            // LINUX_X86 and "solaris" gives SOLARIS_SPARC.
            if (baseName.equals(value.getBaseOs())) {
                return value;
            }
        }
        return null;
    }

    HostPlatform(String displayName, String altDirName, String fallbackDirName) {
        // The three-argument form leaves extraDirName null, so getAltArchName returns
        // fallbackDirName for these constants whatever arch64 is.
        this(displayName, altDirName, fallbackDirName, null);
    }

    HostPlatform(String displayName, String altDirName, String fallbackDirName, String extraDirName) {
        this.displayName = displayName;
        this.altDirName = altDirName;
        this.fallbackDirName = fallbackDirName;
        this.extraDirName = extraDirName;
    }

    public String getDisplayName() {
        // Each constant needs a branch here; a constant added without one reaches the
        // RuntimeException below.
        if (this == WINDOWS) {
            return "Windows X86/AMD64";
        } else if (this == LINUX_X86) {
            return "Linux X86/AMD64";
        } else if (this == LINUX_MUSL_X86) {
            return "Alpine Linux AMD64";
        } else if (this == LINUX_PPC) {
            return "Linux PPC";
        } else if (this == LINUX_PPC64LE) {
            return "Linux PPC 64LE";
        } else if (this == LINUX_ARM) {
            return "Linux ARM 32bit/64bit (hard-float)";
        } else if (this == SOLARIS_SPARC) {
            return "Solaris Sparc 32bit/64bit";
        } else if (this == SOLARIS_X86) {
            return "Solaris X86/AMD64";
        } else if (this == MACOS) {
            return "macOS";
        } else if (this == HPUX_IA64) {
            return "HP-UX Itanium";
        } else if (this == AIX) {
            return "AIX";
        } else if (this == FREEBSD_X86) {
            return "FreeBSD X86/AMD64";
        } else {
            throw new RuntimeException();
        }
    }

    public boolean isSupported() {
        return true;
    }

    public int getCategory() {
        // Maps the constant to a PlatformDetector OS code; a new constant must satisfy one of the
        // is* predicates, or this throws.
        if (isWindows()) {
            return PlatformDetector.OS_WINDOWS;
        } else if (isLinux()) {
            return PlatformDetector.OS_LINUX;
        } else if (isSolaris()) {
            return PlatformDetector.OS_SOLARIS;
        } else if (isMacOs()) {
            return PlatformDetector.OS_MACOS;
        } else if (isHpux()) {
            return PlatformDetector.OS_HPUX;
        } else if (isAix()) {
            return PlatformDetector.OS_AIX;
        } else if (isFreeBsd()) {
            return PlatformDetector.OS_FREEBSD;
        } else {
            throw new RuntimeException();
        }
    }

    public String getArchName(boolean arch64) {
        return arch64 ? displayName : altDirName;
    }

    public String getAltArchName(boolean arch64) {
        // For WINDOWS, true gives "windows-x64" and false gives "windows-x32"; every other
        // constant returns fallbackDirName either way.
        return arch64 && extraDirName != null ? extraDirName : fallbackDirName;
    }

    public String getArchiveExtension() {
        // Only WINDOWS and MACOS differ; every other constant, and the default branch, uses
        // ".tar.gz".
        switch (this) {
            case WINDOWS:
                return ".zip";
            case MACOS:
                return ".tgz";
            case LINUX_ARM:
            case FREEBSD_X86:
            case HPUX_IA64:
            case LINUX_PPC:
            case LINUX_PPC64LE:
            case LINUX_X86:
            case LINUX_MUSL_X86:
            case SOLARIS_SPARC:
            case SOLARIS_X86:
            case AIX:
            default:
                return ".tar.gz";
        }
    }

    public String getBaseOs() {
        // Takes the 32-bit directory name up to its first hyphen: LINUX_PPC64LE's "linux-ppc64le"
        // gives "linux", while WINDOWS's "windows" has no hyphen and is returned whole.
        String archName = getArchName(false);
        int sepPos = archName.indexOf('-');
        if (sepPos > -1) {
            return archName.substring(0, sepPos);
        } else {
            return archName;
        }
    }

    @Override
    public String toString() {
        return getDisplayName();
    }

    public String getEnvVarRef(String name) {
        if (this == WINDOWS) {
            // Builds a shell reference to the variable: "%JAVA_HOME%" on Windows and "$JAVA_HOME"
            // everywhere else.
            return "%" + name + "%";
        } else {
            return "$" + name;
        }
    }

    public String getPathSeparator() {
        if (this == WINDOWS) {
            return "\\";
        } else {
            return "/";
        }
    }

    public String getClassPathSeparator() {
        if (this == WINDOWS) {
            return ";";
        } else {
            return ":";
        }
    }

    public String getAppRoot() {
        if (this == MACOS) {
            return "/Applications";
        } else {
            return "";
        }
    }

    public String getBundlePath() {
        if (this == MACOS) {
            return "ZendeNo.app/Contents/Resources/app";
        } else {
            return "";
        }
    }

    public String getDefaultInstallDir() {
        if (this == WINDOWS) {
            return "C:\\Program Files\\jprofiler12";
        } else if (this == MACOS) {
            return "/Applications";
        } else {
            return "/opt/zendeno12";
        }
    }

    public boolean isWindows() {
        return this == WINDOWS;
    }

    public boolean isLinux() {
        return this == LINUX_X86 || this == LINUX_MUSL_X86 || this == LINUX_PPC || this == LINUX_PPC64LE || this == LINUX_ARM;
    }

    public boolean isSolaris() {
        return this == SOLARIS_SPARC || this == SOLARIS_X86;
    }

    public boolean isMacOs() {
        return this == MACOS;
    }

    public boolean isHpux() {
        return this == HPUX_IA64;
    }

    public boolean isAix() {
        return this == AIX;
    }

    public boolean isFreeBsd() {
        return this == FREEBSD_X86;
    }

    public String getLibPathEnvVar() {
        // Routes through the OS code from getCategory, so LINUX_ARM and LINUX_X86 get the same
        // variable.
        return PlatformDetector.libPathEnvVarFor(getCategory());
    }

    public String getScriptCommentPrefix() {
        return PlatformDetector.commentPrefixFor(getCategory());
    }

    public String[] getScriptExtensions() {
        return PlatformDetector.scriptExtensionsFor(getCategory());
    }

    public String toNativePath(String path) {
        // Replaces the running JVM's separator with this target's, so on a Windows host LINUX_X86
        // turns "a\b" into "a/b"; when both separators are the same, the path comes back
        // unchanged.
        return path.replace(File.separatorChar, getPathSeparator().charAt(0));
    }

    public String toLibFileName(String soName) {
        // Unlike PlatformDetector.getLibFileName, this gives macOS the ".jnilib" suffix every
        // time, with no 64-bit ".dylib" case.
        if (this == WINDOWS) {
            return soName + ".dll";
        } else if (this == MACOS) {
            return "lib" + soName + ".jnilib";
        } else {
            return "lib" + soName + ".so";
        }
    }

    public HostPlatform withLibcVariant(boolean alpine) {
        // Only swaps LINUX_X86 and LINUX_MUSL_X86; every other constant, and a request that
        // matches the current libc, returns this.
        if (alpine) {
            if (this == LINUX_X86) {
                return LINUX_MUSL_X86;
            }
        } else {
            if (this == LINUX_MUSL_X86) {
                return LINUX_X86;
            }
        }
        return this;
    }
}
