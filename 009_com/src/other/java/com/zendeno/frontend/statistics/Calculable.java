/*
 * Supplies localized texts for calculate controls, and only isCalculationEnabled must be
 * implemented. The calculate label receives the star separator as an argument, so CalculatePanel
 * can split the text around its button.
 */
package com.zendeno.frontend.statistics;

import com.zendeno.frontend.FrontendMessages;

public interface Calculable {

	boolean isCalculationEnabled();

	default String getCalculateText() {
		return FrontendMessages.getMessage("statistics.calculate.label",
				CalculatePanel.SEPARATOR);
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
