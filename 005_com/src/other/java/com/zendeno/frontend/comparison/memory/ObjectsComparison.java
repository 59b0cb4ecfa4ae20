/*
 * Memory comparison of object counts between two snapshots, shown in an allocation view. It adds
 * an object scope page and then the options page to the wizard. Parameter collection, property
 * loading and console options are passed both to the base class and to that page. Its options come
 * from a snapshot aggregation options panel, and the selected scope tells the base whether the
 * heap snapshot scope is in use.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.cli.CliOption;
import com.zendeno.core.base.EventType;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.comparison.ComparisonStep;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.allocation.AllocationView;
import com.zendeno.views.options.ObjectScope;
import com.zendeno.settings3.ExportFormat;

import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

public class ObjectsComparison extends MemoryComparisonWithOptions {
    public static final String objectsComparisonId = "Objects";

    /**
     * Created in addPages; every method that delegates to it needs addPages to have run first.
     */
    private ObjectScopePage objectScopePage;

    public ObjectsComparison(MemoryComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    protected AggregationOptions createOptions() {
        // Uses the snapshot variant, which turns off liveness support and uses a snapshot-specific
        // liveness command line option.
        return new SnapshotAggregationOptions(this);
    }

    @Override
    public String getLabel() {
        return SnapshotMessages.getString("objects.comparison.label");
    }

    @Override
    public String getId() {
        return objectsComparisonId;
    }

    @Override
    public String getDescription() {
        return SnapshotMessages.getText("comparison.objects",
                "Calculates a comparison of the numbers of all allocated or recorded objects between two snapshots. Use this comparison for an overview of the changes between two runs.");
    }

    @Override
    public boolean isAvailable() {
        return true;
    }

    @Override
    protected void addParameters(ComparisonData data) {
        super.addParameters(data);
        objectScopePage.addParameters(data);
    }

    @Override
    public boolean isIncremental() {
        return false;
    }

    @Override
    protected void addPages(List<ComparisonStep> wizardPages) {
        // The base pages come first, then the scope page, then the options page, and this sets the
        // order of the wizard steps.
        super.addPages(wizardPages);
        objectScopePage = new ObjectScopePage(this);
        wizardPages.add(objectScopePage);
        wizardPages.add(getOptionsPage());
    }

    @Override
    protected AbstractComparisonView createView(ComparisonData data) {
        return new AllocationView(data, getViewSettings());
    }

    @Override
    public int getFlags() {
        // Sets the lowest bit on top of whatever flags the base returns.
        return 1 | super.getFlags();
    }

    @Override
    public EnumSet<EventType> getSupportedSnapshotTypes() {
        return EventType.none();
    }

    @Override
    public boolean loadFromProperties(Properties p, ExportFormat exportFormat) {
        // Short-circuits: when the base load fails, the object scope is not read from the
        // properties.
        return super.loadFromProperties(p, exportFormat) && objectScopePage.loadFromProperties(p, exportFormat);
    }

    @Override
    protected void addConsoleOptions(List<CliOption> list) {
        super.addConsoleOptions(list);
        objectScopePage.addConsoleOptions(list);
    }

    @Override
    protected boolean isHeapSnapshotScope() {
        // True only for the heap snapshot scope; all objects and recorded objects both give false.
        return objectScopePage.getSelectedScope() == ObjectScope.HEAP_SNAPSHOT;
    }
}
