package com.zendeno.core.storage;

import java.io.File;

/**
 * Where the analysis data of a snapshot file is kept: beside the file in "NAME.analysis", or in the
 * directory that the system property external.analysis.dir names, as the heap dump analysis stores it.
 */
public class SnapshotStorage {

    public static File getDataDirectory(File snapshotFile) {
        String externalDir = System.getProperty("external.analysis.dir");
        if (externalDir != null) {
            return new File(externalDir + File.separator + snapshotFile.getName() + ".analysis");
        }
        return new File(snapshotFile.getAbsolutePath() + ".analysis");
    }
}
