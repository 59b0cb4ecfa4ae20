// Stand-in for the installer runtime's com.install4j.runtime.installer.platform.win32.FolderInfo (not the real product): only the members this project calls.
package com.install4j.runtime.installer.platform.win32;

import com.install4j.api.Util;

import java.io.IOException;
import java.nio.charset.Charset;

public class FolderInfo {

    /** Drive types as Windows numbers them. */
    private static final String[] DRIVE_TYPES = {"Unknown", "NoRootDirectory", "Removable", "Fixed", "Network", "CDRom", "Ram"};

    private FolderInfo() {
    }

    /**
     * The 8.3 short form of an existing path on Windows; elsewhere, or if it cannot be had, the
     * path itself.
     */
    public static String getShortPathName(String path) {
        if (!Util.isWindows() || path == null || path.isEmpty()) {
            return path;
        }
        String output = run("cmd", "/c", "for %I in (\"" + path + "\") do @echo %~sI");
        return output == null || output.isEmpty() ? path : output;
    }

    /**
     * The Windows drive type of the root (3 is a fixed disk, 4 a network drive, 2 removable,
     * 5 CD-ROM, 6 RAM disk, 1 no such root), 0 if unknown.
     */
    public static int getDriveType(String root) {
        if (!Util.isWindows() || root == null || root.isEmpty()) {
            return 0;
        }
        String drive = root.replace("'", "''");
        String output = run("powershell", "-NoProfile", "-Command", "(New-Object System.IO.DriveInfo('" + drive + "')).DriveType");
        if (output != null) {
            for (int i = 0; i < DRIVE_TYPES.length; i++) {
                if (DRIVE_TYPES[i].equalsIgnoreCase(output)) {
                    return i;
                }
            }
        }
        return 0;
    }

    public static String getWindowsDirectory() {
        String dir = System.getenv("SystemRoot");
        return dir != null ? dir : System.getenv("windir");
    }

    private static String run(String... command) {
        try {
            Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
            String output = new String(process.getInputStream().readAllBytes(), Charset.defaultCharset()).trim();
            return process.waitFor() == 0 ? output : null;
        } catch (IOException e) {
            return null;
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return null;
        }
    }
}
