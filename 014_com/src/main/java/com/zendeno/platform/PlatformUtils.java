/*
 * Reads the JVM's os.name, os.arch, os.version and sun.arch.abi once at class load and wraps them
 * in the shared PlatformRepresentation current. It then classifies the running system into one of
 * the OS_ codes held in osType. Textual order matters: current is built before the static block,
 * which reads it through the private shortcuts to set osType, so osType is only meaningful once
 * the class is initialised. Queries about the running system go through current or osType, while
 * the public *For(int) methods take an OS code directly so Platform can ask on behalf of any
 * constant.
 */
package com.zendeno.platform;

public class PlatformUtils {

    /**
     * Codes 1 to 7 are the same values Platform.getNumber returns. OS_UNKNOWN is what osType keeps
     * when the static block matches no system.
     */
    public static final int OS_UNKNOWN = 0;
    public static final int OS_WINDOWS = 1;
    public static final int OS_LINUX = 2;
    public static final int OS_SOLARIS = 3;
    public static final int OS_MACOS = 4;
    public static final int OS_HPUX = 5;
    public static final int OS_AIX = 6;
    public static final int OS_FREEBSD = 7;

    /**
     * Compared exactly and case-sensitively with os.arch by isKnownArchName, and the first two
     * also by is64Bit.
     */
    private static final String ARCH_AMD64 = "amd64";
    private static final String ARCH_X86_64 = "x86_64";
    private static final String ARCH_SPARCV9 = "sparcv9";
    private static final String ARCH_PPC64 = "ppc64";
    private static final String ARCH_IA64W = "IA64W";
    private static final String ARCH_PA_RISC2W = "PA_RISC2.0W";
    private static final String ARCH_AARCH64 = "aarch64";

    /**
     * Returned by getPlatformName, with UNKNOWN_NAME as the result when no check matches.
     */
    public static final String UNKNOWN_NAME = "unknown";
    public static final String WINDOWS_NAME = "windows";
    public static final String LINUX_X86_NAME = "linux-x86";
    public static final String SOLARIS_SPARC_NAME = "solaris-sparc";
    public static final String MACOS_NAME = "macos";
    public static final String WINDOWS_X64_NAME = "windows-x64";
    public static final String LINUX_X64_NAME = "linux-x64";
    public static final String SOLARIS_SPARCV9_NAME = "solaris-sparcv9";
    public static final String SOLARIS_X86_NAME = "solaris-x86";
    public static final String SOLARIS_X64_NAME = "solaris-x64";
    public static final String HPUX_PARISC_NAME = "hpux-parisc";
    public static final String HPUX_PARISC64_NAME = "hpux-parisc64";
    public static final String HPUX_IA64N_NAME = "hpux-ia64n";
    public static final String HPUX_IA64W_NAME = "hpux-ia64w";
    public static final String AIX_PPC_NAME = "aix-ppc";
    public static final String AIX_PPC64_NAME = "aix-ppc64";
    public static final String FREEBSD_X86_NAME = "freebsd-x86";
    public static final String FREEBSD_X64_NAME = "freebsd-x64";
    public static final String LINUX_PPC_NAME = "linux-ppc";
    public static final String LINUX_PPC64_NAME = "linux-ppc64";
    public static final String LINUX_ARM_NAME = "linux-arm";
    public static final String LINUX_ARMHF_NAME = "linux-armhf";
	public static final String LINUX_AARCH64_NAME = "linux-aarch64";

    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_ARCH = System.getProperty("os.arch");
    public static final String OS_VERSION = System.getProperty("os.version");
    /**
     * Defaults to an empty string when the property is absent, so isArmEl then compares "gnueabi"
     * against "" and answers false.
     */
    public static final String OS_ABI = System.getProperty("sun.arch.abi", "");
    public static final String PATH_SEPARATOR = System.getProperty("path.separator");

    private static int osType;
    /**
     * Java runs static initialisers in textual order, so this field is set before the static block
     * below that reads it.
     */
    public static final PlatformRepresentation current = new PlatformRepresentation(OS_NAME, OS_ARCH, OS_VERSION, OS_ABI);
    private static String[] scriptExtensions;

    private PlatformUtils() {
    }

    private static boolean isSolaris() {
        return current.isSolaris();
    }

    private static boolean isSparc() {
        return current.isSolarisSparc();
    }

    private static boolean isSparcV9() {
        return current.isSolarisSparcV9();
    }

    private static boolean isLinux() {
        return current.isLinux();
    }

    private static boolean isLinuxX86() {
        return current.isLinuxX86();
    }

    private static boolean isLinux64() {
        return current.isLinuxX64();
    }

    private static boolean isAix() {
        return current.isAix();
    }

    private static boolean isFreeBsd() {
        return current.isFreeBsd();
    }

    private static boolean isWindows() {
        return current.isWindows();
    }

    private static boolean isMac() {
        return current.isMac();
    }

    private static boolean isLinuxArm() {
        return current.isLinuxArm();
    }

    private static boolean isLinuxArmEl() {
        return current.isLinuxArmEl();
    }

    private static boolean isLinuxPpc() {
        return current.isLinuxPpc();
    }

    private static boolean isLinuxPpc64() {
        return current.isLinuxPpc64();
    }

    private static boolean isHpUx() {
        return current.isHpUx();
    }

    private static boolean isHpuxParisc() {
        return current.isHpUxParisc();
    }

    /**
     * The checks run in order and the first match wins: ARM soft-float Linux comes before general
     * ARM Linux, sparc before other Solaris, and PA-RISC before other HP-UX. The flag, not the
     * detected architecture, picks between paired names, so Linux on "amd64" with version64bit
     * false gives "linux-x86". ARM soft-float Linux and macOS ignore the flag.
     */
    public static String getPlatformName(boolean version64bit) {
        if (isWindows()) return version64bit ? WINDOWS_X64_NAME : WINDOWS_NAME;
        if (isLinuxX86() || isLinux64()) return version64bit ? LINUX_X64_NAME : LINUX_X86_NAME;
        if (isLinuxArmEl()) return LINUX_ARM_NAME;
        if (isLinuxArm()) return version64bit ? LINUX_AARCH64_NAME : LINUX_ARMHF_NAME;
        if (isSparc() || isSparcV9()) return version64bit ? SOLARIS_SPARCV9_NAME : SOLARIS_SPARC_NAME;
        if (isSolaris()) return version64bit ? SOLARIS_X64_NAME : SOLARIS_X86_NAME;
        if (isMac()) return MACOS_NAME;
        if (isHpuxParisc()) return version64bit ? HPUX_PARISC64_NAME : HPUX_PARISC_NAME;
        if (isHpUx()) return version64bit ? HPUX_IA64W_NAME : HPUX_IA64N_NAME;
        if (isAix()) return version64bit ? AIX_PPC64_NAME : AIX_PPC_NAME;
        if (isLinuxPpc() || isLinuxPpc64()) return version64bit ? LINUX_PPC64_NAME : LINUX_PPC_NAME;
        if (isFreeBsd()) return version64bit ? FREEBSD_X64_NAME : FREEBSD_X86_NAME;
        return UNKNOWN_NAME;
    }

    /**
     * Takes the 32-bit platform name up to its first dash, e.g. "solaris-sparc" gives "solaris".
     * "macos" and "unknown" have no dash and come back whole.
     */
    public static String getOsFamily() {
        String platformName = getPlatformName(false);
        int dashIndex = platformName.indexOf('-');
        if (dashIndex > -1) return platformName.substring(0, dashIndex);
        else return platformName;
    }

    /**
     * Only macOS consults the flag, choosing ".dylib" or ".jnilib". HP-UX on PA-RISC uses ".sl",
     * while HP-UX on other architectures, like every remaining system, uses ".so".
     */
    public static String getLibraryFileName(String libraryName, boolean useMacDylibName) {
        if (isWindows()) return libraryName + ".dll";
        else if (isMac()) return "lib" + libraryName + (useMacDylibName ? ".dylib" : ".jnilib");
        else if (isHpuxParisc()) return "lib" + libraryName + ".sl";
        else return "lib" + libraryName + ".so";
    }

    public static String getLibraryExtension() {
        if (isWindows()) return "dll";
        else if (isMac()) return "dylib";
        else if (isHpuxParisc()) return "sl";
        else return "so";
    }

    /**
     * Uses osType from the running system. OS_UNKNOWN, Linux, Solaris and FreeBSD all fall to
     * LD_LIBRARY_PATH.
     */
    public static String getLibPathVariable() {
        return libPathVariableFor(osType);
    }

    public static String libPathVariableFor(int osType) {
        switch (osType) {
            case OS_WINDOWS:
                return "PATH";
            case OS_MACOS:
                return "DYLD_LIBRARY_PATH";
            case OS_HPUX:
                return "SHLIB_PATH";
            case OS_AIX:
                return "LIBPATH";
            default:
                return "LD_LIBRARY_PATH";
        }
    }

    public static String getJavawName() {
        if (isWindows()) return "javaw.exe";
        else return "java";
    }

    public static String getJavawsName() {
        if (isWindows()) return "javaws.exe";
        else return "javaws";
    }

    public static String getJavaName() {
        if (isWindows()) return "java.exe";
        else return "java";
    }

    public static String getJavadocName() {
        if (isWindows()) return "javadoc.exe";
        else return "javadoc";
    }

    /**
     * True only when os.arch equals one of the seven ARCH_ names, so "x86" or "i386" gives false.
     */
    public static boolean hasKnownArch() {
        return current.isKnownArch();
    }

    public static boolean isKnownArchName(final String osArch) {
        return osArch.equals(ARCH_AMD64) || osArch.equals(ARCH_X86_64) || osArch.equals(ARCH_SPARCV9) || osArch.equals(ARCH_PPC64) || osArch.equals(ARCH_IA64W) || osArch.equals(ARCH_PA_RISC2W) || osArch.equals(ARCH_AARCH64);
    }

    /**
     * The first call computes the array for osType and stores it, and every later call returns
     * that same array instance.
     */
    public static String[] getScriptExtensions() {
        if (scriptExtensions == null) scriptExtensions = scriptExtensionsFor(osType);
        return scriptExtensions;
    }

    /**
     * Only OS_WINDOWS has its own entry. Every other code, OS_UNKNOWN included, gets {"", "sh"},
     * and each call builds a new array.
     */
    public static String[] scriptExtensionsFor(int osType) {
        switch (osType) {
            case OS_WINDOWS:
                return new String[]{"bat", "cmd"};
            default:
                return new String[]{"", "sh"};
        }
    }

    public static String getCommentPrefix() {
        return commentPrefixFor(osType);
    }

    public static String commentPrefixFor(int osType) {
        switch (osType) {
            case OS_WINDOWS:
                return "rem";
            default:
                return "#";
        }
    }

    static {
        // Tests the systems in this order and stores the code of the first match. An os.name
        // matching none of them leaves OS_UNKNOWN, which the *For lookups send to their default
        // branches.
        if (PlatformUtils.isWindows()) osType = OS_WINDOWS;
        else if (PlatformUtils.isLinux()) osType = OS_LINUX;
        else if (PlatformUtils.isSolaris()) osType = OS_SOLARIS;
        else if (PlatformUtils.isMac()) osType = OS_MACOS;
        else if (PlatformUtils.isHpUx()) osType = OS_HPUX;
        else if (PlatformUtils.isAix()) osType = OS_AIX;
        else if (PlatformUtils.isFreeBsd()) osType = OS_FREEBSD;
        else osType = OS_UNKNOWN;
    }

    /**
     * Holds the four system strings and derives every predicate from them. The predicates
     * dereference osName or osArch, so a null value makes them throw NullPointerException.
     */
    public static class PlatformRepresentation {

        private String osName;
        private String osArch;
        private String osVersion;
        private String osAbi;

        public PlatformRepresentation(String osName, String osArch, String osVersion, String osAbi) {
            this.osName = osName;
            this.osArch = osArch;
            this.osVersion = osVersion;
            this.osAbi = osAbi;
        }

        /**
         * Matches "SunOS" exactly and case-sensitively, as isHpUx does with "HP-UX". The Linux,
         * AIX, FreeBSD, Windows and macOS checks lower-case osName first.
         */
        public boolean isSolaris() {
            return osName.equals("SunOS");
        }

        public boolean isSolarisSparc() {
            return isSolaris() && osArch.equals("sparc");
        }

        public boolean isSolarisX86() {
            return isSolaris() && is32BitX86();
        }

        public boolean isSolarisX64() {
            return isSolaris() && is64Bit();
        }

        public boolean isSolarisSparcV9() {
            return isSolaris() && osArch.equals("sparcv9");
        }

        public boolean isLinux() {
            return osName.toLowerCase().startsWith("linux");
        }

        public boolean isLinuxX86() {
            return isLinux() && is32BitX86();
        }

        public boolean isLinuxX64() {
            return isLinux() && is64Bit();
        }

        public boolean isAix() {
            return osName.toLowerCase().equals("aix");
        }

        public boolean isFreeBsd() {
            return osName.toLowerCase().equals("freebsd");
        }

        public boolean isFreeBsdX86() {
            return isFreeBsd() && is32BitX86();
        }

        public boolean isFreeBsdX64() {
            return isFreeBsd() && is64Bit();
        }

        public boolean isAixPpc64() {
            return isAix() && osArch.equals("ppc64");
        }

        public boolean isWindows() {
            return osName.toLowerCase().startsWith("win");
        }

        public boolean isWindowsX86() {
            return isWindows() && is32BitX86();
        }

        public boolean isWindowsX64() {
            return isWindows() && is64Bit();
        }

        public boolean isMac() {
            return osName.toLowerCase().startsWith("mac");
        }

        public boolean isMac105() {
            return isMac() && osVersion.startsWith("10.5");
        }

        public boolean isLinuxArm() {
            return isLinux() && isArm();
        }

        public boolean isLinuxAarch64() {
            return isLinux() && isAarch64();
        }

        /**
         * Soft-float needs the ABI to be exactly "gnueabi", so "gnueabihf" or an empty ABI gives
         * false. Because isArm also accepts aarch64, an aarch64 JVM reporting "gnueabi" counts
         * too.
         */
        public boolean isLinuxArmEl() {
            return isLinux() && isArmEl();
        }

        public boolean isLinuxPpc() {
            return isLinux() && isPpc();
        }

        public boolean isLinuxPpc64() {
            return isLinux() && isPpc64();
        }

        private boolean isPpc() {
            return osArch.equals("ppc");
        }

        private boolean isPpc64() {
            return osArch.equals("ppc64");
        }

        private boolean isArmEl() {
            return isArm() && "gnueabi".equals(osAbi);
        }

        /**
         * Any arch starting with "arm" or "aarch64" counts as ARM, so isLinuxArm is also true on
         * 64-bit ARM Linux.
         */
        private boolean isArm() {
            return osArch.startsWith("arm") || isAarch64();
        }

        private boolean isAarch64() {
            return osArch.startsWith("aarch64");
        }

        /**
         * Only names starting with "Windows 2000" or "Windows XP" count, and the match is
         * case-sensitive.
         */
        public boolean isWindowsXpOrOlder() {
            return osName.startsWith("Windows 2000") || osName.startsWith("Windows XP");
        }

        public boolean isWindowsXp() {
            return osName.startsWith("Windows XP");
        }

        /**
         * Matches a name starting with "windows vista" in any case, or one starting with "windows
         * nt" whose version starts with "6". Any other name gives false whatever the version.
         */
        public boolean isWindowsVistaOrLater() {
            return (osName.toLowerCase().startsWith("windows vista")) || (osName.toLowerCase().startsWith("windows nt") && osVersion.startsWith("6"));
        }

        public boolean isHpUx() {
            return osName.equals("HP-UX");
        }

        /**
         * PA-RISC is "PA_RISC2.0" for 32-bit and "PA_RISC2.0W" for 64-bit. HP-UX on any other arch
         * passes isHpUx but neither of these.
         */
        public boolean isHpUxParisc() {
            return isHpUxParisc32() || isHpUxParisc64();
        }

        public boolean isHpUxParisc32() {
            return isHpUx() && osArch.equals("PA_RISC2.0");
        }

        public boolean isHpUxParisc64() {
            return isHpUx() && osArch.equals("PA_RISC2.0W");
        }

        public boolean isKnownArch() {
            return isKnownArchName(osArch);
        }

        /**
         * Needs "86" and no "64" in the arch: "x86", "i386" and "i686" pass, "x86_64" fails on the
         * "64", and "amd64" has no "86".
         */
        private boolean is32BitX86() {
            return osArch.contains("86") && !osArch.contains("64");
        }

        /**
         * Only the two x86 64-bit names count, so "aarch64", "ppc64" and "sparcv9" give false
         * here.
         */
        private boolean is64Bit() {
            return osArch.equals(ARCH_AMD64) || osArch.equals(ARCH_X86_64);
        }

        @Override
        public String toString() {
            return "PlatformRepresentation{" +
                    "osName='" + osName + '\'' +
                    ", osArch='" + osArch + '\'' +
                    ", osVersion='" + osVersion + '\'' +
                    '}';
        }
    }
}
