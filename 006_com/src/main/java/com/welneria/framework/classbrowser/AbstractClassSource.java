package com.welneria.framework.classbrowser;

import com.welneria.framework.classsource.CancelCheck;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.tree.DefaultTreeModel;

public abstract class AbstractClassSource implements ClassSource
{
   public static final String CLASS_SUFFIX = ".class";

   /**
    * The default behavior is to iterate over the classes and test each of
    * them against the filter to see if it's acceptable.
    * @param filter a filter object allowing us to decide which entries are
    *    returned by the method.
    * @param cc checked for cancellation; may be null.
    * @return an array of selected class entries
    */
   public ClassEntry[] findClasses(ClassFilter filter, CancelCheck cc)
   {
      List allResults = new LinkedList();
      Iterator iter = iterateClasses();
      if (iter != null)
      {
         // Stops once cc reports cancellation and returns the matches found so far.
         while (iter.hasNext() && (cc == null || !cc.isCancelled()))
         {
            ClassEntry entry = (ClassEntry)iter.next();
            try
            {
               if (filter.accepts(entry))
               {
                  allResults.add(entry);
               }
            }
            catch (IOException ioe)
            {
               // Stop scanning on read errors.
               break;
            }
         }
      }
      return (ClassEntry[])allResults.toArray(new ClassEntry[allResults.size()]);
   }

   /**
    * These listener methods do nothing, so plain sources never fire change events.
    */
   public void addListener(SourceChangeListener scl)
   {
   }

   public void removeListener(SourceChangeListener scl)
   {
   }

   public void close()
   {
   }

   /**
    * Keeps each level ordered with directories first, then classes, and each group sorted by
    * String.compareTo. An existing node with the same name is reused. A node counts as a directory
    * here only if it already has children, not by its directory flag.
    */
   protected TreeDirectoryNode findOrCreateNode(String nameFragment,
         TreeDirectoryNode parent,
         boolean directory,
         DefaultTreeModel model,
         boolean startup)
   {
      int childCount = parent.getChildCount();
      TreeDirectoryNode child, newChild;
      String childPath;
      doloop:
      {
         newChild = new TreeDirectoryNode(nameFragment, directory);
         for (int b=0; b<childCount; b++)
         {
            child = (TreeDirectoryNode)parent.getChildAt(b);
            childPath = child.toString();
            // Keep directories before classes, each group sorted by name.
            if (child.getChildCount() > 0 && !directory)
            {
               // Don't insert a class amongst directories.
               continue;
            }
            else if (child.getChildCount() == 0 && directory)
            {
               insertNode(newChild, parent, b, model, startup);
               return newChild;
            }
            else if (nameFragment.equals(childPath))
            {
               // Node already exists.
               newChild = child;
               break doloop;
            }
            else if (nameFragment.compareTo(childPath) < 0)
            {
               // Insert here.
               insertNode(newChild, parent, b, model, startup);
               return newChild;
            }
         }
         // Nothing sorted after the name, so the node is appended at the end.
         insertNode(newChild, parent, childCount, model, startup);
      }
      return newChild;
   }

   protected String toClassName(String classPath)
   {
      // Removes the last 6 characters regardless of case. The input must end with the suffix.
      return classPath.substring(0, classPath.length()-CLASS_SUFFIX.length());
   }

   private void insertNode(TreeDirectoryNode newChild,
         TreeDirectoryNode parent,
         int idx,
         DefaultTreeModel model,
         boolean startup)
   {
      parent.insert(newChild, idx);
      // During startup the model is not displayed, so no event is fired.
      if (!startup) model
            .nodesWereInserted(parent,
                  new int[] {idx});
   }
}
