// Stand-in for the installer runtime's com.exe4j.runtime.util.FileUtil (not the real product): only the members this project calls.
package com.exe4j.runtime.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

public class FileUtil {

    private FileUtil() {
    }

    /**
     * Copies the file's content to the target, replacing it, and keeps the modification time.
     */
    public static void copyFile(File source, File target) throws IOException {
        Files.copy(source.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.COPY_ATTRIBUTES);
    }

    /**
     * Copies everything from the input to the output; neither stream is closed.
     */
    public static void pumpStream(InputStream in, OutputStream out) throws IOException {
        in.transferTo(out);
        out.flush();
    }

    /**
     * Copies everything from the reader to the writer; neither is closed.
     */
    public static void pumpCharStream(Reader reader, Writer writer) throws IOException {
        reader.transferTo(writer);
        writer.flush();
    }

    public static String readTextFile(File file, String encoding) throws IOException {
        return Files.readString(file.toPath(), Charset.forName(encoding));
    }

    /**
     * The canonical file, or the absolute file where the canonical path cannot be determined.
     */
    public static File getCanonicalFile(File file) {
        try {
            return file.getCanonicalFile();
        } catch (IOException e) {
            return file.getAbsoluteFile();
        }
    }
}
