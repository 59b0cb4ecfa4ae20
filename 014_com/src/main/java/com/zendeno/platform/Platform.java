/*
 * Enumerates the operating system and processor families the program knows. Each constant carries
 * a 64-bit name, a 32-bit name and a generic name, and WINDOWS alone also has a fallback name.
 * detect passes the running JVM's PlatformUtils.current to fromRepresentation and settles on
 * LINUX_X86 when nothing matches, while fromName and fromPrefix look constants up by their names.
 * Most per-platform facts, such as separators, library file names and archive extensions, come
 * from identity checks on the constant. The library path variable, comment prefix and script
 * extensions go through getNumber to the PlatformUtils lookups keyed by its OS codes.
 */
package com.zendeno.platform;

import java.io.File;

public enum Platform {
    /**
     * Only this constant uses the four-argument constructor, so getAltName(true) yields
     * "windows-x64" here and the generic name for every other constant.
     */
    WINDOWS("windows-x64", "windows", "windows", "windows-x64"),
    LINUX_X86("linux-x64", "linux-x86", "linux-x86"),
    LINUX_PPC("linux-ppc64", "linux-ppc", "linux-ppc"),
    LINUX_ARM("linux-aarch64", "linux-armhf", "linux-arm"),
    LINUX_ARMEL("linux-arm", "linux-arm", "linux-arm"),
    SOLARIS_SPARC("solaris-sparcv9", "solaris-sparc", "solaris"),
    SOLARIS_X86("solaris-x64", "solaris-x86", "solaris"),
    MACOS("macos", "macos", "macos"),
    HPUX_PARISC("hpux-parisc64", "hpux-parisc", "hpux"),
    HPUX_IA64("hpux-ia64w", "hpux-ia64n", "hpux"),
    AIX("aix-ppc64", "aix-ppc", "aix"),
    FREEBSD_X86("freebsd-x64", "freebsd-x86", "freebsd");

    private final String primaryName;
    private final String secondaryName;
    private final String genericName;
    private final String fallbackName;

    /**
     * Falls back to LINUX_X86 when the running system passes none of the checks in
     * fromRepresentation, so this never returns null.
     */
    public static Platform detect() {
        Platform platform = fromRepresentation(PlatformUtils.current);
        if (platform == null) return LINUX_X86;
        return platform;
    }

    /**
     * The checks overlap, so their order matters. ARM soft-float Linux also passes isLinuxArm, so
     * LINUX_ARMEL is tested first. SunOS on sparc or sparcv9 is caught before the general Solaris
     * check, so every other SunOS architecture becomes SOLARIS_X86. Likewise any HP-UX that is not
     * PA-RISC becomes HPUX_IA64. Returns null when nothing matches, e.g. Linux on an architecture
     * that is neither x86, ppc nor arm.
     */
    public static Platform fromRepresentation(PlatformUtils.PlatformRepresentation repr) {
        if (repr.isWindows()) return WINDOWS;
        if (repr.isLinuxX64() || repr.isLinuxX86()) return LINUX_X86;
        if (repr.isLinuxPpc() || repr.isLinuxPpc64()) return LINUX_PPC;
        if (repr.isLinuxArmEl()) return LINUX_ARMEL;
        if (repr.isLinuxArm()) return LINUX_ARM;
        if (repr.isSolarisSparc() || repr.isSolarisSparcV9()) return SOLARIS_SPARC;
        if (repr.isSolaris()) return SOLARIS_X86;
        if (repr.isMac()) return MACOS;
        if (repr.isHpUxParisc()) return HPUX_PARISC;
        if (repr.isHpUx()) return HPUX_IA64;
        if (repr.isAix()) return AIX;
        if (repr.isFreeBsd()) return FREEBSD_X86;
        return null;
    }

    /**
     * Accepts either the 64-bit or the 32-bit name, so "linux-x64" and "linux-x86" both give
     * LINUX_X86. "linux-arm" gives LINUX_ARMEL even though it is also LINUX_ARM's generic name. An
     * unmatched name gives null, and a null name throws NullPointerException.
     */
    public static Platform fromName(String name) {
        for (Platform platform : Platform.values()) {
            if (name.equals(platform.getName(false)) || name.equals(platform.getName(true))) return platform;
        }
        return null;
    }

    /**
     * Several constants share a base name and values() runs in declaration order, so the first
     * declared wins: "linux" gives LINUX_X86, "solaris" gives SOLARIS_SPARC and "hpux" gives
     * HPUX_PARISC.
     */
    public static Platform fromPrefix(String prefix) {
        for (Platform platform : Platform.values()) {
            if (prefix.equals(platform.getBaseName())) return platform;
        }
        return null;
    }

    private Platform(String primaryName, String secondaryName, String genericName) {
        this(primaryName, secondaryName, genericName, null);
    }

    private Platform(String primaryName, String secondaryName, String genericName, String fallbackName) {
        this.primaryName = primaryName;
        this.secondaryName = secondaryName;
        this.genericName = genericName;
        this.fallbackName = fallbackName;
    }

    public String getDescription() {
        if (this == WINDOWS) return "Windows X86/AMD64";
        else if (this == LINUX_X86) return "Linux X86/AMD64";
        else if (this == LINUX_PPC) return "Linux PPC";
        else if (this == LINUX_ARM) return "Linux ARM 32bit/64bit (hard-float)";
        else if (this == LINUX_ARMEL) return "Linux ARM 32bit (soft-float)";
        else if (this == SOLARIS_SPARC) return "Solaris Sparc 32bit/64bit";
        else if (this == SOLARIS_X86) return "Solaris X86/AMD64";
        else if (this == MACOS) return "macOS";
        else if (this == HPUX_PARISC) return "HP-UX PA_RISC";
        else if (this == HPUX_IA64) return "HP-UX Itanium";
        else if (this == AIX) return "AIX";
        else if (this == FREEBSD_X86) return "FreeBSD X86/AMD64";
        else throw new RuntimeException();
    }

    public boolean supportsJniLoad() {
        return this != LINUX_ARMEL;
    }

    /**
     * The codes equal PlatformUtils.OS_WINDOWS through OS_FREEBSD (1 to 7), which is what lets the
     * lookups below pass them to the PlatformUtils *For methods. OS_UNKNOWN (0) is never returned.
     */
    public int getNumber() {
        if (this == WINDOWS) return 1;
        else if (this == LINUX_X86 || this == LINUX_PPC || this == LINUX_ARMEL || this == LINUX_ARM) return 2;
        else if (this == SOLARIS_SPARC || this == SOLARIS_X86) return 3;
        else if (this == MACOS) return 4;
        else if (this == HPUX_PARISC || this == HPUX_IA64) return 5;
        else if (this == AIX) return 6;
        else if (this == FREEBSD_X86) return 7;
        else throw new RuntimeException();
    }

    public String getName(boolean _64bit) {
        return _64bit ? primaryName : secondaryName;
    }

    public String getAltName(boolean testAlternative) {
        return testAlternative && fallbackName != null ? fallbackName : genericName;
    }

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
     * Cuts the 32-bit name at its first dash, e.g. "linux-armhf" gives "linux". A name with no
     * dash, such as "windows" or "macos", is returned whole.
     */
    public String getBaseName() {
        String name = getName(false);
        int dashPos = name.indexOf('-');
        if (dashPos > -1) return name.substring(0, dashPos);
        else return name;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    public String envReference(String variable) {
        if (this == WINDOWS) return "%" + variable + "%";
        else return "$" + variable;
    }

    public String getFileSeparator() {
        if (this == WINDOWS) return "\\";
        else return "/";
    }

    public String getPathSeparator() {
        if (this == WINDOWS) return ";";
        else return ":";
    }

    public String getApplicationsDir() {
        if (this == MACOS) return "/Applications";
        else return "";
    }

    public String getAppBundlePath() {
        if (this == MACOS) return "ZendeNo.app/Contents/Resources/app";
        else return "";
    }

    public String getDefaultInstallPath() {
        if (this == WINDOWS) return "C:\\Program Files\\jprofiler10";
        else if (this == MACOS) return "/Applications";
        else return "/opt/zendeno10";
    }

    public boolean isWindows() {
        return this == WINDOWS;
    }

    public boolean isLinux() {
        return this == LINUX_X86 || this == LINUX_PPC || this == LINUX_ARMEL || this == LINUX_ARM;
    }

    public boolean isSolaris() {
        return this == SOLARIS_SPARC || this == SOLARIS_X86;
    }

    public boolean isMacOs() {
        return this == MACOS;
    }

    public boolean isHpux() {
        return this == HPUX_PARISC || this == HPUX_IA64;
    }

    public boolean isAix() {
        return this == AIX;
    }

    public boolean isFreeBsd() {
        return this == FREEBSD_X86;
    }

    /**
     * Answers for this constant rather than for the running system, unlike
     * PlatformUtils.getLibPathVariable. MACOS gives DYLD_LIBRARY_PATH and AIX gives LIBPATH, while
     * Linux, Solaris and FreeBSD fall to LD_LIBRARY_PATH.
     */
    public String getLibPathVariable() {
        return PlatformUtils.libPathVariableFor(getNumber());
    }

    public String getCommentPrefix() {
        return PlatformUtils.commentPrefixFor(getNumber());
    }

    public String[] getScriptExtensions() {
        return PlatformUtils.scriptExtensionsFor(getNumber());
    }

    /**
     * Replaces only the running JVM's separator character. For example, on a Unix host "a/b"
     * becomes "a\b" for WINDOWS, and on a host whose separator equals this platform's the path
     * comes back unchanged.
     */
    public String toNativeSeparators(String path) {
        return path.replace(File.separatorChar, getFileSeparator().charAt(0));
    }

    /**
     * For "foo" this gives "foo.dll" on WINDOWS, "libfoo.jnilib" on MACOS, "libfoo.sl" only on
     * HPUX_PARISC, and "libfoo.so" everywhere else, HPUX_IA64 included.
     */
    public String toLibraryFileName(String libraryName) {
        if (this == WINDOWS) return libraryName + ".dll";
        else if (this == MACOS) return "lib" + libraryName + ".jnilib";
        else if (this == HPUX_PARISC) return "lib" + libraryName + ".sl";
        else return "lib" + libraryName + ".so";
    }
}
