package com.welneria.framework.gui.items.editor;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableCellRenderer;

/**
 * A list of items shown as a one-column table, with Add and Delete buttons above it and the
 * editor of the selected item below it. The editor of an item is made by createEditor(item);
 * its edits are written into the item when the selection changes and by stopEditing(). A button
 * painted by the cell renderer of the selected row is clicked when the user clicks on it.
 */
public abstract class ItemTablePanel<T> extends JPanel implements ItemOwner {

    private final Component parent;
    private final List<T> items = new ArrayList<T>();
    private final ItemTableModel tableModel = new ItemTableModel();
    private final JTable table = new JTable(tableModel);
    private final JPanel editorHolder = new JPanel(new BorderLayout());
    private final JButton addButton;
    private final JButton deleteButton;
    private ItemEditorPanel<T> editor;
    private boolean updating;

    protected ItemTablePanel(Component parent) {
        super(new BorderLayout());
        this.parent = parent;

        table.setTableHeader(null);
        table.setShowGrid(false);
        table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        table.setDefaultRenderer(Object.class, createCellRenderer());
        table.setFillsViewportHeight(true);
        table.getSelectionModel().addListSelectionListener(e -> {
            if (!e.getValueIsAdjusting() && !updating)
                showEditor();
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                clickRendererButton(e.getPoint());
            }
        });

        addButton = new JButton(getAddActionName());
        addButton.setToolTipText(getAddActionDescription());
        addButton.addActionListener(e -> addItem());
        deleteButton = new JButton("Delete");
        deleteButton.addActionListener(e -> deleteSelected());

        JPanel buttons = new JPanel(new FlowLayout(FlowLayout.LEFT, 4, 2));
        buttons.add(addButton);
        buttons.add(deleteButton);

        editorHolder.setBorder(BorderFactory.createEmptyBorder(4, 0, 0, 0));
        JScrollPane editorScroll = new JScrollPane(editorHolder);
        editorScroll.setBorder(null);

        JSplitPane split = new JSplitPane(JSplitPane.VERTICAL_SPLIT, new JScrollPane(table), editorScroll);
        split.setResizeWeight(0.4);
        split.setBorder(null);

        add(buttons, BorderLayout.NORTH);
        add(split, BorderLayout.CENTER);
        updateButtons();
    }

    // ---- what a subclass gives

    protected abstract TableCellRenderer createCellRenderer();

    protected abstract ItemEditorPanel<T> createEditor(T item);

    protected abstract String getAddActionName();

    protected abstract String getAddActionDescription();

    protected abstract String getDeleteConfirmationMessage(int n);

    /**
     * The Add button was pressed.
     */
    public abstract void addItem();

    /**
     * An item was edited, added or removed. Does nothing by default.
     */
    @Override
    public void modified() {
    }

    // ---- items

    public Component getParentComponent() {
        return parent;
    }

    public List<T> getItems() {
        return Collections.unmodifiableList(items);
    }

    /**
     * Replaces the items; nothing is selected afterwards.
     */
    public void setItems(List<T> newItems) {
        updating = true;
        try {
            items.clear();
            items.addAll(newItems);
            tableModel.fireTableDataChanged();
            table.clearSelection();
        } finally {
            updating = false;
        }
        updateRowHeight();
        showEditor();
    }

    /**
     * The items with the edits of the open editor written into them.
     */
    public List<T> getEditedItems() {
        stopEditing();
        return new ArrayList<T>(items);
    }

    public void appendItem(T item) {
        items.add(item);
        tableModel.fireTableRowsInserted(items.size() - 1, items.size() - 1);
        updateRowHeight();
    }

    public T getSelectedItem() {
        int row = table.getSelectedRow();
        return row >= 0 && row < items.size() ? items.get(row) : null;
    }

    /**
     * Selects the item, found by identity, and scrolls it into view; keeps the open editor when the
     * item is already the only selected one.
     */
    public void selectItem(T item) {
        int row = indexOf(item);
        if (row < 0)
            return;
        if (table.getSelectedRowCount() != 1 || table.getSelectedRow() != row)
            table.getSelectionModel().setSelectionInterval(row, row);
        table.scrollRectToVisible(table.getCellRect(row, 0, true));
    }

    /**
     * Repaints the rows after an item changed, for example its name.
     */
    public void updateView() {
        int row = table.getSelectedRow();
        updating = true;
        try {
            tableModel.fireTableRowsUpdated(0, Math.max(0, items.size() - 1));
            if (row >= 0 && row < items.size())
                table.getSelectionModel().setSelectionInterval(row, row);
        } finally {
            updating = false;
        }
        table.repaint();
    }

    /**
     * Writes the edits of the open editor into its item.
     */
    public void stopEditing() {
        if (editor != null)
            editor.commit();
    }

    private int indexOf(T item) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i) == item)
                return i;
        }
        return -1;
    }

    private void deleteSelected() {
        int[] rows = table.getSelectedRows();
        if (rows.length == 0)
            return;
        int answer = JOptionPane.showConfirmDialog(this, getDeleteConfirmationMessage(rows.length), getName(),
                JOptionPane.YES_NO_OPTION, JOptionPane.QUESTION_MESSAGE);
        if (answer != JOptionPane.YES_OPTION)
            return;
        editor = null;
        List<T> removed = new ArrayList<T>();
        for (int row : rows)
            removed.add(items.get(row));
        for (T item : removed)
            items.remove(indexOf(item));
        updating = true;
        try {
            tableModel.fireTableDataChanged();
            table.clearSelection();
        } finally {
            updating = false;
        }
        showEditor();
        modified();
    }

    private void showEditor() {
        stopEditing();
        editorHolder.removeAll();
        editor = null;
        T item = table.getSelectedRowCount() == 1 ? getSelectedItem() : null;
        if (item != null) {
            editor = createEditor(item);
            editor.build();
            editor.setItem(item);
            editorHolder.add(editor, BorderLayout.NORTH);
        }
        editorHolder.revalidate();
        editorHolder.repaint();
        updateButtons();
    }

    private void updateButtons() {
        deleteButton.setEnabled(table.getSelectedRowCount() > 0);
    }

    private void updateRowHeight() {
        if (items.isEmpty())
            return;
        Component c = table.getDefaultRenderer(Object.class).getTableCellRendererComponent(table, items.get(0), true, false, 0, 0);
        int height = c.getPreferredSize().height;
        if (height > 0 && height != table.getRowHeight())
            table.setRowHeight(height);
    }

    /**
     * Clicks a button that the renderer paints at the point, such as a rename button on the
     * selected row.
     */
    private void clickRendererButton(Point point) {
        int row = table.rowAtPoint(point);
        if (row < 0 || row >= items.size() || !table.isRowSelected(row))
            return;
        Rectangle cell = table.getCellRect(row, 0, false);
        Component c = table.getDefaultRenderer(Object.class).getTableCellRendererComponent(table, items.get(row), true, false, row, 0);
        c.setBounds(0, 0, cell.width, cell.height);
        layoutTree(c);
        Component target = SwingUtilities.getDeepestComponentAt(c, point.x - cell.x, point.y - cell.y);
        while (target != null && !(target instanceof AbstractButton) && target != c)
            target = target.getParent();
        if (target instanceof AbstractButton && target.isVisible() && target.isEnabled())
            ((AbstractButton)target).doClick(0);
    }

    private static void layoutTree(Component c) {
        if (c instanceof Container) {
            Container container = (Container)c;
            container.doLayout();
            for (Component child : container.getComponents())
                layoutTree(child);
        }
    }

    private class ItemTableModel extends AbstractTableModel {
        public int getRowCount() {
            return items.size();
        }

        public int getColumnCount() {
            return 1;
        }

        public Object getValueAt(int row, int column) {
            return items.get(row);
        }
    }
}
