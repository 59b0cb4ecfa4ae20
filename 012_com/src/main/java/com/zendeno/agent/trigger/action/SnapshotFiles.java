/*
 * Turns a file name pattern into a dump file name: trimmed, "dump" when blank, and with the
 * extension appended if missing.
 */
package com.zendeno.agent.trigger.action;

import java.io.File;

public class SnapshotFiles {
    public static String resolveFileName(String fileNamePattern, String dumpExtension, boolean numbered) {
        String fileName = fileNamePattern.trim();
        if (fileName.equals(""))
            fileName = "dump";
        if (!fileName.endsWith(dumpExtension))
            fileName += dumpExtension;
        if (numbered) {
            String baseName = fileName.substring(0, fileName.length() - dumpExtension.length());
            int n = 0;
            do {
                // For example, "heap" with ".hprof" gives base "heap", then tries heap.0.hprof,
                // heap.1.hprof and so on until one does not exist.
                fileName = baseName + "." + (n++) + dumpExtension;
            } while (new File(fileName).exists());
        }
        return fileName;
    }
}
