/*
 * Combines an ordered list of class sources into one. findClass and readClassFile ask each source
 * in insertion order and return the first non-null answer. findClasses, iterateClasses and
 * populateTree gather results from every source in that same order. Adding a source notifies
 * listeners with an incremental change, removing one notifies them with a full-rescan change, and
 * close closes each member.
 */
package com.welneria.framework.classbrowser;

import com.welneria.framework.classsource.CancelCheck;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.swing.tree.DefaultTreeModel;

import org.gjt.jclasslib.structures.ClassFile;
import org.gjt.jclasslib.structures.InvalidByteCodeException;

public class CompositeClassSource implements ClassSource
{
   private List sources = new ArrayList();
   /**
    * A read-only view that reflects later changes; getSources hands it out so callers cannot
    * change the list without the notifications.
    */
   private List sourcesView = Collections.unmodifiableList(sources);
   /**
    * Registering the same listener twice keeps one copy, and the order of notification is not
    * defined.
    */
   private Set listeners = new HashSet();

   public void addSource(ClassSource source)
   {
      // A source equal to one already present is ignored and fires no event.
      if (sources.contains(source)) return;
      sources.add(source);
      fireSourceChanged(false);
   }

   public void removeSource(ClassSource source)
   {
      // An event fires only when something was actually removed.
      if (sources.remove(source))
      {
         fireSourceChanged(true);
      }
   }

   public List getSources()
   {
      return sourcesView;
   }

   public ClassEntry findClass(String classname)
   {
      ClassEntry entry = null;
      for (Iterator iter = sources.iterator();
            iter.hasNext();)
      {
         // The first match wins, so earlier sources shadow later ones that hold the same class
         // name.
         entry = ((ClassSource)iter.next()).findClass(classname);
         if (entry != null) break;
      }
      return entry;
   }

   public ClassEntry[] findClasses(ClassFilter filter, CancelCheck cc)
   {
      List allResults = new LinkedList();
      Iterator iter = sources.iterator();
      while (iter.hasNext())
      {
         // Checked between sources; each source also receives cc, so it can stop partway.
         if (cc != null && cc.isCancelled()) break;
         ClassSource source = (ClassSource)iter.next();
         allResults.addAll(Arrays.asList(source.findClasses(filter, cc)));
      }
      return (ClassEntry[])allResults.toArray(new ClassEntry[allResults.size()]);
   }

   public Iterator iterateClasses()
   {
      List allResults = new LinkedList();
      Iterator iter = sources.iterator();
      while (iter.hasNext())
      {
         ClassSource source = (ClassSource)iter.next();
         // addAllFrom skips sources whose iterator is null.
         addAllFrom(allResults, source.iterateClasses());
      }
      return allResults.iterator();
   }

   public ClassFile readClassFile(String classFilePath)
      throws IOException, InvalidByteCodeException
   {
      ClassFile classFile = null;
      for (Iterator iter = sources.iterator();
            iter.hasNext();)
      {
         classFile = ((ClassSource)iter.next()).readClassFile(classFilePath);
         if (classFile != null) break;
      }
      return classFile;
   }

   public void populateTree(DefaultTreeModel model, boolean startup,
         CancelCheck cc)
   {
      for (Iterator iter = sources.iterator(); iter.hasNext();)
      {
         if (cc != null && cc.isCancelled())
         {
            break;
         }
         ((ClassSource)iter.next()).populateTree(model, startup, cc);
      }
   }

   public void addListener(SourceChangeListener scl)
   {
      listeners.add(scl);
   }

   public void removeListener(SourceChangeListener scl)
   {
      listeners.remove(scl);
   }

   protected void fireSourceChanged(boolean fullRescan)
   {
      // The event's source is this composite, and listeners are called synchronously on the
      // caller's thread.
      SourceChangeEvent sce = new SourceChangeEvent(this, fullRescan);
      for (Iterator iter = listeners.iterator(); iter.hasNext();)
      {
         ((SourceChangeListener)iter.next()).onSourceChanged(sce);
      }
   }

   private void addAllFrom(List allResults, Iterator iter)
   {
      if (iter == null) return;
      while (iter.hasNext())
      {
         allResults.add(iter.next());
      }
   }

   public boolean equals(Object o)
   {
      // Equal when both hold equal sources in the same order; listeners are ignored.
      if (!(o instanceof CompositeClassSource)) return false;
      CompositeClassSource other = (CompositeClassSource)o;
      return sources.equals(other.sources);
   }

   public void close()
   {
      for (Iterator iter = sources.iterator();
            iter.hasNext();)
      {
         closeSource((ClassSource)iter.next());
      }
   }

   /**
    * An overridable hook called once per member source by close.
    */
   protected void closeSource(ClassSource cs)
   {
      cs.close();
   }
}
