/*
 * Base view state recording a selection as an index array plus arrays of row paths for rows and
 * for columns. All three start null, and the setters keep the given arrays without copying, so the
 * caller and this state share them.
 */
package com.zendeno.frontend.heapwalker.views.state;

import com.welneria.framework.gui.tree3.RowPath;
import com.zendeno.frontend.heapwalker.HeapWalkerViewState;

public class SelectionState
        extends HeapWalkerViewState
{
    private int[] indices;
    private RowPath rows[];
    private RowPath columns[];

    public int[] getIndices() {
        return indices;
    }

    public void setIndices(int[] indices) {
        this.indices = indices;
    }

    public RowPath[] getRows() {
        return rows;
    }

    public void setRows(RowPath[] rows) {
        this.rows = rows;
    }

    public RowPath[] getColumns() {
        return columns;
    }

    public void setColumns(RowPath[] columns) {
        this.columns = columns;
    }
}
