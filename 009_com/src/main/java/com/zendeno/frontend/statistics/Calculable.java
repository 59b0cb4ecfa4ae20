package com.zendeno.frontend.statistics;

import com.zendeno.frontend.views.Messages;

public interface Calculable {

	boolean isCalculationEnabled();

	/**
	 * The label carries the "*" separator so CalculatePanel can put the button inside the
	 * sentence.
	 */
	default String getCalculateText() {
		return Messages.getString("statistics.calculate.label",
				CalculatePanel.SEPARATOR);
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
