/*
 * Tree row pairing a data object with the MonitorTableModel that displays it. Cell values come
 * from getCellValue when a subclass supplies one, otherwise from the model. getText goes through
 * the model's toText, and getElementName decides whether the row is exported as XML.
 */
package com.zendeno.frontend.history.table;

import com.jidesoft.grid.DefaultExpandableRow;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.RootExpandableRow;

public abstract class TableModelAdapter extends DefaultExpandableRow {
    private MonitorTableModel model;
    private Object data;

    public TableModelAdapter(Object data, MonitorTableModel model) {
        this.data = data;
        this.model = model;
    }

    public Object getData() {
        return data;
    }

    public MonitorTableModel getModel() {
        return model;
    }

    @Override
    public final Object getValueAt(int columnIndex) {
        Object value = getCellValue(columnIndex);

        // Null means the model decides, e.g. for the third child of its parent rowIndex is 2, so
        // the value comes from getSpanValue(2, columnIndex, data).
        if (value == null) {
            Expandable parent = getParent();
            int rowIndex = parent.getChildIndex(this);

            value = model.getSpanValue(rowIndex, columnIndex, data);
        }
        return value;
    }

    protected Object getCellValue(int columnIndex) {
        return null;
    }

    protected MonitorTableModel getRootModel() {
        TableModelAdapter node = this;

        // walk up to the top-level row below the root
        while (!(node.getParent() instanceof RootExpandableRow)) {
            node = (TableModelAdapter) node.getParent();
        }

        return node.getModel();
    }

    public String getText() {
        return model.toText(data);
    }

    public String getElementName() {
        // Null means no XML element is created for this row; subclasses return a name to enable
        // export.
        return null;
    }
}
