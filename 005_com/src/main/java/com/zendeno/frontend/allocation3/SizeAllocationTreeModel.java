/*
 * Statistics node for allocation data measured in size units with the given scale, never in JFR
 * mode, whose view is an AllocationStatistics panel.
 */
package com.zendeno.frontend.allocation3;

import com.zendeno.frontend.d.display.DetailView;
import com.zendeno.frontend.statistics.ui.StatisticsUnit;
import com.zendeno.frontend.ui.stats.AbstractStatsNode;
import com.zendeno.frontend.ui.stats.NodeSource;
import com.zendeno.frontend.ui.stats.PanelContext;
import com.zendeno.frontend.ui.stats.StatsPanel;
import com.zendeno.display.units.SizeScale;

public class SizeAllocationTreeModel extends AbstractStatsNode {

   public SizeAllocationTreeModel(NodeSource source, PanelContext context, SizeScale scale) {
      super(source, context, StatisticsUnit.SIZE, scale);
   }

   @Override
   public StatsPanel getView() {
      return new AllocationStatistics();
   }

   @Override
   protected boolean isJfrMode() {
      return false;
   }

   /**
    * Delegates to getView, so every call builds a new AllocationStatistics rather than reusing
    * one.
    */
   @Override
   public DetailView createView() {
      return getView();
   }

}
