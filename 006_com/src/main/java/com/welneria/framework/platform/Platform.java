/*
 * Lists supported operating system and architecture pairs and answers platform-specific questions
 * for a chosen constant, which need not be the host the code runs on. detect() picks the host's
 * constant by testing SystemUtil predicates in a fixed order, while fromName and fromBaseName look
 * a constant up by its stored names. getPathKind maps each constant to a SystemUtil integer code,
 * and the library path variable, comment prefix and script extensions are delegated to SystemUtil
 * through that code. Separators, variable syntax, config path and library file names are decided
 * here directly.
 */
package com.welneria.framework.platform;

import java.io.File;

public enum Platform {

    WINDOWS("windows-x64", "windows"),
    LINUX_X86("linux-x64", "linux-x86"),
    LINUX_PPC("linux-ppc64", "linux-ppc"),
    LINUX_ARM("linux-arm", "linux-arm"),
    SOLARIS_SPARC("solaris-sparcv9", "solaris-sparc"),
    SOLARIS_X86("solaris-x64", "solaris-x86"),
    MACOS("macos", "macos"),
    HPUX_PARISC("hpux-parisc64", "hpux-parisc"),
    HPUX_IA64("hpux-ia64w", "hpux-ia64n"),
    AIX("aix-ppc64", "aix-ppc"),
    FREEBSD_X86("freebsd-x64", "freebsd-x86");

    private final String archName;
    private final String libName;

    /**
     * The order matters: Solaris SPARC is tested before the general Solaris check, and PA-RISC
     * before the general HP-UX check, so each broader test only catches what is left. An OS that
     * matches no test falls through to LINUX_X86.
     */
    public static Platform detect() {
        if (SystemUtil.isWindows()) return WINDOWS;
        if (SystemUtil.isLinuxX64() || SystemUtil.isLinuxX86()) return LINUX_X86;
        if (SystemUtil.isLinuxPpc() || SystemUtil.isLinuxPpc64()) return LINUX_PPC;
        if (SystemUtil.isLinuxArm()) return LINUX_ARM;
        if (SystemUtil.isSolarisSparc() || SystemUtil.isSolarisSparcV9()) return SOLARIS_SPARC;
        if (SystemUtil.isSolaris()) return SOLARIS_X86;
        if (SystemUtil.isMacOs()) return MACOS;
        if (SystemUtil.isHpUxParisc()) return HPUX_PARISC;
        if (SystemUtil.isHpUx()) return HPUX_IA64;
        if (SystemUtil.isAix()) return AIX;
        if (SystemUtil.isFreeBsd()) return FREEBSD_X86;
        return LINUX_X86;
    }

    /**
     * Compares with both the arch name and the lib name, so "windows-x64" and "windows" both yield
     * WINDOWS. It returns null when nothing matches, and a null name throws NullPointerException.
     */
    public static Platform fromName(String name) {
        for (Platform platform : Platform.values()) {
            if (name.equals(platform.getName(false)) || name.equals(platform.getName(true))) {
                return platform;
            }
        }
        return null;
    }

    /**
     * Compares with getBaseName in declaration order, so "linux" yields LINUX_X86, the first Linux
     * constant, even though LINUX_PPC and LINUX_ARM share that base name.
     */
    public static Platform fromBaseName(String name) {
        for (Platform platform : Platform.values()) {
            if (name.equals(platform.getBaseName())) {
                return platform;
            }
        }
        return null;
    }

    private Platform(String archName, String libName) {
        this.archName = archName;
        this.libName = libName;
    }

    /**
     * toString returns this text. The trailing throw is reached only if a constant has no branch
     * here.
     */
    public String getDescription() {
        if (this == WINDOWS) return "Windows X86/AMD64";
        if (this == LINUX_X86) return "Linux X86/AMD64";
        if (this == LINUX_PPC) return "Linux PPC";
        if (this == LINUX_ARM) return "Linux ARM";
        if (this == SOLARIS_SPARC) return "Solaris Sparc 32bit/64bit";
        if (this == SOLARIS_X86) return "Solaris X86/AMD64";
        if (this == MACOS) return "Mac OS X";
        if (this == HPUX_PARISC) return "HP-UX PA_RISC";
        if (this == HPUX_IA64) return "HP-UX Itanium";
        if (this == AIX) return "AIX";
        if (this == FREEBSD_X86) return "FreeBSD X86/AMD64";
        throw new RuntimeException();
    }

    /**
     * For example, LINUX_ARM yields LINUX_CODE, so it shares LD_LIBRARY_PATH, "#" and the
     * non-Windows script extensions with the other Linux constants.
     */
    public int getPathKind() {
        if (this == WINDOWS) return SystemUtil.WINDOWS_CODE;
        if (this == LINUX_X86 || this == LINUX_PPC || this == LINUX_ARM) return SystemUtil.LINUX_CODE;
        if (this == SOLARIS_SPARC || this == SOLARIS_X86) return SystemUtil.SOLARIS_CODE;
        if (this == MACOS) return SystemUtil.MACOS_CODE;
        if (this == HPUX_PARISC || this == HPUX_IA64) return SystemUtil.HPUX_CODE;
        if (this == AIX) return SystemUtil.AIX_CODE;
        if (this == FREEBSD_X86) return SystemUtil.FREEBSD_CODE;
        throw new RuntimeException();
    }

    /**
     * true selects the first constructor argument, which is the arch name, and false selects the
     * second, which is the lib name.
     */
    public String getName(boolean arch) {
        return arch ? archName : libName;
    }

    /**
     * Cuts the lib name at its first hyphen: "solaris-sparc" gives "solaris", and "macos", which
     * has no hyphen, is returned whole.
     */
    public String getBaseName() {
        String name = getName(false);
        int pos = name.indexOf('-');
        if (pos > -1) {
            return name.substring(0, pos);
        }
        return name;
    }

    @Override
    public String toString() {
        return getDescription();
    }

    /**
     * Returns a reference to the given environment variable in the shell syntax of this platform.
     * @param zendenoName the name of the environment variable
     */
    public String wrapEnvVar(String zendenoName) {
        // For "HOME", WINDOWS yields "%HOME%" and every other constant yields "$HOME".
        if (this == WINDOWS) {
            return "%" + zendenoName + "%";
        }
        return "$" + zendenoName;
    }

    public String getFileSeparator() {
        if (this == WINDOWS) return "\\";
        return "/";
    }

    public String getPathSeparator() {
        if (this == WINDOWS) return ";";
        return ":";
    }

    public String getInstallDir() {
        if (this == WINDOWS) return "C:\\Program Files\\jprofiler";
        else if (this == MACOS) return "/Applications/ZendeNo";
        else return "/opt/zendeno";
    }

    public boolean isWindows() {
        return this == WINDOWS;
    }

    public boolean isLinux() {
        return this == LINUX_X86 || this == LINUX_PPC || this == LINUX_ARM;
    }

    public boolean isSolaris() {
        return this == SOLARIS_SPARC || this == SOLARIS_X86;
    }

    public boolean isMacOs() {
        return this == MACOS;
    }

    public boolean isHpUx() {
        return this == HPUX_PARISC || this == HPUX_IA64;
    }

    public boolean isAix() {
        return this == AIX;
    }

    public boolean isFreeBsd() {
        return this == FREEBSD_X86;
    }

    /**
     * Works through getPathKind, so it answers for this constant rather than for the host, as
     * SystemUtil.getLibraryPathVariable does.
     */
    public String getLibraryPathVariable() {
        return SystemUtil.getLibraryPathVariableFor(getPathKind());
    }

    public String getCommentPrefix() {
        return SystemUtil.commentPrefixFor(getPathKind());
    }

    public String[] getScriptExtensions() {
        return SystemUtil.scriptExtensionsFor(getPathKind());
    }

    /**
     * The variable reference is returned unexpanded: a %USERPROFILE% prefix on WINDOWS and a $HOME
     * prefix elsewhere, each followed by this platform's separators.
     */
    public String getConfigPath() {
        if (this == WINDOWS) return wrapEnvVar("USERPROFILE") + "\\.zendeno7\\config.xml";
        else return wrapEnvVar("HOME") + "/.zendeno7/config.xml";
    }

    /**
     * Replaces the running JVM's separator with this constant's separator. On a Unix JVM, "a/b"
     * becomes "a\b" for WINDOWS. On a Windows JVM, backslashes become slashes for any other
     * constant.
     */
    public String toNativePath(String genericPath) {
        return genericPath.replace(File.separatorChar, getFileSeparator().charAt(0));
    }

    /**
     * For "foo", WINDOWS gives "foo.dll", MACOS gives "libfoo.jnilib" and HPUX_PARISC gives
     * "libfoo.sl". Every other constant, HPUX_IA64 included, gives "libfoo.so".
     */
    public String getLibraryFileName(String libraryName) {
        if (this == WINDOWS) {
            return libraryName + ".dll";
        } else if (this == MACOS) {
            return "lib" + libraryName + ".jnilib";
        } else if (this == HPUX_PARISC) {
            return "lib" + libraryName + ".sl";
        } else {
            return "lib" + libraryName + ".so";
        }
    }
}
