/*
 * Compares the object counts between two snapshots. It uses an object scope page and an
 * aggregation/liveness page, which are created in createPages() and used by every later hook.
 * fillData() writes the base data, then the scope parameter, then the aggregation and liveness
 * entries, and createResult() wraps the finished data in a MemoryObjectsComparison panel.
 * checkProperties() and addFeatures() pass properties and export options on to the same two pages.
 */
package com.zendeno.frontend.comparison.memory2;

import com.zendeno.chart.options.ObjectSource;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.comparison.memory.MemoryObjectsComparison;
import com.zendeno.frontend.comparison2.TwoSnapshotComparison;

import java.util.List;
import java.util.Properties;

public class ObjectsComparison extends TwoSnapshotComparison {
    private ObjectScopeComparison heapSettings;
    private AggregationOnlySettings aggregationOnlySettings;

    public ObjectsComparison(MemoryComparisonSet memoryComparison) {
        super(memoryComparison);
    }

    @Override
    public String getTitle() {
        return "Objects comparison";
    }

    @Override
    public String getLabel() {
        return "Objects";
    }

    @Override
    public String getSummary() {
        return "Calculates a comparison of the numbers of all allocated or recorded objects between two snapshots. Use this " +
                "comparison for an overview of the changes between two runs.";
    }

    /**
     * Returning true asks the base class for two different snapshots.
     */
    @Override
    public boolean requiresDistinct() {
        return true;
    }

    /**
     * The scope entry is written before the aggregation and liveness entries, and compare() adds
     * the liveness entry only when liveness is enabled on the settings page.
     */
    @Override
    protected void fillData(ComparisonData cd) {
        super.fillData(cd);
        heapSettings.putScopeParameter(cd);
        aggregationOnlySettings.compare(cd);
    }

    /**
     * Forwards to the settings page. Passing false also resets the liveness box to its first entry
     * and leaves the liveness key out of the comparison data.
     */
    public void enableLivenessSelection(boolean livenessEnabled) {
        aggregationOnlySettings.setLivenessEnabled(livenessEnabled);
    }

    /**
     * Returns false, so this comparison never reports that it can analyze.
     */
    @Override
    public boolean canAnalyze() {
        return false;
    }

    @Override
    protected void createPages(List list) {
        super.createPages(list);
        // analyze, loadOptions, addExportOptions and supportsOtherFormats all dereference these
        // fields, so createPages() must run first.
        heapSettings = new ObjectScopeComparison(this);
        aggregationOnlySettings = new AggregationOnlySettings(this);
        list.add(heapSettings);
        list.add(aggregationOnlySettings);
    }

    @Override
    protected ComparisonPanel createResult(ComparisonData cd) {
        return new MemoryObjectsComparison(cd, getFrontend());
    }

    /**
     * Sets the lowest bit on top of the superclass value with a bitwise OR. For example, a
     * superclass value of 4 gives 5, while a superclass value of 1 stays 1.
     */
    @Override
    public int count() {
        return 1 | super.count();
    }

    /**
     * The && chain stops at the first failure, so a failed base or scope check leaves the
     * aggregation and liveness boxes untouched.
     */
    @Override
    public boolean checkProperties(Properties properties, ReportFormat reportFormat) {
        return super.checkProperties(properties, reportFormat) &&
                heapSettings.applyProperties(properties, reportFormat) &&
                aggregationOnlySettings.validateParameters(properties, reportFormat);
    }

    /**
     * The heap options go in first, then the extra pages, which add LIVENESS_OPTION and
     * AGGREGATION_CLASSES_OPTION.
     */
    @Override
    protected void addFeatures(List list) {
        super.addFeatures(list);
        heapSettings.addOptions(list);
        aggregationOnlySettings.addExtraPages(list);
    }

    @Override
    protected boolean supportsOtherFormats() {
        // HPROF and other heap dumps are taken only for the HEAP_SNAPSHOT scope.
        return heapSettings.getScope() == ObjectSource.HEAP_SNAPSHOT;
    }
}
