/*
 * Abstract Swing panel that shows a sortable table model in a scroll pane and ties it to header
 * sorting, quick search, a context menu, the owner's detail dialog, clipboard copy and HTML
 * export. Subclasses supply the model through createModel and the current ViewSettings through
 * getCurrentItem. initializeModel must run before addToolbar and initTable, because both use the
 * model and actions it creates. initTable must run before initLayout and setupListeners, which use
 * the table, scroll pane and card panel it builds. Selection events reach updateSelectionDisplay,
 * which pushes the resolved row details into the detail dialog unless runWithSuppressedSelection
 * has paused them.
 */
package com.zendeno.frontend.d.b.grid;

import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TableUtils;
import com.welneria.framework.gui.ThemeColors;
import com.welneria.framework.gui.datatransfer.StringTransferable;
import com.welneria.framework.gui.expansion.Expandable2;
import com.welneria.framework.gui.expansion.ExpandableTable;
import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.welneria.framework.gui.quicksearch.FindAction;
import com.welneria.framework.gui.quicksearch.Lifecycle;
import com.welneria.framework.gui.quicksearch.QuickSearchListener;
import com.welneria.framework.gui.quicksearch.SearchContext;
import com.welneria.framework.gui.quicksearch.SearchController;
import com.welneria.framework.gui.quicksearch.SearchMode;
import com.welneria.framework.gui.render.HeaderRenderer;
import com.welneria.framework.gui.render.SortableHeaderDecorator;
import com.jidesoft.grid.CellStyleTableHeader;
import com.jidesoft.grid.TreeExpandablePanel;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.d.display.BasePanel;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.DetailDialog;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.ItemDescriptor;
import com.zendeno.frontend.d.display.SortMenu;
import com.zendeno.frontend.table.actions.RowDetailsAction;
import com.zendeno.settings.SettingsChangeEvent;
import com.zendeno.settings3.ExportFormat;
import com.zendeno.view.settings.ViewSettings;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.dnd.DnDConstants;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionAdapter;
import java.io.File;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.TransferHandler;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public abstract class BaseTablePanel<F extends ActiveViewHolder, T, M extends SortableTableModel2<T>> extends BasePanel<F>
      implements QuickSearchListener, Lifecycle, NestedTableHost
{
   public static final String TABLE_TYPE = "table";
   public static final String MAIN_TABLE_NAME = "mainTable";
   public static final String SORTED_BY_KEY = "sortedBy";
   /**
    * Shared detail content that resolveSelectionTarget returns whenever more than one row is
    * selected.
    */
   private static final DetailDialog.DetailContent MULTIPLE_SELECTION = new DetailDialog.DetailContent("multiple rows selected");

   private M model;
   private JTable table;
   private ScrollPane scrollPane;
   private JPanel cardPanel;
   private CardLayout cardLayout;
   /**
    * Name of the card now shown in cardPanel; it starts as TABLE_TYPE in initTable and stays in
    * step only if cards are switched through showCard.
    */
   private String currentCard;
   private ClientOptions contextMenu;
   private RowDetailsAction rowFilter;
   private FindAction columnChooser;
   private SearchController quickSearchManager;
   private JMenu columnMenu;
   private TotalLineTable totalLineTable;
   /**
    * True only while runWithSuppressedSelection runs its command, so selection events fired by
    * that command do not update the detail dialog.
    */
   private boolean suppressSelection;
   /**
    * Set by the first mouse drag over the table and cleared on the next release; while set, a
    * multi-select panel blocks interaction.
    */
   private boolean draggedSincePress;

   public BaseTablePanel(FilterSectionPanel<F> filterPanel)
   {
      super(filterPanel);
   }

   public BaseTablePanel(FilterSectionPanel<F> filterPanel, DetailColumn<F> detailColumn)
   {
      super(filterPanel, detailColumn);
   }

   @Override
   public void startSearch()
   {
      // quickSearchManager is created in initTable, so a search can only start after the table has
      // been built.
      quickSearchManager.attachTo(table);
   }

   @Override
   public void clearQuickSearch()
   {
   }

   @Override
   public boolean findMatchingRow(SearchContext context, SearchMode mode)
   {
      // quickSearch gives a row index or a negative value; any index of 0 or more counts as a
      // match.
      return model.quickSearch(context, mode) > -1;
   }

   @Override
   public void reloadModel()
   {
      model.clearQuickSearchSelection();
   }

   @Override
   public synchronized void onDataUpdate(SettingsChangeEvent event)
   {
      super.onDataUpdate(event);
      ViewSettings settings = getCurrentItem();
      // Only an event whose name equals the current item's identifier goes on; with no current
      // item, or an event for another item, only the superclass handles it.
      if (settings != null && event.getName().equals(settings.getIdentifier()))
      {
         if (shouldResetModel())
         {
            // shouldResetModel is false by default, so the visible rows are refreshed only for
            // subclasses that opt in.
            getTableModel().refreshVisibleRows();
         }

         onSelectionUpdated();
      }
   }

   @Override
   public void setControlsEnabled(boolean show)
   {
      super.setControlsEnabled(show);

      // columnMenu is created in addToolbar and the two actions in initializeModel, so this must
      // not run before those.
      columnMenu.setEnabled(show);
      columnChooser.setEnabled(show);
      rowFilter.setEnabled(show);
   }

   @Override
   public void onActivate()
   {
      super.onActivate();

      // Rows are cleared before the headers are refreshed, so an activated view starts empty,
      // whereas onResume keeps its rows.
      model.clearRows();
      refreshTable();
   }

   @Override
   public void onResume()
   {
      super.onResume();
      refreshTable();
   }

   @Override
   public void updateTableLayout()
   {
      super.updateTableLayout();
      addAction(createToolbarAction());
   }

   public FindAction getColumnChooser()
   {
      return columnChooser;
   }

   public RowDetailsAction getRowFilter()
   {
      return rowFilter;
   }

   @Override
   public SearchController getQuickSearchManager()
   {
      return quickSearchManager;
   }

   protected boolean allowsKeyNavigation()
   {
      // With the default true, setupListeners installs the quick search key listener on the table.
      return true; 
  }

   protected boolean shouldResetModel()
   {
   return false;
  }

   public void refreshLater()
   {
      // Deferred to the event dispatch thread: the headers are refreshed first, then the model is
      // handed a null row list.
      SwingUtilities.invokeLater(() -> {
         refreshTable();
         getTableModel().setRows((List) null);
      });
  }

   public void refreshTable()
   {
      // Header names are updated first, then the model refreshes its sort action names.
      updateColumnHeaders(table, model);
      getTableModel().refreshSortActionNames();
  }

   protected void updateColumnHeaders(JTable table, SortableTableModel2 model)
   {
      // The model is told the table is shown before any column names are read from it.
      model.onTableShown();

      Enumeration columns = table.getColumnModel().getColumns();
      while (columns.hasMoreElements())
      {
         TableColumn col = (TableColumn) columns.nextElement();
         // Names are looked up by model index, because a view column's position need not match its
         // model column.
         col.setHeaderValue(model.getColumnName(col.getModelIndex()));
      }
      table.getTableHeader().repaint();
   }

   protected void restoreSelection()
   {
      // The visible rectangle is captured before the data change so that the scroll position can
      // be put back afterwards.
      Rectangle selectedRect = getScrollPane().getViewport().getViewRect();
      JTable t = getTable();
      int[] selectedRows = t.getSelectedRows();

      // Selected rows are kept as row objects rather than indices, since the data change can move
      // them; a row at index 2 that ends up at index 5 is reselected at 5.
      List selectedObjects = new ArrayList();
      for (int row : selectedRows) {
         selectedObjects.add(model.getRow(row));
      }

      model.fireTableDataChanged();
      ListSelectionModel selectionModel = t.getSelectionModel();
      selectionModel.clearSelection();
      boolean hadSelection = false;
      for (Object selectedObject : selectedObjects)
      {
         // A remembered row that is no longer in the model gives -1 and is dropped.
         int row = model.indexOfRow(selectedObject);
         if (row > -1)
         {
            selectionModel.addSelectionInterval(row, row);
            hadSelection = true;
         }
      }

      // Scroll back only when some selection survived; if none did, subclasses are told through
      // setHasSelection(false).
      if (hadSelection)
      {
         getScrollPane().scrollRectToVisible(selectedRect);
      }
      else
      {
         setHasSelection(false);
      }
   }

   /**
    * Hook for subclasses; empty by default.
    */
   protected void setHasSelection(boolean b)
   {
   }

   @Override
   protected boolean supportsExport(ExportFormat format)
   {
      // CSV is added to whatever formats the superclass supports.
      return super.supportsExport(format) ||
            format == ExportFormat.CSV;
   }

   @Override
   public String getViewKey()
   {
      return TABLE_TYPE;
   }

   public abstract ViewSettings getCurrentItem();

   /**
     * Hook for derived classes, called when the settings of the current item
     * have been updated.
     */
    protected void onSelectionUpdated() {
    }


   @Override
   public JComponent getTableComponent()
   {
      return table;
   }

   public String getSelectedRowsAsText()
   {
      // Builds one text line per selected row, in the order of getSelectedRows; a row that yields
      // no values is left out.
      StringWriter sw = new StringWriter();
      PrintWriter pw = new PrintWriter(sw);
      int[] rows = getTable2().getSelectedRows();
      for (int row : rows)
      {
         List<String> values = new ArrayList<String>();
         appendRowValues(row, values);

         if (!values.isEmpty())
         {
            writeRow(values, pw);
         }
      }
      return sw.toString();
   }

   @Override
   protected void fillColumnNames(List<String> columns)
   {
      TableTextUtils.collectHeaders(table, 0, columns);
   }

   @Override
   protected boolean appendRowValues(int row, List<String> values)
   {
      return TableTextUtils.collectRowValues(row, getDataModel(), table, 0, values);
   }

   protected M getDataModel()
   {
      return model;
   }

   protected JTable getTable2()
   {
      return table;
   }

   @Override
   public JTable getTable()
   {
      return table;
   }

   protected ScrollPane getScrollPane()
   {
      return scrollPane;
   }

   protected JPanel getCardPanel() {
      return cardPanel;
  }

   protected void showCard(String card)
   {
      // At first only the scroll pane is in cardPanel under TABLE_TYPE; subclasses can add other
      // cards through getCardPanel and switch with this method.
      cardLayout.show(cardPanel, card);
      currentCard = card;
   }

   protected String getCurrentCard()
   {
      return currentCard;
   }

   public M getTableModel()
   {
      return model;
   }

   protected abstract M createModel();

   @Override
   protected void initializeModel()
   {
      super.initializeModel();
      // The model is created before the two actions that take this panel, so it already exists
      // when they are built.
      model = createModel();
      columnChooser = new FindAction(this); 
      rowFilter = new RowDetailsAction(this);
  }

   @Override
   protected void addToolbar(MenuBuilder menu)
   {
      super.addToolbar(menu);
      // The sort menu is built for every model but added to the toolbar only when sorting is
      // enabled; setControlsEnabled still toggles it either way.
      columnMenu = new SortMenu(model);

      if (model.isSortEnabled())
      {
         menu.addItem(columnMenu, MenuBuilder.PRIORITY_HIGH);
      }
      menu.addAction(columnChooser, MenuBuilder.PRIORITY_HIGH);
      if (hasRowFilter())
      {
         menu.addAction(rowFilter, MenuBuilder.PRIORITY_HIGH);
      }
      menu.addSpacer(MenuBuilder.PRIORITY_HIGH);
      menu.addAction(createToolbarAction(), MenuBuilder.PRIORITY_HIGH);
  }

   @Override
   protected void initTable()
   {
      super.initTable();

      // Created first so that setupListeners and startSearch can rely on it.
      quickSearchManager = new SearchController(this);
      table = createTable();
      table.setRowHeight(getRowHeight());
      if (table instanceof Expandable2) {
         Expandable2 expandable = (Expandable2) table;
         expandable.setExpansionHeight(1);
      }
      table.setName(MAIN_TABLE_NAME);
      // The model is set before the header is configured and columns are installed, so both work
      // on this model's columns.
      table.setModel(model);
      configureHeader(table, model);
      model.installColumns(table);

      // isMultiSelectEnabled is false by default, so a subclass must override it to allow several
      // rows.
      if (isMultiSelectEnabled()) {
         table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
      } else {
         table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);        
      }

      scrollPane = new ScrollPane(table);
      // Without auto resize, JTable resizing is switched off, so columns keep their set widths and
      // the scroll pane can scroll sideways.
      if (isAutoResizeEnabled())
      {
         scrollPane.setAutoResize(true);
      }
      else{
         table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
     }

      SwingUtils.useTableViewportBackground(scrollPane);

      cardLayout = new CardLayout();
      cardPanel = new JPanel(cardLayout);
      cardPanel.setOpaque(false);
      cardPanel.add(scrollPane, TABLE_TYPE);
      currentCard = TABLE_TYPE;

      // The total line sits in the column footer, below the rows and outside their scrolling area.
      if (hasTotalLineTable())
      {
         totalLineTable = new TotalLineTable(this, table);
         scrollPane.setColumnFooterView(totalLineTable.getFooterView());
      }

      // handlePopup and isInteractionBlocked read this menu, so it must exist before any mouse
      // event arrives.
      contextMenu = createContextMenu();
      table.getSelectionModel().addListSelectionListener(createSelectionListener());

      model.updateSortActionStates();
  }

   protected boolean isAutoResizeEnabled()
   {
      return true;
  }

   /**
    * Hook called once for each finished column drag, with the column's final width.
    */
   protected void onColumnWidthChanged(ColumnBase<T> column, int width)
   {
   }

   protected int getRowHeight() {
      return ThemeColors.ROW_HEIGHT;
  }

   protected void configureHeader(JTable table, SortableTableModel2 model)
   {
      CellStyleTableHeader header = new CellStyleTableHeader(table);
      header.addCellDecorator(new SortableHeaderDecorator(model));
      header.setDefaultRenderer(new HeaderRenderer(table));
      header.setReorderingAllowed(false);
      table.setTableHeader(header);

      header.addPropertyChangeListener(evt -> {
         String propertyName = evt.getPropertyName();

         // While a column is dragged, the header's resizingColumn holds it; at the end it goes
         // back to null and the old value names the column just resized.
         if (propertyName.equals("resizingColumn"))
         {
            Object newValue = evt.getNewValue();
            // Column change is finalized when newValue is set to null
            if (newValue == null)
            {
               Object oldValue = evt.getOldValue();
               if (oldValue != null)
               {
                  TableColumn insertedColumn = (TableColumn) oldValue;
                  int columnIndex = insertedColumn.getModelIndex();

                  // The model index maps the resized view column back to the model's column
                  // object.
                  ColumnBase<T> columnBase = getTableModel().getColumn2(columnIndex);
                  int width = insertedColumn.getWidth();
                  onColumnWidthChanged(columnBase, width);
               }
            }
         }
      });

      // Lets the standard copy action put the selected rows on the clipboard as text.
      table.setTransferHandler(new TableTransferHandler());
  }

   protected ListSelectionListener createSelectionListener()
   {
      return e-> {
         // While suppressSelection is set the event is dropped; runWithSuppressedSelection updates
         // the display once afterwards.
         if (!suppressSelection)
         {
            updateSelectionDisplay();
         }
      };
  }

   public boolean isSuppressingSelection()
   {
      return suppressSelection;
  }

   protected void updateSelectionDisplay()
   {
      DetailDialog details = getOwner().getDetailDialog();
      // Only panels with a row filter feed the detail dialog, and only while the dialog is visible
      // and this panel is showing.
      if (hasRowFilter())
      {
         if (details == null || !details.isViewVisible())
         {
            return;
        }

         if (isShowing())
         {
            details.showContent(resolveTarget());
        }
     }
  }

   protected JTable createTable()
   {
      return new ExpandableTable();
   }

   @Override
   protected void initLayout()
   {
      super.initLayout();
      JPanel content = getContentPanel();
      content.setLayout(new BorderLayout());
      content.add(cardPanel, BorderLayout.CENTER);
   }

   @Override
   protected void setupListeners()
   {
      super.setupListeners();
      // Uses the table and scroll pane from initTable, so this must run after it.
      attachMouseListeners(table, scrollPane);

      TableUtils.installFocusTransfer(table);
      
      if (allowsKeyNavigation())
      {
         table.addKeyListener(quickSearchManager.getKeyListener());
      }
   }

   @Override
   public void onClose()
   {
      // The expansion is hidden before the superclass closes the panel.
      clearRendererCache();
      super.onClose();
   }

   /**
    * Custom mouse click handler called when the user clicks anywhere on the table. Ordinarily this code will be a nop,
    * but this hook is provided for special cases handling.
    *
    * @param table
    *           our table component
    * @param evt
    *           the mouse-click event
    * @return true if the click is consumed and not passed along to the next listener.
    */
   public boolean handleMouseClick(JTable table, MouseEvent evt)
   {
      return false;
  }

   protected void attachMouseListeners(JTable table, JScrollPane scrollPane)
   {
      JTableHeader header = table.getTableHeader();
      header.addMouseListener(createHeaderMouseListener(table));
      MouseListener ml = createTableMouseListener(table);
      table.addMouseListener(ml);
      // Any drag marks the gesture as a drag until the next mouse release.
      table.addMouseMotionListener(new MouseMotionAdapter()
      {
         @Override
         public void mouseDragged(MouseEvent e)
         {
            draggedSincePress = true;
         }
      });
      // The same listener on the viewport lets popups open over the empty area below the last row.
      scrollPane.getViewport().addMouseListener(ml);
  }

   public boolean canSearchField(String fieldName)
   {
      // Every field name gets the same answer: searchable unless interaction is blocked.
      return !isInteractionBlocked();
   }

   /**
    * @return whether any interaction (selection or quicksearch) should be prevented. Will return true if showing a
    *         popup.
    */
   protected boolean isInteractionBlocked()
   {
      ClientOptions popup = getContextMenu();
      // && binds tighter than ||, so interaction is blocked when the panel is hidden, when the
      // context menu is open, or when a multi-select panel is mid-drag.
      return !isShowing() || popup != null && popup.isShowing() ||
            isMultiSelectEnabled() && draggedSincePress;
  }

   protected ListSelectionListener createRowSelectionListener(final JTable table)
   {
      return e -> {
         // While the context menu shows, selection changes do not reach setHasSelection.
         if (!getContextMenu().isShowing())
         {
            setHasSelection(table.getSelectedRow() > -1);
         }
      };
  }

   protected MouseListener createHeaderMouseListener(final JTable table)
   {
      return new MouseAdapter()
      {
         @Override
         public void mouseClicked(MouseEvent e)
         {
            // columnAtPoint gives a view index, or -1 outside all columns; the sort takes the
            // model index.
            int clickCol = table.getTableHeader().columnAtPoint(e.getPoint());
            if (clickCol > -1)
            {
               model.applySort(table.convertColumnIndexToModel(clickCol), true);
            }
         }
      };
  }

   protected MouseListener createTableMouseListener(final JTable table)
   {
      return new MouseAdapter()
      {
         @Override
         public void mousePressed(MouseEvent e)
         {
            handlePopup(e);
         }

         @Override
         public void mouseReleased(MouseEvent e)
         {
            // The drag flag is cleared before the popup check, so the next press starts clean.
            draggedSincePress = false;
            handlePopup(e);
         }

         @Override
         public void mouseClicked(MouseEvent e)
         {
            // A subclass that handles the click stops it here, so no popup opens for it.
            if (handleMouseClick(table, e))
            {
               return;
            }

            handlePopup(e);
         }

         private void handlePopup(MouseEvent e)
         {
            // The popup trigger is checked on press, release and click because platforms differ in
            // which event carries it.
            if (!e.isPopupTrigger())
            {
               return;
            }

            int x = e.getX();
            int y = e.getY();

            if (!table.isShowing())
            {
               return;
            }

            if (isPopupSuppressed())
            {
               return;
            }

            int row = table.rowAtPoint(new Point(x, y));
            // When isSelectRowOnPopup is on, a right-click on an unselected row selects just that
            // row, while one on an already selected row keeps the current selection.
            if (row > -1 && isSelectRowOnPopup() && !table.isRowSelected(row))
            {
               table.clearSelection();
               table.getSelectionModel().setSelectionInterval(row, row);
            }
            contextMenu.show(table, x, y);
         }
      };
  }

   protected boolean isPopupSuppressed()
   {
      return false; 
  }

   public boolean isMultiSelectEnabled()
   {
      return false;
  }

   protected ClientOptions createContextMenu()
   {
      return new ContextMenu(this);
   }

   protected ClientOptions getContextMenu()
   {
      return contextMenu;
   }

   protected boolean isSelectRowOnPopup()
   {
      return false;
  }

   @Override
   protected void addExportHeaders(List<ItemDescriptor> ret)
   {
      super.addExportHeaders(ret);
      // A sorted column of -1 means no sort, so no sort header is exported.
      int sortedColumnId = getTableModel().getSortedColumn();
      if (sortedColumnId > -1)
      {
         ret.add(new ItemDescriptor(FrontendMessages.getMessage("sorted.by.parameter.label"), SORTED_BY_KEY,
               model.getColumnName(sortedColumnId)));
      }
   }

   @Override
   protected synchronized boolean writeHtml(PrintWriter writer, File file)
   {
      // The table opens, then the header row, body rows and any total line are written, and the
      // table closes; the method returns true whenever it completes.
      writeTableStart(writer);
      writeHeaderRow(writer);
      writeBody(writer, file);

      writeTableEnd(writer);
      return true;
   }

   public static void writeTableEnd(PrintWriter writer)
   {
      writer.print("</table>\n");
   }

   public static void writeTableStart(PrintWriter writer)
   {
      writer.print("<style>th {border-color: #BBBBBB;}\ntd {border-color: #BBBBBB;whitespace:nowrap;}</style>");
      writer.print("<table class=\"monitor\" border=\"1\" cellpadding=\"3\" style=\"border-collapse:collapse;border-color:#BBBBBB;\">\n");
   }

   private void writeHeaderRow(PrintWriter writer)
   {
      TableColumnModel cm = table.getColumnModel();
      int numViewColumns = cm.getColumnCount();

      writer.print("<tr>");
      // Headers follow view order, matching the order of the cells in writeRows.
      for (int viewColIndex = 0; viewColIndex < numViewColumns; viewColIndex++)
      {
         writer.print("<th>");
         TableColumn col = cm.getColumn(viewColIndex);
         int modelColIndex = col.getModelIndex();
         writer.print(model.getColumnName(modelColIndex));
         writer.print("</th>");
      }
      writer.print("</tr>\n");
   }

   protected void writeBody(PrintWriter writer, File dir)
   {
      // Main rows come first; the total line follows in bold so it stands out in the export.
      writeRows(table, writer, dir, false);
      if (hasTotalLineTable())
      {
         writeRows(totalLineTable, writer, dir, true);
      }
   }

   protected void writeRows(JTable table, PrintWriter writer, File dir, boolean bold)
   {
      TableColumnModel cm = table.getColumnModel();
      TableModel model = table.getModel();
      int numViewColumns = cm.getColumnCount();
      int numRows = model.getRowCount();
      // A fresh cell writer per call keeps bold and colspan state from leaking between the main
      // rows and the total line.
      HtmlCellWriter cellWriter = new HtmlCellWriter(numViewColumns);
      if (bold)
      {
         cellWriter.setBold(true);
      }

      for (int row = 0; row < numRows; row++)
      {
         writer.print("<tr>");
         for (int viewCol = 0; viewCol < numViewColumns; viewCol++)
         {
            TableColumn col = cm.getColumn(viewCol);
            int modelColIndex = col.getModelIndex();

            TableCellRenderer renderer = table.getCellRenderer(row, viewCol);
            // Each cell is rendered as on screen, but unselected and without focus, and the
            // returned component is turned into HTML.
            Component comp = renderer.getTableCellRendererComponent(table, model.getValueAt(row, modelColIndex), false, false, row, modelColIndex);

            // Expandable tree cells are unwrapped so their inner renderer is exported.
            if (comp instanceof TreeExpandablePanel)
            {
               comp = ((TreeExpandablePanel) comp).getActualRenderer();
            }
            if (comp instanceof JLabel)
            {
               cellWriter.writeLabel((JLabel) comp, writer, dir);
            }
            else if (comp instanceof JPanel)
            {
               cellWriter.writePanelCell((JPanel) comp, writer, dir);
            }
            else
            {
               // Any other component still gets an empty cell, so every row keeps one cell per
               // column.
               writer.print("<td>&nbsp;</td>");
            }
         }
         writer.print("</tr>\n");
      }
   }

   @Override
   public void refreshData()
   {
      getTableModel().rebuildSortActions();
  }

   @Override
   public void repaintTotalLine()
   {
      if (hasTotalLineTable())
      {
         totalLineTable.repaint();
      }
  }

   public void clearRendererCache()
   {
      if (table instanceof Expandable2)
      {
         ((Expandable2) table).hideExpansion();
      }
  }

   public DetailDialog.DetailContent resolveTarget()
   {
      // Order of lookup: the nested table's own selected value, then the placeholder for zero or
      // several selected rows, then the details of the one selected row.
      if (table instanceof NestedTable)
      {
         DetailDialog.DetailContent content = ((NestedTable) table).getSelectedValue();
         if (content != null)
         {
            return content;
         }
      }

      DetailDialog.DetailContent content = resolveSelectionTarget(table);
      if (content != null)
      {
         return content;
      }

      // Reached only when exactly one row is selected, so this is a valid row index.
      int selectedRow = table.getSelectedRow();
      T tableEntry = model.getRow(selectedRow);
      return model.getRowDetails(tableEntry);
  }

   protected DetailDialog.DetailContent resolveSelectionTarget(JTable t)
   {
      int selectedRowCount = t.getSelectedRowCount();
      // For example, 3 selected rows give MULTIPLE_SELECTION, 0 give EMPTY, and 1 gives null, so
      // the caller goes on to the row details.
      if (selectedRowCount > 1)
      {
         return MULTIPLE_SELECTION;
      }
      else if (selectedRowCount == 0)
      {
         return DetailDialog.DetailContent.EMPTY;
      }
      return null;
  }

   public boolean hasRowFilter()
   {
      return false;
  }

   @Override
   public void onDeactivate()
   {
      super.onDeactivate();
      clearRendererCache();
   }

   protected void runWithSuppressedSelection(Runnable command)
   {
      // The finally block clears the flag even if the command throws; the display update after it
      // runs only when the command completes.
      suppressSelection = true;
      try
      {
         command.run();
      }
      finally
      {
         suppressSelection = false;
      }
      updateSelectionDisplay();
  }

   @Override
   public void onStop()
   {
      super.onStop();
      // The renderer cache is cleared after the superclass stop, as on deactivation.
      clearRendererCache();
   }

   /**
    * Transfers the selected rows of a table as text to the clip board.
    */
   private class TableTransferHandler extends TransferHandler
   {
      @Override
      protected Transferable createTransferable(JComponent c)
      {
         // The payload is the same text that getSelectedRowsAsText builds for the selected rows.
         return new StringTransferable(getSelectedRowsAsText(), DataFlavor.stringFlavor);
      }

      @Override
      public int getSourceActions(JComponent c)
      {
         // Only copying is offered; the table never gives up rows through a move.
         return DnDConstants.ACTION_COPY;
      }
   }
}
