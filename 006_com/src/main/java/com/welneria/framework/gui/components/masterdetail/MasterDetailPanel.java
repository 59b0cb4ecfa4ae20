package com.welneria.framework.gui.components.masterdetail;

import java.awt.BorderLayout;
import java.awt.Component;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A one-column table of items with the editor of the selected item below it. The editor is a
 * {@link DetailPanel} made by {@link #createPanelFor(Object)} each time the selection moves to
 * another item; the leaving editor stores its values first.
 *
 * @param <T> the type of the listed items
 */
public abstract class MasterDetailPanel<T> extends JPanel {

    private final Component parentView;
    private final ItemModel model = new ItemModel();
    private final JTable table;
    private final JPanel detailHolder = new JPanel(new BorderLayout());
    private List<T> items = new ArrayList<>();
    private DetailPanel<T> detail;
    private int selectedRow = -1;

    protected MasterDetailPanel(Component parentView) {
        super(new BorderLayout());
        this.parentView = parentView;
        table = new JTable(model);
        table.setTableHeader(null);
        table.setShowGrid(false);
        table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        TableCellRenderer renderer = createCellRenderer();
        table.setDefaultRenderer(Object.class, renderer);
        if (renderer instanceof Component) {
            // rows are as high as the renderer wants them
            table.setRowHeight(Math.max(table.getRowHeight(), ((Component) renderer).getPreferredSize().height));
        }
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting()) {
                selectionChanged();
            }
        });
        add(new JScrollPane(table), BorderLayout.CENTER);
        detailHolder.setBorder(BorderFactory.createEmptyBorder(6, 0, 0, 0));
        add(detailHolder, BorderLayout.SOUTH);
    }

    /**
     * @return the renderer of a table row, also drawn at the top of the detail panel
     */
    protected abstract TableCellRenderer createCellRenderer();

    /**
     * @return a new editor for the item
     */
    protected abstract DetailPanel<T> createPanelFor(T item);

    /**
     * Whether the selection may move to another row now. The default allows it while the panel is
     * enabled.
     */
    public boolean isSelectionAllowed() {
        return isEnabled();
    }

    /**
     * @return the component this panel was created for
     */
    public Component getParentView() {
        return parentView;
    }

    /**
     * Whether the detail panels may change the items. The default is true.
     */
    public boolean isEditable() {
        return true;
    }

    public JTable getTable() {
        return table;
    }

    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Shows new items. The open editor stores its values first; the first item is selected.
     */
    public void setItems(List<T> newItems) {
        stopEditing();
        closeDetail();
        items = new ArrayList<>(newItems);
        selectedRow = -1;
        model.fireTableDataChanged();
        if (!items.isEmpty()) {
            table.getSelectionModel().setSelectionInterval(0, 0);
        }
    }

    public T getSelectedItem() {
        return (selectedRow >= 0 && selectedRow < items.size()) ? items.get(selectedRow) : null;
    }

    /**
     * Ends a pending cell edit and lets the open editor store its values.
     */
    public void stopEditing() {
        if (table.isEditing()) {
            table.getCellEditor().stopCellEditing();
        }
        if (detail != null && isEditable()) {
            detail.saveSettings();
        }
    }

    /**
     * Called by the detail panel when its values were changed; the row is drawn again.
     */
    protected void itemModified(T item) {
        int row = items.indexOf(item);
        if (row >= 0) {
            model.fireTableRowsUpdated(row, row);
        }
    }

    private void selectionChanged() {
        int row = table.getSelectedRow();
        if (row == selectedRow) {
            return;
        }
        if (!isSelectionAllowed()) {
            // the selection goes back to the row whose editor is open
            if (selectedRow >= 0) {
                table.getSelectionModel().setSelectionInterval(selectedRow, selectedRow);
            } else {
                table.clearSelection();
            }
            return;
        }
        stopEditing();
        closeDetail();
        selectedRow = row;
        T item = getSelectedItem();
        if (item != null) {
            detail = createPanelFor(item);
            detail.setItem(item);
            detailHolder.add(detail, BorderLayout.CENTER);
        }
        revalidate();
        repaint();
    }

    private void closeDetail() {
        if (detail != null) {
            detail.close();
            detailHolder.removeAll();
            detail = null;
        }
    }

    private class ItemModel extends AbstractTableModel {
        @Override
        public int getRowCount() {
            return items.size();
        }

        @Override
        public int getColumnCount() {
            return 1;
        }

        @Override
        public Object getValueAt(int rowIndex, int columnIndex) {
            return items.get(rowIndex);
        }
    }
}
