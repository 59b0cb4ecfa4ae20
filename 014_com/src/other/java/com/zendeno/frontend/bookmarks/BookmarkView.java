/*
 * Table view listing the session's bookmarks, with edit and delete buttons and a context menu.
 * Rows come from the session's main panel through reloadBookmarks, which also runs on layout
 * changes and before export. Edits use one lazily created BookmarkEditDialog and are reported to
 * the SessionFrame; deletes remove bookmarks through the main panel, then reload. initExportButton
 * creates the actions, initTable builds buttons from them and initCliOptions places the buttons,
 * so each needs the one before.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.ActionBinder;
import com.welneria.framework.gui.BoxBuilder;
import com.welneria.framework.gui.YesNo;
import com.zendeno.view.ViewSettingsBase;
import com.zendeno.core.calltree.Bookmark;
import com.zendeno.frontend.IconLoader;
import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.widgets.ExportTarget;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.table.ContextMenuBuilder;
import com.zendeno.frontend.table.SortableTableModel;
import com.zendeno.frontend.table.TableView;
import com.zendeno.frontend.ui.views.bookmarks.actions.DeleteBookmarksAction;
import com.zendeno.frontend.ui.views.bookmarks.actions.EditBookmarkAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class BookmarkView extends TableView {

    private EditBookmarkAction editAction;

    private DeleteBookmarksAction deleteAction;

    private JButton deleteButton;

    private JButton editButton;

    private JButton extraButton;

    private BookmarkEditDialog editDialog;

    public BookmarkView(SectionPanel parent) {
        super(parent);
        setViewName("Bookmarks");
    }

    public EditBookmarkAction getEditAction() {
        return editAction;
    }

    /**
     * Returns the delete action; BookmarkActionsLayout adds it to the context menu.
     */
    public DeleteBookmarksAction showExportDialog() {
        return deleteAction;
    }

    @Override
    public ViewSettingsBase getSelectedObject() {
        return null;
    }

    @Override
    public String getTitle() {
        return "Bookmarks";
    }

    @Override
    protected void refreshSelection() {
    }

    protected BookmarkTableModel createTableModel() {
        return new BookmarkTableModel(this);
    }

    @Override
    public void onLayoutChanged() {
        reloadBookmarks();
        super.onLayoutChanged();
    }

    @Override
    public File export(ExportTarget target) {
        reloadBookmarks();
        // Reloading first makes the export reflect the main panel's current bookmarks rather than
        // the last loaded rows.
        return super.export(target);
    }

    @Override
    public String getDescription() {
        return "Bookmarks";
    }

    @Override
    protected void initExportButton() {
        super.initExportButton();
        editAction = new EditBookmarkAction(this);
        deleteAction = new DeleteBookmarksAction(this);
    }

    @Override
    protected void initTable() {
        super.initTable();
        deleteButton = deleteAction.createButton(false);
        editButton = editAction.createButton(false);
        extraButton = getDefaultAction().createButton(false);
    }

    @Override
    protected void initCliOptions() {
        super.initCliOptions();
        getContentPanel().add(BoxBuilder.createVerticalBox(new Component[]{
            editButton,
            deleteButton,
            Box.createVerticalGlue(),
            extraButton
        }, 0), BorderLayout.EAST);
    }

    @Override
    protected void initListeners() {
        super.initListeners();
        final JTable table = getTable();
        table.getSelectionModel().addListSelectionListener(e -> {
            int selectedRow = table.getSelectedRow();
            // Only a non-empty selection enables the actions here; a change to no selection does
            // not call onSelectionChanged.
            if (selectedRow > -1)
                onSelectionChanged(true);
        });
        table.addMouseListener(new MouseAdapter() {
            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    int rowIndex = table.rowAtPoint(e.getPoint());
                    // A double click edits only when it lands on the row already selected, so
                    // clicking empty space below the rows does nothing.
                    if (rowIndex > -1 && rowIndex == table.getSelectedRow())
                        editSelectedBookmark();
                }
            }
        });
        ActionBinder.bind(1, table, editAction);
        ActionBinder.bind(1, table, deleteAction);
        ActionBinder.bind(1, table, getDefaultAction());
    }

    @Override
    protected boolean isSelectOnPopup() {
        return true;
    }

    @Override
    protected boolean isSingleSelection() {
        return true;
    }

    @Override
    protected ContextMenuBuilder createPopupMenu() {
        return new BookmarkActionsLayout(this);
    }

    public void reloadBookmarks() {
        ((BookmarkTableModel) getDataModel()).setRows(((SessionFrame) getTarget()).getMainPanel().getSortedItems());
        restoreSelection();
    }

    @Override
    protected void onSelectionChanged(boolean changed) {
        super.onSelectionChanged(changed);
        // Edit needs exactly one selected row; delete needs only a selection change reported as
        // true.
        editAction.setEnabled(changed && getTable().getSelectedRowCount() == 1);
        deleteAction.setEnabled(changed);
    }

    public void editSelectedBookmark() {
        JTable table = getTable();
        BookmarkTableModel model = (BookmarkTableModel) getDataModel();
        // Needs a selected row; the dialog is created once on first use and reused, so its panel
        // is refilled from the bookmark on every setVisible(true).
        int rowIndex = table.getSelectedRow();
        if (editDialog == null)
            editDialog = new BookmarkEditDialog(SwingUtilities.getWindowAncestor(this));
        Bookmark bookmark = (Bookmark) model.getRowValue(rowIndex);
        editDialog.setBookmark(bookmark);
        editDialog.setVisible(true);
        // Only when the dialog was not cancelled is the row repainted and the SessionFrame told of
        // the change, with this view passed along.
        if (!editDialog.isCancelled()) {
            model.fireTableRowsUpdated(rowIndex, rowIndex);
            ((SessionFrame) getTarget()).bookmarkChanged(bookmark, this);
        }
    }

    public void deleteSelectedBookmarks() {
        JTable table = getTable();
        BookmarkTableModel model = (BookmarkTableModel) getDataModel();
        // The message ends in "bookmark ?" for one selected row and "bookmarks ?" otherwise.
        boolean isRemove = IconLoader.showConfirmDialog(this, "Confirm delete", "Really delete selected bookmark" + (table.getSelectedRowCount() == 1 ? "" : "s") + " ?", YesNo.YES, YesNo.NO, 3).isYes();
        if (isRemove) {
            int[] selectedRows = table.getSelectedRows();
            // remove from the end so that earlier row indexes stay valid
            for (int i = selectedRows.length - 1; i >= 0; i--) {
                ((SessionFrame) getTarget()).getMainPanel().removeItem((Bookmark) model.getRowValue(selectedRows[i]), this);
            }
            reloadBookmarks();
            // Keeps the selection near the deleted position: deleting the last of 5 rows (index 4)
            // leaves 4 rows, so min(4, 3) selects row 3; an empty table gives -1 and nothing is
            // selected.
            int newSelectedRow = Math.min(selectedRows[0], table.getRowCount() - 1);
            if (newSelectedRow >= 0)
                table.setRowSelectionInterval(newSelectedRow, newSelectedRow);
        }
    }

    @Override
    protected SortableTableModel createModel() {
        return createTableModel();
    }
}
