/*
 * Table view nested in a selection panel (owner). It turns row selection into the owner's
 * use-enabled state, and double clicks or Enter into the owner's use action. Once layout is done,
 * listeners are attached to the flat table and, if getTable2 returns one, to the tree table.
 * isTreeMode, false here, decides which table is read, so a subclass overriding it must also
 * handle tree rows in acceptSelection. restoreSelection writes the current selection into a
 * SelectionState. applySelection selects those rows or paths again and scrolls their combined
 * rectangle into view later on the event thread.
 */
package com.zendeno.frontend.heapwalker2;

import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.welneria.framework.gui.tree3.RowPath;
import com.jidesoft.grid.Row;
import com.zendeno.frontend.views.heapwalker.HeapWalkerView;
import com.zendeno.frontend.heapwalker.views.state.SelectionState;
import com.zendeno.frontend.selection.view.AbstractSelectionPanel;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.ResultTable;
import com.zendeno.frontend.history.table.TableModelAdapter;
import com.zendeno.frontend.history.table.TableViewBase;

import java.awt.Point;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public abstract class NestedTableView extends TableViewBase implements ListSelectionListener {
    /**
     * Selection panel whose use state and use action this view drives. The listeners in this
     * package read it directly.
     */
    AbstractSelectionPanel owner;

    /**
     * The result becomes the owner's use-enabled flag. Implementations get arrays from
     * valueChanged and also null from NestedViewHost.refreshNestedView.
     */
    public abstract boolean acceptSelection(Object[] selectedNodes);

    /**
     * Creates a view that is nested in a selection panel.
     * Using the double click on the selected row or the Enter key on the nested view triggers the use action of the selection panel.
     *
     * @param owner       the owning selection panel
     * @param frontend    the heap walker view
     * @param initialized whether the widgets are created by this constructor
     */
    protected NestedTableView(AbstractSelectionPanel owner, HeapWalkerView frontend, boolean initialized) {
        super(frontend.getParentContainer());
        this.owner = owner;

        // With initialized false, the panel name is not set here.
        if (initialized) {
            setPanelName(getSectionKey());
        }
    }

    public NestedTableView(AbstractSelectionPanel owner, HeapWalkerView hw) {
        this(owner, hw, true);
    }

    @Override
    protected String getSectionKey() {
        return "nestedView";
    }

    /**
     * The flat data rows are always cleared. The tree row model is cleared, and the view
     * refreshed, only when a tree table exists.
     */
    public void reload() {
        getDataModel().clearRows();
        if (getTable2() != null) {
            getModel4().clearRows();
            refreshView();
        }
    }

    @Override
    protected MonitorTableModel createModel() {
        return null;
    }

    @Override
    public void refreshView() {
        super.refreshView();
    }

    /**
     * Delegates only. NestedViewHost.setTitle reaches showCard through this override.
     */
    @Override
    public void showCard(String caption) {
        super.showCard(caption);
    }

    @Override
    public void reloadRows(ArrayList rows, int count) {
        super.reloadRows(rows, count);
    }

    @Override
    protected boolean isMultiSelect() {
        return true;
    }

    /**
     * The popup is suppressed while the owner's progress panel is visible.
     */
    @Override
    protected boolean isPopupSuppressed() {
        return owner.getProgressPanel().isVisible();
    }

    /**
     * The event is not read. In flat mode, selected rows {0, 2} give data rows 0 and 2. In tree
     * mode only rows that are TableModelAdapter contribute, so the array can be shorter than the
     * selection. An empty selection yields an empty array, not null. newSelectionArray lets
     * subclasses supply the array type that their acceptSelection expects.
     */
    @Override
    public void valueChanged(ListSelectionEvent e) {
        boolean isTreeMode = isTreeMode();
        int[] iArray = isTreeMode ? getTable2().getSelectedRows() : getTable().getSelectedRows();
        List tmp = new ArrayList();
        if (iArray.length > 0) {
            for (int row : iArray) {
                if (isTreeMode) {
                    Row data = getTable2().getRowAt(row);
                    if (data instanceof TableModelAdapter) {
                        tmp.add(((TableModelAdapter) data).getData());
                    }
                } else {
                    tmp.add(getDataModel().getRow(row));
                }
            }
        }

        boolean accepted = acceptSelection((Object[]) tmp.toArray(newSelectionArray(tmp.size())));
        owner.setUseEnabled(accepted);
    }

    protected boolean isTreeMode() {
        return false;
    }

    protected Object[] newSelectionArray(int size) {
        return new Object[size];
    }

    /**
     * Both tables get the same three listeners: selection, double click and Enter.
     */
    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        addTableListeners(getTable());

        ResultTable columnModel = getTable2();
        if (columnModel != null) {
            addTableListeners(columnModel);
        }
    }

    private void addTableListeners(JTable table) {
        table.getSelectionModel().addListSelectionListener(this);
        table.addMouseListener(new TableDoubleClickListener(this, table));
        table.addKeyListener(new TableEnterKeyListener(this));
    }

    /**
     * True only on the expander of a QuickSearchTreeTable. TableDoubleClickListener then skips the
     * use action, so a double click that toggles a node does not count as use.
     */
    boolean hitTestPoint(JTable table, Point point) {
        if (table instanceof QuickSearchTreeTable) {
            return ((QuickSearchTreeTable) table).isExpanderAt(point);
        } else {
            return false;
        }
    }

    @Override
    public JTable getTable() {
        return super.getTable();
    }

    protected void onDetach() {
    }

    public AbstractSelectionPanel getOwner() {
        return owner;
    }

    protected boolean isDoubleClickEnabled() {
        return true;
    }

    /**
     * Despite the name, this saves rather than applies: it stores row paths in tree mode and row
     * indices otherwise into state.
     */
    public void restoreSelection(SelectionState state) {
        if (isTreeMode()) {
            state.setRows(getSelectedPaths());
        } else {
            state.setIndices(getTable().getSelectedRows());
        }
    }

    /**
     * A null state leaves the selection unchanged and only revalidates.
     */
    public void applySelection(SelectionState state) {
        if (state != null) {
            if (isTreeMode()) {
                selectCells(state);
            } else {
                selectRows(state);
            }
        }
        revalidate();
    }

    /**
     * Unlike selectRows, this needs state.getRows() to be non-null. The scroll target is the union
     * of each selected row's first-column cell; with 16-pixel rows, rows 2 and 5 give a rectangle
     * from y 32 to y 96. An empty array selects nothing and skips scrolling.
     */
    private void selectCells(SelectionState state) {
        Rectangle toScroll = null;
        RowPath[] selectedNodes = state.getRows();
        ResultTable columnModel = getTable2();
        columnModel.getSelectionModel().clearSelection();
        if (selectedNodes.length > 0) {
            selectPaths(selectedNodes);

            for (RowPath cell : selectedNodes) {
                int rowIndex = columnModel.getRowIndex(cell.getLastRow());
                Rectangle rect = columnModel.getCellRect(rowIndex, 0, true);
                if (toScroll == null) {
                    toScroll = rect;
                } else {
                    toScroll.add(rect);
                }
            }
        }
        scrollToRect(toScroll, columnModel);
    }

    /**
     * Null or empty indices leave the selection cleared and skip scrolling.
     */
    private void selectRows(SelectionState state) {
        Rectangle toScroll = null;
        int[] selectedRows = state.getIndices();

        JTable table = getTable();
        table.getSelectionModel().clearSelection();

        if (selectedRows != null && selectedRows.length > 0) {
            for (int row : selectedRows) {
                table.getSelectionModel().addSelectionInterval(row, row);
                Rectangle rect = table.getCellRect(row, 0, true);
                if (toScroll == null) {
                    toScroll = rect;
                } else {
                    toScroll.add(rect);
                }
            }
        }
        scrollToRect(toScroll, table);
    }

    /**
     * invokeLater runs the scroll on the event thread after the events already queued.
     */
    private void scrollToRect(Rectangle rect, javax.swing.JTable table) {
        if (rect == null) {
            return;
        }

        SwingUtilities.invokeLater(new ScrollToRectTask(this, table, rect));
    }
}
