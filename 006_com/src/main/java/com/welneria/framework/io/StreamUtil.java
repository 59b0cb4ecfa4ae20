package com.welneria.framework.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

/**
 * Stream and file helpers: copying, reading lines, temporary directories.
 */
public class StreamUtil {

    private static final int BUFFER_SIZE = 8192;

    /**
     * Copies until the end of the reader; neither side is closed.
     */
    public static void copy(Reader reader, Writer writer) throws IOException {
        char[] buffer = new char[BUFFER_SIZE];
        int count;
        while ((count = reader.read(buffer)) != -1) {
            writer.write(buffer, 0, count);
        }
        writer.flush();
    }

    /**
     * Copies until the end of the input stream; neither stream is closed.
     */
    public static void copy(InputStream in, OutputStream out) throws IOException {
        try {
            copy(in, out, null);
        } catch (InterruptedException e) {
            // no listener, nothing can interrupt
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Like {@link #copy(InputStream, OutputStream)}, telling the listener the number of bytes of
     * each chunk after it was written.
     */
    public static void copy(InputStream in, OutputStream out, Progress.Listener listener) throws IOException, InterruptedException {
        byte[] buffer = new byte[BUFFER_SIZE];
        int count;
        while ((count = in.read(buffer)) != -1) {
            out.write(buffer, 0, count);
            if (listener != null) {
                listener.update(count);
            }
        }
        out.flush();
    }

    /**
     * Overwrites the target file with the contents of the source file.
     */
    public static void copyFile(File source, File target) throws IOException {
        try (InputStream in = new FileInputStream(source); OutputStream out = new FileOutputStream(target)) {
            copy(in, out);
        }
    }

    /**
     * The canonical file, or the absolute file if the canonical path cannot be determined.
     */
    public static File normalize(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }

    /**
     * Creates a new empty directory in the temporary directory.
     */
    public static File createTempDirectory(String prefix, String suffix) throws IOException {
        File directory = File.createTempFile(prefix, suffix);
        if (!directory.delete() || !directory.mkdir()) {
            throw new IOException("Could not create temporary directory " + directory);
        }
        return directory;
    }

    /**
     * Deletes the file, or the directory with everything below it; failures are ignored.
     */
    public static void deleteRecursively(File file) {
        if (file == null) {
            return;
        }
        if (file.isDirectory() && !Files.isSymbolicLink(file.toPath())) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteRecursively(child);
                }
            }
        }
        file.delete();
    }

    /**
     * Reads all lines of the UTF-8 stream and closes it.
     */
    public static List<String> readLines(InputStream in) throws IOException {
        if (in == null) {
            throw new IOException("stream not found");
        }
        List<String> lines = new ArrayList<>();
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            for (String line = reader.readLine(); line != null; line = reader.readLine()) {
                lines.add(line);
            }
        }
        return lines;
    }
}
