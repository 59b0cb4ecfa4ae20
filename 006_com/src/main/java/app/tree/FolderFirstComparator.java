/*
 * Orders nodes so that, as the source model classifies them, non-folder nodes come before folder
 * nodes, and nodes of the same kind are ordered by label.
 */
package app.tree;

import app.layout3.Graph;
import app.linked.Node3;

import java.util.Comparator;

class FolderFirstComparator
   implements Comparator
{
   ChangeListener2 source;

   FolderFirstComparator(ChangeListener2 model)
   {
      this.source = model;
   }

   public int compare(Object o1, Object o2)
   {
      Node3 n1 = (Node3) o1;
      Node3 n2 = (Node3) o2;
      boolean folder1 = source.isFolderNode(n1);
      boolean folder2 = source.isFolderNode(n2);
      if(folder1 && !folder2)
         return 1;
      else if(!folder1 && folder2)
         return -1;
      else
      {
         // Each label is read from the node's own graph, which must be an app.layout3 graph; two
         // folders labelled "b" and "a" compare positive, so "a" sorts first.
         String label1 = ((Graph) n1.getGraph()).getNodeLabel(n1);
         String label2 = ((Graph) n2.getGraph()).getNodeLabel(n2);
         return folder1 == folder2 ? label1.compareTo(label2) : 0;
      }
   }
}
