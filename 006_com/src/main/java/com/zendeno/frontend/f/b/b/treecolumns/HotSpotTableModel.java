package com.zendeno.frontend.f.b.b.treecolumns;

import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.core.model.HeapClassData;
import com.zendeno.core.model.MethodInfo2;
import com.zendeno.frontend.view.diff.DiffValue;
import com.zendeno.frontend.view.diff.DiffTreeNode;

import java.util.ArrayList;
import java.util.Iterator;

/**
 * Base class for table models that show hot spots for two snapshots.
 */
public abstract class HotSpotTableModel extends CostTableModel {
   private HotSpotView owner;

   /**
    * Constructor.
    *
    * @param owner
    *            the owner view
    */
   protected HotSpotTableModel(HotSpotView owner) {
      super(owner);
      this.owner = owner;
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected String getNameHeader() {
      return "Hot spot";
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected String getLabel(Object row) {
      return ((DiffTreeNode) row).getDescription();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected DiffValue getCost(Object row) {
      // The value column shows the node's base value, and the percent column shows its compare
      // value.
      return ((DiffTreeNode) row).getBaseValue();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected DiffValue getBaseCost(Object row) {
      return ((DiffTreeNode) row).getCompareValue();
   }

   /**
    * {@inheritDoc}
    */
   @Override
   protected ArrayList filterRows(ArrayList list) {
      // Descriptions are updated before super filters rows, because the frame's filter matches
      // against these labels.
      boolean showFullName = owner.getSettings().isSignature();
      GroupingType hotSpot = owner.getSelectedItem().repaintOwner();

      for (Iterator it = list.iterator(); it.hasNext();) {
         DiffTreeNode node = (DiffTreeNode) it.next();
         // Full names are used when signatures are requested or when another row has the same
         // method name in the same class. hasSameMethod scans the whole list per node, so the cost
         // grows with the square of the row count.
         node.updateDescription(showFullName || hasSameMethod(node, list), true, hotSpot);
      }
      return super.filterRows(list);
   }

   /**
    * Determines whether the list contains another node with a method of the
    * same name in the same class.
    *
    * @param node
    *            the node
    * @param list
    *            the list of nodes
    * @return <code>true</code> if it does, <code>false</code> if not
    */
   private boolean hasSameMethod(DiffTreeNode node, ArrayList list) {
      MethodInfo2 method = node.getSelection().findEntry(node.getNode());
      // Nodes without a resolvable method or declaring class never count as a name clash.
      if (method == null) {
         return false;
      }

      HeapClassData methodClass = method.getDeclaringType();
      if (methodClass == null) {
         return false;
      }

      for (Object element : list) {
         DiffTreeNode otherNode = (DiffTreeNode) element;
         if (node == otherNode) {
            continue;
         }
         MethodInfo2 otherMethod = otherNode.getSelection().findEntry(otherNode.getNode());
         if (otherMethod == null) {
            continue;
         }

         HeapClassData otherClass = otherMethod.getDeclaringType();

         // Only class and method names are compared, so overloads with different parameters count
         // as a clash.
         if (otherClass != null && otherClass.getClassName().equals(methodClass.getClassName())) {
            if (otherMethod.getMethodName().equals(method.getMethodName())) {
               return true;
            }
         }
      }

      return false;
   }
}
