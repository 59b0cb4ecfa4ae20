/*
 * Wraps a reference table model and makes each row that is not a reference node span all columns
 * as a single cell.
 */
package com.zendeno.frontend.heapwalker.references.views;

import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SpanModel;
import com.zendeno.frontend.widgets.common.table.TableModelBase;

public class SpanTableModel extends TableModelBase<ReferenceTableModel> implements SpanModel
{
    private CellSpan span;

    public SpanTableModel(ReferenceTableModel tableModel)
    {
        super(tableModel);
        // A single span, starting at row 0 and column 0, one row high and as wide as the model's
        // column count, is reused for every call.
        span = new CellSpan(0, 0, 1, tableModel.getColumnCount());
    }

    @Override
    public CellSpan getCellSpanAt(int row, int col)
    {
        // Only the row of the shared span is moved. For example, with four columns, non-node row 5
        // gets row 5, column 0, height 1 and width 4, while node rows get null.
        if (!(getRowAt(row) instanceof ReferenceNodeBase))
        {
            span.setRow(row);
            return span;
        }
        else
        {
            return null;
        }
    }

    @Override
    public boolean isCellSpanOn()
    {
        return true;
    }

    @Override
    public boolean isSpanRow(Row row)
    {
        return row instanceof SectionRow;
    }
}
