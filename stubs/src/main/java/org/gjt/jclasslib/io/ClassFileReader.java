// Stand-in for the jclasslib library's ClassFileReader (not served): only the members this project calls.
package org.gjt.jclasslib.io;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/** Reads class files from a file, a stream, or a class path of directories and archives. */
public final class ClassFileReader {

    private ClassFileReader() {
    }

    /** Reads the class file at the given path. */
    public static ClassFile readFromFile(File file) throws InvalidByteCodeException, IOException {
        return readFromInputStream(new FileInputStream(file));
    }

    /** Reads one class file from the stream and closes it. */
    public static ClassFile readFromInputStream(InputStream stream) throws InvalidByteCodeException, IOException {
        try (DataInputStream in = new DataInputStream(new BufferedInputStream(stream))) {
            ClassFile classFile = new ClassFile();
            classFile.read(in);
            return classFile;
        } catch (java.io.EOFException e) {
            throw new InvalidByteCodeException("the class file ends too early", e);
        }
    }

    /**
     * Looks for the class in each class-path entry in turn and reads the first one found: a
     * directory holds it under its package's folders, a jar or zip archive under the same path, a
     * jmod file under "classes/". The package name may use dots or slashes and may be empty; the
     * class name is the simple binary name, "Outer$Inner" for a nested class. Returns null when no
     * entry holds the class.
     */
    public static ClassFile readFromClassPath(String[] classPath, String packageName, String className)
            throws InvalidByteCodeException, IOException {
        String packagePath = packageName == null ? "" : packageName.replace('.', '/');
        if (!packagePath.isEmpty() && !packagePath.endsWith("/")) {
            packagePath += "/";
        }
        String relativePath = packagePath + className + ".class";

        for (String entry : classPath) {
            if (entry == null || entry.isEmpty()) {
                continue;
            }
            File location = new File(entry);
            if (location.isDirectory()) {
                File file = new File(location, relativePath.replace('/', File.separatorChar));
                if (file.isFile()) {
                    return readFromFile(file);
                }
            } else if (location.isFile()) {
                try (ZipFile zipFile = new ZipFile(location)) {
                    ZipEntry zipEntry = zipFile.getEntry(relativePath);
                    if (zipEntry == null && entry.toLowerCase().endsWith(".jmod")) {
                        zipEntry = zipFile.getEntry("classes/" + relativePath);
                    }
                    if (zipEntry != null) {
                        return readFromInputStream(zipFile.getInputStream(zipEntry));
                    }
                } catch (java.util.zip.ZipException e) {
                    // not an archive: nothing to find in it
                }
            }
        }
        return null;
    }
}
