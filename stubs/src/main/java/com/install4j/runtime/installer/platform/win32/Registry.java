// Stand-in for the installer runtime's com.install4j.runtime.installer.platform.win32.Registry (not the real product): only the members this project calls.
package com.install4j.runtime.installer.platform.win32;

import com.install4j.api.Util;

import java.io.IOException;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the Windows registry through the reg.exe tool. Roots are numbered 1 HKEY_CLASSES_ROOT,
 * 2 HKEY_CURRENT_USER, 3 HKEY_LOCAL_MACHINE, 4 HKEY_USERS, 6 HKEY_CURRENT_CONFIG. On other
 * platforms nothing is found.
 */
public class Registry {

    private static final String[] ROOTS = {null, "HKCR", "HKCU", "HKLM", "HKU", null, "HKCC"};

    private Registry() {
    }

    private static String rootName(int root) {
        return root >= 0 && root < ROOTS.length ? ROOTS[root] : null;
    }

    /**
     * The value as String (REG_SZ, REG_EXPAND_SZ), Integer (REG_DWORD), Long (REG_QWORD),
     * String[] (REG_MULTI_SZ) or byte[] (REG_BINARY), or null if it is missing.
     *
     * @param flags no flags are known to the stand-in; pass 0
     */
    public static Object getValue(int root, String keyName, String valueName, int flags) {
        String rootName = rootName(root);
        if (!Util.isWindows() || rootName == null) {
            return null;
        }
        boolean defaultValue = valueName == null || valueName.isEmpty();
        List<String> lines = runReg(defaultValue
                ? new String[] {"query", rootName + "\\" + keyName, "/ve"}
                : new String[] {"query", rootName + "\\" + keyName, "/v", valueName});
        if (lines == null) {
            return null;
        }
        for (String line : lines) {
            String trimmed = line.trim();
            int typeStart = trimmed.indexOf("REG_");
            if (typeStart < 0 || line.startsWith("HKEY_")) {
                continue;
            }
            String rest = trimmed.substring(typeStart);
            int typeEnd = rest.indexOf("    ");
            String type = typeEnd < 0 ? rest : rest.substring(0, typeEnd).trim();
            String data = typeEnd < 0 ? "" : rest.substring(typeEnd).trim();
            return convert(type, data);
        }
        return null;
    }

    private static Object convert(String type, String data) {
        try {
            switch (type) {
                case "REG_DWORD":
                    return (int) Long.parseLong(data.replaceFirst("^0x", ""), 16);
                case "REG_QWORD":
                    return Long.parseUnsignedLong(data.replaceFirst("^0x", ""), 16);
                case "REG_MULTI_SZ":
                    return data.isEmpty() ? new String[0] : data.split("\\\\0");
                case "REG_BINARY": {
                    byte[] bytes = new byte[data.length() / 2];
                    for (int i = 0; i < bytes.length; i++) {
                        bytes[i] = (byte) Integer.parseInt(data.substring(2 * i, 2 * i + 2), 16);
                    }
                    return bytes;
                }
                default:
                    return data;
            }
        } catch (NumberFormatException e) {
            return data;
        }
    }

    /**
     * The names of the key's direct sub keys, or null if the key does not exist.
     *
     * @param flags no flags are known to the stand-in; pass 0
     */
    public static String[] enumSubKeys(int root, String keyName, int flags) {
        String rootName = rootName(root);
        if (!Util.isWindows() || rootName == null) {
            return null;
        }
        List<String> lines = runReg(new String[] {"query", rootName + "\\" + keyName});
        if (lines == null) {
            return null;
        }
        List<String> subKeys = new ArrayList<>();
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.startsWith("HKEY_")) {
                int separator = trimmed.lastIndexOf('\\');
                String name = trimmed.substring(separator + 1);
                if (!trimmed.regionMatches(true, trimmed.length() - keyName.length(), keyName, 0, keyName.length())) {
                    subKeys.add(name);
                }
            }
        }
        return subKeys.toArray(new String[0]);
    }

    private static List<String> runReg(String[] arguments) {
        String[] command = new String[arguments.length + 1];
        command[0] = "reg";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset());
            if (process.waitFor() != 0) {
                return null;
            }
            return output.lines().toList();
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
