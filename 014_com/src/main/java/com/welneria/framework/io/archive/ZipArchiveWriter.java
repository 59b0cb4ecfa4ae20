/*
 * Writes a zip archive with java.util.zip. Each addEntry opens an entry under the given path,
 * streams the file's bytes into it through copyFile and closes it. close writes the central
 * directory and releases the file.
 */
package com.welneria.framework.io.archive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiveWriter extends ArchiveWriter {
    private ZipOutputStream zip;

    public ZipArchiveWriter(File target) throws IOException {
        zip = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(target)));
    }

    @Override
    public void addEntry(File f, String path) throws IOException {
        ZipEntry entry = new ZipEntry(path);

        zip.putNextEntry(entry);
        copyFile(f, zip);
        zip.closeEntry();
    }

    @Override
    public void close() throws IOException {
        zip.close();
    }
}
