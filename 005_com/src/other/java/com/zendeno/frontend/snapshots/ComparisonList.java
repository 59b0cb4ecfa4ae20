/*
 * Hosts open snapshot comparisons as tabs and keeps a separate list of them, in the order they
 * were added, alongside the tab set. Adding a comparison opens and selects its tab, and removing
 * one (also by middle-clicking its tab) drops both the tab and the list entry. Both changes
 * rebuild the tabs. Each time the selection or layout changes, the owner's next and previous
 * navigation buttons are updated from the selected tab's position.
 */
package com.zendeno.frontend.snapshots;

import com.zendeno.frontend.d.display.TabbedViewPanel;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.snapshots.comparison.AbstractComparisonView;
import com.zendeno.frontend.snapshots.comparison.ComparisonData;

import java.awt.Dimension;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

public class ComparisonList extends TabbedViewPanel<ComparisonFrame> {

    public static final NoSnapshotsViewMode NO_SNAPSHOTS_MODE = new NoSnapshotsViewMode();
    /**
     * Must stay in step with the tabs; addComparison and removeComparison update both.
     */
    private List<AbstractComparisonView> comparisons = new LinkedList<AbstractComparisonView>();

    public ComparisonList(ComparisonFrame owner) {
        super(owner, NO_SNAPSHOTS_MODE);
        initTabs();
        setPreferredSize(new Dimension(100, 100));
    }

    @Override
    public Icon getViewIcon(boolean examplesMode) {
        return null;
    }

    @Override
    public String getViewId() {
        return ComparisonFrame.COMPARISONS_KEY;
    }

    public void addComparison(AbstractComparisonView comparison) {
        comparisons.add(comparison);
        ComparisonData data = comparison.getData();
        addView(data.getName(), data.getIcon(), comparison);
        // A newly added comparison always becomes the selected tab.
        setSelectedView(comparison);
        refreshTabs();
    }

    public void removeComparison(AbstractComparisonView comparison) {
        removeView(comparison);
        comparisons.remove(comparison);
        refreshTabs();
    }

    public List<AbstractComparisonView> getComparisons() {
        return comparisons;
    }

    public void refreshComparison(AbstractComparisonView comparison) {
        setViewTitle(comparison.getData().getName(), comparison);
    }

    @Override
    protected void onMiddleClick(ViewPanel<ComparisonFrame> containedView) {
        removeComparison((AbstractComparisonView) containedView);
    }

    /**
     * Returns -1 when no comparison is selected or the snapshot is not part of it; callers that
     * add 1 then get 0.
     */
    public int indexOfSnapshot(SnapshotFile snapshot) {
        AbstractComparisonView selectedComparison = getSelectedComparison();
        if (selectedComparison == null) {
            return -1;
        }
        return selectedComparison.getData().getSnapshots().indexOf(snapshot);
    }

    public AbstractComparisonView getSelectedComparison() {
        return (AbstractComparisonView) getSelectedView();
    }

    /**
     * Checks every open comparison and returns the ones whose snapshot list contains the file, in
     * the order the comparisons were added.
     */
    public List<AbstractComparisonView> findComparisonsWith(SnapshotFile snapshot) {
        List<AbstractComparisonView> result = new LinkedList<AbstractComparisonView>();
        for (AbstractComparisonView comparisonView : comparisons) {
            if (comparisonView.getData().getSnapshots().contains(snapshot)) {
                result.add(comparisonView);
            }
        }
        return result;
    }

    @Override
    public void showSection(ViewPanel<ComparisonFrame> sectionDescriptor) {
        setSelectedView(sectionDescriptor);
    }

    @Override
    protected void updateSelection() {
        super.updateSelection();
        updateNavigation();
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        updateNavigation();
    }

    // enables "next" when a later tab exists and "previous" when an earlier one exists
    private void updateNavigation() {
        int index = getSelectedIndex();
        // With 3 tabs and index 0, next is enabled and previous disabled; at index 2 only previous
        // is enabled. With no tabs the index is -1, so both are disabled.
        getOwner().applyBorder().setNavigationEnabled(index < getTabCount() - 1, index > 0);
    }
}
