/*
 * Supplies the calculate-action texts from FrontendMessages as default methods, so an implementer
 * only has to provide isCalculable.
 */
package com.zendeno.frontend.statistics.view;

import com.zendeno.frontend.FrontendMessages;

/** Implemented by views whose statistics data is calculated on demand. */
public interface StatisticsCalculable {

   boolean isCalculable();

   default String getCalculateText() {
      // "*" is passed as the only message argument.
      return FrontendMessages.getMessage("statistics.calculate.label", new Object[]{"*"});
   }

   default String getToolbarText() {
      return FrontendMessages.getMessage("calculate.statistics.toolbar");
   }

   default String getActionName() {
      return FrontendMessages.getMessage("calculate.statistics.action");
   }

   default String getActionDescription() {
      return FrontendMessages.getMessage("calculate.statistics.description");
   }

}
