// Stand-in for the installer runtime's com.install4j.api.windows.WinRegistry (not the real product): only the members this project calls.
package com.install4j.api.windows;

import com.install4j.api.Util;
import com.install4j.runtime.installer.platform.win32.Registry;

import java.io.IOException;

/**
 * The Windows registry through the reg.exe tool. On other platforms nothing is found and nothing
 * can be written.
 */
public class WinRegistry {

    private WinRegistry() {
    }

    /**
     * The value (String, Integer, Long, String[] or byte[]), or null if it does not exist. An
     * empty value name stands for the key's default value.
     */
    public static Object getValue(RegistryRoot root, String keyName, String valueName) {
        return Registry.getValue(root.getCode(), keyName, valueName, 0);
    }

    public static boolean keyExists(RegistryRoot root, String keyName) {
        return Util.isWindows() && runReg("query", root.getShortName() + "\\" + keyName);
    }

    /**
     * Writes a String (REG_SZ), Integer (REG_DWORD) or Long (REG_QWORD) value; returns whether
     * that worked.
     */
    public static boolean setValue(RegistryRoot root, String keyName, String valueName, Object value) {
        if (!Util.isWindows() || value == null) {
            return false;
        }
        String type = value instanceof Integer ? "REG_DWORD" : value instanceof Long ? "REG_QWORD" : "REG_SZ";
        String key = root.getShortName() + "\\" + keyName;
        String data = String.valueOf(value);
        if (valueName == null || valueName.isEmpty()) {
            return runReg("add", key, "/ve", "/t", type, "/d", data, "/f");
        }
        return runReg("add", key, "/v", valueName, "/t", type, "/d", data, "/f");
    }

    private static boolean runReg(String... arguments) {
        String[] command = new String[arguments.length + 1];
        command[0] = "reg";
        System.arraycopy(arguments, 0, command, 1, arguments.length);
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true)
                    .redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }
}
