/*
 * Bar icon for comparison tree rows. The superclass draws it, while this class supplies the view's
 * query, aggregation level and node data source, and sizes the bar against the maxima that
 * ComparisonModel computes.
 */
package com.zendeno.frontend.comparison.tree;

import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.comm.response.ProfileDataSource;
import com.zendeno.core.model.CallNodeData;
import com.zendeno.frontend.E.A.treeview.DecoratedIcon;
import com.zendeno.frontend.E.A.treeview.ProfileTreeNode;
import com.zendeno.frontend.comparison.views.data.ValueMetric;
import com.zendeno.view.settings.ProfileSettings;
import com.zendeno.ui.settings.SortType;

public class NodeBarIcon extends DecoratedIcon {
   private ComparisonModel view;

   public NodeBarIcon(ComparisonModel view) {
      this.view = view;
   }

   @Override
   protected ProfileSettings getSettings() {
      return this.view.getQuery();
   }

   @Override
   protected boolean isComparison() {
      return true;
   }

   @Override
   protected AggregationLevel getAggregationLevel() {
      return this.view.getAggregationLevel();
   }

   @Override
   protected ProfileDataSource getDataSource(ProfileTreeNode node) {
      return ((ComparisonTreeNode)node).getProbeKind();
   }

   @Override
   protected boolean isFilteredClass(CallNodeData callNode) {
      return this.getNode().getProbeTypeInfo().getClassMatcher().matches(callNode.getClassName());
   }

   @Override
   protected int getBarLength() {
      // Bars run up to 50 pixels, signed by the difference. Example: difference 25 with maxCount
      // 100 gives 12 after truncation; a percentage of -30 with maxPercent 60 gives -25.
      ComparisonTreeNode node = (ComparisonTreeNode)this.getNode();
      if (node.getData() == null) {
         return 0;
      } else {
         ValueMetric delta = node.getDelta();
         SortType displayType = this.view.getQuery().getDifferenceDisplayType();
         switch(displayType) {
         case VALUES:
            return (int)((1.0F * (float)delta.getDifference() / (float)this.view.getMaxCount() * 50.0F));
         case PERCENTAGES:
            float percentage = delta.getPercentage();
            if (!Float.isInfinite(percentage)) {
               return (int)(percentage / this.view.getMaxPercent() * 50.0F);
            }

            // Infinite percentages get the full 50 pixels in the direction of their sign.
            return (int)(50.0F * (percentage > 0.0F ? 1.0F : -1.0F));
         default:
            // Only the two display types above are handled.
            throw new AssertionError(displayType);
         }
      }
   }

   @Override
   protected int getBarOffset(int value) {
      return 0;
   }
}
