package com.zendeno.frontend.heapwalker.views.state;

import com.welneria.framework.gui.items.ViewItem;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;

/**
 * Selected indices plus row and column items. The arrays are stored and returned by reference, so
 * a caller that mutates them changes this state.
 */
public class SelectionState
        extends HeapWalkerViewState
{
    private int[] indices;
    private ViewItem rows[];
    private ViewItem columns[];

    public int[] getIndices() {
        return indices;
    }

    public void setIndices(int[] indices) {
        this.indices = indices;
    }

    public ViewItem[] getRows() {
        return rows;
    }

    public void setRows(ViewItem[] rows) {
        this.rows = rows;
    }

    public ViewItem[] getColumns() {
        return columns;
    }

    public void setColumns(ViewItem[] columns) {
        this.columns = columns;
    }
}
