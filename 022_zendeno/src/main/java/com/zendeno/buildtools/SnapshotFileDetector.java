/*
 * Classifies a file by its first four bytes, read as a big-endian int and compared with six fixed
 * magic values. The Path overload reports a match. The File overload inverts that result for
 * regular files and turns any exception into false.
 */
package com.zendeno.buildtools;

import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

public class SnapshotFileDetector {
    private static final int CURRENT_MAGIC_1 = 0xCAFEBABE;
    private static final int CURRENT_MAGIC_2 = 0xBEBAFECA;

    private static int LEGACY_MAGIC_1 = 0xFEEDFACE;
    private static int LEGACY_MAGIC_2 = 0xCEFAEDFE;
    private static int LEGACY_MAGIC_3 = 0xFEEDFACF;
    private static int LEGACY_MAGIC_4 = 0xCFFAEDFE;

    // True for a regular file whose header is none of the known magic numbers.
    public static boolean isSnapshotFile(File file) {
        try {
            return file.isFile() && !isSnapshotFile(file.toPath());
        } catch (Exception ignored) {
            return false;
        }
    }

    /**
     * The file must hold more than four bytes, so a file of exactly four bytes returns false
     * without being read. readInt uses big-endian order, and I/O errors propagate to the caller
     * here, unlike the File overload.
     */
    public static boolean isSnapshotFile(Path path) throws IOException {
        if (!Files.isRegularFile(path) || Files.size(path) <= 4) return false;
        try (DataInputStream is = new DataInputStream(Files.newInputStream(path, StandardOpenOption.READ))) {
            int number = is.readInt();
            return isCurrentMagic(number) || isLegacyMagic(number);
        }
    }

    private static boolean isLegacyMagic(int number) {
        return number == LEGACY_MAGIC_1 || number == LEGACY_MAGIC_2 ||
                number == LEGACY_MAGIC_3 || number == LEGACY_MAGIC_4;
    }

    private static boolean isCurrentMagic(int number) {
        return number == CURRENT_MAGIC_1 || number == CURRENT_MAGIC_2;
    }
}
