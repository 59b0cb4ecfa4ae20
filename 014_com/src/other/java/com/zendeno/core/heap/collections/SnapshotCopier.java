package com.zendeno.core.heap.collections;

import com.zendeno.agent.util.TempFileCleaner;
import com.zendeno.core.util.io.FileChecksums;

import java.io.File;
import java.io.IOException;

/**
 * Move or copy a file together with its analysis folder
 */
public class SnapshotCopier {
    /**
     * Frees the target path. A file is deleted; a directory holding check.dat is deleted
     * recursively; any other directory is renamed to the next backup name. A path that does not
     * exist counts as success.
     */
    private static boolean discard(File target) {
        if (target.isFile()) {
            return target.delete();
        } else if (target.isDirectory()) {
            if (new File(target, "check.dat").isFile()) {
                return FileChecksums.deleteRecursively(target, false);
            }
            File bakFile = nextBackupFile(target);
            if (!target.renameTo(bakFile)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Returns the first free name among path.bak, path.bak1, path.bak2 and so on.
     */
    public static File nextBackupFile(File file) {
        int i = 0;
        String base = file.getAbsolutePath() + ".bak";
        File bakFile;
        for (bakFile = new File(base); bakFile.exists(); bakFile = new File(base + ++i)) {
            ;
        }
        return bakFile;
    }

    /**
     * Moves a file to a new location.
     *
     * @param file the file to be moved
     * @param target target location for the file
     * @param includeAnalysis if true, the analysis directory is handled the same way as the file
     */
    public static void replaceFile(File file, File target, boolean includeAnalysis) {
        // The old target is removed first because File.renameTo may fail when the target exists.
        target.delete();
        if (!file.renameTo(target)) {
            try {
                FileChecksums.copyFile(file, target);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            } finally {
                // If the source cannot be deleted now but is still a file, it is deleted when the
                // JVM exits.
                if (!file.delete()) {
                    if (file.isFile()) {
                        file.deleteOnExit();
                    }
                }
            }
        }
        TempFileCleaner.refresh(target);

        if (includeAnalysis) {
            // The analysis folder is the file path plus ".analysis". It is moved only if an
            // existing target folder could be discarded; if rename fails, it is copied into a new
            // folder instead.
            File suffixFile = new File(file.getAbsolutePath() + ".analysis");
            if (suffixFile.isDirectory()) {
                File sourceFile = new File(target.getAbsolutePath() + ".analysis");
                if (discard(sourceFile)) {
                    if (!suffixFile.renameTo(sourceFile)) {
                        sourceFile.mkdir();
                        try {
                            FileChecksums.copyDirectory(suffixFile, sourceFile);
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        TempFileCleaner.refresh(file);
    }

    /**
     * Copies a file to a new location.
     *
     * @param file the file to be copied
     * @param target target location for the file
     * @param includeAnalysis if true, the analysis directory is handled the same way as the file
     */
    public static void copyFile(File file, File target, boolean includeAnalysis) {
        // Errors are printed, not thrown. The analysis folder is copied only after the file copy
        // succeeded.
        target.delete();
        try {
            FileChecksums.copyFile(file, target);
            TempFileCleaner.refresh(target);
            if (includeAnalysis) {
                File suffixFile = new File(file.getAbsolutePath() + ".analysis");
                if (suffixFile.isDirectory()) {
                    File sourceFile = new File(target.getAbsolutePath() + ".analysis");
                    if (discard(sourceFile)) {
                        sourceFile.mkdir();
                        FileChecksums.copyDirectory(suffixFile, sourceFile);
                    }
                }
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
