/*
 * Tabbed view holding one tab per open comparison, with a list of the same tabs kept beside the
 * tab strip for lookups by snapshot. Adding and removing go through this class so the list and the
 * tabs change together. Each ends with refreshState, so EMPTY_STATE is rechecked. Snapshot queries
 * look either at the selected tab or at every tab.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.comparison.view.ComparisonInfo;
import com.zendeno.frontend.comparison.view.ComparisonTab;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.view.DockableView;

import java.util.LinkedList;
import java.util.List;

public class ComparisonList extends AbstractTabbedView<ComparisonWindow> {
    public static final ComparisonEmptyState EMPTY_STATE = new ComparisonEmptyState();

    private List<ComparisonTab> comparisons;

    public ComparisonList(ComparisonWindow container) {
        super(container, EMPTY_STATE);
        comparisons = new LinkedList();
        initialize();
    }

    public String getKey() {
        return "zendeno.comparisons";
    }

    /**
     * The tab is put in the list before refreshState runs, so the empty-state check sees it and
     * the new tab ends up selected.
     */
    public void addComparison(ComparisonTab tab) {
        comparisons.add(tab);
        ComparisonInfo comparison = tab.getInfo();
        addTabWithIcon(comparison.getTitle(), comparison.getIcon(), tab);
        selectPanel(tab);
        refreshState();
    }

    public void removeComparison(ComparisonTab tab) {
        removeTab(tab);
        comparisons.remove(tab);
        refreshState();
    }

    public List<ComparisonTab> getComparisonList() {
        return comparisons;
    }

    public void updateTabTitle(ComparisonTab tab) {
        setTabTitle(tab.getInfo().getTitle(), tab);
    }

    protected void onMiddleClick(DockableView<ComparisonWindow> panel) {
        removeComparison((ComparisonTab)panel);
    }

    /**
     * Position of the snapshot in the selected comparison, or -1 when no tab is selected or that
     * comparison does not use the snapshot.
     */
    public int snapshotIndex(SnapshotFile snapshot) {
        ComparisonTab tab = currentComparison();
        return tab == null ? -1 : tab.getInfo().getSnapshots().indexOf(snapshot);
    }

    public ComparisonTab currentComparison() {
        return (ComparisonTab)getSelectedPanel();
    }

    public List<ComparisonTab> findComparisonsUsing(SnapshotFile snapshot) {
        List<ComparisonTab> usingComparisons = new LinkedList();
        for (ComparisonTab comparison : comparisons)
            if (comparison.getInfo().getSnapshots().contains(snapshot))
                usingComparisons.add(comparison);

        return usingComparisons;
    }
}
