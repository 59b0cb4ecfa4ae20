/*
 * Base for archive writers: each write call adds one entry built from a file, subclasses use
 * copyTo to stream its bytes, and close completes the archive.
 */
package com.welneria.framework.archive.writer;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public abstract class ArchiveWriter {
   public abstract void write(File file, String entryName) throws IOException;

   public abstract void close() throws IOException;

   /**
    * Copies exactly file.length() bytes in 16 KiB chunks. A 40,000-byte file goes as 16384, 16384
    * and 7232. Directories copy nothing and become empty entries.
    */
   protected void copyTo(File file, OutputStream output) throws IOException {
      if (file.isDirectory()) {
         return;
      }
      InputStream inputStream = new BufferedInputStream(new FileInputStream(file));
      final long size = file.length();
      byte[] buffer = new byte[16 * 1024];
      long remaining = size;
      while (remaining > 0) {
         int read = inputStream.read(buffer, 0, (int) Math.min(remaining, buffer.length));
         output.write(buffer, 0, read);
         remaining -= read;
      }
      inputStream.close();
   }
}
