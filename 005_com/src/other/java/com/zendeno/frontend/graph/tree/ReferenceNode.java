/*
 * Base for tree nodes that stand for a reference to a heap item. Each node holds the HeapEntry
 * describing the reference, plus marked, selected, highlighted and pinned flags that are set from
 * outside. Subclasses supply computeResult, whose StyledName is cached on first use and serves
 * both for sorting and as the exported reference name. Ordering compares reference types first and
 * falls back to those names.
 */
package com.zendeno.frontend.graph.tree;

import com.zendeno.core.model.HeapEntry;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.heap2.ReferenceType;
import com.zendeno.core.model.StyledName;
import com.zendeno.frontend.heapwalker.view.BaseViewPanel;

import java.util.Map;

import javax.swing.tree.TreeNode;

public abstract class ReferenceNode extends TreeNodeBase implements Comparable {
   public static final String REFERENCE_TYPE_KEY = "referenceType";
   public static final String REFERENCE_NAME_KEY = "referenceName";
   private HeapEntry referenceInfo;
   private BaseViewPanel labelFormat;
   private boolean marked;
   private boolean selected;
   private boolean highlighted = false;
   /**
    * Filled lazily by getResult; null means the result has not yet been computed.
    */
   private StyledName cachedResult;
   private boolean pinned;

   protected ReferenceNode(HeapItem target, HeapEntry referenceInfo, BaseViewPanel labelFormat) {
      super(target);
      this.referenceInfo = referenceInfo;
      this.labelFormat = labelFormat;
   }

   protected abstract StyledName computeResult();

   public int compareNodes(ReferenceNode other) {
      int compareTo = this.referenceInfo.getRenderer().compareTo(other.referenceInfo.getRenderer());
      // Ties on the reference type are broken by the cached names, so two field references sort by
      // their names.
      return compareTo != 0 ? compareTo : this.getResult().compareWith(other.getResult());
   }

   public StyledName getResult() {
      if (this.cachedResult == null) {
         this.cachedResult = this.computeResult();
      }

      return this.cachedResult;
   }

   protected void resetResult() {
      // Recomputes immediately after clearing, so the cache is filled again before any later read.
      this.cachedResult = null;
      this.getResult();
   }

   public HeapEntry getReferenceInfo() {
      return this.referenceInfo;
   }

   public boolean isMarked() {
      return this.marked;
   }

   public void setMarked(boolean marked) {
      this.marked = marked;
   }

   public boolean isSelected() {
      return this.selected;
   }

   public void setSelected(boolean selected) {
      this.selected = selected;
   }

   public boolean isHighlighted() {
      return this.highlighted;
   }

   public void setHighlighted(boolean highlighted) {
      this.highlighted = highlighted;
   }

   public boolean isEquivalentTo(ReferenceNode other) {
      // A pinned node skips the object test and matches any node with an equal reference entry;
      // otherwise both the object and the entry must match. Only this node's pin is consulted, so
      // a.isEquivalentTo(b) can differ from b.isEquivalentTo(a).
      return (this.pinned || super.isSameObject(other)) && this.referenceInfo.equals(other.referenceInfo);
   }

   public boolean isPinned() {
      return this.pinned;
   }

   public void setPinned(boolean pinned) {
      this.pinned = pinned;
   }

   @Override
   protected BaseViewPanel getLayout() {
      return this.labelFormat;
   }

   public boolean hasAncestor(HeapItem item) {
      if (item == null) {
         return false;
      } else {
         // Climbs until the first parent that is not a ReferenceNode, so nodes above such a parent
         // are never checked.
         for(TreeNode parent = this.getParent(); parent instanceof ReferenceNode; parent = parent.getParent()) {
            if (((ReferenceNode)parent).getObject().equals(item)) {
               return true;
            }
         }

         return false;
      }
   }

   @Override
   public void addAttributes(Map<String, String> map) {
      super.addAttributes(map);
      this.putReferenceDetails(map);
   }

   protected void putReferenceDetails(Map<String, String> map) {
      ReferenceType referenceType = this.getReferenceInfo().getRenderer();
      String typeName = referenceType.toString();
      map.put("referenceType", typeName);
      String name = this.getResult().getText();
      // Same rule as in PrimitiveDataNode: the name is exported only when it differs from the type
      // text or when the reference is a field.
      if (!name.equals(typeName) || referenceType.isField()) {
         map.put("referenceName", name);
      }

   }

   @Override
   public int compareTo(Object o) {
      // Throws ClassCastException for any argument that is not a ReferenceNode.
      return this.compareNodes((ReferenceNode)o);
   }
}
