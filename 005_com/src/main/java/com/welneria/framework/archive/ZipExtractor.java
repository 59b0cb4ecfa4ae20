/*
 * Unpacks the file entries of a zip archive into a destination directory, in archive order. Each
 * entry name goes through a mapper that may rename the entry or skip it. The resulting path must
 * resolve inside the destination. The entry is then written as a regular file or, for a Unix
 * symlink entry, handed to the supplied symlink handler. Directory entries are not created
 * themselves; parent directories are made on demand.
 */
package com.welneria.framework.archive;

import com.welneria.framework.io.FileUtils;
import com.install4j.runtime.beans.actions.files.ExtractTarFileAction;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Enumeration;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipFile;

public class ZipExtractor {
   public static void extract(File zip, File dest, boolean overwrite, EntryNameMapper mapper, ExtractTarFileAction.SymlinkHandler symlinker) throws IOException {
      try (ZipFile file = new ZipFile(zip)) {
         Enumeration<ZipArchiveEntry> entries = file.getEntries();
         while (entries.hasMoreElements()) {
            // A null mapper is replaced by the identity mapping, so extractEntry never receives
            // null.
            extractEntry(file, entries.nextElement(), dest, overwrite, mapper == null ? (e -> e) : mapper, symlinker);
         }
      }
   }

   private static void extractEntry(ZipFile file, ZipArchiveEntry entry, File dest, boolean overwrite, EntryNameMapper mapper, ExtractTarFileAction.SymlinkHandler symlinker) throws IOException {
      if (entry.isDirectory()) {
         return;
      }
      String entryName = mapper.mapEntry(entry.getName());
      // A mapper that returns null filters the entry out.
      if (entryName == null) {
         return;
      }
      File outputFile = new File(dest, entryName);
      // The canonical-path check rejects names such as "../x". Throwing aborts the whole
      // extraction, and entries written before that stay on disk.
      if (!isWithin(dest, outputFile)) {
         throw new IOException("Entry is outside of the target directory: " + entry.getName());
      }
      // Without overwrite an existing path is kept, and this holds for symlink entries too.
      if (outputFile.exists() && !overwrite) {
         return;
      }
      File parent = outputFile.getParentFile();
      if (!parent.isDirectory()) {
         parent.mkdirs();
      }
      try (InputStream stream = new BufferedInputStream(file.getInputStream(entry))) {
         // A symlink entry's data is its target path. It is read fully as UTF-8 and passed to the
         // handler instead of being written as a file.
         if (entry.isUnixSymlink()) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            FileUtils.copy(stream, bytes);
            String link = bytes.toString(StandardCharsets.UTF_8);
            symlinker.handle(link, outputFile);
         } else {
            try (OutputStream writer = new BufferedOutputStream(new FileOutputStream(outputFile))) {
               FileUtils.copy(stream, writer);
            }
         }
      }
   }

   private static boolean isWithin(File dir, File file) throws IOException {
      String base = dir.getCanonicalPath();
      // The trailing separator makes the prefix test strict. With base "/out", a file at
      // "/outside/x" would match; with "/out/" it does not, and neither does the directory itself.
      if (!base.endsWith(File.separator)) {
         base += File.separator;
      }
      return file.getCanonicalPath().startsWith(base);
   }

   public interface EntryNameMapper {
      String mapEntry(String name);
   }
}
