/*
 * Serves class files from a directory tree whose folders map to packages. findClass maps a dotted
 * name to a relative .class file under the root. iterateClasses and populateTree both walk the
 * folders recursively. populateTree adds a directory node for each folder and a class node for
 * each .class file through findOrCreateNode, then drops folders that end up without children.
 */
package com.welneria.framework.classbrowser;

import com.welneria.framework.classsource.CancelCheck;
import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.io.ClassFileReader;
import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * An implementation of ClassSource that reads class files from a directory.
 */
public class DirectoryClassSource extends PathSource
{
   public ClassEntry findClass(String classname)
   {
      File f = getFile();
      if (f == null) return null;
      // For example, com.x.Foo under the root /out gives /out/com/x/Foo.class.
      File classFile = new File(f, classname.replace('.', '/')+CLASS_SUFFIX);
      if (classFile.exists() && classFile.canRead())
      {
         return new ClassEntry(this, classFile.getPath(), classname);
      }
      return null;
   }

   public Iterator iterateClasses()
   {
      File f = getFile();
      if (f == null) return null;
      List results = new LinkedList();
      collectClasses(f, results, "");
      return results.iterator();
   }

   public ClassFile readClassFile(String classFilePath)
      throws IOException, InvalidByteCodeException
   {
      File classFile = new File(classFilePath);
      // A path that is not absolute is resolved against the root directory.
      if (!classFile.isAbsolute() && getFile() != null)
      {
         classFile = new File(getFile(), classFilePath);
      }
      // A missing file gives null rather than an exception.
      if (!classFile.exists()) return null;
      return ClassFileReader.readFromFile(classFile);
   }

   public void populateTree(DefaultTreeModel model, boolean startup, CancelCheck cc)
   {
      File f = getFile();
      if (f == null) return;
      populateDirectory(f, (TreeDirectoryNode)model.getRoot(),
            model, startup, cc);
   }

   private void populateDirectory(File dir,
         TreeDirectoryNode node,
         DefaultTreeModel model,
         boolean startup,
         CancelCheck cc)
   {
      File[] files = dir.listFiles();
      // listFiles returns null for a file that is not a directory or on an I/O error, which
      // silently ends this branch.
      if (files == null) return;
      File f;
      TreeDirectoryNode childNode;
      int idx;
      for (int a=0; a<files.length; a++)
      {
         // Checked before each entry; nodes added before cancellation stay in the model.
         if (cc != null && cc.isCancelled()) break;
         f = files[a];
         if (f.isDirectory())
         {
            childNode = findOrCreateNode(f.getName(), node, true, model,
                  startup);
            populateDirectory(f, childNode, model, startup, cc);
            // A folder holding no classes is removed again. Its index is taken before removal so
            // that the model event names the right slot.
            if (childNode.getChildCount() == 0)
            {
               idx = node.getIndex(childNode);
               node.remove(childNode);
               if (!startup)
               {
                  model.nodesWereRemoved(node, new int[] { idx },
                        new Object[] { childNode });
               }
            }
         }
         else if (f.getName().toLowerCase().endsWith(CLASS_SUFFIX))
         {
            // The suffix test ignores case, and toClassName strips a fixed length, so Foo.CLASS
            // becomes Foo.
            findOrCreateNode(toClassName(f.getName()), node, false, model,
                  startup);
         }
      }
   }

   private void collectClasses(File dir, List results, String path)
   {
      File[] files = dir.listFiles();
      if (files == null) return;
      File f;
      for (int a=0; a<files.length; a++)
      {
         f = files[a];
         if (f.isDirectory())
         {
            // Builds the relative path with '/': the top folder com gives com, and its child x
            // gives com/x.
            collectClasses(f, results, (path.length()==0?"":path+'/')+
                  f.getName());
         }
         else if (f.getName().toLowerCase().endsWith(CLASS_SUFFIX))
         {
            // For example com/x/Foo.class gives the name com/x/Foo, which stays slash-separated
            // rather than dotted.
            results.add(new ClassEntry(this, f.getPath(), toClassName((path.length()==0?"":path+'/')+f.getName())));
         }
      }
   }
}
