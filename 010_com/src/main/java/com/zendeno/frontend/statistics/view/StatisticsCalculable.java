package com.zendeno.frontend.statistics.view;

import com.zendeno.frontend.view.Messages;

/** Implemented by views whose statistics data is calculated on demand. */
public interface StatisticsCalculable {

   boolean isCalculable();

   default String getCalculateText() {
      // The single argument fills a placeholder in the caption text that ButtonRowPanel splits
      // into numbered parts.
      return Messages.getString("statistics.calculate.label", new Object[]{"*"});
   }

   default String getToolbarText() {
      return Messages.getString("calculate.statistics.toolbar");
   }

   default String getActionName() {
      return Messages.getString("calculate.statistics.action");
   }

   default String getActionDescription() {
      return Messages.getString("calculate.statistics.description");
   }

}
