/*
 * Describes each supported target platform as a constant carrying up to four directory names, and
 * maps the host's OS and architecture checks from SystemEnvironment onto one of them. detect
 * returns a constant or null, and current replaces null with LINUX_X86. fromName and fromBaseName
 * go the other way by scanning values() in declaration order. The remaining methods format values
 * for a chosen platform, and familyCode hands the platform's family to the SystemEnvironment
 * lookups keyed by family.
 */
package com.zendeno.probe;

import java.io.File;

public enum Platform {
	
	/**
	 * Arguments are primary name, alt name, secondary name and, for WINDOWS alone, a tertiary
	 * name; getNameVariant(true) returns the primary name and getNameVariant(false) the alt name.
	 */
	WINDOWS("windows-x64", "windows", "windows-x32", "windows-x64"),
	LINUX_X86("linux-x64", "linux-x86", "linux-x86"),
	LINUX_MUSL_X86("linux_musl-x64", "linux-x86", "linux-x86"),
	LINUX_ARM("linux-aarch64", "linux-armhf", "linux-arm"),
	LINUX_MUSL_ARM("linux_musl-aarch64", "linux-armhf", "linux-arm"),
	LINUX_PPC64LE("linux-ppc64le", "linux-ppc64le", "linux-ppc"),
	MACOS("macos", "macos", "macos"),
	AIX("aix-ppc64", "aix-ppc64", "aix"),
	FREEBSD_X86("freebsd-x64", "freebsd-x64", "freebsd");
	
	public static Platform current() {
		Platform result = detect();
		if (result == null) {
			return LINUX_X86;
		}
		return result;
	}
	
	/**
	 * The branches are tested in this order, so Windows is matched first and a Linux host is
	 * matched as x86 before ppc64le or ARM; on Alpine the x86 and ARM branches pick the musl
	 * constants. An unrecognised OS, or a Linux architecture outside these cases, returns null.
	 */
	public static Platform detect() {
		if (SystemEnvironment.isWindows()) {
			return WINDOWS;
		} else if (SystemEnvironment.isLinux64() || SystemEnvironment.isLinux32()) {
			if (SystemEnvironment.isAlpine()) {
				return LINUX_MUSL_X86;
			} else {
				return LINUX_X86;
			}
		} else if (SystemEnvironment.isLinuxPpc64le()) {
			return LINUX_PPC64LE;
		} else if (SystemEnvironment.isLinuxArm()) {
			if (SystemEnvironment.isAlpine()) {
				return LINUX_MUSL_ARM;
			} else {
				return LINUX_ARM;
			}
		} else if (SystemEnvironment.isMac()) {
			return MACOS;
		} else if (SystemEnvironment.isAix()) {
			return AIX;
		} else if (SystemEnvironment.isFreeBsd()) {
			return FREEBSD_X86;
		}
		return null;
	}
	
	/**
	 * Only primary and alt names are compared, and the first match in declaration order wins:
	 * "linux-x86" is the alt name of both LINUX_X86 and LINUX_MUSL_X86, so it always yields
	 * LINUX_X86. The argument must not be null because equals is called on it.
	 */
	public static Platform fromName(String platformDirName) {
		for (Platform platform : Platform.values()) {
			if (platformDirName.equals(platform.getNameVariant(false)) || platformDirName.equals(platform.getNameVariant(true))) {
				return platform;
			}
		}
		return null;
	}
	
	/**
	 * Because baseName keeps only the text before the first dash, several constants share one base
	 * name, and "linux" resolves to LINUX_X86, the first one declared.
	 */
	public static Platform fromBaseName(String baseName) {
		for (Platform platform : Platform.values()) {
			if (baseName.equals(platform.baseName())) {
				return platform;
			}
		}
		return null;
	}
	
	public static boolean isArm(Platform platform) {
		return platform == Platform.LINUX_ARM || platform == Platform.LINUX_MUSL_ARM;
	}
	
	private final String primaryName;
	private final String altName;
	private final String secondaryName;
	private final String tertiaryName;
	
	private Platform(String primaryName, String altName, String secondaryName) {
		this(primaryName, altName, secondaryName, null);
	}
	
	private Platform(String primaryName, String altName, String secondaryName, String tertiaryName) {
		this.primaryName  = primaryName;
		this.altName = altName;
		this.secondaryName = secondaryName;
		this.tertiaryName = tertiaryName;
	}
	
	/**
	 * Every declared constant has a branch; a constant added without one makes this method, and
	 * toString through it, throw.
	 */
	public String describe() {
		if (this == WINDOWS) {
			return "Windows X86/AMD64";
		} else if (this == LINUX_X86) {
			return "Linux X86/AMD64";
		} else if (this == LINUX_MUSL_X86) {
			return "Alpine Linux AMD64";
		} else if (this == LINUX_PPC64LE) {
			return "Linux PPC 64LE";
		} else if (this == LINUX_ARM) {
			return "Linux ARM 32bit/64bit (hard-float)";
		} else if (this == LINUX_MUSL_ARM) {
			return "Alpine Linux aarch64";
		} else if (this == MACOS) {
			return "macOS";
		} else if (this == AIX) {
			return "AIX";
		} else if (this == FREEBSD_X86) {
			return "FreeBSD AMD64";
		} else {
			throw new RuntimeException();
		}
	}
	
	/**
	 * True for WINDOWS, whose alt name "windows" differs from "windows-x64", and false where both
	 * names are equal, as for LINUX_PPC64LE or MACOS.
	 */
	public boolean hasAltName() {
		return this.altName != null && !this.altName.equals(this.primaryName);
	}

	public int familyCode() {
		if (this.isWindows()) {
			return SystemEnvironment.FAMILY_WINDOWS;
		} else if (this.isLinux()) {
			return SystemEnvironment.FAMILY_LINUX;
		} else if (this.isMacOs()) {
			return SystemEnvironment.FAMILY_MACOS;
		} else if (this.isAix()) {
			return SystemEnvironment.FAMILY_AIX;
		} else if (this.isFreeBsd()) {
			return SystemEnvironment.FAMILY_FREEBSD;
		} else {
			throw new RuntimeException(); // should never happen
		}
	}
	
	public String getNameVariant(boolean old) {
		return old ? this.primaryName : this.altName;
	}
	
	/**
	 * Only WINDOWS has a tertiary name, so isWow64 turns "windows-x32" into "windows-x64" there
	 * and changes nothing for the other constants.
	 */
	public String getSecondaryName(boolean isWow64) {
		if (isWow64 && this.tertiaryName != null) {
			return this.tertiaryName;
		} else {
			return this.secondaryName;
		}
	}
	
	public String archiveExtension() {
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
	 * Cuts the alt name at its first dash, so "linux-armhf" gives "linux" and "aix-ppc64" gives
	 * "aix"; a name without a dash, like "macos", is returned whole.
	 */
	public String baseName() {
		String name = this.getNameVariant(false);
		int index = name.indexOf('-');
		if (index > -1) {
			return name.substring(0, index);
		} else {
			return name;
		}
	}
	
	@Override
	public String toString() {
		return this.describe();
	}
	
	public String envVarRef(String name) {
		if (this == WINDOWS) {
			return "%" + name + "%";
		}
		return "$" + name;
	}
	
	public String fileSeparator() {
		if (this == WINDOWS) {
			return "\\";
		}
		return "/";
	}

	public String pathSeparator() {
		if (this == WINDOWS) {
			return ";";
		}
		return ":";
	}
	
	public String applicationsDir() {
		if (this == MACOS) {
			return "/Applications";
		}
		return "";
	}
	
	public String appBundlePath() {
		if (this == MACOS) {
			return "ZendeNo.app/Contents/Resources/app";
		}
		return "";
	}
	
	public String defaultInstallDir() {
		if (this == WINDOWS) {
			return "C:\\Program Files\\jprofiler14";
		}
		if (this == MACOS) {
			return "/Applications";
		}
		return "/opt/zendeno14";
	}
	
	public boolean isWindows() {
		return this == WINDOWS;
	}
	
	public boolean isLinux() {
		return this == LINUX_X86 || this == LINUX_MUSL_X86 || this == LINUX_PPC64LE || this == LINUX_ARM || this == LINUX_MUSL_ARM;
	}
	
	public boolean isMacOs() {
		return this == MACOS;
	}
	
	public boolean isAix() {
		return this == AIX;
	}
	
	public boolean isFreeBsd() {
		return this == FREEBSD_X86;
	}
	
	public String libPathVariable() {
		return SystemEnvironment.getLibPathVariableFor(this.familyCode());
	}
	
	/**
	 * @return Comment marker for a script on this platform.
	 */
	public String commentMarker() {
		return SystemEnvironment.getCommentPrefixFor(this.familyCode());
	}
	
	public String[] scriptExtensions() {
		return SystemEnvironment.getScriptExtensionsFor(this.familyCode());
	}
	
	/**
	 * Replaces the host JVM's separator character with this platform's, so on a Linux host "a/b"
	 * becomes "a\b" for WINDOWS; any other separator character in the input is left untouched.
	 */
	public String toPlatformPath(String s) {
		return s.replace(File.separatorChar, this.fileSeparator().charAt(0));
	}
	
	/**
	 * Unlike SystemEnvironment.toLibraryFileName, macOS always gets the .jnilib form here, so
	 * "foo" gives "libfoo.jnilib".
	 */
	public String toLibraryFileName(String libName) {
		if (this == WINDOWS) {
			return libName + ".dll";
		}
		if (this == MACOS) {
			return "lib" + libName + ".jnilib";
		}
		return "lib" + libName + ".so";
	}
	
	/**
	 * Swaps between the glibc and musl forms of the x86 and ARM Linux constants, in the direction
	 * given by alpine. Every other constant, and a constant already in the requested form, is
	 * returned unchanged.
	 */
	public Platform muslVariant(boolean alpine) {
		if (alpine) {
			if (this == LINUX_X86) {
				return Platform.LINUX_MUSL_X86;
			}
			if (this == LINUX_ARM) {
				return Platform.LINUX_MUSL_ARM;
			}
		} else {
			if (this == LINUX_MUSL_X86) {
				return Platform.LINUX_X86;
			}
			if (this == LINUX_MUSL_ARM) {
				return Platform.LINUX_ARM;
			}
		}
		return this;
	}

}
