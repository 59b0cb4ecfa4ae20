/*
 * Turns an archive into a set of nested class sources. Setting the path passes this object to
 * visitEntries as the visitor. visit copies each non-directory entry ending in .jar or .war to a
 * temporary file, wraps it as a JarClassSource or WarLocation, and hands it to addSource. Other
 * entries are ignored.
 */
package com.welneria.framework.classbrowser;

import java.io.File;
import java.io.IOException;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ArchiveClassSource extends ZipArchive implements ZipEntryVisitor
{
   public void setPath(String path)
   {
      super.setPath(path);
      // The path is set first so that getFile returns the archive to walk.
      visitEntries(getFile(), this);
   }

   public void visit(ZipEntry entry, ZipFile zipFile)
      throws IOException
   {
      if (entry.isDirectory()) return;
      // Lowercased so that names such as LIB.JAR or app.War also match.
      String entryPath = entry.getName().toLowerCase();
      JarClassSource jarClassSource;
      File jarFile;
      if (entryPath.endsWith(".jar"))
      {
         // When extraction returns null, the entry is skipped and no source is added.
         jarFile = extractToTempFile(zipFile.getInputStream(entry));
         if (jarFile != null)
         {
            jarClassSource = new JarClassSource();
            jarClassSource.setPath(jarFile.getPath());
            addSource(jarClassSource);
         }
      }
      else if (entryPath.endsWith(".war"))
      {
         jarFile = extractToTempFile(zipFile.getInputStream(entry));
         if (jarFile != null)
         {
            WarLocation warLocation = new WarLocation();
            warLocation.setPath(jarFile.getPath());
            addSource(warLocation);
         }
      }
   }
}
