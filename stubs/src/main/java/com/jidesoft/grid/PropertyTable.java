// Stand-in for the commercial JIDE class of this name (com.jidesoft.grid), written only with the members this project calls.
package com.jidesoft.grid;

import java.awt.Color;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;

/**
 * Tree table of {@link Property} rows: column 0 shows names (category rows in bold), column 1
 * the values, rendered and edited by the {@link CellRendererManager} and {@link CellEditorManager}
 * entries of the property's type and editor context.
 */
public class PropertyTable extends TreeTable {
    private Color marginBackground;
    private TableCellRenderer marginRenderer;
    private boolean hideMargin;
    private boolean useTableRendererForCategoryRow;
    private final PropertyTableCellRenderer nameRenderer = new PropertyTableCellRenderer();

    public PropertyTable() {
        this(new PropertyTableModel<Property>());
    }

    public PropertyTable(PropertyTableModel<?> model) {
        super(model);
    }

    public PropertyTable(TableModel model) {
        super(model);
    }

    @SuppressWarnings("unchecked")
    public PropertyTableModel<Property> getPropertyTableModel() {
        TableModel m = getModel();
        return m instanceof PropertyTableModel ? (PropertyTableModel<Property>) m : null;
    }

    /** Expands every property that has children. */
    public void expandAllProperties() {
        PropertyTableModel<?> m = getPropertyTableModel();
        if (m != null) {
            m.expandAll();
        }
    }

    public Color getMarginBackground() {
        return marginBackground;
    }

    public void setMarginBackground(Color marginBackground) {
        this.marginBackground = marginBackground;
        repaint();
    }

    public TableCellRenderer getMarginRenderer() {
        return marginRenderer;
    }

    public void setMarginRenderer(TableCellRenderer marginRenderer) {
        this.marginRenderer = marginRenderer;
    }

    public boolean isHideMargin() {
        return hideMargin;
    }

    public void setHideMargin(boolean hideMargin) {
        this.hideMargin = hideMargin;
    }

    public boolean isUseTableRendererForCategoryRow() {
        return useTableRendererForCategoryRow;
    }

    public void setUseTableRendererForCategoryRow(boolean use) {
        this.useTableRendererForCategoryRow = use;
    }

    @Override
    public TableCellRenderer getCellRenderer(int row, int column) {
        int modelColumn = convertColumnIndexToModel(column);
        Row r = getRowAt(row);
        if (modelColumn == 1 && r instanceof Property && !((Property) r).isCategoryRow()) {
            Property p = (Property) r;
            TableCellRenderer renderer = p.getType() == null ? null
                    : CellRendererManager.getRenderer(p.getType(), p.getEditorContext());
            if (renderer != null) {
                return renderer;
            }
        }
        if (modelColumn == 0 && getColumnModel().getColumn(column).getCellRenderer() == null) {
            return nameRenderer;
        }
        return super.getCellRenderer(row, column);
    }

    @Override
    public TableCellEditor getCellEditor(int row, int column) {
        Row r = getRowAt(row);
        if (convertColumnIndexToModel(column) == 1 && r instanceof Property) {
            Property p = (Property) r;
            javax.swing.CellEditor editor = p.getType() == null ? null
                    : CellEditorManager.getEditor(p.getType(), p.getEditorContext());
            if (editor instanceof TableCellEditor) {
                return (TableCellEditor) editor;
            }
        }
        return super.getCellEditor(row, column);
    }
}
