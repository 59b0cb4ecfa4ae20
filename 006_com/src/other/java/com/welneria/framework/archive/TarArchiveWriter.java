/*
 * Writes files into a gzip-compressed tar archive. Each entry gets the name the caller gives and
 * the mode the resolver returns for that name. Output flows from the tar stream through gzip and a
 * buffer into the file. Each addFile writes a header, the file content, then closes the entry, and
 * all of them must come before close.
 */
package com.welneria.framework.archive;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;

public class TarArchiveWriter extends ArchiveWriter {
   
   private TarArchiveOutputStream tarOut;
   private GZIPOutputStream gzipOut;
   private EntryModeResolver modeResolver;
   
   public TarArchiveWriter(File archiveFile, EntryModeResolver modeResolver) throws IOException {
      this.modeResolver = modeResolver;
      gzipOut = new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(archiveFile)));
      tarOut = new TarArchiveOutputStream(gzipOut);
      // GNU long-file mode stores entry names longer than the 100-character tar header field
      // instead of failing on them.
      tarOut.setLongFileMode(TarArchiveOutputStream.LONGFILE_GNU);
   }

   @Override
   public void addFile(File file, String entryName) throws IOException {
      TarArchiveEntry entry = new TarArchiveEntry(file);
      entry.setName(entryName);
      // An empty user name keeps the local account name out of the entry header.
      entry.setUserName("");
      entry.setMode(modeResolver.getMode(entryName));
      tarOut.putArchiveEntry(entry);
      writeContent(file, tarOut);
      tarOut.closeArchiveEntry();
   }

   @Override
   public void close() throws IOException {
      // The tar stream is closed first so that its end-of-archive records pass through gzip before
      // the compressed stream is finished.
      tarOut.close();
      gzipOut.close();
   }

}
