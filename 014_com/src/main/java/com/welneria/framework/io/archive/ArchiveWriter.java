/*
 * Base for writers that build an archive file one entry at a time. Each subclass opens its archive
 * stream and starts an entry in addEntry. It then streams the file's bytes into that entry with
 * the shared copyFile helper before closing the entry.
 */
package com.welneria.framework.io.archive;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ArchiveWriter {
    public abstract void addEntry(File file, String path) throws IOException;
    public abstract void close() throws IOException;

    protected void copyFile(File f, OutputStream out) throws IOException {
        // Directories become entries with no content, so nothing is copied for them.
        if (f.isDirectory())
            return;

        InputStream file = new BufferedInputStream(new FileInputStream(f));
        long count = f.length();
        byte [] data = new byte[16384];
        int c;

        // Each read asks for at most the bytes still owed, so the loop stops at f.length(). A
        // 40000-byte file is requested in chunks of 16384, 16384 and 7232 when each read fills its
        // request.
        while (count > 0) {
            c = file.read(data, 0, (int) Math.min(count, data.length));
            out.write(data, 0, c);

            count -= c;
        }

        file.close();
    }
}
