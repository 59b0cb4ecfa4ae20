/*
 * Shared base for the memory comparisons that work on a chosen class or package. createPages adds
 * two pages after the inherited ones: a ClassSelector, then a second page supplied by the
 * subclass. Most other methods here rely on both fields, so createPages must run first.
 * Parameters, command line columns and properties are gathered from the inherited part, then the
 * class selector, then the second page. Opening or closing a snapshot loads its classes and
 * forwards them to the class selector.
 */
package com.zendeno.frontend.memorycomparison;

import com.zendeno.core.comm.model.ClassSelection;
import com.zendeno.core.comm.response.ClassIdContext;
import com.zendeno.core.snapshot.SnapshotSession;
import com.zendeno.frontend.views.common.ExportContext;
import com.zendeno.cli.CliOption;
import com.zendeno.frontend.f.comparison.ComparisonEntry;
import com.zendeno.frontend.comparison.ui.ComparisonInfo;
import com.zendeno.frontend.comparison.wizard.ComparisonPage;
import com.zendeno.frontend.comparison.wizard.MemoryOptions;

import java.util.List;
import java.util.Properties;

public abstract class ClassSelectionComparison extends MemoryOptions {

    public static final String FIRST_CLASS_SELECTION_KEY = "firstClassSelection";
    public static final String SECOND_CLASS_SELECTION_KEY = "secondClassSelection";

    /**
     * Both pages are null until createPages runs.
     */
    private ClassSelector firstSelection;
    private AggregationComparison secondSelection;

    protected ClassSelectionComparison(MemoryComparisonGroup parent) {
        super(parent);
    }

    @Override
    protected void createPages(List<ComparisonPage> pages) {
        super.createPages(pages);
        firstSelection = new ClassSelector(this, isSelectionRequired());
        // Subclass hook. The returned page is added right after the class selector and is later
        // asked for its own parameters, columns and properties.
        secondSelection = createSecondSelection();
        pages.add(firstSelection);
        pages.add(secondSelection);
    }

    public ClassSelector getFirstSelection() {
        return firstSelection;
    }

    public AggregationComparison getSecondSelection() {
        return secondSelection;
    }

    protected abstract AggregationComparison createSecondSelection();

    /**
     * Passed to the ClassSelector when it is built.
     */
    protected boolean isSelectionRequired() {
        return true;
    }

    @Override
    protected void addParameters(ComparisonInfo comparisonInfo) {
        super.addParameters(comparisonInfo);

        // With one snapshot, a single entry labelled "Class selection" is written. Otherwise the
        // first entry is labelled "Class selection for snapshot 1", and a second entry, "Class
        // selection for snapshot 2", goes under SECOND_CLASS_SELECTION_KEY.
        boolean singleSnapshot = firstSelection.isSingleSnapshot();
        putSelection(comparisonInfo, FIRST_CLASS_SELECTION_KEY, firstSelection.getSelection(), singleSnapshot ? "" : " for snapshot 1");

        if (!singleSnapshot) {
            putSelection(comparisonInfo, SECOND_CLASS_SELECTION_KEY, firstSelection.getSecondSnapshotSelection(), " for snapshot 2");
        }

        // The second page's entries are added last, after the class selection entries.
        secondSelection.addParameters(comparisonInfo);
    }

    @Override
    public int getFlags() {
        // Sets bit 0 on top of the inherited flags; the OR keeps any bits the base already
        // returns.
        return 1 | super.getFlags();
    }

    @Override
    protected void addColumns(List<CliOption> options) {
        super.addColumns(options);
        firstSelection.addColumns(options);
        secondSelection.addColumns(options);
    }

    @Override
    public boolean applyProperties(Properties properties, ExportContext.ExportSettings exportSettings) {
        // The && operators apply the three parts in order and stop at the first false, leaving the
        // later pages unchanged.
        return super.applyProperties(properties, exportSettings)
            && firstSelection.applyProperties(properties)
            && secondSelection.applyProperties(properties, exportSettings);
    }

    private void putSelection(ComparisonInfo comparisonInfo, String key, ClassSelection selection, String snapshotSuffix) {
        comparisonInfo.getEntries().put(key, new ComparisonEntry("Class selection" + snapshotSuffix, selection));
    }

    @Override
    public boolean isPairComparison() {
        return true;
    }

    @Override
    public boolean isAllocationBased() {
        return true;
    }

    @Override
    protected void onSnapshotOpened(SnapshotSession snapshotSession) {
        super.onSnapshotOpened(snapshotSession);
        // Hands the session's freshly loaded class descriptions to the class selector.
        firstSelection.onSnapshotOpened(loadClassTree(snapshotSession));
    }

    @Override
    protected void onSnapshotClosed(SnapshotSession snapshotSession) {
        super.onSnapshotClosed(snapshotSession);
        // Closing also loads the classes before the descriptions are handed on.
        firstSelection.onSnapshotClosed(loadClassTree(snapshotSession));
    }

    private ClassIdContext loadClassTree(SnapshotSession snapshotSession) {
        // Runs loadClasses on the session before reading its type descriptions, for both open and
        // close.
        snapshotSession.loadClasses();
        return snapshotSession.getTypeDescriptions();
    }

}
