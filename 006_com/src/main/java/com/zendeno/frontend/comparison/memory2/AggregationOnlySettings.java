/*
 * Marks the aggregation and liveness settings page as not supporting liveness and adds an
 * aggregation-classes export option on top of what ComparisonSettings already adds.
 * ComparisonSettings reads supportsLiveness() when it builds its aggregation combo box, so
 * returning false here changes which box is created.
 */
package com.zendeno.frontend.comparison.memory2;

import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.comparison2.Comparison;

import java.util.List;

public class AggregationOnlySettings extends ComparisonSettings {
    public AggregationOnlySettings(Comparison comparison) {
        super(comparison);
    }

    /**
     * Read once in ComparisonSettings.initialize() and passed to the AggregationComboBox
     * constructor.
     */
    @Override
    protected boolean supportsLiveness() {
        return false;
    }

    /**
     * Calling super first means the list receives LIVENESS_OPTION before
     * AGGREGATION_CLASSES_OPTION, so this page contributes both options.
     */
    @Override
    public void addExtraPages(List list) {
        super.addExtraPages(list);
        list.add(ExportView.AGGREGATION_CLASSES_OPTION);
    }
}
