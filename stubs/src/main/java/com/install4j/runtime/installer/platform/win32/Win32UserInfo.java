// Stand-in for the installer runtime's com.install4j.runtime.installer.platform.win32.Win32UserInfo (not the real product): only the members this project calls.
package com.install4j.runtime.installer.platform.win32;

import com.install4j.api.Util;

import java.io.IOException;

public class Win32UserInfo {

    private Win32UserInfo() {
    }

    /**
     * Whether User Account Control is switched off (EnableLUA is 0).
     */
    public static boolean isUACDisabled() {
        Object value = Registry.getValue(3, "SOFTWARE\\Microsoft\\Windows\\CurrentVersion\\Policies\\System", "EnableLUA", 0);
        return value instanceof Integer enabled && enabled == 0;
    }

    /**
     * Starts the executable with administrator rights (Windows asks the user); returns whether it
     * was started.
     *
     * @param showCommand how the window is shown; not used here
     */
    public static boolean executeElevated(String executable, String parameters, String workingDirectory, int showCommand) {
        if (!Util.isWindows()) {
            return false;
        }
        StringBuilder script = new StringBuilder("Start-Process -Verb RunAs -FilePath ").append(quote(executable));
        if (parameters != null && !parameters.trim().isEmpty()) {
            script.append(" -ArgumentList ").append(quote(parameters));
        }
        if (workingDirectory != null && !workingDirectory.isEmpty()) {
            script.append(" -WorkingDirectory ").append(quote(workingDirectory));
        }
        try {
            Process process = new ProcessBuilder("powershell", "-NoProfile", "-Command", script.toString())
                    .redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.DISCARD).start();
            return process.waitFor() == 0;
        } catch (IOException e) {
            return false;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private static String quote(String text) {
        return "'" + text.replace("'", "''") + "'";
    }
}
