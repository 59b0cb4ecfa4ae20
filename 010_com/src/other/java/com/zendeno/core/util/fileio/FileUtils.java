/*
 * Static file helpers: copying a fixed number of bytes between streams in 32 KB chunks, Adler-32
 * checksums over a byte range, recursive copy and delete, and a gzip header check. Deletions that
 * fail can be queued, and one shutdown hook retries them when the JVM exits.
 */
package com.zendeno.core.util.fileio;

import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.agent.util.InputBuffer;

import java.io.DataInput;
import java.io.DataInputStream;
import java.io.DataOutput;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.Adler32;
import java.util.zip.GZIPInputStream;

/**
 * File operations.
 */
public class FileUtils {
    /**
     * Files whose deletion failed. The list is created lazily, together with the shutdown hook
     * that walks it.
     */
    private static List<File> pendingDeletes;

    private FileUtils() {
    }

    public static void copyFile(File fromFile, File toFile) throws IOException {
        Files.copy(fromFile.toPath(), toFile.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static final int BUFFER_SIZE = 32768;

    /**
     * Copies exactly length bytes, because readFully throws EOFException if the input ends early;
     * on success the return value equals length. For example, a length of 70000 moves 32768, then
     * 32768, then 4464 bytes.
     */
    public static long copyToDataOutput(DataInput din, DataOutput dout, long length) throws IOException {
        long transferred = 0;
        byte[] buf = new byte[BUFFER_SIZE];
        while (transferred < length) {
            int more = (int) Math.min(BUFFER_SIZE, length - transferred);
            din.readFully(buf, 0, more);
            dout.write(buf, 0, more);
            transferred += more;
        }
        return transferred;
    }

    public static long copyToStream(DataInput din, OutputStream stream, long length) throws IOException {
        long transferred = 0;
        byte[] buf = new byte[BUFFER_SIZE];
        while (transferred < length) {
            int more = (int) Math.min(BUFFER_SIZE, length - transferred);
            din.readFully(buf, 0, more);
            stream.write(buf, 0, more);
            transferred += more;
        }
        return transferred;
    }

    public static long checksumOfFile(File file) throws IOException {
        return checksumRange(file, 0, file.length());
    }

    /**
     * Checksums the bytes from start up to end: it skips to start, then copies end - start bytes
     * into a discarding stream that feeds Adler32. If the file holds fewer bytes than that, the
     * copy throws EOFException.
     */
    public static long checksumRange(File file, long start, long end) throws IOException {
        FileInputStream fin = new FileInputStream(file);
        skipFully(fin, start);
        DataInputStream din = new DataInputStream(new InputBuffer(fin));
        ChecksumOutputStream dout = new ChecksumOutputStream(new NullOutputStream(), new Adler32());
        copyToDataOutput(din, new DataOutputStream(dout), end - start);
        din.close();
        dout.close();
        return dout.getChecksum();
    }

    /**
     * A directory's contents are deleted first because File.delete fails on a non-empty directory.
     * The result tells only whether this file itself was removed now.
     */
    public static boolean deleteOrDefer(File file, boolean callSystemDeleteOnExit) {
        deleteContents(file, callSystemDeleteOnExit);
        boolean deleted = file.delete();
        if (!deleted && callSystemDeleteOnExit) {
            registerForDeletion(file);
        }
        return deleted;
    }

    private static synchronized void registerForDeletion(File file) {
        if (pendingDeletes == null) {
            pendingDeletes = new ArrayList<>();
            // The hook is added once, on the first failure. It deletes queued files in the order
            // they were added, so a directory's contents queued by deleteContents come before the
            // directory itself.
            Runtime.getRuntime().addShutdownHook(new Thread("jp_delete") {
                @Override
                public void run() {
                    for (File toDelete : pendingDeletes) {
                        toDelete.delete();
                    }
                }
            });
        }
        pendingDeletes.add(file);
    }

    public static void deleteContents(File dir, boolean callSystemDeleteOnExit) {
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        for (File file : files) {
            if (file.isDirectory()) {
                // A subdirectory goes through deleteOrDefer so that its own contents are cleared
                // before it is deleted.
                deleteOrDefer(file, callSystemDeleteOnExit);
            }
            else if (!file.delete() && callSystemDeleteOnExit) {
                registerForDeletion(file);
            }
        }
    }

    /**
     * Copy the contents of a directory recursively. If the target directory is null, then only the length of files is
     * counted.
     */
    public static long copyDirectory(File fromDir, File toDir) throws IOException {
        long totalLength = 0;
        File[] files = fromDir.listFiles();
        if (files == null) {
            return totalLength;
        }
        for (File entry : files) {
            // The target name comes from the canonical file, so it can differ from the entry's
            // name when the entry resolves to another path.
            File file = new File(fromDir, entry.getName()).getCanonicalFile();
            File toFile = null;
            if (toDir != null) {
                toFile = new File(toDir, file.getName());
            }
            if (file.isDirectory()) {
                if (toFile != null && !toFile.exists() && !toFile.mkdirs()) {
                    throw new IOException("Cannot create " + toDir.getPath());
                }
                totalLength += copyDirectory(file, toFile);
            }
            else {
                if (toFile != null) {
                    copyFile(file, toFile);
                }
                // Length is counted whether or not a copy happens, so a null toDir returns the
                // total byte size of every file in the tree.
                totalLength += file.length();
            }
        }
        return totalLength;
    }

    public static long skipFully(InputStream in, long n) throws IOException {
        long totalSkipped = 0;
        while (totalSkipped < n) {
            long skipped = in.skip(n - totalSkipped);
            // skip may return 0 before the end of the stream. The loop then stops, so the result
            // can be less than n.
            if (skipped <= 0) {
                break;
            }
            totalSkipped += skipped;
        }
        return totalSkipped;
    }

    public static boolean isGzipFile(File file) {
        if (file.isFile() && file.length() > 2) {
            try {
                try (RandomAccessFile raf = new RandomAccessFile(file, "r")) {
                    byte[] header = new byte[2];
                    raf.readFully(header);
                    // GZIP_MAGIC keeps its first header byte in the low 8 bits and its second in
                    // the next 8 bits. Files of 2 bytes or fewer are rejected without being
                    // opened.
                    return header[0] == (byte) GZIPInputStream.GZIP_MAGIC &&
                            header[1] == (byte) (GZIPInputStream.GZIP_MAGIC >> 8);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                return false;
            }
        }
        return false;
    }
}
