/*
 * Tree table over a TreeSpanModel whose data model builds the columns, supplies the quick-search
 * columns and cell renderers, and keeps quick search off expandable rows.
 */
package com.zendeno.frontend.history.table;

import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.welneria.framework.gui.quicksearch.SearchColumn;
import com.jidesoft.grid.Row;

import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

public class ResultTable extends QuickSearchTreeTable {
    public ResultTable(TreeSpanModel model) {
        // The setModel override runs setupTable, which replaces the column model, so the guard
        // must be attached afterwards or it would sit on the discarded model.
        setModel(model);
        // always keep the first column selected
        getColumnModel().getSelectionModel().addListSelectionListener(new ColumnSelectionGuard(this));
    }

    @Override
    public void setModel(TableModel model) {
        super.setModel(model);
        // Models of other types are installed without any column setup.
        if (model instanceof TreeSpanModel) {
            ((TreeSpanModel) model).getDataModel().setupTable(this);
        }
    }

    @Override
    protected SearchColumn[] getSearchColumns() {
        // Requires a TreeSpanModel; any other model makes this cast fail.
        return ((TreeSpanModel) getModel()).getDataModel().getSearchColumns();
    }

    protected TableCellRenderer createCellRenderer() {
        return new ExpandableRenderer(this);
    }

    @Override
    protected String getCellText(Row row, SearchColumn searchColumn) {
        // Expandable rows give null instead of their cell text, so only the other rows supply text
        // to quick search.
        return ((TreeSpanModel) getModel()).isRowExpandable(row) ? null : super.getCellText(row, searchColumn);
    }
}
