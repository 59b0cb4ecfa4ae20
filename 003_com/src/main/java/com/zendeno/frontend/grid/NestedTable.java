/*
 * Provides a hierarchical table whose top-level rows each expand into a nested JTable that a
 * subclass supplies, with single expansion turned on. The top-level selection model and the
 * selection model of every nested table currently shown are joined in one ListSelectionModelGroup:
 * nested models join when a child component is created and leave when it is destroyed. reloadItems
 * records the selected items, the anchor and lead, the expanded items, the selected nested row and
 * the focus owner, then swaps the source rows and restores that state by matching items with
 * isSameItem. refreshExpandedRows, registered with ComponentRefresher, restores nested selection
 * and focus per row without changing the source rows.
 */
package com.zendeno.frontend.grid;

import com.welneria.framework.gui.ComponentRefresher;
import com.welneria.framework.gui.TableScrollPane;
import com.welneria.framework.gui.table.BaseHierarchicalTable;
import com.install4j.runtime.beans.LazyUiManagerColor;
import com.jidesoft.grid.HierarchicalPanel;
import com.jidesoft.grid.HierarchicalTable;
import com.jidesoft.grid.HierarchicalTableCellRenderer;
import com.jidesoft.grid.HierarchicalTableComponentFactory;
import com.jidesoft.grid.ListSelectionModelGroup;
import com.jidesoft.swing.JideSwingUtilities;
import com.zendeno.frontend.views.table.tooltip.Tooltip;

import java.awt.Color;
import java.awt.Component;
import java.awt.EventQueue;
import java.awt.KeyboardFocusManager;
import java.awt.event.MouseEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.ActionMap;
import javax.swing.JComponent;
import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;

public abstract class NestedTable<T> extends BaseHierarchicalTable {

    /**
     * Client property key under which each child panel stores its nested JTable, so setPopupMenu
     * can find the table again.
     */
    private static final Object NESTED_KEY = "nestedTable";

    /**
     * Starts with the top-level selection model; each nested table's model is added in
     * createChildComponent and removed in destroyChildComponent.
     */
    private final ListSelectionModelGroup selectionGroup;
    private final AbstractTableView<?, T, ? extends ColumnTableModel<T>> model;
    /**
     * Item whose nested table held permanent focus during the last reloadItems; replaceItems
     * clears it on a later event-queue pass.
     */
    private T focusedItem;
    /**
     * True only while replaceItems runs; scrollRowToVisible checks it so reloading does not scroll
     * the table.
     */
    private boolean updating;
    /**
     * Stays true from a drag that starts in the left 16 pixels until the next non-drag motion
     * event, so the whole drag is swallowed.
     */
    private boolean gutterPressed;
    /**
     * When true, getSelectionBackground switches to the inactive selection colour whenever the
     * table has no focus and is not editing.
     */
    private boolean inactiveSelection;
    private JPopupMenu popupMenu;

    public NestedTable(AbstractTableView<?, T, ? extends ColumnTableModel<T>> model, ListSelectionModel listSelectionModel) {
        this.model = model;

        setSortable(false);
        setHierarchicalColumn(0);
        setAutoRefreshOnRowUpdate(true);
        setSelectionModel(listSelectionModel);
        // Rows and columns share one selection model; getSelectedColumn reports 0 in any case.
        getColumnModel().setSelectionModel(listSelectionModel);

        selectionGroup = new ListSelectionModelGroup();
        selectionGroup.add(getSelectionModel());

        setSingleExpansion(true);
        setComponentFactory(new HierarchicalTableComponentFactory() {

            @Override
            public Component createChildComponent(HierarchicalTable table, Object row, int rowIndex) {
                // Builds each expanded row's child: the subclass's table goes into a scroll pane
                // inside a HierarchicalPanel, and its selection model gets the view's listener and
                // joins the shared group.
                T item = getItemFromNode(row);
                JTable nestedTable = getTableFor(item);
                if (popupMenu != null) {
                    // While a popup menu is set, the nested table does not paint focus
                    nestedTable.putClientProperty("overrideFocus", Boolean.FALSE);
                }

                JComponent panel = new HierarchicalPanel(createScrollPane(nestedTable, item));
                // Stored so setPopupMenu can reach the table without searching the panel.
                panel.putClientProperty(NESTED_KEY, nestedTable);
                panel.setBackground(table.getBackground());
                ListSelectionModel selectionModel = getChildSelectionModel(panel);
                selectionModel.addListSelectionListener(model.createSelectionListener());
                selectionGroup.add(selectionModel);
                return panel;
            }

            @Override
            public void destroyChildComponent(HierarchicalTable table, Component component, int rowIndex) {
                // Only group membership is undone here.
                selectionGroup.remove(getChildSelectionModel(component));
            }

        });
        // Removing the four change-lead actions from the parent ActionMap leaves those key
        // bindings without an action on this table.
        ActionMap actionMap = getActionMap().getParent();
        actionMap.remove("selectNextRowChangeLead");
        actionMap.remove("selectPreviousRowChangeLead");
        actionMap.remove("selectNextColumnChangeLead");
        actionMap.remove("selectPreviousColumnChangeLead");

        // On refresh, expanded rows are redrawn while keeping each nested table's selected row and
        // focus.
        ComponentRefresher.register(this, NestedTable::refreshExpandedRows);
    }

    @Override
    public boolean getScrollableTracksViewportWidth() {
        // TableViewportSupport decides first; only if it declines does the base behaviour apply.
        if (TableViewportSupport.tracksViewportWidth(this)) return true;
        return super.getScrollableTracksViewportWidth();
    }

    protected JComponent createScrollPane(JTable nestedTable, T item) {
        // The viewport takes the nested table's background, so no other colour shows below a short
        // table.
        TableScrollPane pane = new TableScrollPane(nestedTable);
        pane.getViewport().setBackground(nestedTable.getBackground());
        return pane;
    }

    protected abstract JTable getTableFor(T item);

    protected abstract T getItemFromNode(Object row);

    protected abstract Tooltip getItemAt(JTable table, int row);

    protected abstract boolean isSameItem(T item1, T item2);

    public boolean isFocusedItem(T treeNode) {
        // A null focusedItem yields false without calling isSameItem.
        return focusedItem != null && isSameItem(focusedItem, treeNode);
    }

    private ListSelectionModel getChildSelectionModel(Component child) {
        return getChildTable(child).getSelectionModel();
    }

    private JTable getChildTable(Component child) {
        // Returns the first JTable found inside the child component, which is the nested table
        // built in createChildComponent.
        return (JTable) JideSwingUtilities.getFirstChildOf(JTable.class, child);
    }

    /**
     * Scans expanded rows from the top and returns the first non-null Tooltip for a selected
     * nested row, or null if none is found.
     */
    public Tooltip getSelectedItem() {
        int rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++) {
            if (isExpanded(i)) {
                JTable table = getChildTable(getChildComponentAt(i));
                int selectedRow = table.getSelectedRow();
                if (selectedRow > -1) {
                    Tooltip tooltip = getItemAt(table, selectedRow);
                    if (tooltip != null) return tooltip;
                }
            }
        }
        return null;
    }

    public void replaceItems(List<T> items) {
        try {
            updating = true;
            reloadItems(items);
        } finally {
            // Reset in finally, so the flag clears even if reloadItems throws; focusedItem is
            // cleared only after events already queued have run.
            updating = false;
            EventQueue.invokeLater(() -> focusedItem = null);
        }
    }

    public void reloadItems(List<T> items) {
        int rowCount = getRowCount();
        int[] selectedRows = getSelectedRows();
        // Anchor and lead are kept as items because their row indexes can change once the source
        // rows are replaced; a negative index gives null.
        T selectionAnchor = getItemAtRow(getSelectionModel().getAnchorSelectionIndex());
        T selectionLead = getItemAtRow(getSelectionModel().getLeadSelectionIndex());
        int childSelection = -1;

        ColumnTableModel<T> tableModel = model.getTableModel();
        List<T> oldSelection = new ArrayList<>();
        // Selected top-level rows alone form the old selection. Otherwise every expanded row whose
        // nested table has a selection is recorded, and the last one's index wins: rows 2 and 5
        // with nested selections 3 and 1 give childSelection 1 and oldSelection [item2, item5].
        if (selectedRows.length > 0) {
            for (int selectedRow : selectedRows) {
                oldSelection.add(tableModel.getRow(selectedRow));
            }
        } else for (int i = 0; i < rowCount; i++) {
            if (isExpanded(i)) {
                JComponent component = (JComponent) getChildComponentAt(i);
                int selection = getChildSelectionModel(component).getMinSelectionIndex();
                if (selection > -1) {
                    T oldItem = tableModel.getRow(i);
                    Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                            .getPermanentFocusOwner();
                    // focusedItem is set only when the permanent focus owner lies inside this
                    // child panel.
                    if (focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, component)) {
                        focusedItem = oldItem;
                    }
                    childSelection = selection;
                    oldSelection.add(oldItem);
                }
            }
        }
        List<T> oldExpansion = new ArrayList<>();
        for (int i = 0; i < rowCount; i++) {
            if (isExpanded(i)) {
                oldExpansion.add(tableModel.getRow(i));
            }
        }
        // Rows are collapsed and selection cleared before the source rows change.
        collapseAllRows();
        tableModel.setUpdating(true);
        clearSelection();
        tableModel.setSourceRows(items);

        List<T> remainingOldSelection = new ArrayList<>();
        for (T oldItem : oldSelection) {
            // Items are matched with isSameItem; the new row instance is stored, so the later
            // contains check compares against current rows.
            int newIndex = indexOfItem(oldItem);
            if (newIndex > -1) {
                // When a nested row was selected, top-level rows stay unselected and selection is
                // restored inside the child instead.
                if (childSelection == -1) getSelectionModel().addSelectionInterval(newIndex, newIndex);
                remainingOldSelection.add(tableModel.getRow(newIndex));
            }
        }
        // An item that has vanished gives an index of -1, which is passed on unchanged.
        if (selectionAnchor != null) getSelectionModel().setAnchorSelectionIndex(indexOfItem(selectionAnchor));
        if (selectionLead != null) getSelectionModel().setLeadSelectionIndex(indexOfItem(selectionLead));
        for (T oldItem : oldExpansion) {
            int newIndex = indexOfItem(oldItem);
            if (newIndex > -1) expandRow(newIndex);
        }
        // Re-read, because the new source rows may differ in length.
        rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++) {
            if (isExpanded(i)) {
                refreshRow(i);
                T item = tableModel.getRow(i);
                // Each re-expanded row whose item was in the old selection gets childSelection as
                // its nested selection; focus is requested only for the row matching focusedItem.
                if (childSelection > -1 && !remainingOldSelection.isEmpty() && remainingOldSelection.contains(item)) {
                    JTable table = getChildTable(getChildComponentAt(i));
                    table.getSelectionModel().setSelectionInterval(childSelection, childSelection);
                    if (isSameItem(focusedItem, item)) table.requestFocusInWindow();
                }
            }
        }
        // Passes whether any top-level row is selected after the reload, then refreshes the view.
        model.onSelectionEmpty(getSelectedRow() > -1);
        model.refreshView();
    }

    protected void refreshExpandedRows() {
        int rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++) {
            if (isExpanded(i)) {
                JComponent component = (JComponent) getChildComponentAt(i);
                int selection = getChildSelectionModel(component).getMinSelectionIndex();
                boolean focused = false;
                if (selection > -1) {
                    Component focusOwner = KeyboardFocusManager.getCurrentKeyboardFocusManager()
                            .getPermanentFocusOwner();
                    focused = focusOwner != null && SwingUtilities.isDescendingFrom(focusOwner, component);
                }
                // The child table is looked up again after refreshRow, and the saved index and
                // focus are applied to that table.
                refreshRow(i);
                if (selection > -1) {
                    JTable table = getChildTable(getChildComponentAt(i));
                    table.getSelectionModel().setSelectionInterval(selection, selection);
                    if (focused) table.requestFocusInWindow();
                }
            }
        }
    }

    /**
     * Linear scan over the current rows; the first isSameItem match wins, and -1 means not found.
     */
    protected int indexOfItem(T item) {
        ColumnTableModel<T> tableModel = model.getTableModel();
        int rowCount = getRowCount();
        for (int i = 0; i < rowCount; i++) {
            if (isSameItem(tableModel.getRow(i), item)) return i;
        }
        return -1;
    }

    private T getItemAtRow(int row) {
        if (row < 0) return null;
        return model.getTableModel().getRow(row);
    }

    public void setHierarchicalEnabled(boolean enabled) {
        // Column 0 matches the constructor's default; -1 switches the hierarchical column off.
        setHierarchicalColumn(enabled ? 0 : -1);
    }

    @Override
    public void scrollRowToVisible(int i) {
        // Skipped while replaceItems runs, so restoring selection leaves the viewport where it is.
        if (!updating) super.scrollRowToVisible(i);
    }

    @Override
    public void changeSelection(int row, int column, boolean toggle, boolean extend) {
        // Always select by row; only extend when rows are already selected
        super.changeSelection(row, 0, toggle, getSelectedRows().length == 0 ? false : extend);
    }

    @Override
    protected void processMouseMotionEvent(MouseEvent e) {
        // Swallow drags that start in the left gutter
        if (e.getID() == MouseEvent.MOUSE_DRAGGED && (gutterPressed || e.getPoint().x <= 16)) {
            gutterPressed = true;
        } else {
            gutterPressed = false;
            super.processMouseMotionEvent(e);
        }
    }

    @Override
    public void clearSelection() {
        super.clearSelection();
        // Clearing anchor and lead keeps a later extended selection from starting at a stale row.
        getSelectionModel().setAnchorSelectionIndex(-1);
        getSelectionModel().setLeadSelectionIndex(-1);
    }

    @Override
    public int getSelectedColumn() {
        // Always 0, matching changeSelection, which always selects column 0.
        return 0;
    }

    @Override
    public Color getSelectionBackground() {
        if (inactiveSelection && !hasFocus() && !isEditing()) {
            // A new LazyUiManagerColor is built on each call from the UIManager key.
            return new LazyUiManagerColor("Table.selectionInactiveBackground");
        }
        return super.getSelectionBackground();
    }

    protected HierarchicalTableCellRenderer createHierarchicalTableCellRenderer() {
        // The hierarchical column is drawn by a NestedCellRenderer tied to this table.
        return new NestedCellRenderer(this);
    }

    /**
     * A non-null menu affects only child components created afterwards; existing tables keep their
     * property until the menu is set to null.
     */
    public void setPopupMenu(JPopupMenu popupMenu) {
        this.popupMenu = popupMenu;
        // Once the popup menu is removed, let the nested tables paint focus again
        if (popupMenu == null) {
            for (int i = 0; i < getRowCount(); i++) {
                if (isExpanded(i)) {
                    JComponent component = (JComponent) getChildComponentAt(i);
                    JComponent table = (JComponent) component.getClientProperty(NESTED_KEY);
                    // Panels without a stored table are skipped.
                    if (table != null) {
                        table.putClientProperty("overrideFocus", null);
                        table.repaint();
                    }
                }
            }
        }
    }

    public JPopupMenu getPopupMenu() {
        return popupMenu;
    }
}
