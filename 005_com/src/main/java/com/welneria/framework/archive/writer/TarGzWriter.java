/*
 * Builds a gzip-compressed tar archive. Each write adds one entry taken from a file, with the name
 * given by the caller, an empty user name and permission bits supplied by the ModeProvider, then
 * copies in the file's content. close must be called for the archive to be complete.
 */
package com.welneria.framework.archive.writer;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class TarGzWriter extends ArchiveWriter {
   private TarArchiveOutputStream tarOutput;
   private GZIPOutputStream gzipOutput;
   private ModeProvider modeProvider;

   public TarGzWriter(File file, ModeProvider modeProvider) throws IOException {
      this.modeProvider = modeProvider;
      this.gzipOutput = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(file)));
      this.tarOutput = new TarArchiveOutputStream(gzipOutput);
      // GNU long-name mode lets entry names exceed the 100 characters a plain tar header holds.
      this.tarOutput.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
   }

   @Override
   public void write(File file, String entryName) throws IOException {
      TarArchiveEntry entry = new TarArchiveEntry(file);
      entry.setName(entryName);
      // An empty user name is stored in place of the one read from the file.
      entry.setUserName("");
      // The mode is chosen by entry name and directory flag, so the source file's own permission
      // bits are not used.
      entry.setMode(modeProvider.modeFor(entryName, file.isDirectory()));
      tarOutput.putArchiveEntry(entry);
      copyTo(file, tarOutput);
      tarOutput.closeArchiveEntry();
   }

   @Override
   public void close() throws IOException {
      // The tar stream is closed first so its end records reach the gzip stream before that stream
      // finishes.
      tarOutput.close();
      gzipOutput.close();
   }

   public interface ModeProvider {
      int modeFor(String entry, boolean isDirectory);
   }
}
