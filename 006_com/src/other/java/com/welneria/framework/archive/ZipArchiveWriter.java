/*
 * Writes files into a zip archive under the given entry names. Each file's content is streamed
 * through writeContent between putNextEntry and closeEntry, and close finishes the archive's
 * central directory.
 */
package com.welneria.framework.archive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipArchiveWriter extends ArchiveWriter {
   
   private ZipOutputStream zipOut;
   
   public ZipArchiveWriter(File archiveFile) throws IOException {
      zipOut = new ZipOutputStream(new BufferedOutputStream(new FileOutputStream(archiveFile)));
   }

   @Override
   public void addFile(File file, String entryName) throws IOException {
      // Only the name is set here. Unlike the tar writer, no permission mode is recorded.
      ZipEntry entry = new ZipEntry(entryName);
      zipOut.putNextEntry(entry);
      writeContent(file, zipOut);
      zipOut.closeEntry();
   }

   @Override
   public void close() throws IOException {
      zipOut.close();
   }
}
