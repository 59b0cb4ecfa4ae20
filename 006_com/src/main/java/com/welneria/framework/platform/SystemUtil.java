/*
 * Answers questions about the JVM's host from os.name, os.arch and os.version, which are read once
 * at class load. The *For(int) methods answer the same questions for any platform code. The static
 * initializer turns the host properties into one platform code, and getLibraryPathVariable,
 * getScriptExtensions and getCommentPrefix pass that code to the same *For methods that Platform
 * uses. The environment and the script extensions are computed on first use and cached in static
 * fields. initialize() runs an optional hook and then marks it done so later calls skip it, and
 * the native library directory is only stored here for callers to read.
 */
package com.welneria.framework.platform;

import com.install4j.api.Util;
import com.install4j.api.windows.WinEnvVars;
import com.install4j.runtime.installer.platform.win32.FolderInfo;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import javax.swing.Icon;

public class SystemUtil {

    /**
     * Codes set by the static initializer and by Platform.getPathKind. The *For methods switch on
     * them and send any code without its own case to their default branch.
     */
    public static final int UNKNOWN_PLATFORM_CODE = 0;
    public static final int WINDOWS_CODE = 1;
    public static final int LINUX_CODE = 2;
    public static final int SOLARIS_CODE = 3;
    public static final int MACOS_CODE = 4;
    public static final int HPUX_CODE = 5;
    public static final int AIX_CODE = 6;
    public static final int FREEBSD_CODE = 7;

    /**
     * The os.arch values that is64BitArch counts as 64-bit.
     */
    private static final String ARCH_AMD64 = "amd64";
    private static final String ARCH_SPARCV9 = "sparcv9";
    private static final String ARCH_PPC64 = "ppc64";
    private static final String ARCH_IA64W = "IA64W";
    private static final String ARCH_PARISC20W = "PA_RISC2.0W";

    /**
     * Names returned by getPlatformName. Apart from UNKNOWN_PLATFORM, each equals an arch name or
     * a lib name of a Platform constant, so Platform.fromName resolves it.
     */
    public static final String UNKNOWN_PLATFORM = "unknown";
    public static final String WINDOWS_X86 = "windows";
    public static final String LINUX_X86 = "linux-x86";
    public static final String SOLARIS_SPARC = "solaris-sparc";
    public static final String MACOS = "macos";

    public static final String WINDOWS_X64 = "windows-x64";
    public static final String LINUX_X64 = "linux-x64";
    public static final String SOLARIS_SPARCV9 = "solaris-sparcv9";
    public static final String SOLARIS_X86 = "solaris-x86";
    public static final String SOLARIS_X64 = "solaris-x64";

    public static final String HPUX_PARISC = "hpux-parisc";
    public static final String HPUX_PARISC64 = "hpux-parisc64";
    public static final String HPUX_IA64N = "hpux-ia64n";
    public static final String HPUX_IA64W = "hpux-ia64w";
    public static final String AIX_PPC = "aix-ppc";
    public static final String AIX_PPC64 = "aix-ppc64";
    public static final String FREEBSD_X86 = "freebsd-x86";
    public static final String FREEBSD_X64 = "freebsd-x64";
    public static final String LINUX_PPC = "linux-ppc";
    public static final String LINUX_PPC64 = "linux-ppc64";
    public static final String LINUX_ARM = "linux-arm";
    /**
     * When Boolean.getBoolean finds this system property set to "true", the Windows code skips
     * native helpers: search roots are not filtered by drive type, and the environment comes from
     * running "cmd.exe /c set".
     */
    public static final String NO_NATIVE_LIBS_PROPERTY = "ejt.noNativeLibs";

    /**
     * Read once when the class loads. Every predicate below compares against these copies, so
     * changing the system properties later has no effect.
     */
    public static final String OS_NAME = System.getProperty("os.name");
    public static final String OS_ARCH = System.getProperty("os.arch");
    public static final String OS_VERSION = System.getProperty("os.version");
    public static final String PATH_SEPARATOR = System.getProperty("path.separator");
    private static final String LIBRARY_PATH_PROPERTY = "java.library.path";

    /**
     * Set once by the static initializer. The getters without an argument for the library path
     * variable, script extensions and comment prefix pass it to the *For methods.
     */
    private static int platformCode;
    private static File nativeLibDir;
    private static Properties environment;
    private static String[] scriptExtensions;
    private static Task initHook;
    /**
     * Set only after initHook.execute() returns, so a hook that throws runs again on the next
     * initialize() call.
     */
    private static boolean initialized;

    static {
        // The first matching test wins. An OS that matches none keeps UNKNOWN_PLATFORM_CODE, which
        // the *For methods handle in their default case, for example LD_LIBRARY_PATH and "#".
        if (isWindows()) {
            platformCode = WINDOWS_CODE;
        } else if (isLinux()) {
            platformCode = LINUX_CODE;
        } else if (isSolaris()) {
            platformCode = SOLARIS_CODE;
        } else if (isMacOs()) {
            platformCode = MACOS_CODE;
        } else if (isHpUx()) {
            platformCode = HPUX_CODE;
        } else if (isAix()) {
            platformCode = AIX_CODE;
        } else if (isFreeBsd()) {
            platformCode = FREEBSD_CODE;
        } else {
            platformCode = UNKNOWN_PLATFORM_CODE;
        }
        initialized = false;
    }

    private SystemUtil() {
    }

    /**
     * The hook has to be set before a successful initialize() call; once initialized is true, a
     * hook set later never runs.
     */
    public static void setInitHook(Task initHook) {
        SystemUtil.initHook = initHook;
    }

    /**
     * Only stored here; getNativeLibDir returns it unchanged.
     */
    public static void setNativeLibDir(File nativeLibDir) {
        SystemUtil.nativeLibDir = nativeLibDir;
    }

    public static File getNativeLibDir() {
        return nativeLibDir;
    }

    public static void initialize() {
        if (initHook != null && !initialized) {
            initHook.execute();
            initialized = true;
        }
    }

    /**
     * Prepends the directory so it is searched first: "/x" in front of "/a:/b" becomes "/x:/a:/b".
     * An unset or blank property is replaced outright. It returns true without changes when the
     * current value already contains the path as a substring, and false for null input.
     */
    public static boolean addToLibraryPath(File libraryPath) {
        if (libraryPath == null) return false;

        final String LIBRARY_PATH_PROPERTY = "java.library.path";
        final String libraryPathValue = System.getProperty(LIBRARY_PATH_PROPERTY);
        String newValue = libraryPath.getPath();
        if (libraryPathValue != null && libraryPathValue.trim().length() != 0) {
            if (libraryPathValue.contains(newValue)) return true;
            newValue = newValue + File.pathSeparator + libraryPathValue;
        }
        // The property is set before the reflective step, so it stays changed even when that step
        // fails and false is returned.
        System.setProperty(LIBRARY_PATH_PROPERTY, newValue);
        try {
            // clearing the cached paths makes the class loader re-read java.library.path
            Field fieldSysPath = ClassLoader.class.getDeclaredField("sys_paths");
            // sys_paths is a private static field of ClassLoader, which is why setAccessible is
            // called and null is passed as the target. If the field is missing or access is
            // refused, the catch returns false.
            fieldSysPath.setAccessible(true);
            fieldSysPath.set(null, null);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Adds the subject and body as query parameters and starts with '&' instead of '?' when a
     * subject came first. For example, to "x" with body "hi there" and no subject gives
     * "mailto:x?body=hi%20there". Only spaces are encoded. A malformed URL is printed and
     * otherwise ignored.
     */
    public static void openMailto(String to, String subject, String body) {
        String url = "mailto:" + to;
        if (subject != null) {
            url += "?subject=" + subject;
        }
        if (body != null) {
            url += (subject == null ? "?" : "&") + "body=" + body;
        }
        try {
            Util.showUrl(new URL(encodeSpaces(url)));
        } catch (MalformedURLException e) {
            e.printStackTrace();
        }
    }

    /**
     * An exact, case-sensitive match, unlike the lowercased prefix checks for Linux, Windows and
     * macOS.
     */
    public static boolean isSolaris() {
        return OS_NAME.equals("SunOS");
    }

    public static boolean isSolarisSparc() {
        return isSolaris() && OS_ARCH.equals("sparc");
    }

    public static boolean isSolarisX86() {
        return isSolaris() && OS_ARCH.contains("86");
    }

    public static boolean isSolarisX64() {
        return isSolaris() && OS_ARCH.equals(ARCH_AMD64);
    }

    public static boolean isSolarisSparcV9() {
        return isSolaris() && OS_ARCH.equals(ARCH_SPARCV9);
    }

    public static boolean isLinux() {
        return OS_NAME.toLowerCase().startsWith("linux");
    }

    /**
     * Matches any arch containing "86", such as "x86", "i386" or "x86_64". "amd64" does not
     * contain "86" and is covered by isLinuxX64.
     */
    public static boolean isLinuxX86() {
        return isLinux() && OS_ARCH.contains("86");
    }

    public static boolean isLinuxX64() {
        return isLinux() && OS_ARCH.equals(ARCH_AMD64);
    }

    public static boolean isAix() {
        return OS_NAME.toLowerCase().equals("aix");
    }

    public static boolean isFreeBsd() {
        return OS_NAME.toLowerCase().equals("freebsd");
    }

    public static boolean isFreeBsdX86() {
        return isFreeBsd() && OS_ARCH.contains("86");
    }

    public static boolean isFreeBsdX64() {
        return isFreeBsd() && OS_ARCH.equals(ARCH_AMD64);
    }

    public static boolean isAixPpc64() {
        return isAix() && OS_ARCH.equals(ARCH_PPC64);
    }

    public static boolean isWindows() {
        // Lowercases os.name first, so any name beginning with "Windows" matches, whatever its
        // case.
        return OS_NAME.toLowerCase().startsWith("win");
    }

    public static boolean isWindowsX86() {
        return isWindows() && OS_ARCH.contains("86");
    }

    public static boolean isWindowsX64() {
        return isWindows() && OS_ARCH.equals(ARCH_AMD64);
    }

    public static boolean isMacOs() {
        return OS_NAME.toLowerCase().startsWith("mac");
    }

    public static boolean isMacOs105() {
        return isMacOs() && OS_VERSION.startsWith("10.5");
    }

    public static boolean isLinuxArm() {
        return isLinux() && isArmArch();
    }

    public static boolean isLinuxPpc() {
        return isLinux() && isPpcArch();
    }
    
    public static boolean isLinuxPpc64() {
        return isLinux() && isPpc64Arch();
    }
    
    private static boolean isPpcArch() {
        return OS_ARCH.equals("ppc");
    }

    private static boolean isPpc64Arch() {
        return OS_ARCH.equals(ARCH_PPC64);
    }
    
    /**
     * A prefix test, so any os.arch that starts with "arm" counts.
     */
    private static boolean isArmArch() {
        return OS_ARCH.startsWith("arm");
    }

    /**
     * Case-sensitive prefixes on os.name. toShellCommandArgs and getShortPath branch on this test.
     */
    public static boolean isWindows9x() {
        return OS_NAME.startsWith("Windows 98") ||
                OS_NAME.startsWith("Windows 95") ||
                OS_NAME.startsWith("Windows Me");
    }

    public static boolean isWindows2000OrXp() {
        return OS_NAME.startsWith("Windows 2000") ||
                OS_NAME.startsWith("Windows XP");
    }

    public static boolean isWindowsXp() {
        return OS_NAME.startsWith("Windows XP");
    }

    /**
     * && binds tighter than ||, so this is true for a name starting with "windows vista", or for a
     * "windows nt" name whose os.version starts with "6".
     */
    public static boolean isWindowsVista() {
        return OS_NAME.toLowerCase().startsWith("windows vista") ||
                OS_NAME.toLowerCase().startsWith("windows nt") && OS_VERSION.startsWith("6");
    }

    public static boolean isHpUx() {
        return OS_NAME.equals("HP-UX");
    }

    /**
     * Covers both PA-RISC 2.0 arch strings. Platform.detect and getPlatformName test it before the
     * general isHpUx, so other HP-UX hosts fall to the IA64 branch.
     */
    public static boolean isHpUxParisc() {
        return isHpUxParisc20() || isHpUxParisc20W();
    }

    public static boolean isHpUxParisc20() {
        return isHpUx() && OS_ARCH.equals("PA_RISC2.0");
    }

    public static boolean isHpUxParisc20W() {
        return isHpUx() && OS_ARCH.equals(ARCH_PARISC20W);
    }

    /**
     * Candidates depend on the OS: every Windows drive root, two macOS JVM folders, or /usr, /opt
     * and /home elsewhere. addIfAccessible filters them, so the array can be empty.
     */
    public static File[] listSearchRoots() {
        List result = new ArrayList();
        if (SystemUtil.isWindows()) {
            File[] roots = File.listRoots();
            for (int i = 0; i < roots.length; i++) {
                File root = roots[i];
                addIfAccessible(result, root);
            }
        } else if (SystemUtil.isMacOs()) {
            addIfAccessible(result, new File("/System/Library/Java/JavaVirtualMachines"));
            addIfAccessible(result, new File("/Library/Java/JavaVirtualMachines"));
        } else {
            addIfAccessible(result, new File("/usr"));
            addIfAccessible(result, new File("/opt"));
            addIfAccessible(result, new File("/home"));
        }
        // The list is raw, so a typed array is passed to toArray to get File[] back.
        return (File[]) result.toArray(new File[result.size()]);
    }

    @SuppressWarnings("unchecked")
    private static void addIfAccessible(List result, File root) {
        if (isWindows()) {
            if (Boolean.getBoolean(NO_NATIVE_LIBS_PROPERTY)) {
                result.add(root);
            } else {
                int type = FolderInfo.getDriveType(root.getPath());
                // only fixed drives (drive type 3)
                if (type == 3) {
                    result.add(root);
                }
            }
        } else {
            if (root.exists()) result.add(root);
        }
    }

    /**
     * Tests run in order and the first match decides, so Linux x86 and x64 are tested before PPC,
     * and Solaris SPARC before other Solaris. Linux ARM and macOS ignore the flag. On Solaris with
     * os.arch "x86", true gives "solaris-x64" and false gives "solaris-x86".
     */
    public static String getPlatformName(boolean includeArchitecture) {
        if (isWindows()) {
            return includeArchitecture ? WINDOWS_X64 : WINDOWS_X86;
        }
        if (isLinuxX86() || isLinuxX64()) {
            return includeArchitecture ? LINUX_X64 : LINUX_X86;
        }
        if (isLinuxArm()) {
            return LINUX_ARM;
        }
        if (isSolarisSparc() || isSolarisSparcV9()) {
            return includeArchitecture ? SOLARIS_SPARCV9 : SOLARIS_SPARC;
        }
        if (isSolaris()) {
            return includeArchitecture ? SOLARIS_X64 : SOLARIS_X86;
        }
        if (isMacOs()) {
            return MACOS;
        }
        if (isHpUxParisc()) {
            return includeArchitecture ? HPUX_PARISC64 : HPUX_PARISC;
        }
        if (isHpUx()) {
            return includeArchitecture ? HPUX_IA64W : HPUX_IA64N;
        }
        if (isAix()) {
            return includeArchitecture ? AIX_PPC64 : AIX_PPC;
        }
        if (isLinuxPpc() || isLinuxPpc64()) {
            return includeArchitecture ? LINUX_PPC64 : LINUX_PPC;
        }
        if (isFreeBsd()) {
            return includeArchitecture ? FREEBSD_X64 : FREEBSD_X86;
        }
        return UNKNOWN_PLATFORM;
    }

    /**
     * Cuts the short name at its first hyphen, as Platform.getBaseName does: "hpux-ia64n" gives
     * "hpux", and "unknown" stays whole.
     */
    public static String getPlatformBaseName() {
        String name = getPlatformName(false);
        int pos = name.indexOf('-');
        if (pos > -1) {
            return name.substring(0, pos);
        }
        return name;
    }

    /**
     * Host counterpart of Platform.getLibraryFileName, with the same OS order and suffixes.
     */
    public static String getLibraryFileName(String libraryName) {
        if (isWindows()) {
            return libraryName + ".dll";
        }
        if (isMacOs()) {
            return "lib" + libraryName + ".jnilib";
        }
        if (isHpUxParisc()) {
            return "lib" + libraryName + ".sl";
        }
        return "lib" + libraryName + ".so";
    }

    /**
     * Returns the extension without a leading dot, tested in the same OS order as
     * getLibraryFileName.
     */
    public static String getLibraryExtension() {
        if (isWindows()) return "dll";
        if (isMacOs()) return "dylib";
        if (isHpUxParisc()) return "sl";
        return "so";
    }

    /**
     * Loaded on the first call and cached in a static field, so later changes to the process
     * environment are not reflected.
     */
    public static Properties getEnvironment() {
        if (environment == null) {
            loadEnvironment();
        }
        return environment;
    }

    public static String getLibraryPathVariable() {
        return getLibraryPathVariableFor(platformCode);
    }

    /**
     * AIX_CODE gives "LIBPATH" and HPUX_CODE gives "SHLIB_PATH". Linux, Solaris, FreeBSD and
     * unknown codes all fall to the default "LD_LIBRARY_PATH".
     */
    public static String getLibraryPathVariableFor(int platformCode) {
        switch (platformCode) {
            case WINDOWS_CODE:
                return "PATH";
            case MACOS_CODE:
                return "DYLD_LIBRARY_PATH";
            case HPUX_CODE:
                return "SHLIB_PATH";
            case AIX_CODE:
                return "LIBPATH";
            default:
                return "LD_LIBRARY_PATH";
        }
    }

    public static String[] toShellCommand(String command) {
        String[] commandArray = new String[] {command};
        return toShellCommandArgs(commandArray);
    }

    /**
     * Prefixes the command with a launcher that opens a console. On Windows, cmd starts a new
     * window, waits, and /K keeps it open after the command. Elsewhere, xterm -hold keeps the
     * window after the command exits. For example, {"ls"} becomes {"xterm", "-hold", "-e", "ls"}.
     * The 9x test must come before isWindows, which also matches those names.
     */
    public static String[] toShellCommandArgs(String[] command) {
        String[] dest;
        if (isWindows9x()) {
            dest = new String[]{"command.com", "/C"};
        } else if (isWindows()) {
            dest = new String[]{"cmd", "/C", "start", "/WAIT", "cmd", "/K"};
        } else {
            dest = new String[]{"xterm", "-hold", "-e"};
        }
        String[] result = new String[dest.length + command.length];
        System.arraycopy(dest, 0, result, 0, dest.length);
        System.arraycopy(command, 0, result, dest.length, command.length);
        return result;
    }

    /**
     * Splits at the first '=', so "A=b=c" sets A to "b=c". Lines without '=' are skipped, and a
     * repeated name overwrites the earlier value.
     */
    private static void parseEnvLine(String line) {
        int pos = line.indexOf('=');
        if (pos > -1) {
            String name = line.substring(0, pos);
            String value = line.substring(pos+1);
            environment.setProperty(name, value);
        }
    }

    /**
     * Without the property, the Properties object that loadEnvironment created is replaced by the
     * one WinEnvVars returns.
     */
    private static void loadWindowsEnv() {
        if (Boolean.getBoolean(NO_NATIVE_LIBS_PROPERTY)) {
            loadEnvFromCommand("cmd.exe /c set");
        } else {
            environment = WinEnvVars.getenv();
        }
    }

    private static void loadUnixEnv() {
        loadEnvFromCommand("/usr/bin/env");
    }

    /**
     * Parses the command's standard output into environment, which loadEnvironment must create
     * first. An IOException is printed and keeps whatever was parsed before it.
     */
    private static void loadEnvFromCommand(String cmd) {
        try {
            Process process = Runtime.getRuntime().exec(cmd);
            BufferedReader in = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line;
            while ((line = in.readLine()) != null) {
                parseEnvLine(line);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * The Properties object is created before any loader runs, because parseEnvLine writes into
     * it. The version test compares java.version with "1.5" as strings; when it passes,
     * System.getenv supplies every entry and no process is started.
     */
    private static void loadEnvironment() {
        environment = new Properties();
        if (System.getProperty("java.version").compareTo("1.5") >= 0) {
            environment.putAll(System.getenv());
        } else if (isWindows()) {
            loadWindowsEnv();
        } else {
            loadUnixEnv();
        }
    }

    /**
     * Non-Windows hosts get plain "java".
     */
    public static String getJavawName() {
        if (isWindows()) {
            return "javaw.exe";
        }
        return "java";
    }

    public static String getJavawsName() {
        if (isWindows()) {
            return "javaws.exe";
        }
        return "javaws";
    }

    public static String getJavaName() {
        if (isWindows()) {
            return "java.exe";
        }
        return "java";
    }

    public static String getJavadocName() {
        if (isWindows()) {
            return "javadoc.exe";
        }
        return "javadoc";
    }

    /**
     * Only Windows 9x gets the short path form; every other host returns the folder unchanged.
     */
    public static String getShortPath(String folder) {
        if (isWindows9x()) {
            return FolderInfo.getShortPathName(folder);
        }
        return folder;
    }

    public static boolean is64BitPlatform() {
        return is64BitArch(OS_ARCH);
    }

    /**
     * Exact matches against the five ARCH constants. Any other string returns false, and a null
     * arch throws NullPointerException.
     */
    public static boolean is64BitArch(String arch) {
        return arch.equals(ARCH_AMD64) || arch.equals(ARCH_SPARCV9) ||
                arch.equals(ARCH_PPC64) || arch.equals(ARCH_IA64W) || arch.equals(ARCH_PARISC20W);
    }

    public static Icon iconForPlatform(Icon windowsIcon) {
        return isMacOs() ? null : windowsIcon;
    }

    /**
     * Cached for the host code, so every call returns the same array, and a caller that changes
     * its elements changes what later callers see.
     */
    public static String[] getScriptExtensions() {
        if (scriptExtensions == null) {
            scriptExtensions = scriptExtensionsFor(platformCode);
        }
        return scriptExtensions;
    }

    /**
     * Extensions have no leading dot. The non-Windows list includes an empty extension as well as
     * "sh".
     */
    public static String[] scriptExtensionsFor(int platformCode) {
        switch (platformCode) {
            case WINDOWS_CODE:
                return new String[]{"bat", "cmd"};
            default:
                return new String[]{"", "sh"};
        }
    }

    public static String getCommentPrefix() {
        return commentPrefixFor(platformCode);
    }

    /**
     * "rem" for WINDOWS_CODE and "#" for every other code, unknown included.
     */
    public static String commentPrefixFor(int platformCode) {
        switch (platformCode) {
            case WINDOWS_CODE:
                return "rem";
            default:
                return "#";
        }
    }

    /**
     * Replaces each space with "%20" and copies every other character, so "a b c" gives
     * "a%20b%20c".
     */
    private static String encodeSpaces(String url) {
        StringBuilder result = new StringBuilder();
        int len = url.length();
        for (int i = 0; i < len; ++i) {
            char ch = url.charAt(i);
            if (ch == ' ') {
                result.append("%20");
            } else {
                result.append(url.charAt(i));
            }
        }
        return result.toString();
    }
}
