/*
 * A measurement step for probe telemetry comparisons that chooses which measurements of the
 * telemetry group appear in the graph. initialize() and getValidator() add a feed line built from
 * the selected telemetries. saveSettings() stores the indices of the measurements, taken either
 * from the "measurements" property read by applyProperties() or from the checked items in the GUI.
 */
package com.zendeno.frontend.comparison.telemetry2;

import com.welneria.framework.gui.tree.TreeCheckItem;
import com.welneria.framework.wizard.SimpleAction;
import com.zendeno.core.stats.Event;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.memory3.MeasurementStep;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TelemetryMeasurementComparison extends MeasurementStep {
    public static final String FEED_LINE_INDICES_KEY = "feedLineIndices";

    private static final String CLASS_NAME = TelemetryMeasurementComparison.class.getName();

    /**
     * Zero-based indices parsed from the "measurements" property. While null, saveSettings uses
     * the checked items instead.
     */
    private List measurementIndices;

    public TelemetryMeasurementComparison(ProbeTelemetryComparison probeTelemetryComparison) {
        super(probeTelemetryComparison, CLASS_NAME);
    }

    /**
     * The feed line is added before the superclass initializes, so the measurements are there when
     * it sets up.
     */
    @Override
    public void initialize() {
        addFeedLine();
        super.initialize();
    }

    private void addFeedLine() {
        ProbeTelemetryComparison comparison = (ProbeTelemetryComparison) getComparison();
        addEvent(new Event(comparison.getSelectedTelemetries(), false, null));
    }

    /**
     * Once applyProperties has run, the parsed list is stored, even when it is empty. The
     * checked-item defaults are used only if applyProperties never ran.
     */
    @Override
    public void saveSettings(ComparisonData data) {
        data.getEntries().put(FEED_LINE_INDICES_KEY, new ComparisonEntry(null, measurementIndices != null ? measurementIndices : getDefaultIndices()));
    }

    @Override
    public void addItems(List list) {
        list.add(new CliOption("measurements", "The one-based indices of the measurements in the telemetry group that are shown in the comparison graph. Concatenate multiple values with commas, like \"1,2\". The default value is to show all measurements."));
    }

    /**
     * An absent property produces an empty list, not null.
     */
    @Override
    public boolean applyProperties(Properties properties) {
        String indices = properties.getProperty("measurements", null);

        // A new list is created on every call, so values from an earlier call are discarded.
        measurementIndices = new ArrayList();
        if (indices != null) {
            for (String indexString : indices.split(",")) {
                try {
                    // The one-based input becomes zero-based: "1,3" gives [0, 2]. Integer.parseInt
                    // rejects surrounding spaces such as " 2", and "0" becomes -1 because the
                    // value is not range-checked here.
                    measurementIndices.add(Integer.parseInt(indexString) - 1);
                } catch (NumberFormatException e) {
                    System.err.println("The measurement index \"" + indexString + "\" is not numeric.");
                    return false;
                }
            }
        }

        return true;
    }

    /**
     * Returns the zero-based positions of the checked items. For example, three measurements with
     * the first and third checked give [0, 2].
     */
    private List getDefaultIndices() {
        List list = getSelectedMeasurements();
        int count = list.size();
        List indices = new ArrayList();
        for (int i = 0; i < count; i++) {
            TreeCheckItem item = (TreeCheckItem) list.get(i);
            if (item.isChecked()) {
                indices.add(i);
            }
        }
        return indices;
    }

    /**
     * With no measurements, the feed line is added again before the superclass validator is
     * returned.
     */
    @Override
    protected SimpleAction getValidator() {
        if (getSelectedMeasurements().isEmpty()) {
            addFeedLine();
        }
        return super.getValidator();
    }
}
