/*
 * Measurements step for probe telemetry comparisons. Each prepare rebuilds the measurement feed
 * from the group telemetries chosen in TelemetryGroupPanel. The selection is written under
 * feedLineIndicesKey as zero-based line indices. Those indices come from the properties if
 * readSettings has run, and otherwise from the checked items. Validation refills an empty feed on
 * the Swing thread before the base check.
 */
package com.zendeno.frontend.comparison.probe;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.tree.CheckableItem;
import com.welneria.framework.wizard.WizardAction;
import com.zendeno.cli.ConsoleOption;
import com.zendeno.core.data.Measurement;
import com.zendeno.core.data.feed.ProbeTelemetryFeed;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.view.ParameterGroup;
import com.zendeno.frontend.comparison.base.MeasurementsTab;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

public class TelemetryMeasurementSelection extends MeasurementsTab  {

    private static final String className = TelemetryMeasurementSelection.class.getName();
    public static final String feedLineIndicesKey = "feedLineIndices";

    /**
     * This is null until readSettings runs, and once set it overrides the checked items, even when
     * it is empty.
     */
    private List<Integer> lineIndices;

    public TelemetryMeasurementSelection(TelemetryComparison owner) {
        super(owner, className);
    }

    @Override
    public void prepare()
    {
        refreshMeasurements();
        super.prepare();
    }

    private void refreshMeasurements()
    {
        // The group telemetries are re-read on every refresh, so a group change in the earlier
        // step replaces the items and their checks.
        setMeasurementsData(new ProbeTelemetryFeed(((TelemetryComparison)getComparison()).getGroupTelemetries(), false, false, null));
    }

    @Override
    public void writeSettings(ParameterGroup groupBuilder) {
        groupBuilder.addEntry(feedLineIndicesKey, null, lineIndices != null ? lineIndices : getSelectedLineIndices());
    }

    @Override
    public void addCommandOptions(List<ConsoleOption> args) {
        args.add(new ConsoleOption(measurementsName, SnapshotMessages.getString("telemetry.group.measurements.console")));
    }

    @Override
    public boolean readSettings(Properties properties) {
        // The value is a comma-separated list of 1-based indices, so "1,3" becomes [0, 2].
        // Integer.parseInt rejects surrounding spaces, so "1, 3" fails.
        String measurements = properties.getProperty(measurementsName, null);
        lineIndices = new ArrayList<Integer>();
        if (measurements != null) {
            for (String s : measurements.split(",")) {
                try {
                    lineIndices.add(Integer.parseInt(s) - 1);
                } catch (NumberFormatException e) {
                    System.err.println("The measurement index \"" + s + "\" is not numeric.");
                    // One bad token makes the whole read fail, and indices parsed before it stay
                    // in the list.
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * The result lists the positions of the checked items in item order, for example [0, 2] when
     * the first and third are checked.
     */
    private List<Integer> getSelectedLineIndices() {
        List<CheckableItem<Measurement>> items = getMeasurementItems();
        List<Integer> indices = new ArrayList<Integer>();
        for (int i = 0, n = items.size(); i < n; i++) {
            if (items.get(i).isSelected())
                indices.add(i);
        }
        return indices;
    }

    @Override
    protected boolean validateMeasurements(final WizardAction action) {
        // The empty check and the refill run on the event dispatch thread, and the call waits so
        // that the base check sees the new items.
        SwingLafUtils.runAndWait(() -> {
            if (getMeasurementItems().isEmpty())
                refreshMeasurements();
        });
        return super.validateMeasurements(action);
    }
}
