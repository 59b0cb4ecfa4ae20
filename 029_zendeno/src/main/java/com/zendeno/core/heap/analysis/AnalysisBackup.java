package com.zendeno.core.heap.analysis;

import java.io.File;

/**
 * Names the directory an existing analysis is moved to before a new one is stored in its place.
 */
public class AnalysisBackup {

    /**
     * The first of "name.backup", "name.backup2", "name.backup3", ... next to the directory that
     * does not exist yet.
     */
    public static File nextBackupDir(File analysisDir) {
        File backupDir = new File(analysisDir.getParentFile(), analysisDir.getName() + ".backup");
        for (int i = 2; backupDir.exists(); i++) {
            backupDir = new File(analysisDir.getParentFile(), analysisDir.getName() + ".backup" + i);
        }
        return backupDir;
    }
}
