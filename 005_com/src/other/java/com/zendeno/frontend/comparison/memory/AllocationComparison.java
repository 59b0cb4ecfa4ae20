/*
 * Shared base for allocation comparisons: adds a class selection step and then the aggregation
 * options step to the wizard, and folds both into the recorded parameters, console options and
 * loaded properties. When the first snapshot loads, its classes feed the first chooser of the
 * selection panel; on reload they feed the second chooser. The class selection decides whether one
 * combined entry or one entry per snapshot is recorded, and the flags always include bit 1 on top
 * of those of the superclass.
 */
package com.zendeno.frontend.comparison.memory;

import com.zendeno.cli.CliOption;
import com.zendeno.core.data.SnapshotDataType;
import com.zendeno.core.snapshot.ClassDescRegistry;
import com.zendeno.core.calltree.request.ClassFilter;
import com.zendeno.core.snapshot2.Snapshot;
import com.zendeno.frontend.snapshots.SnapshotMessages;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;
import com.zendeno.frontend.snapshots.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ComparisonStep;
import com.zendeno.settings3.ExportFormat;

import java.util.EnumSet;
import java.util.List;
import java.util.Properties;

public abstract class AllocationComparison extends MemoryComparisonWithOptions {
    public static final String FIRST_CLASS_SELECTION = "firstClassSelection";
    public static final String SECOND_CLASS_SELECTION = "secondClassSelection";
    private ClassSelectionPanel classSelection;

    protected AllocationComparison(MemoryComparisonWizard wizard) {
        super(wizard);
    }

    @Override
    protected void addSteps(List<ComparisonStep> list) {
        super.addSteps(list);
        // Built after super.addSteps, so the aggregation options from the parent exist when
        // getOptions is added right after; subclasses can override allowsClassSelection to pass
        // false here.
        this.classSelection = new ClassSelectionPanel(this, this.allowsClassSelection());
        list.add(this.classSelection);
        list.add(this.getOptions());
    }

    public ClassSelectionPanel getClassSelection() {
        return this.classSelection;
    }

    protected boolean allowsClassSelection() {
        return true;
    }

    @Override
    protected void addParameters(ComparisonData comparisonData) {
        super.addParameters(comparisonData);
        // Example: when hasSelection is true (cumulated mode, or the base class reports a
        // selection), only firstClassSelection is recorded, under the combined label and the name
        // classSelection; otherwise firstClassSelection and secondClassSelection are both
        // recorded, each with its own per-snapshot label.
        boolean bl = this.classSelection.hasSelection();
        this.addSelectionParameter(comparisonData, FIRST_CLASS_SELECTION, this.classSelection.getFirstSelection(), bl ? SnapshotMessages.getString("comparison.class.selection.label") : SnapshotMessages.getString("class.selection.snapshot.1.parameter.label"), bl ? "classSelection" : FIRST_CLASS_SELECTION);
        if (!bl) {
            this.addSelectionParameter(comparisonData, SECOND_CLASS_SELECTION, this.classSelection.getSecondSelection(), SnapshotMessages.getString("class.selection.snapshot.2.parameter.label"), SECOND_CLASS_SELECTION);
        }
    }

    @Override
    public int getFlags() {
        // Bit 1 is always set on top of whatever flags the superclass reports.
        return 1 | super.getFlags();
    }

    @Override
    public EnumSet<SnapshotDataType> getApplicableTypes() {
        return SnapshotDataType.ALLOCATION.asSet();
    }

    @Override
    protected void applyOptions(List<CliOption> list) {
        super.applyOptions(list);
        this.classSelection.addConsoleOptions(list);
    }

    @Override
    public boolean loadParameters(Properties properties, ExportFormat format) {
        // Fails fast: the class selection is read only after the base parameters and aggregation
        // options load.
        if (!super.loadParameters(properties, format)) {
            return false;
        }
        if (!this.classSelection.loadFromProperties(properties)) {
            return false;
        }
        return true;
    }

    private void addSelectionParameter(ComparisonData comparisonData, String string, ClassFilter classFilter, String string2, String string3) {
        // Writes straight into the entries map under string, so an earlier entry with the same key
        // is replaced.
        comparisonData.getEntries().put(string, new ComparisonEntry(string2, string3, classFilter, null, null));
    }

    @Override
    public boolean allowsSingleSnapshot() {
        return true;
    }

    @Override
    public boolean requiresSecondSnapshot() {
        return true;
    }

    @Override
    protected void onSnapshotLoaded(Snapshot snapshot) {
        super.onSnapshotLoaded(snapshot);
        // The first snapshot's classes go to the first chooser, while onSnapshotReloaded sends the
        // reloaded snapshot's classes to the second.
        this.classSelection.setFirstClasses(this.getSnapshotClasses(snapshot));
    }

    @Override
    protected void onSnapshotReloaded(Snapshot snapshot) {
        super.onSnapshotReloaded(snapshot);
        this.classSelection.setSecondClasses(this.getSnapshotClasses(snapshot));
    }

    private ClassDescRegistry getSnapshotClasses(Snapshot snapshot) {
        // loadClasses runs before the registry is read, for both the loaded and the reloaded
        // snapshot.
        snapshot.loadClasses();
        return snapshot.getClassRegistry();
    }
}
