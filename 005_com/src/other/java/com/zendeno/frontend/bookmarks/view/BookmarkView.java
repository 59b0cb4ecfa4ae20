/*
 * Shows the owning FrontendContext's bookmarks in a sortable table, with edit, remove and options
 * buttons on its east side, double-click editing, key bindings and a context menu.
 * refreshBookmarks reloads every row from the context, and it runs before each table layout update
 * and each export, so both see the current list. EditBookmarkAction and RemoveBookmarkAction call
 * back into editSelectedBookmark and removeSelectedBookmarks. setHasSelection enables edit only
 * for exactly one selected row and enables remove for any selection.
 */
package com.zendeno.frontend.bookmarks.view;

import com.welneria.framework.gui.ButtonBars;
import com.welneria.framework.gui.ConfirmChoice3;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.Messages2;
import com.zendeno.core.model.TimelineMarker;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.bookmarks.CommonMessages;
import com.zendeno.frontend.bookmarks.view.action.EditBookmarkAction;
import com.zendeno.frontend.bookmarks.view.action.RemoveBookmarkAction;
import com.zendeno.frontend.d.display.ExportTarget;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.b.grid.BaseTablePanel;
import com.zendeno.frontend.d.b.grid.SortableTableModel2;
import com.zendeno.frontend.ui.display.grid.ToolbarSetup;
import com.zendeno.view.settings.ViewSettings;

import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

public class BookmarkView extends BaseTablePanel {
    private EditBookmarkAction editAction;
    private RemoveBookmarkAction removeAction;

    private JButton removeButton;
    private JButton editButton;
    private JButton optionsButton;
    /**
     * Created on the first edit and then reused for later edits.
     */
    private BookmarkEditDialog editDialog;

    public BookmarkView(FilterSectionPanel section) {
        super(section);
        init(CommonMessages.getString("bookmarks.view.title"));
    }

    public EditBookmarkAction getEditAction() {
        return editAction;
    }

    public RemoveBookmarkAction getRemoveAction() {
        return removeAction;
    }

    @Override
    public ViewSettings getCurrentItem() {
        return null;
    }

    protected BookmarkTableModel createTableModel() {
        return new BookmarkTableModel(this);
    }

    @Override
    public void updateTableLayout() {
        // Rows are reloaded before the base layout update, so the layout works on the current
        // bookmarks.
        refreshBookmarks();
        super.updateTableLayout();
    }

    @Override
    public File exportTo(ExportTarget target) {
        refreshBookmarks();
        // Reloads first so the export contains the current bookmarks.
        return super.exportTo(target);
    }

    @Override
    public String getTitle() {
        return "Bookmarks";
    }

    @Override
    protected void initializeModel() {
        super.initializeModel();
        // The buttons in initTable and the key bindings in setupListeners read these fields, so
        // they rely on initializeModel running before both.
        editAction = new EditBookmarkAction(this);
        removeAction = new RemoveBookmarkAction(this);
    }

    @Override
    protected void initTable() {
        super.initTable();
        removeButton = removeAction.createButton(false);
        editButton = editAction.createButton(false);
        optionsButton = getOptionsAction().createButton(false);
    }

    @Override
    protected void initLayout() {
        super.initLayout();
        getContentPanel().setBackground(UIManager.getColor("Panel.background"));
        // The vertical glue pushes the options button to the bottom, below the edit and remove
        // buttons.
        getContentPanel().add(ButtonBars.verticalBox(new Component[] {
                editButton, removeButton, Box.createVerticalGlue(), optionsButton
        }, 0), "East");
    }

    @Override
    protected void setupListeners() {
        super.setupListeners();
        final JTable table = getTable();
        // Each selection change that leaves at least one row selected calls setHasSelection(true),
        // which also recomputes whether edit is allowed for the current selected-row count.
        table.getSelectionModel().addListSelectionListener(event -> {
            if (table.getSelectedRow() > -1) {
                setHasSelection(true);
            }
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // rowAtPoint gives -1 for a click below the last row, and that is ignored.
                    int row = table.rowAtPoint(e.getPoint());
                    if (row > -1) {
                        // Edits only when the double-clicked row is the table's first selected
                        // row.
                        if (row == table.getSelectedRow()) {
                            editSelectedBookmark();
                        }
                    }
                }
            }
        });
        // These bindings fire while focus is anywhere inside the table.
        KeyBindings.registerAction(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, table, editAction);
        KeyBindings.registerAction(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, table, removeAction);
        KeyBindings.registerAction(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, table, getOptionsAction());
    }

    @Override
    protected boolean isSelectRowOnPopup() {
        return true;
    }

    @Override
    public boolean isMultiSelectEnabled() {
        return true;
    }

    @Override
    protected ToolbarSetup createContextMenu() {
        return new BookmarkToolbarSetup(this);
    }

    public void refreshBookmarks() {
        ((BookmarkTableModel) getTableModel()).setRows(((FrontendContext) getOwner()).getBookmarks().getAll());
        restoreSelection();
    }

    @Override
    protected void setHasSelection(boolean hasSelection) {
        super.setHasSelection(hasSelection);
        // Edit needs exactly one selected row; with two rows selected, edit is disabled and remove
        // stays enabled.
        editAction.setEnabled(hasSelection && getTable().getSelectedRowCount() == 1);
        removeAction.setEnabled(hasSelection);
    }

    public void editSelectedBookmark() {
        JTable table = getTable();
        BookmarkTableModel model = (BookmarkTableModel) getTableModel();
        // Only the first selected row is edited, even if more are selected.
        int row = table.getSelectedRow();
        if (editDialog == null) {
            editDialog = new BookmarkEditDialog(SwingUtilities.getWindowAncestor(this));
        }
        TimelineMarker marker = model.getRow(row);
        editDialog.setBookmark(marker);
        editDialog.setVisible(true);
        // The dialog has already changed the marker in place, so this repaints its row and tells
        // the context about the update.
        if (!editDialog.isCanceled()) {
            model.fireTableRowsUpdated(row, row);
            ((FrontendContext) getOwner()).updateBookmark(marker, this);
        }
    }

    public void removeSelectedBookmarks() {
        JTable table = getTable();
        BookmarkTableModel model = (BookmarkTableModel) getTableModel();
        // The confirmation text is given the number of selected rows.
        if (DialogUtil.confirm(this, Messages2.getString("confirm.delete.alert"), CommonMessages.getString("delete.bookmarks.message", table.getSelectedRowCount()), ConfirmChoice3.YES, ConfirmChoice3.NO, 3).isAffirmative()) {
            int[] selectedRows = table.getSelectedRows();
            // Removes from the highest selected index down; with rows [1, 3, 4] selected, the
            // order is 4, 3, then 1.
            for(int i = selectedRows.length - 1; i >= 0; i--) {
                int row = selectedRows[i];
                ((FrontendContext) getOwner()).getBookmarks().remove(model.getRow(row), this);
            }
            refreshBookmarks();
            // Selects the row at the first removed index, clamped to the new last row. For
            // example, 5 rows with [3, 4] removed leaves 3 rows and gives min(3, 2) = 2. An empty
            // table gives -1, so no row is selected.
            int selectedRow = Math.min(selectedRows[0], table.getRowCount() - 1);
            if (selectedRow >= 0) {
                table.setRowSelectionInterval(selectedRow, selectedRow);
            }
        }
    }

    @Override
    protected SortableTableModel2 createModel() {
        return createTableModel();
    }
}
