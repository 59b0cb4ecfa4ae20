/*
 * Works out where the agent's classes were loaded from and which OS and CPU the JVM runs on, and
 * joins the two into paths of native libraries. The static initializer reads the URL of this
 * class's own .class resource once, decodes its %-escapes and sets the base directory and the JAR
 * flag; setBaseDir can replace that directory afterwards. Platform checks compare the os.name and
 * os.arch values read at class load, getPlatformDescriptor picks the first matching folder name,
 * and getLibraryPath puts the base directory, that folder and a per-OS file name together. The
 * temp directory is resolved lazily, once, under the class lock.
 */
package com.zendeno.agent;

import com.zendeno.agent.a.ProcessInfo;

import java.io.File;
import java.net.URL;

public class AgentEnvironment {
	public static final String LIBRARY_NAME_JVMTI = "jprofilerti";

	private static final String PLATFORM_DESCRIPTOR_WINDOWS = "windows";
	private static final String PLATFORM_DESCRIPTOR_WINDOWS_X64 = "windows-x64";
	private static final String PLATFORM_DESCRIPTOR_LINUX_X86 = "linux-x86";
	private static final String PLATFORM_DESCRIPTOR_LINUX_X64 = "linux-x64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_MUSL_X64 = "linux_musl-x64";
	private static final String PLATFORM_DESCRIPTOR_MACOS = "macos";
	private static final String PLATFORM_DESCRIPTOR_AIX_PPC64 = "aix-ppc64";
	private static final String PLATFORM_DESCRIPTOR_FREEBSD_X64 = "freebsd-x64";
	private static final String PLATFORM_DESCRIPTOR_LINUX_PPC64LE = "linux-ppc64le";
	private static final String PLATFORM_DESCRIPTOR_LINUX_ARMHF = "linux-armhf";
	private static final String PLATFORM_DESCRIPTOR_LINUX_AARCH64 = "linux-aarch64";
    private static final String PLATFORM_DESCRIPTOR_LINUX_MUSL_AARCH64 = "linux_musl-aarch64";

	private static final String URL_FILE_PREFIX = "file:";
	private static final String URL_JAR_PREFIX = "jar:file:";
	/**
	 * The empty default makes every platform check false instead of failing when the property is
	 * absent, so getPlatformDescriptor then returns "unknown".
	 */
	private static final String OS_NAME = System.getProperty("os.name", "");
	private static final String OS_ARCH = System.getProperty("os.arch", "");

	public static final String ALPINE_RELEASE_FILE_NAME = "alpine-release";
	public static final String ALPINE_RELEASE_PATH = "/etc/" + ALPINE_RELEASE_FILE_NAME;

	private static File tempDir;
	/**
	 * Once set, getTempDir returns the cached tempDir, even a null one, so setNativeTempDir only
	 * has an effect before the first getTempDir call.
	 */
	private static boolean tempDirInitialized;
	private static String nativeTempDir;

	/**
	 * Stays null when the class resource URL cannot be found or is neither a file: nor a jar:file:
	 * URL.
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

	public static String getLibraryFileName(String baseName) {
		if (isWindows()) {
			return baseName + ".dll";
		}
		else if (isMacOS()) {
			return "lib" + baseName + ".jnilib";
		}
		else {
			return "lib" + baseName + ".so";
		}
	}

	/**
	 * Keeps the part before the first hyphen, e.g. "linux-aarch64" gives "linux" and "macos" stays
	 * "macos"; musl is not checked, so Alpine hosts also give "linux".
	 */
	public static String getOSDescriptor() {
		String platformDescriptor = getPlatformDescriptor(false);
		int index = platformDescriptor.indexOf('-');
		if (index > -1) {
			return platformDescriptor.substring(0, index);
		}
		else {
			return platformDescriptor;
		}
	}

	/**
	 * Get the platform descriptor that is used as folder name for platform-specific
	 * native code, e.g. "windows-x64" or "linux-aarch64". The argument can be set to {@code true}
	 * in order to differentiate between platforms that are able to execute musl. Note that
	 * a musl specific descriptor is only returned if executed on a musl-supported
	 * instance (see {@link #isAlpine()}).
	 * 
	 * @param checkMusl {@code true} to consider musl, {@code false} to disable musl
	 * @return the platform descriptor
	 */
	public static String getPlatformDescriptor(boolean checkMusl) {
		// Order matters: the x86 checks come first, and isX86 rejects any arch containing "64", so
		// "amd64" falls through to the x64 branch. FreeBSD on x86 shares the x64 folder. Because
		// of the short-circuit &&, isAlpine's file check runs only when checkMusl is true and the
		// arch matched.
		if (isWindowsX86()) {
			return PLATFORM_DESCRIPTOR_WINDOWS;
		} else if (isWindowsX64()) {
			return PLATFORM_DESCRIPTOR_WINDOWS_X64;
		} else if (isLinuxX86()) {
			return PLATFORM_DESCRIPTOR_LINUX_X86;
		} else if (isLinuxX64()) {
			if (checkMusl && isAlpine()) {
        return PLATFORM_DESCRIPTOR_LINUX_MUSL_X64;
      } else {
        return PLATFORM_DESCRIPTOR_LINUX_X64;
      }
		} else if (isLinuxPpc64Le()) {
			return PLATFORM_DESCRIPTOR_LINUX_PPC64LE;
		} else if (isLinuxAarch64()) {
      if (checkMusl && isAlpine()) {
        return PLATFORM_DESCRIPTOR_LINUX_MUSL_AARCH64;
      } else {
        return PLATFORM_DESCRIPTOR_LINUX_AARCH64;
      }
		} else if (isLinuxArm32()) {
			return PLATFORM_DESCRIPTOR_LINUX_ARMHF;
		} else if (isFreeBSDx86() || isFreeBSDx64()) {
			return PLATFORM_DESCRIPTOR_FREEBSD_X64;
		} else if (isMacOS()) {
			return PLATFORM_DESCRIPTOR_MACOS;
		} else if (isAixPpc64()) {
			return PLATFORM_DESCRIPTOR_AIX_PPC64;
		} else {
			return "unknown";
		}
	}

	public static String getLibraryPathVariableName() {
		if (isWindows()) {
			return "PATH";
		}
		else if (isMacOS()) {
			return "DYLD_LIBRARY_PATH";
		}
		else if (isAix()) {
			return "LIBPATH";
		}
		else {
			return "LD_LIBRARY_PATH";
		}
	}

	public static boolean isAix() {
		return OS_NAME.equals("AIX");
	}

	private static boolean isAixPpc64() {
		return isAix() && isPpc64();
	}

	public static boolean isFreeBSD() {
		return OS_NAME.equals("FreeBSD");
	}

	public static boolean isFreeBSDx86() {
		return isFreeBSD() && isX86();
	}

	public static boolean isFreeBSDx64() {
		return isFreeBSD() && isX64();
	}

	public static boolean isLinux() {
		// Lower-cased before the prefix test, so "Linux" matches; isAix and isFreeBSD compare
		// case-sensitively instead.
		return OS_NAME.toLowerCase().startsWith("linux");
	}

	public static boolean isLinuxX86() {
		return isLinux() && isX86();
	}

	public static boolean isLinuxArm32() {
		return isLinux() && isArm();
	}

	public static boolean isArm() {
		return OS_ARCH.startsWith("arm"); // armv7l or similar
	}

	public static boolean isLinuxAarch64() {
		return isLinux() && isAarch64();
	}

	public static boolean isAarch64() {
		return OS_ARCH.equals("aarch64");
	}

	public static boolean isLinuxPpc64Le() {
		return isLinux() && isPpc64Le();
	}

	public static boolean isLinuxX64() {
		return isLinux() && isX64();
	}

	public static boolean isWindows() {
		return OS_NAME.toLowerCase().startsWith("win");
	}

	public static boolean isWindowsX64() {
		return isWindows() && isX64();
	}

	public static boolean isWindowsX86() {
		return isWindows() && isX86();
	}

	public static boolean isMacOS() {
		return OS_NAME.toLowerCase().startsWith("mac");
	}

	public static boolean isX86() {
		// "i386", "i686" and "x86" give true; "x86_64" gives false because it contains "64" and is
		// caught by isX64 instead.
		return OS_ARCH.contains("86") && !OS_ARCH.contains("64");
	}

	public static boolean isX64() {
		return OS_ARCH.equals("amd64") || OS_ARCH.equals("x86_64");
	}

	public static boolean isPpc64() {
		return OS_ARCH.equals("ppc64");
	}

	public static boolean isPpc64Le() {
		return OS_ARCH.equals("ppc64le");
	}

	/**
	 * Checks for the Alpine Linux release file.
	 *
	 * @return true in case of execution on Alpine Linux
	 */
    public static boolean isAlpine() {
        // Hits the file system on every call; nothing is cached, and a directory at that path does
        // not count.
        return new File(ALPINE_RELEASE_PATH).isFile();
    }

	private static void initLoadingInformation() {
		// E.g. "com/zendeno/agent/AgentEnvironment.class"; only the simple name after the last '/'
		// is passed on, which Class.getResource resolves relative to this class's package, giving
		// the same resource.
		String classResourceName = AgentEnvironment.class.getName().replace('.', '/') + ".class";
		int packageEnd = classResourceName.lastIndexOf('/');
		URL url = getResourceUrl(classResourceName.substring(packageEnd + 1));
		if (url == null) {
			return;
		}

		String fullUrl = url.toString();
		// Cuts off the resource name and the one separator char before it, e.g.
		// "jar:file:/opt/a/agent.jar!/com/.../AgentEnvironment.class" becomes
		// "jar:file:/opt/a/agent.jar", and "file:/opt/a/classes/com/..." becomes
		// "file:/opt/a/classes".
		String pathLocal = fullUrl.substring(0, fullUrl.lastIndexOf(classResourceName) - 1);
		String pathEscaped = getWorkaroundPath(pathLocal);
		String path;
		if (pathEscaped.startsWith(URL_JAR_PREFIX)) {
			loadedFromJAR = true;
			// For a JAR, the base directory is the folder holding the JAR, so
			// "jar:file:/opt/a/agent.jar" yields "/opt/a"; a backslash is tried when no '/' is
			// present.
			int slashIndex = pathEscaped.lastIndexOf('/');
			if (slashIndex == -1) {
				slashIndex = pathEscaped.lastIndexOf('\\');
			}
			if (slashIndex == -1) {
				return;
			}

			path = pathEscaped.substring(URL_JAR_PREFIX.length(), slashIndex);
		}
		else if (pathEscaped.startsWith(URL_FILE_PREFIX)) {
			loadedFromJAR = false;
			path = pathEscaped.substring(URL_FILE_PREFIX.length());
		}
		else {
			return;
		}

		baseDir = new File(path);
	}

	private static URL getResourceUrl(String resourceName) {
		try {
			// Any exception from the lookup is turned into null, so initialization just leaves
			// baseDir unset.
			return AgentEnvironment.class.getResource(resourceName);
		}
		catch (Exception e) {
			return null;
		}
	}

	// decodes %-escaped UTF-8 sequences in the URL path
	private static String getWorkaroundPath(String pathLocal) {
		StringBuilder sb = new StringBuilder();
		char c;
		int i = 0;
		while (i < pathLocal.length()) {
			c = pathLocal.charAt(i);
			// Worked example: "%C3%A9" reads lead byte 0xC3 (high nibble 0xC, two bytes) and 0xA9,
			// giving ((0x03) << 6) | 0x29 = 0xE9, 'é'. Lead bytes 0xE0 to 0xEF read two more
			// escapes. A continuation byte in lead position or a four-byte lead hits the default
			// case and throws IllegalArgumentException, as does a non-hex escape. Chars other than
			// '%' are copied unchanged.
			if (c == '%') {
				try {
					c = unescape(pathLocal, i);
					i += 3;
					if ((c & 0x80) != 0) {
						switch (c >> 4) {
							case 0xc:
							case 0xd: {
								char c2 = unescape(pathLocal, i);
								i += 3;
								c = (char)(((c & 0x1f) << 6) | (c2 & 0x3f));
								break;
							}
							case 0xe: {
								char c2 = unescape(pathLocal, i);
								i += 3;
								char c3 = unescape(pathLocal, i);
								i += 3;
								c = (char)(((c & 0x0f) << 12) | ((c2 & 0x3f) << 6) | (c3 & 0x3f));
								break;
							}
							default:
								throw new IllegalArgumentException();
						}
					}
				}
				catch (NumberFormatException e) {
					throw new IllegalArgumentException();
				}
			}
			else {
				i++;
			}
			sb.append(c);
		}
		return sb.toString();
	}

	private static char unescape(String s, int i) {
		// Parses the two hex digits after the '%' at index i, e.g. "%2F" at i gives 0x2F.
		return (char)Integer.parseInt(s.substring(i + 1, i + 3), 16);
	}

	public static void setBaseDir(File baseDir) {
		AgentEnvironment.baseDir = baseDir;
	}

	public static int getPid() {
		return ProcessInfo.getPid();
	}

	public static String getLibraryPath(String libPrefix, boolean checkMusl) {
		// E.g. base "/opt/a" on Linux x64 gives "/opt/a/linux-x64/libNAME.so" with the platform's
		// separator.
		return getAgentBaseDir() + File.separator + getRelativeLibraryPath(libPrefix, checkMusl);
	}

	public static String getRelativeLibraryPath(String libPrefix, boolean checkMusl) {
		return getPlatformDescriptor(checkMusl) + File.separator + getLibraryFileName(libPrefix);
	}

	public static String getRelativeLibraryPath() {
		return getRelativeLibraryPath(AgentEnvironment.LIBRARY_NAME_JVMTI, true);
	}

	private static File findTempDir() {
		// Tries, in order, the zendeno.tmpdir system property, the ZENDENO_TMPDIR environment
		// variable and java.io.tmpdir; each must name an existing directory or the next is tried,
		// and null results if none does.
		String tmp = System.getProperty("zendeno.tmpdir");
		if (tmp != null && new File(tmp).isDirectory()) {
			return new File(tmp);
		}

		tmp = System.getenv("ZENDENO_TMPDIR");
		if (tmp != null && new File(tmp).isDirectory()) {
			return new File(tmp);
		}

		tmp = System.getProperty("java.io.tmpdir");
		if (tmp != null && new File(tmp).isDirectory()) {
			return new File(tmp);
		}

		return null;
	}

	/**
	 * Synchronized so concurrent first callers share one initialization. A native temp dir is used
	 * as given, without checks or canonicalization. If canonicalization fails the uncanonical
	 * directory is kept, and any other failure is printed while the flag is still set, so that
	 * outcome is cached.
	 */
	public synchronized static File getTempDir() {
		if (!tempDirInitialized) {
			if (nativeTempDir != null) {
				tempDir = new File(nativeTempDir);
			} else {
				try {
					File tmp = findTempDir();
					try {
						if (tmp != null) {
							tempDir = tmp.getCanonicalFile();
						} else {
							tempDir = null;
						}
					} catch (Throwable e) {
						tempDir = tmp;
					}
				} catch (Throwable e) {
					e.printStackTrace();
				}
			}
			tempDirInitialized = true;
		}
		return tempDir;
	}

	public static void setNativeTempDir(String nativeTempDir) {
		AgentEnvironment.nativeTempDir = nativeTempDir;
	}
}
