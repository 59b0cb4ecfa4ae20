/*
 * Shows the session's bookmarks in a sortable multi-select table with edit and delete buttons and
 * a toolbar button down its east side. The rows come from the session view's sorted records and
 * are reloaded by chooseOutputFile before every refresh and export, so the table and exported data
 * follow the session. Selection changes enable the actions through onSelectionLost; double-click
 * and key bindings reach editSelectedBookmark, and the delete action is meant to reach
 * deleteSelectedBookmarks. Both edit and delete change the session's bookmarks and then reload or
 * redraw the table.
 */
package com.zendeno.frontend.bookmarks;

import com.welneria.framework.gui.ButtonUtils;
import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.YesNo;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.bookmarks.actions.EditBookmarkAction;
import com.zendeno.frontend.bookmarks.actions.RemoveBookmarkAction;
import com.zendeno.frontend.export.ExportTarget;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.history.table.MonitorTableModel;
import com.zendeno.frontend.history.table.TableMonitorPanel;
import com.zendeno.session.view.ViewBase;
import com.zendeno.core.model.Bookmark;

import java.awt.Component;
import java.awt.Window;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class BookmarkView
    extends TableMonitorPanel
{

    public BookmarkView(SectionContainer container)
    {
        super(container);
        setPanelName("Bookmarks");
    }

    public EditBookmarkAction getEditAction()
    {
        return editAction;
    }

    /**
     * Returns the delete action; the popup menu setup calls this to add a delete entry.
     */
    public RemoveBookmarkAction storeSettings()
    {
        return deleteAction;
    }

    @Override
    public ViewBase getActiveNode()
    {
        // This view has no active node, and onActiveNodeChanged below is empty to match.
        return null;
    }

    @Override
    protected String getSortLabel()
    {
        return "Bookmarks";
    }

    @Override
    protected void onActiveNodeChanged()
    {
    }

    protected BookmarkTableModel loadSettings()
    {
        return new BookmarkTableModel(this);
    }

    @Override
    public void refreshView()
    {
        // Reloads rows from the session before the base refresh, so the refresh draws current
        // bookmarks.
        chooseOutputFile();
        super.refreshView();
    }

    @Override
    public File writeOutput(ExportTarget target)
    {
        chooseOutputFile();
        return super.writeOutput(target);
    }

    @Override
    public String getDefaultFileName()
    {
        return "Bookmarks";
    }

    @Override
    protected void onInit()
    {
        super.onInit();
        // createCards builds buttons from these actions and onLayoutDone binds them to keys, so
        // onInit must have run before both, or they receive null.
        editAction = new EditBookmarkAction(this);
        deleteAction = new RemoveBookmarkAction(this);
    }

    @Override
    protected void createCards()
    {
        super.createCards();
        deleteButton = new JButton(deleteAction);
        IconLoader.styleToolbarButton(deleteButton);
        editButton = new JButton(editAction);
        IconLoader.styleToolbarButton(editButton);
        toolButton = new JButton(getToolbar());
        IconLoader.styleToolbarButton(toolButton);
    }

    @Override
    protected void layoutPanel()
    {
        super.layoutPanel();
        // Buttons are stacked top-down with glue before the toolbar button, which pushes it to the
        // bottom.
        getContentPanel().add(ButtonUtils.verticalBox(new Component[] {
            editButton, deleteButton, Box.createVerticalGlue(), toolButton
        }, 0), "East");
    }

    @Override
    protected void onLayoutDone()
    {
        super.onLayoutDone();
        JTable table = getTable();
        table.getSelectionModel().addListSelectionListener(new BookmarkSelectionListener(this, table));
        table.addMouseListener(new BookmarkMouseListener(this, table));
        // The edit, delete and toolbar actions are bound as accelerators on the table, so their
        // keys work while the table has focus.
        KeyBindings2.bindAccelerator(1, table, editAction);
        KeyBindings2.bindAccelerator(1, table, deleteAction);
        KeyBindings2.bindAccelerator(1, table, getToolbar());
    }

    @Override
    protected boolean shouldSelectOnPopup()
    {
        return true;
    }

    @Override
    protected boolean isMultiSelect()
    {
        return true;
    }

    @Override
    protected BaseTableView createPopupMenu()
    {
        return new BookmarkPanelSetup(this);
    }

    public void chooseOutputFile()
    {
        ((BookmarkTableModel)getDataModel()).setRows(((FrontendFrame)getSession()).getSessionView().getSortedRecords());
        reloadPreservingSelection();
    }

    @Override
    protected void onSelectionLost(boolean isSelected)
    {
        super.onSelectionLost(isSelected);
        // Edit needs exactly one selected row and delete needs at least one, so selecting three
        // rows disables edit and enables delete.
        editAction.setEnabled(isSelected && getTable().getSelectedRowCount() == 1);
        deleteAction.setEnabled(isSelected);
    }

    public void editSelectedBookmark()
    {
        JTable table = getTable();
        BookmarkTableModel model = (BookmarkTableModel)getDataModel();
        int selectedRow = table.getSelectedRow();
        // The dialog is built once, on the window that holds this view, and reused for later
        // edits.
        if(editDialog == null)
            editDialog = BookmarkEditDialog.createFor((Window)SwingUtilities.getAncestorOfClass(java.awt.Window.class, this));
        Bookmark bookmark = model.getBookmark(selectedRow);
        editDialog.setBookmark(bookmark);
        editDialog.setVisible(true);
        // The dialog writes its edits in its cancel method, so this branch, taken when isConfirmed
        // is false, redraws the edited row and passes the bookmark on to the session.
        if(!editDialog.isConfirmed())
        {
            model.fireTableRowsUpdated(selectedRow, selectedRow);
            ((FrontendFrame)getSession()).runLater(bookmark, this);
        }
    }

    public void deleteSelectedBookmarks()
    {
        JTable table = getTable();
        BookmarkTableModel model = (BookmarkTableModel)getDataModel();
        int rowCount = table.getSelectedRowCount();
        if(FrontendUtil.askEnumOption(this, "Really delete selected bookmark" + (rowCount != 1 ? "s" : "") + " ?", YesNo.YES, YesNo.NO, 3).isYes())
        {
            // Indices are captured before any removal, so each one refers to the table as it was
            // when the user confirmed.
            int rows[] = table.getSelectedRows();
            for(int i = rows.length - 1; i >= 0; i--)
                ((FrontendFrame)getSession()).getSessionView().removeRecord(model.getBookmark(rows[i]), this);

            chooseOutputFile();
            // Selection moves to the first deleted index, clamped to the new last row: deleting
            // rows 2 and 3 of 6 selects row 2, and deleting every row leaves nothing selected.
            int minRowThere = Math.min(rows[0], table.getRowCount() - 1);
            if(minRowThere >= 0)
                table.setRowSelectionInterval(minRowThere, minRowThere);
        }
    }

    @Override
    protected MonitorTableModel createModel()
    {
        // The table model comes from loadSettings, which builds a new BookmarkTableModel for this
        // view on each call.
        return loadSettings();
    }

    private EditBookmarkAction editAction;
    private RemoveBookmarkAction deleteAction;
    private JButton deleteButton;
    private JButton editButton;
    private JButton toolButton;
    private BookmarkEditDialog editDialog;
}
