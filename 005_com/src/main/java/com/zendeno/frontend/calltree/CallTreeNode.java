/*
 * Swing tree node that labels itself with the name nameSource returns for its integer index,
 * optionally followed by a hyperlink snapshot for the same index. The label is built in toString
 * on first use and kept in cachedText. resetState clears that cache and tells the owning
 * DefaultTreeModel that the node changed, so the tree asks for the text again. refresh applies
 * resetState to this node and, through each child's own refresh, to every Refreshable descendant.
 * Nodes order by index.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.StyledLabelUtil;
import com.welneria.framework.gui.hyperlink.HyperlinkContainer;
import com.welneria.framework.gui.hyperlink.StyledLabelHyperlink;
import com.zendeno.frontend.calltree.legend.NameLookup;

import java.util.List;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree node whose label comes from nameSource by nodeIndex and is cached; changes must go through
 * resetState() so the model repaints the node.
 */
public class CallTreeNode extends DefaultMutableTreeNode implements HyperlinkContainer, Refreshable, Comparable<Object> {
   private int nodeIndex;
   private NameLookup nameSource;
   private DefaultTreeModel model;
   private boolean linkEnabled;
   private List<StyledLabelHyperlink> links;
   /**
    * Null means the label must be rebuilt on the next toString call.
    */
   private String cachedText;

   public CallTreeNode(int nodeIndex, NameLookup nameSource, DefaultTreeModel model) {
      this.nodeIndex = nodeIndex;
      this.nameSource = nameSource;
      this.model = model;
   }

   /**
    * Toggling the link changes the label, so the cache is dropped and the model is notified.
    */
   public void setLinkEnabled(boolean linkEnabled) {
      this.linkEnabled = linkEnabled;
      this.resetState();
   }

   public int getNodeIndex() {
      return this.nodeIndex;
   }

   @Override
   public void refresh() {
      this.resetState();
      int childCount = this.getChildCount();

      for(int i = 0; i < childCount; ++i) {
         TreeNode child = this.getChildAt(i);
         // Children that are not Refreshable are skipped, and their subtrees are not visited.
         if (child instanceof Refreshable) {
            Refreshable refreshable = (Refreshable)child;
            refreshable.refresh();
         }
      }

   }

   @Override
   public List<StyledLabelHyperlink> getHyperlinks() {
      return this.links;
   }

   @Override
   public void resetState() {
      this.cachedText = null;
      this.model.nodeChanged(this);
   }

   // The label text is built lazily and cached until resetState() is called
   @Override
   public String toString() {
      if (this.cachedText == null) {
         this.cachedText = this.buildLabel();
      }

      return this.cachedText;
   }

   private String buildLabel() {
      StringBuilder builder = new StringBuilder();
      builder.append(this.getNodeName());
      if (this.linkEnabled) {
         // appendSnapshot receives the previous link list and its result replaces it, so
         // getHyperlinks reflects the last built label. While links are disabled, the list keeps
         // its last value, which is null before any link was built.
         this.links = StyledLabelUtil.appendSnapshot(builder, this.links, new ProbeCallTreeLink(this.nodeIndex));
      }

      return builder.toString();
   }

   public String getNodeName() {
      return this.nameSource.getName(this.nodeIndex);
   }

   @Override
   public int compareTo(Object other) {
      if (!(other instanceof CallTreeNode)) {
         return -1;
      } else {
         CallTreeNode otherNode = (CallTreeNode)other;
         // Only the index is compared: index 3 against 5 gives -1, and 5 against 3 gives 1. An
         // object that is not a CallTreeNode gives -1.
         return this.nodeIndex > otherNode.nodeIndex ? 1 : -1;
      }
   }
}
