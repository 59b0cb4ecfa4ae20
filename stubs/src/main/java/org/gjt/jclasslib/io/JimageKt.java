// Stand-in for the jclasslib library's JimageKt (not served): only the members this project calls.
package org.gjt.jclasslib.io;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystem;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.Map;

/**
 * Finds and opens class files in the run-time image ("jrt:/" file system) of a JDK: the running
 * one, or another one given by its home folder (which must hold lib/jrt-fs.jar).
 */
public final class JimageKt {

    private static final Map<String, FileSystem> FILE_SYSTEMS = new HashMap<>();

    private JimageKt() {
    }

    /**
     * The path of the class in the JDK's image, for example
     * "/modules/java.base/java/lang/String.class" for "java.lang.String", or null when no module
     * holds it. Nested classes are named with '$'.
     */
    public static Path findClassInJrt(String className, File jdkHome) throws IOException {
        String relativePath = className.replace('.', '/') + ".class";
        Path modules = getFileSystem(jdkHome).getPath("/modules");
        try (DirectoryStream<Path> moduleDirs = Files.newDirectoryStream(modules)) {
            for (Path moduleDir : moduleDirs) {
                Path candidate = moduleDir.resolve(relativePath);
                if (Files.isRegularFile(candidate)) {
                    return candidate;
                }
            }
        }
        return null;
    }

    /** The content of the file at the given path of the JDK's image, read into memory. */
    public static InputStream getJrtInputStream(String path, File jdkHome) throws IOException {
        return new ByteArrayInputStream(Files.readAllBytes(getFileSystem(jdkHome).getPath(path)));
    }

    private static synchronized FileSystem getFileSystem(File jdkHome) throws IOException {
        String home = jdkHome.getCanonicalPath();
        FileSystem fileSystem = FILE_SYSTEMS.get(home);
        if (fileSystem == null) {
            URI jrt = URI.create("jrt:/");
            if (home.equals(new File(System.getProperty("java.home")).getCanonicalPath())) {
                fileSystem = FileSystems.getFileSystem(jrt);
            } else {
                fileSystem = FileSystems.newFileSystem(jrt, Map.of("java.home", home));
            }
            FILE_SYSTEMS.put(home, fileSystem);
        }
        return fileSystem;
    }
}
