package com.zendeno.frontend.heapwalker.selection.state;

import com.zendeno.frontend.memory.allocation.AllocationTreeNode;
import com.zendeno.frontend.heapwalker.views.state.TreeState;

/**
 * Saved screen state of the heap walker allocations view: the indexes of its mode, grouping and
 * filter combos and the selected allocation nodes. The tree selection paths, the tree view mode
 * and the tree map root are kept by TreeState.
 */
public class AllocationsState
        extends TreeState
{
    private int modeIndex;
    private int groupingIndex;
    private int filterModeIndex;
    private AllocationTreeNode[] selection;

    public int getModeIndex() {
        return modeIndex;
    }

    public void setModeIndex(int modeIndex) {
        this.modeIndex = modeIndex;
    }

    public int getGroupingIndex() {
        return groupingIndex;
    }

    public void setGroupingIndex(int groupingIndex) {
        this.groupingIndex = groupingIndex;
    }

    public int getFilterModeIndex() {
        return filterModeIndex;
    }

    public void setFilterModeIndex(int filterModeIndex) {
        this.filterModeIndex = filterModeIndex;
    }

    /**
     * The array is stored as given, not copied; null means nothing was selected.
     */
    public AllocationTreeNode[] getSelection() {
        return selection;
    }

    public void setSelection(AllocationTreeNode[] selection) {
        this.selection = selection;
    }
}
