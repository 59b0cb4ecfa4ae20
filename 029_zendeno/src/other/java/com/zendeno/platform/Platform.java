/*
 * Describes each supported target with its 64- and 32-bit names and native library directories. It
 * also supplies per-OS conventions: separators, environment variable syntax, library file names,
 * archive extensions and install paths. detectPlatform maps the running system, via PlatformUtil,
 * to a constant or null, and detectPlatformOrDefault falls back to LINUX_X86. fromLibraryName and
 * fromBaseName look constants up by those names and return the first match in declaration order.
 */
package com.zendeno.platform;

import java.io.File;

public enum Platform implements PlatformNaming {

    /**
     * Arguments are the 64-bit name, 32-bit name, library dir and an optional 64-bit library dir.
     * Only WINDOWS has the last one, so getLibDir(true) gives "windows-x64" there and libDir
     * everywhere else.
     */
    WINDOWS("windows-x64", "windows", "windows-x32", "windows-x64"),
    LINUX_X86("linux-x64", "linux-x86", "linux-x86"),
    LINUX_MUSL_X86("linux_musl-x64", "linux-x86", "linux-x86"),
    LINUX_ARM("linux-aarch64", "linux-armhf", "linux-arm"),
    LINUX_MUSL_ARM("linux_musl-aarch64", "linux-armhf", "linux-arm"),
    LINUX_PPC64LE("linux-ppc64le", "linux-ppc64le", "linux-ppc"),
    MACOS("macos", "macos", "macos");

    private final String x64Name;
    private final String x32Name;
    private final String libDir;
    private final String x64LibDir;

    public static Platform detectPlatformOrDefault() {
        Platform platform = detectPlatform();
        if (platform == null) {
            platform = LINUX_X86;
        }
        return platform;
    }

    public static Platform detectPlatform() {
        if (PlatformUtil.isWindows()) {
            return WINDOWS;
        } else if (PlatformUtil.isLinuxX64() || PlatformUtil.isLinuxX86()) {
            if (PlatformUtil.isMusl()) {
                return LINUX_MUSL_X86;
            } else {
                return LINUX_X86;
            }
        } else if (PlatformUtil.isLinuxPpc()) {
            return LINUX_PPC64LE;
        } else if (PlatformUtil.isLinuxArm()) {
            if (PlatformUtil.isMusl()) {
                return LINUX_MUSL_ARM;
            } else {
                return LINUX_ARM;
            }
        } else if (PlatformUtil.isMacOs()) {
            return MACOS;
        }

        return null;
    }

    /**
     * Either name matches. "linux-x86" is the 32-bit name of both LINUX_X86 and LINUX_MUSL_X86, so
     * the earlier LINUX_X86 wins; an unknown name gives null.
     */
    public static Platform fromLibraryName(String libraryName) {
        for (Platform platform : Platform.values()) {
            if (libraryName.equals(platform.getArchName(false)) ||
                    libraryName.equals(platform.getArchName(true))) {
                return platform;
            }
        }

        return null;
    }

    /**
     * All five Linux constants share the family "linux", so "linux" always yields LINUX_X86.
     */
    public static Platform fromBaseName(String baseName) {
        for (Platform platform : Platform.values()) {
            if (baseName.equals(platform.getOsFamily())) {
                return platform;
            }
        }

        return null;
    }

    public static boolean isArmVariant(Platform platform) {
        return platform == LINUX_ARM || platform == LINUX_MUSL_ARM;
    }

    Platform(String x64Name, String x32Name, String libDir) {
        this(x64Name, x32Name, libDir, null);
    }

    Platform(String x64Name, String x32Name, String libDir, String x64LibDir) {
        this.x64Name = x64Name;
        this.x32Name = x32Name;
        this.libDir = libDir;
        this.x64LibDir = x64LibDir;
    }

    /**
     * Each of the seven constants has a branch here. The throw is reached only if a constant is
     * added without one.
     */
    public String getDescription() {
        if (this == Platform.WINDOWS) {
            return "Windows X86/AMD64";
        } else if (this == Platform.LINUX_X86) {
            return "Linux X86/AMD64";
        } else if (this == Platform.LINUX_MUSL_X86) {
            return "Alpine Linux AMD64";
        } else if (this == Platform.LINUX_PPC64LE) {
            return "Linux PPC 64LE";
        } else if (this == Platform.LINUX_ARM) {
            return "Linux ARM 32bit/64bit (hard-float)";
        } else if (this == Platform.LINUX_MUSL_ARM) {
            return "Alpine Linux aarch64";
        } else if (this == Platform.MACOS) {
            return "macOS";
        }

        throw new RuntimeException();
    }

    /**
     * False where both names are equal, as for LINUX_PPC64LE and MACOS; true for the other five.
     */
    public boolean hasX32Variant() {
        return x32Name != null && !x32Name.equals(x64Name);
    }

    /**
     * Returns 1 for Windows, 2 for any Linux constant and 4 for macOS. These are the codes the
     * native dir methods below pass to PlatformUtil, and like getDescription it throws only for a
     * constant that isLinux misses.
     */
    public int getBitness() {
        if (isWindows()) {
            return 1;
        } else if (isLinux()) {
            return 2;
        } else if (isMacOs()) {
            return 4;
        }

        throw new RuntimeException();
    }

    @Override
    public String getArchName(boolean is64Bit) {
        return is64Bit ? x64Name : x32Name;
    }

    public String getLibDir(boolean is64Bit) {
        return is64Bit && x64LibDir != null ? x64LibDir : libDir;
    }

    /**
     * Every Linux constant falls to the default, ".tar.gz".
     */
    public String getArchiveExtension() {
        switch (this) {
            case WINDOWS:
                return ".zip";
            case MACOS:
                return ".tgz";
            default:
                return ".tar.gz";
        }
    }

    /**
     * Takes the 32-bit name up to its first '-', so "linux-armhf" gives "linux". "macos" has no
     * dash and is returned whole.
     */
    public String getOsFamily() {
        String archName = getArchName(false);
        int indexOf = archName.indexOf('-');

        return indexOf > -1 ? archName.substring(0, indexOf) : archName;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    @Override
    public String wrapEnvVariable(String variable) {
        if (this == WINDOWS) {
            return "%" + variable + "%";
        } else {
            return "$" + variable;
        }
    }

    @Override
    public String getFileSeparator() {
        if (this == WINDOWS) {
            return "\\";
        } else {
            return "/";
        }
    }

    public String getPathSeparator() {
        if (this == WINDOWS) {
            return ";";
        } else {
            return ":";
        }
    }

    public String getDefaultAppDir() {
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
            return "C:\\Program Files\\jprofiler16";
        } else if (this == MACOS) {
            return "/Applications";
        } else {
            return "/opt/zendeno16";
        }
    }

    public boolean isWindows() {
        return this == Platform.WINDOWS;
    }

    public boolean isLinux() {
        return this == Platform.LINUX_X86 || this == Platform.LINUX_MUSL_X86 || this == Platform.LINUX_PPC64LE || this == Platform.LINUX_ARM || this == Platform.LINUX_MUSL_ARM;
    }

    public boolean isMacOs() {
        return this == Platform.MACOS;
    }

    public String getNativeDir() {
        return PlatformUtil.getNativeDir(getBitness());
    }

    public String getNativeSubdir() {
        return PlatformUtil.getNativeSubdir(getBitness());
    }

    public String[] getNativeCandidates() {
        return PlatformUtil.getNativeCandidates(getBitness());
    }

    /**
     * Swaps only the running JVM's separator for this platform's. Converting "lib\\x" for
     * LINUX_X86 on Windows gives "lib/x"; when both separators match, the path is unchanged.
     */
    public String toNativePath(String path) {
        return path.replace(File.separatorChar, getFileSeparator().charAt(0));
    }

    @Override
    public String toLibraryFileName(String baseName) {
        if (this == WINDOWS) {
            return baseName + ".dll";
        } else if (this == MACOS) {
            return "lib" + baseName + ".jnilib";
        } else {
            return "lib" + baseName + ".so";
        }
    }

    /**
     * Only the x86 and ARM pairs switch between musl and non-musl. Every other constant, PPC
     * included, returns itself.
     */
    public Platform toMuslVariant(boolean useMusl) {
        if (useMusl) {
            if (this == LINUX_X86) {
                return LINUX_MUSL_X86;
            } else if (this == LINUX_ARM) {
                return LINUX_MUSL_ARM;
            }
        } else {
            if (this == LINUX_MUSL_X86) {
                return LINUX_X86;
            } else if (this == LINUX_MUSL_ARM) {
                return LINUX_ARM;
            }
        }

        return this;
    }
}
