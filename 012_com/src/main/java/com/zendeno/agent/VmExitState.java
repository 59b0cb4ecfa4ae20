/*
 * Works out the host platform and where this class's code was loaded from. OS name and
 * architecture are read from system properties once, and every platform test compares against
 * those cached strings. Those tests choose the native library file name, a platform label and the
 * name of the library search-path environment variable. A static initializer turns the class's own
 * resource URL into a code file and directory; if that cannot be done, the getters return null.
 */
package com.zendeno.agent;

import java.io.File;
import java.net.URL;

public class VmExitState
{
    private static final String WINDOWS = "windows";
    private static final String WINDOWS_X64 = "windows-x64";
    private static final String LINUX_X86 = "linux-x86";
    private static final String LINUX_X64 = "linux-x64";
    private static final String SOLARIS_SPARC = "solaris-sparc";
    private static final String SOLARIS_SPARCV9 = "solaris-sparcv9";
    private static final String SOLARIS_X86 = "solaris-x86";
    private static final String SOLARIS_X64 = "solaris-x64";
    private static final String MACOS = "macos";
    private static final String HPUX_PARISC = "hpux-parisc";
    private static final String HPUX_PARISC64 = "hpux-parisc64";
    private static final String AIX_PPC = "aix-ppc";
    private static final String AIX_PPC64 = "aix-ppc64";

    private static final String FILE_PROTOCOL = "file:";
    private static final String JAR_FILE_PROTOCOL = "jar:file:";

    private static final String OS_NAME_PROPERTY_KEY = "os.name";
    private static final String OS_ARCH_PROPERTY_KEY = "os.arch";

    /**
     * Read once at class initialization, so later changes to these system properties are not seen
     * by any test below.
     */
    private static final String OS_NAME_PROPERTY_VALUE = System.getProperty(OS_NAME_PROPERTY_KEY);
    private static final String OS_ARCH_PROPERTY_VALUE = System.getProperty(OS_ARCH_PROPERTY_KEY);

    private static File codeDirectory;
    private static File codeFile;

    /**
     * True only when the class came from a jar:file: URL; stays false if resolution stops early.
     */
    private static boolean inJar;

    /**
     * Runs once, when the class is first initialized, so the code-location fields are filled
     * before any getter can run.
     */
    static
    {
        initCodeLocation();
    }

    public static File getCodeDirectory()
    {
        return codeDirectory;
    }

    public static File getCodeFile()
    {
        return codeFile;
    }

    public static boolean isInJar()
    {
        return inJar;
    }

    /**
     * Windows takes the bare name plus .dll. macOS, HP-UX and every other system prefix lib and
     * end in .jnilib, .sl or .so. Example: name "agent" on Linux gives "libagent.so".
     */
    public static String getLibraryFileName(String name)
    {
        if (isWindows())
        {
            return name + ".dll";
        }
        else if (isMacOs())
        {
            return "lib" + name + ".jnilib";
        }
        else if (isHpUx())
        {
            return "lib" + name + ".sl";
        }
        return "lib" + name + ".so";
    }

    /**
     * Tests run in order and the first match wins. An OS not listed, or a listed OS on an
     * architecture none of its tests accept, falls through to "unknown".
     */
    public static String getPlatformName()
    {
        if (isWindowsX86())
        {
            return WINDOWS;
        }
        else if (isWindowsX64())
        {
            return WINDOWS_X64;
        }
        else if (isLinuxX86())
        {
            return LINUX_X86;
        }
        else if (isLinuxX64())
        {
            return LINUX_X64;
        }
        else if (isSolarisSparc())
        {
            return SOLARIS_SPARC;
        }
        else if (isSolarisSparcV9())
        {
            return SOLARIS_SPARCV9;
        }
        else if (isSolarisX86())
        {
            return SOLARIS_X86;
        }
        else if (isSolarisX64())
        {
            return SOLARIS_X64;
        }
        else if (isMacOs())
        {
            return MACOS;
        }
        else if (isHpUxParisc())
        {
            return HPUX_PARISC;
        }
        else if (isHpUxParisc64())
        {
            return HPUX_PARISC64;
        }
        else if (isAixPpc())
        {
            return AIX_PPC;
        }
        else if (isAixPpc64())
        {
            return AIX_PPC64;
        }
        return "unknown";
    }

    /**
     * AIX is checked after Windows, macOS and HP-UX. Anything unmatched, Linux and Solaris
     * included, gets LD_LIBRARY_PATH.
     */
    public static String getLibraryPathVariable()
    {
        if (isWindows())
        {
            return "PATH";
        }
        else if (isMacOs())
        {
            return "DYLD_LIBRARY_PATH";
        }
        else if (isHpUx())
        {
            return "SHLIB_PATH";
        }
        else if (isAix())
        {
            return "LIBPATH";
        }
        return "LD_LIBRARY_PATH";
    }

    /**
     * AIX, SunOS and HP-UX need the exact os.name value, while Windows, Linux and macOS are
     * matched case-insensitively by prefix.
     */
    private static boolean isAix()
    {
        return OS_NAME_PROPERTY_VALUE.equals("AIX");
    }

    private static boolean isAixPpc64()
    {
        return isAix() && OS_ARCH_PROPERTY_VALUE.equals("ppc64");
    }

    private static boolean isAixPpc()
    {
        return isAix() && OS_ARCH_PROPERTY_VALUE.equals("ppc");
    }

    public static boolean isSunOs()
    {
        return OS_NAME_PROPERTY_VALUE.equals("SunOS");
    }

    public static boolean isSolarisSparc()
    {
        return isSunOs() && OS_ARCH_PROPERTY_VALUE.equals("sparc");
    }

    public static boolean isSolarisSparcV9()
    {
        return isSunOs() && OS_ARCH_PROPERTY_VALUE.equals("sparcv9");
    }

    public static boolean isSolarisX86()
    {
        return isSunOs() && isX86Arch();
    }

    public static boolean isSolarisX64()
    {
        return isSunOs() && isAmd64Arch();
    }

    public static boolean isLinux()
    {
        return OS_NAME_PROPERTY_VALUE.toLowerCase().startsWith("linux");
    }

    public static boolean isLinuxX86()
    {
        return isLinux() && isX86Arch();
    }

    public static boolean isLinuxX64()
    {
        return isLinux() && isAmd64Arch();
    }

    public static boolean isWindows()
    {
        return OS_NAME_PROPERTY_VALUE.toLowerCase().startsWith("win");
    }

    public static boolean isWindowsX64()
    {
        return isWindows() && isAmd64Arch();
    }

    public static boolean isWindowsX86()
    {
        return isWindows() && isX86Arch();
    }

    public static boolean isMacOs()
    {
        return OS_NAME_PROPERTY_VALUE.toLowerCase().startsWith("mac");
    }

    /**
     * Case-sensitive prefix checks on the raw os.name, so "Windows 98" matches but "windows 98"
     * does not.
     */
    public static boolean isWindowsLegacy()
    {
        return OS_NAME_PROPERTY_VALUE.startsWith("Windows 98") || OS_NAME_PROPERTY_VALUE.startsWith("Windows 95")
                || OS_NAME_PROPERTY_VALUE.startsWith("Windows Me");
    }

    public static boolean isWindows2000OrXp()
    {
        return OS_NAME_PROPERTY_VALUE.startsWith("Windows 2000") || OS_NAME_PROPERTY_VALUE.startsWith("Windows XP");
    }

    public static boolean isHpUx()
    {
        return OS_NAME_PROPERTY_VALUE.equals("HP-UX");
    }

    public static boolean isHpUxParisc()
    {
        return isHpUx() && OS_ARCH_PROPERTY_VALUE.equals("PA_RISC2.0");
    }

    public static boolean isHpUxParisc64()
    {
        return isHpUx() && OS_ARCH_PROPERTY_VALUE.equals("PA_RISC2.0W");
    }

    /**
     * Any arch string containing "86", such as "x86" or "i386", counts as x86; "amd64" does not
     * contain it and is matched by isAmd64Arch instead.
     */
    private static boolean isX86Arch()
    {
        return OS_ARCH_PROPERTY_VALUE.indexOf("86") > -1;
    }

    private static boolean isAmd64Arch()
    {
        return OS_ARCH_PROPERTY_VALUE.equals("amd64");
    }

    /**
     * Example: loaded from "jar:file:/opt/a/agent.jar!/com/zendeno/agent/VmExitState.class" this
     * sets codeFile to "/opt/a/agent.jar" and codeDirectory to "/opt/a"; from
     * "file:/opt/a/classes/com/..." both become "/opt/a/classes".
     */
    private static void initCodeLocation()
    {
        // Builds the resource path, com/zendeno/agent/VmExitState.class, and then its bare file
        // name, which getResource resolves relative to the class's own package.
        String classFilePath = VmExitState.class.getName().replace('.', '/') + ".class";
        String classFileName = classFilePath.substring(classFilePath.lastIndexOf('/') + 1);
        URL classUrl = VmExitState.class.getResource(classFileName);
        // Without a resource URL the location fields stay null and inJar stays false.
        if (classUrl == null)
        {
            return;
        }
        String jarUrlStr = classUrl.toString();
        // Cuts the URL before the resource path and also drops the separator in front of it. That
        // leaves a plain directory URL, or for a jar a string ending in '!'.
        jarUrlStr = jarUrlStr.substring(0, jarUrlStr.lastIndexOf(classFilePath) - 1);
        // Decoding after the cut turns escapes such as %20 back into characters, so the path names
        // the real file.
        jarUrlStr = decodePercentEncoded(jarUrlStr);
        String codeFileStr;
        String codeDirectoryStr;
        if (jarUrlStr.startsWith(JAR_FILE_PROTOCOL))
        {
            inJar = true;
            // Drops the jar:file: prefix and the trailing '!' left by the cut above.
            codeFileStr = jarUrlStr.substring(JAR_FILE_PROTOCOL.length(), jarUrlStr.length() - 1);
            // Searches for the last separator, which precedes the jar's file name; a backslash is
            // tried only when no '/' exists.
            int lastIndex = jarUrlStr.lastIndexOf('/');
            if (lastIndex == -1)
            {
                lastIndex = jarUrlStr.lastIndexOf('\\');
            }
            if (lastIndex == -1)
            {
                return;
            }
            codeDirectoryStr = jarUrlStr.substring(JAR_FILE_PROTOCOL.length(), lastIndex);
        }
        else if (jarUrlStr.startsWith(FILE_PROTOCOL))
        {
            inJar = false;
            // For a directory of loose classes, the same path serves as both code file and code
            // directory.
            codeDirectoryStr = jarUrlStr.substring(FILE_PROTOCOL.length());
            codeFileStr = codeDirectoryStr;
        }
        else
        {
            // Any other URL scheme leaves the location fields null.
            return;
        }
        codeDirectory = new File(codeDirectoryStr);
        codeFile = new File(codeFileStr);
    }

    // decodes %XX escapes, joining UTF-8 sequences of up to three bytes
    private static String decodePercentEncoded(String str)
    {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < str.length();)
        {
            char c = str.charAt(i);
            // Each escape is '%' plus two hex digits. A byte with the high bit set starts a UTF-8
            // sequence: lead nibble 0xC or 0xD means one more escaped byte follows, 0xE means two
            // more.
            if (c == '%')
            {
                try
                {
                    c = parseHexChar(str, i);
                    i += 3;
                    if ((c & 0x80) != 0)
                    {
                        switch ((c >> 4) & 0xF)
                        {
                            case 0xC:
                            case 0xD:
                                char c1 = parseHexChar(str, i);
                                i += 3;
                                // Two-byte form: the low five bits of the lead and the low six of
                                // the continuation. Example: %C3%A9 gives ((0xC3 & 0x1F) << 6) |
                                // (0xA9 & 0x3F) = 0xC0 | 0x29 = 0xE9.
                                c = (char) (((c & 0x1F) << 6) | (c1 & 0x3F));
                                break;

                            case 0xE:
                                char c2 = parseHexChar(str, i);
                                i += 3;
                                char c3 = parseHexChar(str, i);
                                i += 3;
                                // Three-byte form: four bits from the lead and six from each
                                // continuation byte fill a 16-bit char.
                                c = (char) (((c & 0xF) << 12) | ((c2 & 0x3F) << 6) | (c3 & 0x3F));
                                break;

                            // Lead bytes 0x80 to 0xBF and 0xF0 to 0xFF are rejected, so four-byte
                            // sequences cannot be decoded.
                            default:
                                throw new IllegalArgumentException();
                        }
                    }
                }
                catch (NumberFormatException e)
                {
                    // A pair that is not hex becomes an IllegalArgumentException as well, like a
                    // bad lead byte.
                    throw new IllegalArgumentException();
                }
            }
            else
            {
                // Characters other than '%' are copied one by one.
                i++;
            }
            buffer.append(c);
        }
        return buffer.toString();
    }

    private static char parseHexChar(String str, int pos)
    {
        // Parses the two characters after pos as hexadecimal, giving a value from 0 to 255; the
        // character at pos itself is not examined.
        String hexStr = str.substring(pos + 1, pos + 3);
        return (char) Integer.parseInt(hexStr, 16);
    }
}
