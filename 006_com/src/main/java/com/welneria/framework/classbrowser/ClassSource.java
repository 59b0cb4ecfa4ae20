package com.welneria.framework.classbrowser;

import com.welneria.framework.classsource.CancelCheck;
import java.io.IOException;
import java.util.Iterator;

import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

/**
 * This interface describes a source of classes, such as a JAR file or a
 * directory.
 */
public interface ClassSource
{
   /**
    * Looks up a class by its dotted name.
    */
   ClassEntry findClass(String classname);

   /**
    * Method to find the classes in this source that are accepted by a filter.
    * @param filter decides which classes are returned.
    * @param cc checked for cancellation; may be null.
    * @return an array of the accepted classes.
    */
   ClassEntry[] findClasses(ClassFilter filter, CancelCheck cc);

   /**
    * Returns an iterator over all the classes this source can locate.
    * @return class iterator, or null if there is none.
    */
   Iterator iterateClasses();

   /**
    * Read the class file at the given path.
    * @param classFilePath the path to the class file
    * @return a class file description object from JClassLib, or null if the
    * class file isn't found
    */
   ClassFile readClassFile(String classFilePath)
      throws IOException, InvalidByteCodeException;

   /**
    * Adds the classes of this source to the given tree model.
    * @param model the tree model to add to
    * @param initializing if true, the model isn't notified of the changes
    * @param cc checked for cancellation; may be null
    */
   void populateTree(DefaultTreeModel model, boolean initializing,
         CancelCheck cc);

   /**
    * Add a listener to be notified when the source changes.
    */
   void addListener(SourceChangeListener scl);

   /**
    * Remove the listener.
    */
   void removeListener(SourceChangeListener scl);

   /**
    * Close the source and release any resources.
    */
   void close();
}
