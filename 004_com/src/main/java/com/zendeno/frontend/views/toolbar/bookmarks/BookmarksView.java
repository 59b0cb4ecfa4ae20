/*
 * A table view listing the frame context's bookmarks, with edit, remove and export buttons in a
 * column on its right. Rows are reloaded from the main window's frame context before display,
 * before each export and after deletions. Editing opens one reused dialog that changes the
 * selected bookmark in place and reports the change to the main window. Deleting asks for
 * confirmation, removes each selected bookmark from the frame context and reselects a nearby row.
 */
package com.zendeno.frontend.views.toolbar.bookmarks;

import com.welneria.framework.gui.ButtonLayoutUtils;
import com.welneria.framework.gui.DialogButtons;
import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.Messages;
import com.zendeno.backend.comparison.ComparisonConfig;
import com.zendeno.core.events.Bookmark;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.display.base.ExportFormat;
import com.zendeno.frontend.display.base.ViewContext;
import com.zendeno.frontend.display.base.table.ListTableModel;
import com.zendeno.frontend.display.base.table.TableConfig;
import com.zendeno.frontend.display.base.table.TableView;
import com.zendeno.frontend.bookmarks.actions.EditBookmarkAction;
import com.zendeno.frontend.bookmarks.actions.RemoveBookmarkAction;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class BookmarksView extends TableView
{
  private EditBookmarkAction editAction;
  private RemoveBookmarkAction removeAction;
  private JButton removeButton;
  private JButton editButton;
  private JButton exportButton;
  private BookmarkEditDialog editDialog;

  public BookmarksView(ViewContext session)
  {
    super(session);
    this.setTitle(FrontendMessages.getMessage("bookmarks.view.title"));
  }

  public EditBookmarkAction getEditAction()
  {
    return editAction;
  }

  public RemoveBookmarkAction getRemoveAction()
  {
    return removeAction;
  }

  @Override
  public ComparisonConfig getComparisonConfig() {return null;}

  @Override
  public String getColumnTitle()
  {
    return FrontendMessages.getMessage("bookmarks.column");
  }

  @Override
  protected void initFilter() {}

  protected BookmarkTableModel createBookmarkModel()
  {
    return new BookmarkTableModel(this);
  }

  @Override
  public void prepareForDisplay()
  {
    // Reloads the rows first so the base display step works on the current bookmark list.
    refreshBookmarks();

    super.prepareForDisplay();
  }

  @Override
  public File export(ExportFormat formatter)
  {
    // The export is written from freshly loaded rows, so it includes bookmarks added since the
    // last refresh.
    refreshBookmarks();
    
    return super.export(formatter);
  }

  @Override
  public String getViewId()
  {
    return "Bookmarks";
  }

  @Override
  protected void createActions()
  {
    // The edit and remove actions are created here because createButtons and setupTable
    // dereference them.
    super.createActions();

    editAction = new EditBookmarkAction(this);
    removeAction = new RemoveBookmarkAction(this);
  }

  @Override
  protected void createButtons()
  {
    super.createButtons();

    removeButton = removeAction.createButton(false);
    editButton = editAction.createButton(false);

    exportButton = this.getExportAction().createButton(false);
  }

  @Override
  protected void layoutComponents()
  {
    super.layoutComponents();

    // Vertical glue between the remove and export buttons pushes the export button to the bottom
    // of the column.
    this.getContentPanel().add(ButtonLayoutUtils.createVerticalColumn(new Component[]{editButton, removeButton, Box.createVerticalGlue(), exportButton}, 0), BorderLayout.EAST);
  }

  @Override
  protected void setupTable()
  {
    super.setupTable();

    final JTable table = getTable();

    table.getSelectionModel().addListSelectionListener(e -> 
    {
      // Only enabling happens here; setActionsEnabled limits edit to a single selected row.
      if (table.getSelectedRow() > -1)
      {
        setActionsEnabled(true);
      }
    });

    table.addMouseListener(new MouseAdapter()
    {
      @Override
      public void mouseClicked(MouseEvent e)
      {
        if (e.getClickCount() == 2)
        {
          // rowAtPoint gives -1 for a point below the last row.
          int point = table.rowAtPoint(e.getPoint());

          // only open the dialog when the clicked row is the selected one
          if (point > -1 && point == table.getSelectedRow())
          {
            openEditDialog();
          }
        }
      }
    });

    KeyBindings.bindAction(1, table, editAction);
    KeyBindings.bindAction(1, table, removeAction);
    KeyBindings.bindAction(1, table, getExportAction());
  }

  @Override
  protected boolean isExportSupported()
  {
    return true;
  }

  @Override
  protected boolean isSearchable()
  {
    return true;
  }

  @Override
  protected TableConfig createTableConfig()
  {
    return new BookmarkTableConfig(this);
  }

  /**
   * Replaces the model's rows with the frame context's current bookmark list and then updates the
   * table.
   */
  public void refreshBookmarks()
  {
    ((BookmarkTableModel)getTableModel()).setRows(((MainWindow)getMainWindow()).getFrameContext().getBookmarks());
    updateTable();
  }

  @Override
  protected void setActionsEnabled(boolean select)
  {
    super.setActionsEnabled(select);

    // With three rows selected, remove is enabled but edit is not; edit needs exactly one row.
    editAction.setEnabled(select && getTable().getSelectedRowCount() == 1);
    removeAction.setEnabled(select);
  }

  public void openEditDialog()
  {
    JTable table = getTable();
    BookmarkTableModel model = (BookmarkTableModel)getTableModel();
    int row = table.getSelectedRow();

    // The dialog is created once, owned by the window holding this view, and reused for later
    // edits.
    if (editDialog == null)
    {
      editDialog = new BookmarkEditDialog(SwingUtilities.getWindowAncestor(this));
    }

    Bookmark event = (Bookmark)model.getRow(row);

    // The dialog edits this bookmark object in place, so the model row already holds the new
    // values when it is repainted.
    editDialog.setBookmark(event);
    editDialog.setVisible(true);

    // The cancel state is read as soon as setVisible returns; only a confirmed edit repaints the
    // row and notifies the main window, with this view as source.
    if (!editDialog.isCancelled())
    {
      model.fireTableRowsUpdated(row, row);
      ((MainWindow)getMainWindow()).bookmarkChanged(event, this);
    }
  }

  public void deleteSelected()
  {
    JTable table = getTable();
    BookmarkTableModel model = (BookmarkTableModel)getTableModel();
    String message = Messages.getString("confirm.delete.alert");
    // The message receives the number of selected rows.
    String explanation = FrontendMessages.getMessage("delete.bookmarks.message", table.getSelectedRowCount());
    
    if (DialogUtil.showOptionDialog(this, message, explanation, DialogButtons.YES, DialogButtons.NO, 3).isConfirmed())
    {
      int[] rows = table.getSelectedRows();

      // remove from the end so earlier row indices stay valid
      for (int i = rows.length - 1; i >= 0; --i)
      {
        ((MainWindow)getMainWindow()).getFrameContext().removeBookmark((Bookmark)model.getRow(rows[i]), this);
      }

      refreshBookmarks();

      // Selects the row at the first deleted index, clamped to the new last row: deleting rows 3
      // and 4 of 5 leaves 3 rows and selects row 2; deleting all rows gives -1 and nothing is
      // selected.
      int row = Math.min(rows[0], table.getRowCount() - 1);
 
      if (row >= 0)
      {
        table.setRowSelectionInterval(row, row);
      }
    }
  }

  @Override
  protected ListTableModel createTableModel()
  {
    return this.createBookmarkModel();
  }
}
