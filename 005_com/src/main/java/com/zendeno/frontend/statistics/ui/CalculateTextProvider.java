/*
 * Supplies the texts for a calculate-statistics control. Each default method looks up one message
 * key through FrontendMessages, so an implementer has to supply only isCalculationEnabled.
 */
package com.zendeno.frontend.statistics.ui;

import com.zendeno.frontend.FrontendMessages;

public interface CalculateTextProvider {
    /**
     * The one abstract member; AbstractStatisticsView answers true.
     */
    boolean isCalculationEnabled();

    default String getCalculateTextBefore() {
        return FrontendMessages.getMessage("statistics.calculate.prefix");
    }

    default String getCalculateTextAfter() {
        return FrontendMessages.getMessage("statistics.calculate.suffix");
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
