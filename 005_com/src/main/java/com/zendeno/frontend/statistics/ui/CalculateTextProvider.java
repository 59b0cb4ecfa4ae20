package com.zendeno.frontend.statistics.ui;

import com.zendeno.frontend.menu.Messages;

/**
 * Supplies the texts for the calculate prompt and action; views override single texts to fit their
 * data.
 */
public interface CalculateTextProvider {
    boolean isCalculationEnabled();

    default String getCalculateTextBefore() {
        return Messages.getMessage("statistics.calculate.prefix");
    }

    default String getCalculateTextAfter() {
        return Messages.getMessage("statistics.calculate.suffix");
    }

    default String getToolbarText() {
        return Messages.getMessage("calculate.statistics.toolbar");
    }

    default String getActionName() {
        return Messages.getMessage("calculate.statistics.action");
    }

    default String getActionDescription() {
        return Messages.getMessage("calculate.statistics.description");
    }
}
