/*
 * Static file helpers: bounded stream copying in 32 KiB chunks, Adler-32 checksums over a file
 * range, recursive delete and copy, skipping, and gzip detection. When a delete fails and force is
 * set, the file is queued for a single shutdown hook that retries it when the JVM exits. The
 * recursion in delete queues children before their parent directory, so the hook can remove them
 * in that order.
 */
package com.zendeno.core.util.fileio;

import com.zendeno.agent.util.BufferedReadStream;
import com.zendeno.agent.util.ChecksumOutputStream;
import com.zendeno.core.util.io.NullOutputStream;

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

public class FileUtils {
    /**
     * Files queued for deletion at exit; the list is created with the hook on first use and
     * guarded by the class lock in scheduleDeleteOnExit.
     */
    private static List<File> toDelete;
    public static final int BUFFER_SIZE = 32768;

    private FileUtils() {
    }

    public static void copyFile(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    public static long copyStream(DataInput input, DataOutput output, long length) throws IOException {
        long bytesRead = 0L;
        byte[] buffer = new byte[32768];
        while (bytesRead < length) {
            // Copies exactly length bytes; for 70000 the chunks are 32768, 32768 and 4464, and
            // readFully throws if the input ends early.
            int n = (int)Math.min(32768L, length - bytesRead);
            input.readFully(buffer, 0, n);
            output.write(buffer, 0, n);
            bytesRead += (long)n;
        }
        return bytesRead;
    }

    public static long copyStream(DataInput input, OutputStream output, long length) throws IOException {
        long bytesRead = 0L;
        byte[] buffer = new byte[32768];
        while (bytesRead < length) {
            // Uses the same chunking as the DataOutput variant but writes to a plain stream.
            int n = (int)Math.min(32768L, length - bytesRead);
            input.readFully(buffer, 0, n);
            output.write(buffer, 0, n);
            bytesRead += (long)n;
        }
        return bytesRead;
    }

    public static long checksum(File file) throws IOException {
        return FileUtils.checksumRange(file, 0L, file.length());
    }

    public static long checksumRange(File file, long start, long end) throws IOException {
        FileInputStream fis = new FileInputStream(file);
        // Skips to start, then passes end - start bytes through the Adler-32 stream, whose output
        // is not used.
        FileUtils.skipFully(fis, start);
        DataInputStream dis = new DataInputStream(new BufferedReadStream(fis));
        ChecksumOutputStream checksumStream = new ChecksumOutputStream(new NullOutputStream(), new Adler32());
        copyStream(dis, (DataOutput) new DataOutputStream(checksumStream), end - start);
        dis.close();
        checksumStream.close();
        return checksumStream.getChecksum();
    }

    public static boolean delete(File file, boolean force) {
        // Contents go first, since File.delete fails on a directory that is not empty.
        FileUtils.deleteContents(file, force);
        boolean success = file.delete();
        if (!success && force) {
            FileUtils.scheduleDeleteOnExit(file);
        }
        // The result reflects only the immediate delete, not any retry queued for exit.
        return success;
    }

    private static synchronized void scheduleDeleteOnExit(File file) {
        if (toDelete == null) {
            toDelete = new ArrayList<>();
            // Only the first call registers the hook; later calls just add to the list it walks.
            Runtime.getRuntime().addShutdownHook(new Thread("jp_delete"){

                @Override
                public void run() {
                    for (File file : toDelete) {
                        file.delete();
                    }
                }
            });
        }
        toDelete.add(file);
    }

    /**
     * Deletes a directory with its contents, like delete.
     */
    public static boolean deleteDirectory(File dir, boolean force) {
        return FileUtils.delete(dir, force);
    }

    public static void deleteContents(File dir, boolean force) {
        File[] children = dir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error, and then there is nothing
        // to delete.
        if (children == null) {
            return;
        }
        for (File file : children) {
            if (file.isDirectory()) {
                // Subdirectories go through delete so that their contents are removed first.
                FileUtils.delete(file, force);
                continue;
            }
            boolean success = file.delete();
            if (success || !force) continue;
            FileUtils.scheduleDeleteOnExit(file);
        }
    }

    public static long copyDirectory(File fromDir, File toDir) throws IOException {
        File[] list = fromDir.listFiles();
        // Returns the total length of the regular files found; with toDir null nothing is copied
        // and only the sizes are summed.
        if (list == null) {
            return 0L;
        }
        long sum = 0L;
        for (File child : list) {
            // The canonical path is used for the copy, and the target takes its name from that
            // path.
            child = new File(fromDir, child.getName()).getCanonicalFile();
            File target = null;
            if (toDir != null) {
                target = new File(toDir, child.getName());
            }
            if (child.isDirectory()) {
                // Missing target subdirectories are created before the recursion.
                if (target != null && !target.exists() && !target.mkdirs()) {
                    throw new IOException("Cannot create " + toDir.getPath());
                }
                sum += FileUtils.copyDirectory(child, target);
                continue;
            }
            if (target != null) {
                FileUtils.copyFile(child, target);
            }
            sum += child.length();
        }
        return sum;
    }

    /**
     * Copies a file, or a directory with everything below it.
     */
    public static void copy(File from, File to) throws IOException {
        if (from.isDirectory()) {
            // The target directory is created when missing; copyFile replaces an existing file.
            if (!to.isDirectory() && !to.mkdirs()) {
                throw new IOException("Cannot create " + to.getPath());
            }
            FileUtils.copyDirectory(from, to);
        } else {
            FileUtils.copyFile(from, to);
        }
    }

    public static long skipFully(InputStream in, long bytes) throws IOException {
        long readBytes;
        long actualBytes = 0L;
        // skip may skip fewer bytes than asked, so the loop runs until the count is reached or
        // skip returns 0; the result can fall short at the end of the stream.
        while (actualBytes < bytes && (readBytes = in.skip(bytes - actualBytes)) > 0L) {
            actualBytes += readBytes;
        }
        return actualBytes;
    }

    public static boolean isGzip(File file) {
        // Files of two bytes or fewer are rejected before the file is opened.
        if (!file.isFile() || file.length() <= 2L) {
            return false;
        }
        try (RandomAccessFile raf = new RandomAccessFile(file, "r");){
            byte[] bytes = new byte[2];
            raf.readFully(bytes);
            // 31 and -117 are the signed forms of 0x1f and 0x8b, the two magic bytes that begin
            // every gzip member.
            boolean bl = bytes[0] == 31 && bytes[1] == -117;
            return bl;
        }
        catch (IOException ex) {
            // Read errors are printed and reported as not gzip.
            ex.printStackTrace();
            return false;
        }
    }
}
