/*
 * Tree table model that takes column count, names, value classes, tooltips and default styles from
 * the panel's ColumnDef array, captured once in the constructor. Editor contexts, cell spans and
 * editability are delegated to the panel. A column index is used directly as an index into that
 * array, so the table's column order must match it.
 */
package com.welneria.framework.gui.grid.table;

import com.welneria.framework.gui.render.ColumnTooltipProvider;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.CellStyle;
import com.jidesoft.grid.EditorContext;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.SpanModel;
import com.jidesoft.grid.StyleModel;
import com.jidesoft.grid.TreeTableModel;

public class ConfigTableModel extends TreeTableModel<Row> implements ColumnTooltipProvider, SpanModel, StyleModel
{
    private AbstractGridPanel config;
    private ColumnDef[] columns;

    protected ConfigTableModel(AbstractGridPanel panel)
    {
        this.config = panel;
        this.columns = panel.getColumns();
    }

    @Override
    public int getColumnCount()
    {
        return this.columns.length;
    }

    @Override
    public String getColumnName(int column)
    {
        // A non-null panel tooltip for the column replaces the configured title as the column
        // name.
        String columnTooltip = this.config.getColumnTooltip(column);
        if (columnTooltip != null) {
            return columnTooltip;
        }
        ColumnConfig col = getColumnConfig(column);
        return col.getTitle();
    }

    @Override
    public EditorContext getEditorContextAt(int row, int column)
    {
        EditorContext editorContext = this.config.getEditorContext(column);
        if (editorContext != null) {
            return editorContext;
        }
        // Falls back to the base model's per-cell context when the panel has none for the column.
        return super.getEditorContextAt(row, column);
    }

    @Override
    public Class<?> getColumnClass(int column)
    {
        ColumnConfig col = getColumnConfig(column);
        return col.getValueType();
    }

    protected ColumnConfig getColumnConfig(int column)
    {
        ColumnDef type = this.columns[column];
        return type.getConfig();
    }

    public CellStyle getCellStyleAt(int row, int column)
    {
        CellStyle ret;

        ColumnDef type = this.columns[column];
        ColumnConfig col = type.getConfig();
        ret = col.getCellStyle();

        // A row's own style replaces the column style
        EnumRow enumRow = (EnumRow)getRowAt(row);
        // Whenever a row exists its result is returned, even null, so the column style applies
        // only when getRowAt returns null.
        if (enumRow != null) {
            ret = enumRow.getCellStyleAt(column);
        }
        return ret;
    }

    @Override
    public boolean isCellEditable(int row, int column)
    {
        ColumnConfig columnConfig = this.columns[column].getConfig();

        // A cell is editable when panel editing is on or the column is editable, and the column is
        // auto-size or the base model allows it; with editing off, an editable column that is not
        // auto-size still depends on the base model.
        return ((this.config.isEditingEnabled()) || (columnConfig.isEditable()))
            && ((columnConfig.isAutoSize())
            || (super.isCellEditable(row, column)));
    }

    public boolean isCellStyleOn()
    {
        return true;
    }

    @Override
    public String getColumnTooltip(int column)
    {
        return this.columns[column].getConfig().getTooltip();
    }

    public CellSpan getCellSpanAt(int row, int col)
    {
        // Spans come from the panel and are consulted according to isCellSpanOn.
        return this.config.getCellSpan(row, col);
    }

    public boolean isCellSpanOn()
    {
        return this.config.isCellSpanEnabled();
    }
}
