/*
 * Serves classes from one JAR file, optionally limited to entries under rootPrefix. setPath opens
 * a JarFile that findClass and readClassFile use until close. iterateClasses and populateTree
 * instead open their own JarFile on each call and walk every entry. Class names are entry names
 * with the .class suffix and the prefix removed, and the tree is built by splitting such names on
 * '/' into package nodes and a final class node.
 */
package com.welneria.framework.classbrowser;

import com.welneria.framework.classsource.CancelCheck;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class JarClassSource extends PathSource
{
   /**
    * Stays null when there is no file or the open failed; findClass and readClassFile then return
    * null.
    */
   private JarFile jarFile;
   private String rootPrefix = "";

   public String getRootPrefix()
   {
      return rootPrefix;
   }

   /**
    * Set the prefix of the entry names that is stripped to get the classname.
    * Only entries starting with this prefix are treated as classes. A
    * directory prefix such as "WEB-INF/classes/" must include the trailing
    * slash.
    * @param root the root prefix to strip from the entry name to get
    * the classname; defaults to the empty string.
    */
   public void setRootPrefix(String root)
   {
      rootPrefix = root;
   }

   public void setPath(String path)
   {
      super.setPath(path);
      File f = getFile();
      if (f != null)
      {
         try
         {
            // If opening fails, the field keeps its previous value, which is null for a new
            // source.
            jarFile = new JarFile(f);
         }
         catch (IOException ioe)
         {
         }
      }
   }

   public ClassEntry findClass(String classname)
   {
      File f = getFile();
      if (f == null) return null;
      if (jarFile == null) return null;
      // For example, prefix WEB-INF/classes/ and class com.x.Foo give
      // WEB-INF/classes/com/x/Foo.class.
      String path = rootPrefix + classname.replace('.', '/') + CLASS_SUFFIX;
      JarEntry ze = jarFile.getJarEntry(path);
      // The path has the form jarPath!entryName; readClassFile keeps only the part after '!'.
      if (ze != null) return new ClassEntry(this, f.getPath()+"!"+path,
            classname);
      return null;
   }

   public Iterator iterateClasses()
   {
      File f = getFile();
      if (f == null) return null;
      List results = new LinkedList();
      try
      {
         JarFile jf = new JarFile(f);
         Enumeration en = jf.entries();
         JarEntry entry;
         while (en.hasMoreElements())
         {
            entry = (JarEntry)en.nextElement();
            if (isClassEntry(entry))
            {
               // Here the entry path is the bare entry name with no jar path in front;
               // readClassFile accepts both forms.
               results.add(new ClassEntry(this, entry.getName(),
                     toClassName(entry.getName())));
            }
         }
         jf.close();
      }
      catch (IOException ioe)
      {
      }
      // Entries collected before a read error are still returned.
      return results.iterator();
   }

   public ClassFile readClassFile(String classFilePath)
      throws IOException, InvalidByteCodeException
   {
      if (classFilePath == null) return null;
      // Everything after the first '!' is the entry name; a path without '!' is used whole.
      int pos = classFilePath.indexOf('!');
      if (pos > -1)
      {
         classFilePath = classFilePath.substring(pos+1);
      }
      if (jarFile == null) return null;
      JarEntry entry = jarFile.getJarEntry(classFilePath);
      if (entry == null) return null;
      return ClassFileReader.readFromInputStream(jarFile.getInputStream(entry));
   }

   public void populateTree(DefaultTreeModel model, boolean startup,
         CancelCheck cc)
   {
      File f = getFile();
      if (f == null) return;
      String path;
      try
      {
         JarFile jf = new JarFile(f);
         Enumeration en = jf.entries();
         JarEntry entry;
         while (en.hasMoreElements())
         {
            // Cancellation is checked before each entry; nodes added so far stay in the model.
            if (cc != null && cc.isCancelled()) return;
            entry = (JarEntry)en.nextElement();
            if (isClassEntry(entry))
            {
               // Gives the name with the prefix removed, still slash-separated.
               path = toClassName(entry.getName());
               addToTree(path, model, startup);
            }
         }
         jf.close();
      }
      catch (IOException ioe)
      {
      }
   }

   /**
    * Closes the JarFile kept open since setPath when this object is collected.
    */
   protected void finalize() throws Throwable
   {
      super.finalize();
      close();
   }

   private void addToTree(String path, DefaultTreeModel model, boolean startup)
   {
      // Backslashes are normalized so that both separators split the name.
      path = path.replace('\\', '/');
      String[] fragments = path.split("/");
      TreeDirectoryNode node = (TreeDirectoryNode)model.getRoot();
      boolean fragmentIsDirectory;
      for (int i=0; i<fragments.length; i++)
      {
         // All fragments but the last are packages; for example com/x/Foo gives directory nodes
         // com and x and a class node Foo.
         fragmentIsDirectory = i < fragments.length-1;
         node = findOrCreateNode(fragments[i], node, fragmentIsDirectory,
               model, startup);
      }
   }

   public void close()
   {
      if (jarFile != null)
      {
         try
         {
            jarFile.close();
         }
         catch (IOException ioe)
         {
            ioe.printStackTrace();
         }
      }
   }

   protected String toClassName(String path)
   {
      // Removes .class and then rootPrefix.length() characters; for example
      // WEB-INF/classes/com/x/Foo.class gives com/x/Foo. isClassEntry admits only names that start
      // with the prefix.
      String className = super.toClassName(path).substring(rootPrefix.length());
      return className;
   }

   private boolean isClassEntry(JarEntry entry)
   {
      // The suffix test ignores case, and entries outside the prefix are skipped.
      return !entry.isDirectory()
          && entry.getName().startsWith(rootPrefix)
          && entry.getName().toLowerCase().endsWith(CLASS_SUFFIX);
   }
}
