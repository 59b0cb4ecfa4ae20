/*
 * Base node of the comparison tree, wrapping one ComparisonEntry and building its display text
 * lazily. The text stays cached until invalidateLabel clears it. The label joins the formatted
 * value delta, the formatted count, the subclass suffix and the entry text. Signatures and class
 * names appear when the settings ask for them, or when siblings or the parent call for them.
 * Settings and value type come from the owning view via the tree model, and an expansion flag lets
 * ComparisonModel run its single-child step only once per node.
 */
package com.zendeno.frontend.comparison.tree;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.model.NodeKind;
import com.zendeno.core.comm.response.ResponseCache;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.frontend.cardviews.ColumnType;
import com.zendeno.frontend.E.A.treeview.ProfileTreeNode;
import com.zendeno.frontend.comparison.views.data.ComparisonEntry;
import com.zendeno.frontend.comparison.views.data.NodeText;
import com.zendeno.frontend.comparison.views.data.ValueMetric;
import com.zendeno.model.FilterSettings;
import com.zendeno.chart.options.UnitFamily;
import com.zendeno.ui.settings.CalltreeSettings;

import java.util.Map;

import javax.swing.tree.TreeNode;

public abstract class ComparisonTreeNode extends ProfileTreeNode {
   private ComparisonEntry data;
   private ComparisonTree model;
   private String label;
   /**
    * Set once the node has been expanded; ComparisonModel reads it so a single child is expanded
    * automatically only the first time.
    */
   private boolean expanded;

   protected ComparisonTreeNode(ComparisonEntry data, ComparisonTree model) {
      this.data = data;
      this.model = model;
   }

   public ComparisonEntry getData() {
      return this.data;
   }

   protected ComparisonTree getModel() {
      return this.model;
   }

   public void invalidateLabel() {
      // A node whose label was never built is skipped along with its subtree; the root, which has
      // no parent, always descends.
      if (this.label != null || this.getParent() == null) {
         this.label = null;
         int childCount = this.getChildCount();

         for(int i = 0; i < childCount; ++i) {
            TreeNode child = this.getChildAt(i);
            if (child instanceof ComparisonTreeNode) {
               ((ComparisonTreeNode)child).invalidateLabel();
            }
         }

         // Notifies the model after the children are cleared, so the tree asks again for this
         // node's text.
         this.model.nodeChanged(this);
      }

   }

   public boolean isExpanded() {
      return this.expanded;
   }

   public void setExpanded(boolean expanded) {
      this.expanded = expanded;
   }

   @Override
   public String toString() {
      // Row text comes from here; the label is built on the first call and then reused.
      this.updateLabel();
      return this.label;
   }

   private void updateLabel() {
      if (this.label == null) {
         this.label = this.buildLabel();
      }

   }

   public void refreshLabel() {
      if (this.label != null) {
         this.updateLabel();
         this.model.nodeChanged(this);
      }
   }

   private String buildLabel() {
      // The root has no entry, so its label is empty.
      if (this.data == null) {
         return "";
      } else {
         ComparisonModel view = this.getView();
         StringBuilder text = new StringBuilder();
         CalltreeSettings settings = view.getQuery();
         // The delta follows the chosen display type and the view's value type and size scale; the
         // count below always uses the COUNT type with no scale.
         NodeText.appendValue(text, this.getDelta(), settings.getDifferenceDisplayType(), view.getValueType(), (UnitFamily)view.getQuery().getSizeScale(), true, false);
         text.append(" ");
         NodeText.appendValue(text, this.getCount(), settings.getDifferenceDisplayType(), ColumnType.COUNT, null, false, false);
         text.append(" ").append(this.getSuffix()).append(" ");
         // Signatures show when the settings ask or a sibling shares this method name; class names
         // show when the settings ask or the class differs from the parent's.
         this.data.prepareText(settings.isShowSignatures() || this.isSameMethodAsSibling(), settings.isShowClassNames() || this.isDifferentFromParent(), this.getEventType());
         text.append(this.data.getText());
         return text.toString();
      }
   }

   protected ValueMetric getCount() {
      return this.data.getCountMetric();
   }

   protected ValueMetric getDelta() {
      return this.data.getValueMetric();
   }

   protected abstract String getSuffix();

   private boolean isDifferentFromParent() {
      CallNodeData classData = this.getClassInfo();
      // Returns true when this node has no class data, is a cumulation class, has a parent without
      // class data, or has a different class name from the parent. Top-level nodes compare with
      // the root, which has none, so they always count as different.
      if (classData != null && classData.getKind() != NodeKind.CUMULATION_CLASS) {
         CallNodeData parentData = ((ComparisonTreeNode)this.parent).getClassInfo();
         if (parentData == null) {
            return true;
         } else {
            return !classData.getClassName().equals(parentData.getClassName());
         }
      } else {
         return true;
      }
   }

   @Override
   public CallNodeData getClassInfo() {
      ClassInfo descriptor = this.getMethodDescriptor();
      return descriptor == null ? null : descriptor.getClassData();
   }

   @Override
   public ClassInfo getMethodDescriptor() {
      // Looks up the method by node id in the entry's response cache; returns null for the root.
      return this.data == null ? null : this.data.getCache().getMethod(this.data.getNodeId());
   }

   @Override
   protected ResponseCache getProbeKind() {
      return this.data.getCache();
   }

   @Override
   protected AggregationLevel getEventType() {
      return this.getView().getAggregationLevel();
   }

   @Override
   protected String getLabel() {
      // The value type name in lower case, used as the attribute key prefix in putAttributes.
      return this.getView().getValueType().toString().toLowerCase();
   }

   private ComparisonModel getView() {
      return this.model.getPanel();
   }

   // true if the first sibling with the same method name belongs to the same class
   private boolean isSameMethodAsSibling() {
      // Stops at the first other sibling with the same method name and returns true only if that
      // sibling's class data is the same object as this node's.
      String methodName = this.getMethodDescriptor().getMethodName();
      CallNodeData classData = this.getClassInfo();
      ComparisonTreeNode parentNode = (ComparisonTreeNode)this.getParent();
      int childCount = parentNode.getChildCount();

      for(int i = 0; i < childCount; ++i) {
         TreeNode child = parentNode.getChildAt(i);
         if (child != this && child instanceof ComparisonTreeNode) {
            ComparisonTreeNode sibling = (ComparisonTreeNode)child;
            if (sibling.getMethodDescriptor().getMethodName().equals(methodName)) {
               return sibling.getClassInfo() == classData;
            }
         }
      }

      return false;
   }

   public String getMethodLabel() {
      return this.getMethodDescriptor().getMethodName();
   }

   @Override
   public FilterSettings getProbeTypeInfo() {
      return this.data.getCache().getFilterSettings();
   }

   @Override
   public void putAttributes(Map<String, String> attributes) {
      super.putAttributes(attributes);
      this.putCounts(this.data.getValueMetric(), this.getLabel(), attributes);
      this.putCounts(this.data.getCountMetric(), "count", attributes);
   }

   private void putCounts(ValueMetric metric, String prefix, Map<String, String> attributes) {
      // Example: the prefix "count" gives the keys countDelta and countBase, holding the
      // difference and the base.
      attributes.put(prefix + "Delta", String.valueOf(metric.getDifference()));
      attributes.put(prefix + "Base", String.valueOf(metric.getBase()));
   }
}
