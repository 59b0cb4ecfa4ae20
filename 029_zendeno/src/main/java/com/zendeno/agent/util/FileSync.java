package com.zendeno.agent.util;

import java.io.File;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.file.StandardOpenOption;

/**
 * Flushes snapshot files to the disk and checks for the analysis directory that is kept beside a
 * heap snapshot.
 */
public class FileSync {

    /**
     * Forces the contents of the file, if it exists, and then its directory to the disk, so that a
     * new, renamed or removed file is durable. Platforms that cannot sync a directory are skipped.
     */
    public static void sync(File file) {
        if (file.isFile()) {
            force(file);
        }
        File dir = file.getAbsoluteFile().getParentFile();
        if (dir != null && dir.isDirectory()) {
            force(dir);
        }
    }

    /**
     * Whether the analysis of an earlier opening of this snapshot is kept in "name.analysis".
     */
    public static boolean hasAnalysis(File snapshotFile) {
        return new File(snapshotFile.getAbsolutePath() + ".analysis").isDirectory();
    }

    private static void force(File file) {
        try (FileChannel channel = FileChannel.open(file.toPath(), StandardOpenOption.READ)) {
            channel.force(true);
        } catch (IOException | UnsupportedOperationException ignored) {
        }
    }
}
