/*
 * Holds the state of a flame-graph style tree result on top of the inherited tree model state: the
 * grouping mode, the focus-state rows and flame graph entries of sunburst items, and the selected
 * view mode. All four are plain fields with a getter and a setter, null until set, and nothing
 * checks that they agree with each other.
 */
package com.zendeno.frontend.heapwalker.tree;

import com.welneria.framework.gui.flamegraph.FlameComponentBase;
import com.welneria.framework.gui.flamegraph.FlameGraphEntry;
import com.zendeno.frontend.heapwalker.views.TreeViewMode;
import com.zendeno.frontend.biggestobjects.GroupMode;
import com.zendeno.frontend.biggestobjects.SunburstItem;

import java.util.List;

public class TreeResultModel extends TreeModelState {

    private GroupMode graph;
    /**
     * The rows and columns lists are kept by reference, not copied, so later changes to the lists
     * that were passed in show through here.
     */
    private List<FlameComponentBase.FocusState<SunburstItem>> rows;
    private List<FlameGraphEntry<SunburstItem>> columns;
    private TreeViewMode selected;

    public GroupMode getGraph() {
        return graph;
    }

    public void setGraph(GroupMode graph) {
        this.graph = graph;
    }

    public void setRows(List<FlameComponentBase.FocusState<SunburstItem>> rows) {
        this.rows = rows;
    }

    public List<FlameComponentBase.FocusState<SunburstItem>> getRows() {
        return rows;
    }

    public List<FlameGraphEntry<SunburstItem>> getColumns() {
        return columns;
    }

    public void setColumns(List<FlameGraphEntry<SunburstItem>> columns) {
        this.columns = columns;
    }

    public TreeViewMode getSelected() {
        return selected;
    }

    public void setSelected(TreeViewMode selected) {
        this.selected = selected;
    }

}
