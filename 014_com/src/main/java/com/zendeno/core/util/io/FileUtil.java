package com.zendeno.core.util.io;

import com.zendeno.core.util.fileio.FileUtils;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Tar archives of analysis directories: a saved analysis can be stored as one .tar or .tar.gz
 * file instead of a directory.
 */
public class FileUtil {

    /**
     * Size of the blocks at the start and at the end of a file that its signature covers.
     */
    private static final long SIGNATURE_BLOCK = 65536;

    private FileUtil() {
    }

    /**
     * A signature that changes when the file is replaced or rewritten: its length combined with
     * checksums of its first and last block, so large snapshot files need not be read whole.
     */
    public static long computeSignature(File file) throws IOException {
        long length = file.length();
        long head = FileUtils.checksumRange(file, 0, Math.min(length, SIGNATURE_BLOCK));
        long tail = FileUtils.checksumRange(file, Math.max(0, length - SIGNATURE_BLOCK), length);
        return (length * 31 + head) * 31 + tail;
    }

    /**
     * Extracts all entries of the archive below the directory and closes the archive.
     */
    public static void extract(TarArchiveInputStream in, File dir) throws IOException {
        try {
            String root = dir.getCanonicalPath() + File.separator;
            TarArchiveEntry entry;
            while ((entry = in.getNextEntry()) != null) {
                File target = new File(dir, entry.getName());
                // an entry must not leave the target directory
                if (!target.getCanonicalPath().startsWith(root)) {
                    throw new IOException("Invalid entry " + entry.getName());
                }
                if (entry.isDirectory()) {
                    if (!target.isDirectory() && !target.mkdirs()) {
                        throw new IOException("Cannot create " + target.getPath());
                    }
                } else {
                    File parent = target.getParentFile();
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Cannot create " + parent.getPath());
                    }
                    try (OutputStream out = new FileOutputStream(target)) {
                        in.transferTo(out);
                    }
                }
            }
        } finally {
            in.close();
        }
    }

    /**
     * Writes all files below the directory into the archive, with paths relative to the
     * directory, and closes the archive.
     */
    public static void archive(TarArchiveOutputStream out, File dir) throws IOException {
        try {
            out.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
            out.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
            addTree(out, dir, "");
            out.finish();
        } finally {
            out.close();
        }
    }

    private static void addTree(TarArchiveOutputStream out, File dir, String prefix) throws IOException {
        File[] children = dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            String name = prefix + child.getName();
            if (child.isDirectory()) {
                out.putArchiveEntry(new TarArchiveEntry(child, name + "/"));
                out.closeArchiveEntry();
                addTree(out, child, name + "/");
            } else {
                out.putArchiveEntry(new TarArchiveEntry(child, name));
                try (InputStream in = new FileInputStream(child)) {
                    in.transferTo(out);
                }
                out.closeArchiveEntry();
            }
        }
    }
}
