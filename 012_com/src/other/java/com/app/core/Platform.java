/*
 * Enum-like set of seven Platform singletons; the private constructor prevents others, and the
 * instance methods tell them apart by reference. detect picks one from PlatformInfo checks. The
 * per-platform methods return display names, numeric codes, native architecture names, separators,
 * and default install and config paths. Folder and library lookups go back to PlatformInfo, keyed
 * by getCode.
 */
package com.app.core;

public class Platform {

	public static Platform WINDOWS = new Platform();
	public static Platform LINUX = new Platform();
	public static Platform SOLARIS_SPARC = new Platform();
	public static Platform SOLARIS_X86 = new Platform();
    public static Platform MAC_OS = new Platform();
    public static Platform HP_UX = new Platform();
    public static Platform AIX = new Platform();

	public static Platform[] ALL = new Platform[] { WINDOWS, LINUX, SOLARIS_SPARC, SOLARIS_X86, MAC_OS, HP_UX, AIX };

	private Platform() {
	}

	/**
	 * Checks run in order and the first match wins; Sparc hardware maps to SOLARIS_SPARC through
	 * either check, and a system matching none falls back to LINUX.
	 */
	public static Platform detect() {
		if (PlatformInfo.isWindows())
			return WINDOWS;
		if (PlatformInfo.isLinux())
			return LINUX;
		if (PlatformInfo.isSolarisSparc() || PlatformInfo.isSparc())
			return SOLARIS_SPARC;
		if (PlatformInfo.isSolarisX86())
			return SOLARIS_X86;
		if (PlatformInfo.isAquaLookAndFeel())
			return MAC_OS;
		if (PlatformInfo.isHpUx())
			return HP_UX;
		if (PlatformInfo.isAix())
			return AIX;
		return LINUX;
	}

	public String describe() {
		if (this == WINDOWS)
			return "Windows X86/AMD64";
		if (this == LINUX)
			return "Linux X86/AMD64";
		if (this == SOLARIS_SPARC)
			return "Solaris Sparc 32bit/64bit";
		if (this == SOLARIS_X86)
			return "Solaris X86/AMD64";
        if (this == MAC_OS)
      		return "Mac OS X";
        if (this == HP_UX)
      		return "HP-UX PA_RISC";
        if (this == AIX)
      		return "AIX";

		throw new RuntimeException();
	}

	/**
	 * Both Solaris variants share code 3, so the PlatformInfo folder and library lookups treat
	 * them alike.
	 */
	public int getCode() {
		if (this == WINDOWS)
			return 1;
		if (this == LINUX)
			return 2;
		if (this == SOLARIS_SPARC || this == SOLARIS_X86)
			return 3;
		if (this == MAC_OS)
            return 4;
        if (this == HP_UX)
            return 5;
        if (this == AIX)
            return 6;
		throw new RuntimeException();
	}

	/**
	 * The flag picks the 64-bit name, except on MAC_OS, which has a single name either way.
	 */
	public String getArchName(boolean x64) {
		if (this == WINDOWS)
			return x64 ? "windows-x64" : "windows";
		if (this == LINUX)
			return x64 ? "linux-x64" : "linux-x86";
		if (this == SOLARIS_SPARC)
			return x64 ? "solaris-sparcv9" : "solaris-sparc";
		if (this == SOLARIS_X86)
			return x64 ? "solaris-x64" : "solaris-x86";
        if (this == MAC_OS)
            return "macos";
		if (this == HP_UX)
			return x64 ? "hpux-parisc64" : "hpux-parisc";
		if (this == AIX)
			return x64 ? "aix-ppc64" : "aix-ppc";
		throw new RuntimeException();
	}

	/**
	 * Takes the text before the first hyphen of the 32-bit name, e.g. linux-x86 gives linux and
	 * solaris-sparc gives solaris, while windows and macos stay whole.
	 */
	public String getBaseName() {
		final String s = getArchName(false);
		final int i = s.indexOf('-');
		if (i > -1)
			return s.substring(0, i);
		else
			return s;
	}
	
	public String toString() {
		return describe();
	}

	public String getFileSeparator() {
		if (this == WINDOWS) {
			return "\\";
		}
		return "/";
	}

	public String getPathSeparator() {
		if (this == WINDOWS) {
			return ";";
		}
		return ":";
	}

	public String getInstallDir() {
		if (this == WINDOWS) {
			return "C:\\Program Files\\jprofiler";
		}
        if (this == MAC_OS) {
            return "/Applications/ZendeNo";
        }
		return "/opt/zendeno";
	}

	public boolean isWindows() {
		return this == WINDOWS;
	}

	public boolean isLinux() {
		return this == LINUX;
	}

	public boolean isSolaris() {
		return this == SOLARIS_SPARC || this == SOLARIS_X86;
	}

    public boolean isMac() {
        return this == MAC_OS;
    }

    public boolean isHpUx() {
    	return this == HP_UX;
    }
    
    public boolean isAix() {
    	return this == AIX;
    }

	public String getLibraryFolder() {
		return PlatformInfo.getLibraryFolder(getCode());
	}

	public String getAgentFolder() {
		return PlatformInfo.getAgentFolder(getCode());
	}

	public String[] getLibraryNames() {
		return PlatformInfo.getLibraryNames(getCode());
	}

	/**
	 * The %USER% and $HOME placeholders are returned literally, not expanded.
	 */
	public String getConfigPath() {
		if (this == WINDOWS) {
			return "C:\\Documents And Settings\\%USER%\\.zendeno5\\config.xml";
		}
		return "$HOME/.zendeno5/config.xml";
	}
	
}
