/*
 * Moves or copies a heap dump file to a new path and, on request, the sibling directory named
 * after it with a .analysis suffix. Before that directory is placed, deleteRecursively clears
 * whatever sits at the destination: plain files and directories holding check.dat are deleted, and
 * other directories are renamed to a free backup name. IOExceptions are printed, not thrown.
 */
package com.zendeno.core.snapshotcheck;

import com.zendeno.agent.util.FileSync;
import com.zendeno.core.util.fileio.FileUtils;

import java.io.File;
import java.io.IOException;

public class SnapshotFiles {
    // Deletes a file or an analysis directory; any other directory is moved aside to a backup path.
    private static boolean deleteRecursively(File file) {
        if (file.isFile()) return file.delete();
        if (file.isDirectory()) {
            //noinspection ConstantConditions
            return new File(file, "check.dat").isFile()
                    ? FileUtils.deleteDirectory(file, false)
                    : file.renameTo(backupPath(file));
        }
        // A path that does not exist counts as already cleared.
        return true;
    }

    /**
     * Returns the first unused name among path.bak, path.bak1, path.bak2 and so on; e.g. if x.bak
     * and x.bak1 exist it returns x.bak2.
     */
    public static File backupPath(File file) {
        int index = 0;
        String absolutePath = file.getAbsolutePath() + ".bak";
        File result = new File(absolutePath);
        while (result.exists()) result = new File(absolutePath + ++index);
        return result;
    }

    /**
     * Tries a rename first and falls back to copying and then deleting the source, for example
     * when the rename would cross file systems. The dump is synced before the analysis directory
     * is touched.
     */
    public static void moveSnapshot(File sourceHprof, File destHprof, boolean includeAnalysisFiles) {
        // The destination is removed first because File.renameTo can fail on some platforms when
        // the target already exists.
        destHprof.delete();
        if (!sourceHprof.renameTo(destHprof)) {
            try {
                FileUtils.copyFile(sourceHprof, destHprof);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } finally {
                // If the source cannot be deleted now but still exists, it is queued for deletion
                // when the JVM exits.
                if (!sourceHprof.delete() && sourceHprof.isFile()) sourceHprof.deleteOnExit();
            }
        }
        FileSync.sync(destHprof);
        if (includeAnalysisFiles) {
            File sourceAnalysisFiles = new File(sourceHprof.getAbsolutePath() + ".analysis");
            if (sourceAnalysisFiles.isDirectory()) {
                File destAnalysisFiles = new File(destHprof.getAbsolutePath() + ".analysis");
                // The analysis directory is moved only after the destination path has been
                // cleared; if clearing fails, both directories are left as they were.
                if (deleteRecursively(destAnalysisFiles)) {
                    if (!sourceAnalysisFiles.renameTo(destAnalysisFiles)) {
                        destAnalysisFiles.mkdir();
                        try {
                            FileUtils.copyDirectory(sourceAnalysisFiles, destAnalysisFiles);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        FileSync.sync(sourceHprof);
    }

    /**
     * Follows the same steps as moveSnapshot but always copies and leaves the source in place; the
     * first IOException stops the remaining steps.
     */
    public static void copySnapshot(File sourceHprof, File destHprof, boolean includeAnalysisFiles) {
        destHprof.delete();
        try {
            FileUtils.copyFile(sourceHprof, destHprof);
            FileSync.sync(destHprof);
            if (includeAnalysisFiles) {
                File sourceAnalysisFiles = new File(sourceHprof.getAbsolutePath() + ".analysis");
                if (sourceAnalysisFiles.isDirectory()) {
                    File destAnalysisFiles = new File(destHprof.getAbsolutePath() + ".analysis");
                    if (deleteRecursively(destAnalysisFiles)) {
                        destAnalysisFiles.mkdir();
                        FileUtils.copyDirectory(sourceAnalysisFiles, destAnalysisFiles);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
