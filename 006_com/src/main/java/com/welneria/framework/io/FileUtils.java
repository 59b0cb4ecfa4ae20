package com.welneria.framework.io;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.LinkedList;

/**
 * File helpers of the frontend: copying files and streams, reading and writing text, temporary
 * files and directories, deleting trees, and relative paths.
 */
public class FileUtils {
    private static final int BUFFER_SIZE = 32 * 1024;

    /** Told after each block copied by {@link #copy(InputStream, OutputStream, CopyListener)}. */
    public interface CopyListener {
        void onBytesCopied(long bytes) throws InterruptedException;
    }

    /**
     * Told how many bytes were copied since the last call; it may stop the copy by throwing
     * InterruptedException.
     */
    public interface ProgressListener {
        void onProgress(long newBytes) throws InterruptedException;
    }

    /** Same as {@link ProgressListener}, for {@link #copyWithProgress}. */
    public interface ProgressCallback {
        void onProgress(long blockSize) throws InterruptedException;
    }

    private FileUtils() {
    }

    /** Copies the file, replacing the target; the target keeps the source's modification time. */
    public static void copyFile(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING,
                StandardCopyOption.COPY_ATTRIBUTES);
    }

    /** Same as {@link #copyFile(File, File)}. */
    public static void copy(File source, File target) throws IOException {
        copyFile(source, target);
    }

    /** Copies the stream to its end, telling the listener the size of each block. Neither stream is closed. */
    public static void copy(InputStream in, OutputStream out, CopyListener listener)
            throws IOException, InterruptedException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            if (listener != null) {
                listener.onBytesCopied(count);
            }
        }
    }

    /** Copies the stream to its end, telling the listener the size of each block. Neither stream is closed. */
    public static void copy(InputStream in, OutputStream out, ProgressListener listener)
            throws IOException, InterruptedException {
        copy(in, out, (CopyListener) listener::onProgress);
    }

    /** Same as {@link #copy(InputStream, OutputStream, ProgressListener)}. */
    public static void copyWithProgress(InputStream in, OutputStream out, ProgressCallback callback)
            throws IOException, InterruptedException {
        copy(in, out, (CopyListener) callback::onProgress);
    }

    /** Copies the stream to its end; neither stream is closed. */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        copyStream(in, out);
    }

    /** Copies the characters of the reader to its end into the writer; neither is closed. */
    public static void copy(Reader reader, Writer writer) throws IOException {
        reader.transferTo(writer);
        writer.flush();
    }

    /** Writes the rest of the stream to the file, replacing it; the stream is not closed. */
    public static void copy(InputStream in, File target) throws IOException {
        try (OutputStream out = new FileOutputStream(target)) {
            copyStream(in, out);
        }
    }

    /** Copies the stream to its end; neither stream is closed. Returns the number of bytes copied. */
    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }

    /** Writes the stream to the file (replacing it) and closes the stream. */
    public static void copyToFile(InputStream in, File target) throws IOException {
        try (InputStream input = in; OutputStream out = new FileOutputStream(target)) {
            copyStream(input, out);
        }
    }

    /** Moves the file, replacing the target; falls back to copy and delete across file systems. */
    public static void moveFile(File source, File target) throws IOException {
        Files.move(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING);
    }

    /** The whole file as UTF-8 text. */
    public static String readText(File file) throws IOException {
        return Files.readString(file.toPath(), StandardCharsets.UTF_8);
    }

    /** Writes the text as UTF-8, replacing the file. */
    public static void writeText(File file, String text) throws IOException {
        Files.writeString(file.toPath(), text, StandardCharsets.UTF_8);
    }

    /** The lines of the UTF-8 text file, without line terminators. */
    public static LinkedList<String> readLines(File file) throws IOException {
        return new LinkedList<>(Files.readAllLines(file.toPath(), StandardCharsets.UTF_8));
    }

    /** The lines of the UTF-8 text of the stream, which is read to its end and closed. */
    public static LinkedList<String> readLines(InputStream in) throws IOException {
        try (InputStream input = in) {
            String text = new String(input.readAllBytes(), StandardCharsets.UTF_8);
            return new LinkedList<>(text.lines().toList());
        }
    }

    /** The canonical file, or the absolute one if the canonical path cannot be found. */
    public static File canonical(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    /** The absolute file without "." and ".." components. */
    public static File normalize(File file) {
        return file.getAbsoluteFile().toPath().normalize().toFile();
    }

    /** The file that the file or link stands for, else its canonical file. */
    public static File resolveFile(File file) {
        try {
            return file.toPath().toRealPath().toFile();
        } catch (IOException e) {
            return canonical(file);
        }
    }

    /**
     * Creates a new directory in the temporary directory, named prefix + random part + suffix.
     */
    public static File createTempDirectory(String prefix, String suffix) throws IOException {
        return StreamUtil.createTempDirectory(prefix, suffix);
    }

    /** Same as {@link #createTempDirectory(String, String)}. */
    public static File createTempDir(String prefix, String suffix) throws IOException {
        return createTempDirectory(prefix, suffix);
    }

    /** Deletes the file, or the directory with everything in it. Returns false if anything was left. */
    public static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) {
            return true;
        }
        boolean deleted = true;
        File[] children = file.isDirectory() && !Files.isSymbolicLink(file.toPath()) ? file.listFiles() : null;
        if (children != null) {
            for (File child : children) {
                deleted &= deleteRecursively(child);
            }
        }
        return file.delete() && deleted;
    }

    /** Same as {@link #deleteRecursively(File)}. */
    public static boolean deleteDirectory(File dir) {
        return deleteRecursively(dir);
    }

    /**
     * The path of file relative to the directory base, for example "bin/start" for
     * /opt/app/bin/start and /opt/app, or "../lib/x.jar" for /opt/app/lib/x.jar and /opt/app/bin.
     * Files on different roots keep their absolute path.
     */
    public static File relativize(File file, File base) {
        try {
            return base.getAbsoluteFile().toPath().normalize()
                    .relativize(file.getAbsoluteFile().toPath().normalize()).toFile();
        } catch (IllegalArgumentException e) {
            return file.getAbsoluteFile();
        }
    }

    /** Same as {@link #relativize(File, File)}. */
    public static File getRelativeFile(File file, File base) {
        return relativize(file, base);
    }
}
