package com.welneria.framework.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.LinkedList;
import java.util.Locale;

/**
 * The file helpers of {@link FileUtils} under the name the launchers and installers use, with
 * the agent library lookup, character copying and local file system check they call in addition.
 */
public final class FileUtil {

    /**
     * The file names the native agent library has on the platforms it is built for.
     */
    private static final String[] AGENT_LIB_SUFFIXES = {".so", ".dylib", ".jnilib", ".dll"};

    /**
     * File system types of network shares.
     */
    private static final String[] REMOTE_FILE_SYSTEMS = {"nfs", "cifs", "smb", "smbfs", "afpfs", "webdav", "sshfs", "fuse.sshfs", "9p"};

    /** The system property naming the start directory of all file choosers. */
    public static final String INITIAL_DIRECTORY_PROPERTY = "welneria.initialDirectory";

    private FileUtil() {
    }

    // ---- copying

    public static void copyFile(File source, File target) throws IOException {
        FileUtils.copyFile(source, target);
    }

    public static void copy(File source, File target) throws IOException {
        FileUtils.copy(source, target);
    }

    public static long copyStream(InputStream in, OutputStream out) throws IOException {
        return FileUtils.copyStream(in, out);
    }

    public static void copyToFile(InputStream in, File target) throws IOException {
        FileUtils.copyToFile(in, target);
    }

    /**
     * Copies the characters of the reader to its end into the writer; neither is closed.
     */
    public static void pumpCharStream(Reader reader, Writer writer) throws IOException {
        reader.transferTo(writer);
        writer.flush();
    }

    // ---- reading

    public static String readText(File file) throws IOException {
        return FileUtils.readText(file);
    }

    public static LinkedList<String> readLines(File file) throws IOException {
        return FileUtils.readLines(file);
    }

    // ---- paths and directories

    public static File normalize(File file) {
        return FileUtils.normalize(file);
    }

    public static File resolve(File file) {
        return FileUtils.resolveFile(file);
    }

    public static File getRelativeFile(File file, File base) {
        return FileUtils.getRelativeFile(file, base);
    }

    public static File createTempDirectory(String prefix, String suffix) throws IOException {
        return FileUtils.createTempDirectory(prefix, suffix);
    }

    public static boolean deleteRecursively(File file) {
        return FileUtils.deleteRecursively(file);
    }

    public static boolean deleteDirectory(File directory) {
        return FileUtils.deleteDirectory(directory);
    }

    /**
     * The native agent library at the given path. If there is no such file, the library of the
     * same name with the suffix of another platform is taken if it exists in that directory;
     * else the file as given.
     */
    public static File checkAndFixAgentLibName(File file) {
        if (file.isFile()) {
            return file;
        }
        String name = file.getName();
        String base = name;
        for (String suffix : AGENT_LIB_SUFFIXES) {
            if (name.endsWith(suffix)) {
                base = name.substring(0, name.length() - suffix.length());
                break;
            }
        }
        for (String suffix : AGENT_LIB_SUFFIXES) {
            File candidate = new File(file.getParentFile(), base + suffix);
            if (candidate.isFile()) {
                return candidate;
            }
        }
        return file;
    }

    /**
     * The directory every file chooser starts in, overriding the directory a chooser remembers:
     * the one named by the system property {@value #INITIAL_DIRECTORY_PROPERTY}, if it exists.
     *
     * @return the directory, or null if none is set
     */
    public static File getInitialDirectory() {
        String path = System.getProperty(INITIAL_DIRECTORY_PROPERTY);
        if (path == null || path.isEmpty()) {
            return null;
        }
        File directory = new File(path);
        return directory.isDirectory() ? directory : null;
    }

    /**
     * Whether the file or directory lies on a local disk, not on a network share. A file whose
     * file system cannot be found counts as local.
     */
    public static boolean isLocal(File file) {
        Path path = file.toPath().toAbsolutePath();
        while (path != null && !Files.exists(path)) {
            path = path.getParent();
        }
        if (path == null) {
            return true;
        }
        try {
            FileStore store = Files.getFileStore(path);
            String type = store.type().toLowerCase(Locale.ROOT);
            for (String remote : REMOTE_FILE_SYSTEMS) {
                if (type.equals(remote)) {
                    return false;
                }
            }
            return !(path.toString().startsWith("\\\\"));
        } catch (IOException e) {
            return true;
        }
    }
}
