/*
 * Reads os.name, os.arch, os.version and path.separator once into static fields and answers host
 * questions from those strings: OS and architecture predicates, platform directory names, and
 * library and executable file names. The static initializer sorts the host into one family code,
 * which the no-argument getters pass to the matching *For methods. Platform calls those same *For
 * methods with its own family code, so one table serves both the host and any target platform.
 * Script extensions are computed lazily and cached.
 */
package com.zendeno.probe;

import com.zendeno.agent.AgentEnvironment;

/**
 * Provides details specifically about the system environment we are running in: operating system, architecture etc.
 */
public class SystemEnvironment {

	// OS "families"
	public static final int FAMILY_OTHER = 0;
	public static final int FAMILY_WINDOWS = 1;
	public static final int FAMILY_LINUX = 2;
	public static final int FAMILY_MACOS = 4;
	public static final int FAMILY_AIX = 6;
	public static final int FAMILY_FREEBSD = 7;

	private static final String ARCH_AMD64 = "amd64";
	private static final String ARCH_X86_64 = "x86_64";
	private static final String ARCH_SPARC_V9 = "sparcv9";
	private static final String ARCH_PPC64 = "ppc64";
	private static final String ARCH_IA64W = "IA64W";
	private static final String ARCH_AARCH64 = "aarch64";

	public static final String PLATFORM_UNKNOWN = "unknown";
	public static final String PLATFORM_WINDOWS = "windows";
	public static final String PLATFORM_LINUX_X86 = "linux-x86";
	public static final String PLATFORM_MACOS = "macos";
	public static final String PLATFORM_WINDOWS_X64 = "windows-x64";
	public static final String PLATFORM_LINUX_X64 = "linux-x64";
	public static final String PLATFORM_LINUX_MUSL_X64 = "linux_musl-x64";
	public static final String PLATFORM_AIX_PPC64 = "aix-ppc64";
	public static final String PLATFORM_FREEBSD_X64 = "freebsd-x64";
	public static final String PLATFORM_LINUX_PPC64LE = "linux-ppc64le";
	public static final String PLATFORM_LINUX_ARMHF = "linux-armhf";
	public static final String PLATFORM_LINUX_AARCH64= "linux-aarch64";
	public static final String PLATFORM_LINUX_MUSL_AARCH64 = "linux_musl-aarch64";

	public static final String osName = System.getProperty("os.name");
	public static final String osArch = System.getProperty("os.arch");
	public static final String osVersion = System.getProperty("os.version");
	public static final String pathSeparator = System.getProperty("path.separator");

	/**
	 * Set once by the static initializer and read by getLibPathVariable, getScriptExtensions and
	 * getCommentPrefix.
	 */
	private static int familyCode;
	private static String[] scriptExtensionsCache;
	
	static {
		// The property fields are declared above this block, so they are already set when the
		// predicates read osName; moving the block above them would make isWindows dereference a
		// null name. Windows is checked first, then Linux, macOS, AIX and FreeBSD, and anything
		// else falls to FAMILY_OTHER.
		if (isWindows()) {
			familyCode = FAMILY_WINDOWS;
		} else if (isLinux()) {
			familyCode = FAMILY_LINUX;
		} else if (isMac()) {
			familyCode = FAMILY_MACOS;
		} else if (isAix()) {
			familyCode = FAMILY_AIX;
		} else if (isFreeBsd()) {
			familyCode = FAMILY_FREEBSD;
		} else {
			familyCode = FAMILY_OTHER;
		}
	}

	private SystemEnvironment() {
	}

	public static boolean isLinux() {
		return osName.toLowerCase().startsWith("linux");
	}

	public static boolean isAlpine() {
		return isLinux() && AgentEnvironment.isAlpine();
	}
	
	public static boolean isLinux32() {
		return isLinux() && isX86Arch32();
	}

	public static boolean isLinux64() {
		return isLinux() && isX86Arch64();
	}

	/**
	 * Matches 32-bit x86 names such as "x86", "i386" or "i686", while "amd64" and "x86_64" are
	 * excluded by the "64" test.
	 */
	private static boolean isX86Arch32() {
		return osArch.contains("86") && !osArch.contains("64");
	}

	private static boolean isX86Arch64() {
		return osArch.equals(ARCH_AMD64) || osArch.equals(ARCH_X86_64);
	}

	public static boolean isAix() {
		return osName.equalsIgnoreCase("aix");
	}

	public static boolean isFreeBsd() {
		return osName.equalsIgnoreCase("freebsd");
	}
	
	public static boolean isWindows() {
		return osName.toLowerCase().startsWith("win");
	}

	public static boolean isMac() {
		return osName.toLowerCase().startsWith("mac");
	}

	public static boolean isLinuxArm() {
		return isLinux() && isArmArch();
	}

	/**
	 * Any name starting with "arm" counts, as does one starting with "aarch64", so both 32-bit and
	 * 64-bit ARM names reach isLinuxArm.
	 */
	public static boolean isArmArch() {
		return osArch.startsWith("arm") || isAarch64Arch();
	}

	private static boolean isAarch64Arch() {
		return osArch.startsWith(ARCH_AARCH64);
	}

	public static boolean isLinuxPpc64le() {
		return isLinux() && isPpc64leArch();
	}

	private static boolean isPpc64leArch() {
		return osArch.equals("ppc64le");
	}

	/**
	 * exactBitness picks the full name, such as "linux-x64", instead of the generic one, such as
	 * "linux-x86". macOS, AIX, ppc64le and FreeBSD have a single name either way, and a host
	 * matching no branch gets "unknown". The Alpine checks call AgentEnvironment directly because
	 * the enclosing branch has already established Linux.
	 */
	public static String getPlatformDirName(boolean exactBitness) {
		if (isWindows()) {
			return exactBitness ? PLATFORM_WINDOWS_X64 : PLATFORM_WINDOWS;
		} else if (isLinux32() || isLinux64()) {
			if (AgentEnvironment.isAlpine()) {
				return exactBitness ? PLATFORM_LINUX_MUSL_X64 : PLATFORM_LINUX_X86;
			} else {
				return exactBitness ? PLATFORM_LINUX_X64 : PLATFORM_LINUX_X86;
			}
		} else if (isLinuxArm()) {
			if (AgentEnvironment.isAlpine()) {
				return exactBitness ? PLATFORM_LINUX_MUSL_AARCH64 : PLATFORM_LINUX_ARMHF;
			} else {
				return exactBitness ? PLATFORM_LINUX_AARCH64 : PLATFORM_LINUX_ARMHF;
			}
		} else if (isMac()) {
			return PLATFORM_MACOS;
		} else if (isAix()) {
			return PLATFORM_AIX_PPC64;
		} else if (isLinuxPpc64le()) {
			return PLATFORM_LINUX_PPC64LE;
		} else if (isFreeBsd()) {
			return PLATFORM_FREEBSD_X64;
		}
		return PLATFORM_UNKNOWN;
	}

	/**
	 * Returns the text before the first dash of the generic directory name, so "linux-armhf" gives
	 * "linux"; names without a dash, such as "windows", "macos" or "unknown", come back whole.
	 */
	public static String getPlatformPrefix() {
		String pd = getPlatformDirName(false);
		int dashIndex = pd.indexOf('-');
		if (dashIndex > -1) {
			return pd.substring(0, dashIndex);
		} else {
			return pd;
		}
	}

	/**
	 * modernMac only matters on macOS, where it chooses "libfoo.dylib" over "libfoo.jnilib" for
	 * base name "foo". Windows gives "foo.dll" and every other OS gives "libfoo.so".
	 */
	public static String toLibraryFileName(String libraryBaseName, boolean modernMac) {
		if (isWindows()) {
			return libraryBaseName + ".dll";
		}
		if (isMac()) {
			return "lib" + libraryBaseName + (modernMac ? ".dylib" : ".jnilib");
		} else {
			return "lib" + libraryBaseName + ".so";
		}
	}

	/**
	 * @return The extension excluding dot: "dll"/"dylib"/"so".
	 */
	public static String getSharedLibExtension() {
		if (isWindows()) {
			return "dll";
		}
		if (isMac()) {
			return "dylib";
		}
		return "so";
	}

	/**
	 * @return Name of environment variable specifying where to look for libraries. Example: "PATH" on Windows, "LD_LIBRARY_PATH" on Linux.
	 */
	public static String getLibPathVariable() {
		return getLibPathVariableFor(familyCode);
	}

	/**
	 * FAMILY_LINUX, FAMILY_FREEBSD and FAMILY_OTHER all fall through to LD_LIBRARY_PATH.
	 */
	public static String getLibPathVariableFor(int familyCode) {
		switch (familyCode) {
		case FAMILY_WINDOWS:
			return "PATH";
		case FAMILY_MACOS:
			return "DYLD_LIBRARY_PATH";
		case FAMILY_AIX:
			return "LIBPATH";
		default:
			return "LD_LIBRARY_PATH";
		}
	}

	/**
	 * @return "javaw.exe" on windows, "java" otherwise
	 */
	public static String getJavaExecutable() {
		if (isWindows()) {
			return "javaw.exe";
		}
		return "java";
	}

	/**
	 * @return "javaws.exe" on windows, "OpenWebStart javaws.app" on Mac, "javaws" otherwise
	 */
	public static String getJavaWebStartExecutable() {
		if (isWindows()) {
			return "javaws.exe";
		} else if (isMac()) {
			return "OpenWebStart javaws.app";
		} else {
			return "javaws";
		}
	}

	/**
	 * @return "java.exe" or "java"
	 */
	public static String getJavaExecutableName() {
		if (isWindows()) {
			return "java.exe";
		}
		return "java";
	}

	public static String getJavadocExecutable() {
		if (isWindows()) {
			return "javadoc.exe";
		} else {
			return "javadoc";
		}
	}
	
	/**
	 * @return Whether the architecture of our VM is one of the known 64 bit architectures.
	 */
	public static boolean isSupportedArch() {
		return isKnownArch(osArch);
	}

	/**
	 * The comparison is exact and case-sensitive, so "x86", "i386" and "arm" are not known while
	 * "aarch64" is; NativeLibraryLoader.preloadMsvcrt depends on this through isSupportedArch.
	 */
	public static boolean isKnownArch(String arch) {
		return arch.equals(ARCH_AMD64)
				|| arch.equals(ARCH_X86_64)
				|| arch.equals(ARCH_SPARC_V9)
				|| arch.equals(ARCH_PPC64)
				|| arch.equals(ARCH_IA64W)
				|| arch.equals(ARCH_AARCH64);
	}

	/**
	 * The first call fills the cache from the family code fixed at class load. Later calls return
	 * that same array instance, so a caller that modifies it changes what every later caller sees.
	 */
	public static String[] getScriptExtensions() {
		if (scriptExtensionsCache == null) {
			scriptExtensionsCache = getScriptExtensionsFor(familyCode);
		}
		return scriptExtensionsCache;
	}
	
	/**
	 * @return Array containing known extensions (not counting the trailing dot) for launch scripts of the given OS family.
	 */
	public static String[] getScriptExtensionsFor(int familyCode) {
		// Windows gets "bat" and "cmd"; every other family, including FAMILY_OTHER, gets the same
		// two-entry array with "sh" second.
		switch (familyCode) {
		case FAMILY_WINDOWS:
			return new String[] { "bat", "cmd" };
		default:
			return new String[] { "", "sh" };
		}
	}

	public static String getCommentPrefix() {
		return getCommentPrefixFor(familyCode);
	}
	
	public static String getCommentPrefixFor(int familyCode) {
		switch (familyCode) {
		case FAMILY_WINDOWS:
			return "rem";
		default:
			return "#";
		}
	}

}
