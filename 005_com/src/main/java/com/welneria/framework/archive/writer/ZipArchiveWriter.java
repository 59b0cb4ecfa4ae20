/*
 * Writes a zip archive with java.util.zip. Each write opens an entry under the given name, streams
 * the file's bytes into it and closes the entry. close finishes the archive, and only after that
 * call is the file a complete zip.
 */
package com.welneria.framework.archive.writer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiveWriter extends ArchiveWriter {
   private ZipOutputStream zipOutput;

   public ZipArchiveWriter(File file) throws IOException {
      this.zipOutput = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
   }

   @Override
   public void write(File file, String entryName) throws IOException {
      ZipEntry entry = new ZipEntry(entryName);
      zipOutput.putNextEntry(entry);
      copyTo(file, zipOutput);
      zipOutput.closeEntry();
   }

   @Override
   public void close() throws IOException {
      zipOutput.close();
   }
}
