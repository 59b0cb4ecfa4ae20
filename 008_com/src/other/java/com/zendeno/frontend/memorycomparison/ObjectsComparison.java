/*
 * Defines the objects comparison, which compares object counts between two snapshots. createPages
 * appends an object scope page and an allocation options page after the inherited pages, and both
 * are then consulted in that order for parameters, columns and properties. When applied, the scope
 * page calls back setGapEnabled, so the allocation page keeps liveness only for recorded objects.
 * The chosen scope also decides, through isHeapSnapshotType, whether a heap snapshot is needed.
 * Results are shown in a MemoryObjectsComparison panel.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.ui.options.ObjectSource;
import com.zendeno.frontend.views.common.ExportContext;
import com.zendeno.frontend.views.common.Option;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.ui.ComparisonPanel;
import com.zendeno.frontend.comparison.ui.memory.MemoryObjectsComparison;
import com.zendeno.frontend.comparison.wizard.ComparisonPage;
import com.zendeno.frontend.comparison.wizard.MemoryOptions;

import java.util.List;
import java.util.Properties;

public class ObjectsComparison extends MemoryOptions {

    /**
     * Both pages are null until createPages runs. addParameters, setGapEnabled, applyProperties,
     * addColumns and isHeapSnapshotType all dereference them.
     */
    private ObjectScopeSelector objectScopeSelector;
    private AllocationOptionsComparison allocationOptions;

    public ObjectsComparison(MemoryComparisonGroup parent) {
        super(parent);
    }

    @Override
    public String getTitle() {
        return "Objects comparison";
    }

    @Override
    public String getTypeName() {
        return "Objects";
    }

    @Override
    public String getDescription() {
        return
            "Calculates a comparison of the numbers of all allocated or recorded objects between two snapshots. "
            + "Use this comparison for an overview of the changes between two runs.";
    }

    @Override
    public boolean isPairComparison() {
        return true;
    }

    @Override
    protected void addParameters(ComparisonInfo comparisonInfo) {
        super.addParameters(comparisonInfo);

        objectScopeSelector.addParameters(comparisonInfo);
        allocationOptions.addParameters(comparisonInfo);
    }

    public void setGapEnabled(boolean enabled) {
        // Called from ObjectScopeSelector.apply. Disabling resets the liveness choice and keeps it
        // out of the parameters.
        allocationOptions.setLivenessEnabled(enabled);
    }

    @Override
    public boolean isAllocationBased() {
        return false;
    }

    @Override
    protected void createPages(List<ComparisonPage> pages) {
        super.createPages(pages);

        objectScopeSelector = new ObjectScopeSelector(this);
        allocationOptions = new AllocationOptionsComparison(this);
        pages.add(objectScopeSelector);
        pages.add(allocationOptions);
    }

    @Override
    protected ComparisonPanel createView(ComparisonInfo comparisonInfo) {
        return new MemoryObjectsComparison(comparisonInfo, getContext());
    }

    @Override
    public int getFlags() {
        // Sets bit 0 on top of the inherited flags, as ClassSelectionComparison does.
        return 1 | super.getFlags();
    }

    @Override
    public boolean applyProperties(Properties properties, ExportContext.ExportSettings exportSettings) {
        // Applied in order with short-circuiting: base, then scope, then allocation options,
        // stopping at the first false.
        return super.applyProperties(properties, exportSettings)
            && objectScopeSelector.applyProperties(properties, exportSettings)
            && allocationOptions.applyProperties(properties, exportSettings);
    }

    @Override
    protected void addColumns(List<Option> options) {
        super.addColumns(options);
        objectScopeSelector.addColumns(options);
        allocationOptions.addColumns(options);
    }

    /**
     * @return true if a heap snapshot is necessary for chosen scope.
     */
    @Override
    protected boolean isHeapSnapshotType() {
        // Example: with the recorded objects scope this returns false; only the heap snapshot
        // scope returns true.
        return objectScopeSelector.getScope() == ObjectSource.HEAP_SNAPSHOT;
    }

}
