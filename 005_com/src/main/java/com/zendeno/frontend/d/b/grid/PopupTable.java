/*
 * Small detail table for one value of an owning panel, working with the owner's table when that is
 * a NestedTable. The constructor gets the model from the subclass, installs a fixed header with
 * sort marks and click-to-sort when the model offers them, and allows one selected row. Focus is
 * shared with the host: Tab leaves the table, Shift+Tab returns to the owner's row for this value,
 * and while this table's popup menu is open the host records it so that key events are routed to
 * the menu.
 */
package com.zendeno.frontend.d.b.grid;

import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.render.HeaderRenderer;
import com.welneria.framework.gui.render.SortStateProvider;
import com.welneria.framework.gui.render.SortableHeaderDecorator;
import com.welneria.framework.gui.table.ExtendedTable;
import com.jidesoft.grid.CellStyleTableHeader;
import com.zendeno.frontend.d.display.InitializableMenu;

import java.awt.Point;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.JPopupMenu;
import javax.swing.JTable;
import javax.swing.KeyStroke;
import javax.swing.ListSelectionModel;
import javax.swing.event.PopupMenuEvent;
import javax.swing.event.PopupMenuListener;
import javax.swing.table.TableModel;

public abstract class PopupTable<T> extends ExtendedTable {

    /**
     * The row object this table belongs to, used to find its row in the owner's table and to ask
     * the host whether it has focus.
     */
    private final T value;
    private final BaseTablePanel<?, T, ?> owner;
    /**
     * Created on the first popup trigger and reused after that.
     */
    private InitializableMenu popupMenu;

    public PopupTable(T value, BaseTablePanel<?, T, ?> owner) {
        this.value = value;
        this.owner = owner;
        // createModel runs inside this constructor, before any subclass field initializers.
        TableModel model = createModel();
        setRowHeight(ThemeColors.tableRowHeight);
        CellStyleTableHeader tableHeader = new CellStyleTableHeader(this);
        if (model instanceof SortStateProvider) {
            tableHeader.addCellDecorator(new SortableHeaderDecorator((SortStateProvider) model));
        }
        tableHeader.setDefaultRenderer(new HeaderRenderer(this));
        // Columns can neither be moved nor resized here; the sort listener still converts view
        // indexes to model indexes.
        tableHeader.setReorderingAllowed(false);
        tableHeader.setResizingAllowed(false);
        setTableHeader(tableHeader);
        setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        setModel(model);
        // Columns are installed after setModel, since setting a model can rebuild the columns.
        if (model instanceof SortableTableModel2) {
            ((SortableTableModel2<?>) model).installColumns(this);
            tableHeader.addMouseListener(createSortListener((SortableTableModel2<?>) model));
        }
        addFocusListener(new FocusAdapter() {
            @Override
            public void focusGained(FocusEvent e) {
                // Gaining focus with nothing selected selects the first row; an empty table keeps
                // no selection.
                if (getSelectedRow() == -1 && getRowCount() > 0) {
                    getSelectionModel().setSelectionInterval(0, 0);
                }
            }
        });
    }

    protected abstract TableModel createModel();

    protected T getValue() {
        return value;
    }

    protected BaseTablePanel<?, T, ?> getOwner() {
        return owner;
    }

    @Override
    public boolean hasFocus() {
        NestedTable<T> host = getHostTable();
        // && binds before ||, so this is true when the host reports this value as focused or when
        // the table itself has focus.
        return host != null && host.isFocused(value) || super.hasFocus();
    }

    private NestedTable<T> getHostTable() {
        JTable table;
        // Null when there is no owner or the owner's table is not a NestedTable.
        if (owner != null && (table = owner.getTable()) instanceof NestedTable) {
            return (NestedTable<T>) table;
        }
        return null;
    }

    @Override
    protected boolean processKeyBinding(KeyStroke ks, KeyEvent e, int condition, boolean pressed) {
        // Only Tab key presses are handled here, and both branches return true, so a pressed Tab
        // never reaches the normal bindings. Any modifiers other than exactly Shift, including
        // none or Ctrl+Shift, move focus forward.
        if (e.getKeyCode() == KeyEvent.VK_TAB && e.getID() == KeyEvent.KEY_PRESSED) {
            if (e.getModifiersEx() != KeyEvent.SHIFT_DOWN_MASK) {
                transferFocus();
            } else {
                // Shift+Tab selects this value's row in the owner's table and gives that table
                // focus.
                int index = owner.getTableModel().indexOfRow(value);
                JTable table = owner.getTable();
                table.getSelectionModel().setSelectionInterval(index, index);
                table.requestFocusInWindow();
            }
            return true;
        }
        return super.processKeyBinding(ks, e, condition, pressed);
    }

    private MouseListener createSortListener(SortableTableModel2<?> model2) {
        return new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                // columnAtPoint gives -1 outside all columns. Otherwise the view index is turned
                // into a model index before sorting, and the header is repainted to show the new
                // sort.
                int column = getTableHeader().columnAtPoint(e.getPoint());
                if (column > -1) {
                    model2.applySort(convertColumnIndexToModel(column), true);
                    getTableHeader().repaint();
                }
            }
        };
    }

    @Override
    protected void processKeyEvent(KeyEvent e) {
        // While the host holds an open popup menu from this table, key events go to that menu and
        // not to the table.
        NestedTable<T> host = getHostTable();
        if (host != null) {
            JPopupMenu popup = host.getChildPopupMenu();
            if (popup != null) {
                popup.dispatchEvent(e);
                return;
            }
        }
        super.processKeyEvent(e);
    }

    protected void installPopupMenu(MenuFactory factory) {
        // One handler serves press, release and click, because which of these Swing reports as the
        // popup trigger differs by platform.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                showPopupMenu(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopupMenu(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                showPopupMenu(e);
            }

            private void showPopupMenu(MouseEvent e) {
                if (!e.isPopupTrigger()) {
                    return;
                }
                int px = e.getX();
                int py = e.getY();
                if (isShowing()) {
                    // A trigger over a row makes it the only selected row, so menu actions apply
                    // to it; a trigger below the last row keeps the current selection.
                    int rowUnderCursor = rowAtPoint(new Point(px, py));
                    if (rowUnderCursor > -1) {
                        clearSelection();
                        getSelectionModel().setSelectionInterval(rowUnderCursor, rowUnderCursor);
                    }
                    if (popupMenu == null) {
                        popupMenu = factory.create();
                    }
                    // The host table holds this menu as its child popup while it is visible and
                    // drops it when the menu closes or is cancelled; processKeyEvent checks this
                    // to route keys.
                    popupMenu.addPopupMenuListener(new PopupMenuListener() {
                        @Override
                        public void popupMenuWillBecomeVisible(PopupMenuEvent e) {
                            updateHostMenu(popupMenu);
                        }

                        @Override
                        public void popupMenuWillBecomeInvisible(PopupMenuEvent e) {
                            updateHostMenu(null);
                        }

                        @Override
                        public void popupMenuCanceled(PopupMenuEvent e) {
                            updateHostMenu(null);
                        }

                        private void updateHostMenu(InitializableMenu popupMenu) {
                            NestedTable<T> host = getHostTable();
                            if (host != null) {
                                host.setChildPopupMenu(popupMenu);
                            }
                        }
                    });
                    popupMenu.show(PopupTable.this, px, py);
                }
            }
        });
    }

    @FunctionalInterface
    public interface MenuFactory {
        InitializableMenu create();
    }
}
