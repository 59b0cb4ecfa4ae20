/*
 * Lets the user pick which measurement series go into a telemetry comparison, and moves that
 * choice between the check tree, command-line properties and the comparison data. readSettings
 * parses a comma-separated list of measurement labels, unchecks every item, then checks the item
 * whose series descriptor is each parsed Line. writeSettings turns the checked items back into
 * their descriptor Lines. addCommandLineOptions advertises the labels of all available
 * measurements as the accepted values.
 */
package com.zendeno.frontend.comparison.base;

import com.welneria.framework.gui.tree.TreeCheckItem;
import com.zendeno.cli.CliOption;
import com.zendeno.core.profile.SessionSeries;
import com.zendeno.core.stats.Line;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The measurements tab permits choosing the graphs that are to be included in a telemetry comparison.
 */
public class MeasurementPage extends MeasurementsTab {
    private static final String pageName = MeasurementPage.class.getName();
    
    /**
     * This property is stored as <code>List<{@link Line}></code> and denotes the selected measurements.
     */
    public static final String feedLineTypesProperty = "feedLineTypes";

    public MeasurementPage(ComparisonTab comparisonTab) {
        super(comparisonTab, pageName);
    }
    
    @Override
    public void writeSettings(ComparisonData comparisonData) {
        List<Line> entries = getSelectedMeasurements();
        comparisonData.addEntry(feedLineTypesProperty, null, entries);
    }
    
    @Override
    public void addCommandLineOptions(List<CliOption> options) {
        // Joins every measurement label with commas, so labels A and B give "A,B", the same format
        // parseMeasurements splits.
        StringBuilder descriptors = new StringBuilder();
        for (SessionSeries series : getMeasurements()) {
            if (descriptors.length() > 0) {
                descriptors.append(',');
            }
            descriptors.append(series.getDescriptor().getLabel());
        }
        CliOption option = new CliOption("measurements", descriptors.toString(), 
                SnapshotMessages.getString("compare.measurements.help.console", getMeasurementsData().getDefaultMeasurement().getLabel()));
        options.add(option);
    }

    @Override
    public boolean readSettings(Properties properties) {
        // A missing option falls back to the default measurement. An unknown name makes
        // parseMeasurements return null, so this returns false before any check item is changed.
        String parameterValue = properties.getProperty("measurements", null);
        List<Line> entries = parseMeasurements(parameterValue);
        if (entries == null) {
            return false;
        }
        List<TreeCheckItem> measurementItems = getMeasurementItems();
        // Every item is unchecked first, so only the requested measurements end up selected.
        for (TreeCheckItem item : measurementItems) {
            item.setChecked(false, false);
        }
        for (Line entry : entries) {
            selectMeasurement(entry);
        }
        return true;
    }
    
    private void selectMeasurement(Line entry) {
        for (TreeCheckItem item : getMeasurementItems()) {
            SessionSeries series = (SessionSeries) item.getValue();
            Line seriesEntry = series.getDescriptor();
            // Descriptors are compared by identity. Entries from findMeasurement are the
            // descriptors of these same series, so they match.
            if (seriesEntry == entry) {
                item.setChecked(true, false);
                // Stops at the first item whose descriptor matches; any later items are left
                // unchecked.
                return;
            }
        }
    }
    
    private List<Line> parseMeasurements(String names) {
        ArrayList<Line> result = new ArrayList<>();
        if (names == null) {
            result.add(getMeasurementsData().getDefaultMeasurement());
        }
        else {
            // Names are split on commas without trimming, so "A, B" looks up " B" and fails unless
            // a label has that leading space.
            for (String name : names.split(",")) {
                Line entry = findMeasurement(name);
                if (entry == null) {
                    System.out.println("Could not find measurement with name \"" + name + "\"");
                    // A single unknown name discards the whole list; null signals the failure to
                    // readSettings.
                    return null;
                }
                else {
                    result.add(entry);
                }
            }
        }
        return result;
    }
    
    private Line findMeasurement(String name) {
        for (SessionSeries series : getMeasurements()) {
            Line entry = series.getDescriptor();
            // Exact, case-sensitive comparison of the requested name with each descriptor label.
            if (entry.getLabel().equals(name)) {
                return entry;
            }
        }
        return null;
    }
    
    private List<Line> getSelectedMeasurements() {
        // Collects the values of the checked items, which are the SessionSeries placed in the
        // tree, and maps each to its descriptor.
        List<SessionSeries> selectedMeasurements = TreeCheckItem.selectedValues(getMeasurementItems());
        List<Line> result = new ArrayList<>(selectedMeasurements.size());
        for (SessionSeries series : selectedMeasurements) {
            Line entry = series.getDescriptor();
            result.add(entry);
        }
        return result;
    }
}
