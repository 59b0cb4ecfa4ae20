/*
 * Wizard page that chooses which measurements of the selected telemetry group appear in the probe
 * telemetry comparison. On each load it builds a ProbeTelemetry from the telemetries that the
 * owning ProbeTelemetryComparison currently reports as selected, and hands it to the superclass.
 * The indices come either from the command-line property "measurements", converted to zero-based,
 * or from the checked items of the measurement list. putOptions writes them under
 * FEED_LINE_INDICES.
 */
package com.zendeno.frontend.probecompare;

import com.zendeno.core.statistics2.ProbeTelemetry;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison2.AbstractMeasurementComparison;
import com.sylanex.gui.tasks.Task;
import com.sylanex.gui.widgets.checklist.CheckListItem;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class MeasurementFilterOption extends AbstractMeasurementComparison {

    public static final String FEED_LINE_INDICES = "feedLineIndices";
    private static final String OPTION_NAME = MeasurementFilterOption.class.getName();

    /**
     * Stays null until readProperties runs. After that it is a list, which is empty when no
     * "measurements" value was given.
     */
    private List<Integer> measurementIndices;

    public MeasurementFilterOption(ProbeTelemetryComparison comparison) {
        super(comparison, OPTION_NAME);
    }

    @Override
    public void onLoad() {
        // Rebuilds the telemetry ahead of the superclass load from whatever group selection holds
        // at that moment, so a group picked on an earlier page is used.
        prepareMeasurements();
        super.onLoad();
    }

    private void prepareMeasurements() {
        // The cast holds because the constructor accepts only a ProbeTelemetryComparison.
        setTelemetry(new ProbeTelemetry(((ProbeTelemetryComparison) getComparison()).getSelectedTelemetries(), null));
    }

    @Override
    public void putOptions(ComparisonInfo info) {
        // Once readProperties has run, its list is used as is. Before that, the currently checked
        // items supply the indices at the moment of the call.
        info.getEntries().put(FEED_LINE_INDICES, new ComparisonEntry(null, measurementIndices != null ? measurementIndices : defaultMeasurementIndices()));
    }

    @Override
    public void addDocumentation(List<CliOption> options) {
        options.add(new CliOption("measurements", "The one-based indices of the measurements in the telemetry group that are shown in the comparison " +
                                               "graph. Concatenate multiple values with commas, like \"1,2\". The default value is to show all " +
                                               "measurements."));
    }

    @Override
    public boolean readProperties(Properties properties) {
        String indicesString = properties.getProperty("measurements", null);
        // The list is replaced on every call, so values from an earlier parse never accumulate.
        measurementIndices = new ArrayList<Integer>();
        if (indicesString != null) {
            for (String indexString : indicesString.split(",")) {
                try {
                    // Converts to zero-based, so "1,3" becomes [0, 2]. Tokens are not trimmed, so
                    // "1, 3" fails on " 3".
                    measurementIndices.add(Integer.parseInt(indexString) - 1);
                } catch (NumberFormatException e) {
                    System.err.println("The measurement index \"" + indexString + "\" is not numeric.");
                    // Stops at the first bad token, and the indices parsed before it stay in the
                    // list.
                    return false;
                }
            }
        }
        return true;
    }

    // zero-based indices of all checked measurements
    private List<Integer> defaultMeasurementIndices() {
        List<CheckListItem> measurementItems = getMeasurementItems();
        List<Integer> indices = new ArrayList<Integer>();

        int itemCount = measurementItems.size();
        // The position in the item list is the index, so items checked, unchecked, checked give
        // [0, 2].
        for (int i = 0; i < itemCount; i++) {
            CheckListItem item = measurementItems.get(i);
            if (item.isChecked()) {
                indices.add(i);
            }
        }
        return indices;
    }

    @Override
    protected Task createValidator() {
        // An empty item list triggers the same telemetry preparation as onLoad, so validation does
        // not run against an empty measurement list.
        if(getMeasurementItems().isEmpty()) {
            prepareMeasurements();
        }
        return super.createValidator();
    }
}
