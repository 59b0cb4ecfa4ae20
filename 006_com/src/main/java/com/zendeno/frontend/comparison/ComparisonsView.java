/*
 * A tabbed view of comparison panels that keeps its own list of panels in step with the tabs
 * inherited from ViewBase. addComparison adds to both, removeComparison removes from both, and
 * each then calls onSectionsChanged. It also answers which comparisons use a given snapshot, which
 * the snapshot list asks before deleting. It also gives a snapshot's position within the selected
 * comparison's items.
 */
package com.zendeno.frontend.comparison;

import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.f.comparison.ComparisonPanel;
import com.zendeno.frontend.export.BaseViewPanel;
import com.zendeno.frontend.export.ViewBase;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import javax.swing.Icon;

public class ComparisonsView extends ViewBase {
    public static final SnapshotsRequiredFilter descriptor = new SnapshotsRequiredFilter();
    /**
     * Holds ComparisonPanel entries. getComparisons returns this list itself, so callers see later
     * changes.
     */
    private List comparisons = new LinkedList();

    public ComparisonsView(SnapshotComparisonFrame context) {
        super(context, descriptor);
        resetPanel();
    }

    @Override
    public Icon getIcon(boolean small) {
        return null;
    }

    @Override
    public String getPanelTitle() {
        return "zendeno.comparisons";
    }

    public void addComparison(ComparisonPanel panel) {
        comparisons.add(panel);
        ComparisonData data = panel.getData();
        // The tab title and icon come from the panel's data at the time it is added; a rename
        // updates the tab through comparisonRenamed.
        addTab(data.getName(), data.getIcon(), panel);
        selectView(panel);
        onSectionsChanged();
    }

    /**
     * Tab is removed before the list entry; onSectionsChanged runs last so it sees both gone.
     */
    public void removeComparison(ComparisonPanel panel) {
        removeView(panel);
        comparisons.remove(panel);
        onSectionsChanged();
    }

    /**
     * Shows the comparison's new name on its tab.
     */
    public void comparisonRenamed(ComparisonPanel panel) {
        setViewTitle(panel.getData().getName(), panel);
    }

    public List getComparisons() {
        return comparisons;
    }

    public void closeComparison(ComparisonPanel panel) {
        removeComparison(panel);
    }

    /**
     * Sends removals that start in the base class through removeComparison, so that the list and
     * the tabs stay in step.
     */
    protected void removeItem(BaseViewPanel item) {
        removeComparison((ComparisonPanel) item);
    }

    /**
     * Returns -1 when no comparison is selected; otherwise the result of indexOf on that
     * comparison's items, which matches by SnapshotFile.equals (the file only).
     */
    public int indexOfSnapshot(SnapshotFile snapshot) {
        ComparisonPanel panel = getSelectedComparison();
        if (panel == null) {
            return -1;
        }
        else {
            return panel.getData().getItems().indexOf(snapshot);
        }
    }

    public ComparisonPanel getSelectedComparison() {
        return (ComparisonPanel) getSelectedView();
    }

    /**
     * Builds a new list on each call, in the order the comparisons were added; each panel is added
     * at most once.
     */
    public List comparisonsUsing(SnapshotFile snapshot) {
        List result = new LinkedList();
        for (Iterator iterator = comparisons.iterator(); iterator.hasNext();) {
            ComparisonPanel panel = (ComparisonPanel) iterator.next();
            if (panel.getData().getItems().contains(snapshot)) {
                result.add(panel);
            }
        }
        return result;
    }

    @Override
    public void addSectionItem(BaseViewPanel item) {
        // Only selects the item; unlike addComparison it neither adds a tab nor touches the list.
        selectView(item);
    }

}
