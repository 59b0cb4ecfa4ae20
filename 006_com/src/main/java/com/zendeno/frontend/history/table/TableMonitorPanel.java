/*
 * Abstract base for a view that shows a monitor model in a table and adds sorting, quick search, a
 * row popup and HTML or CSV export. Subclasses supply the model, the active node, the sort label
 * and the reaction when that node changes. Setup runs through ExportView hooks: onInit creates the
 * model, the sort actions and the find and details actions; configureMenu builds the sort radio
 * menu; createCards builds the table, cards, optional footer and popup; onLayoutDone installs the
 * listeners. configureMenu and createCards read what onInit created, so they rely on it having run
 * first.
 */
package com.zendeno.frontend.history.table;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.hover.Hoverable;
import com.welneria.framework.gui.hover.HoverTable;
import com.welneria.framework.gui.quicksearch.FindAction;
import com.welneria.framework.gui.quicksearch.QuickSearchController;
import com.welneria.framework.gui.quicksearch.QuickSearchListener;
import com.welneria.framework.gui.quicksearch.QuickSearchMode;
import com.welneria.framework.gui.quicksearch.SearchHost;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.welneria.framework.platform.SystemUtil;
import com.jidesoft.swing.JideScrollPane;
import com.zendeno.session.view.ViewBase;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.d.b.f.actions.RowAction;
import com.zendeno.frontend.d.b.f.actions.RowDetailsAction;
import com.zendeno.frontend.export.CsvFormat;
import com.zendeno.frontend.export.ExportView;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.export.SelectableItem;
import com.zendeno.session.ItemEvent;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JPanel;
import javax.swing.JRadioButtonMenuItem;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public abstract class TableMonitorPanel extends ExportView implements QuickSearchListener, SearchHost {
   /**
    * Name of the card that holds the table scroll pane; createCards registers that card under the
    * same literal.
    */
   public static final String TABLE_CARD = "table";
   private MonitorTableModel model;
   private JTable table;
   private JideScrollPane scrollPane;
   private JPanel cardPanel;
   private CardLayout cardLayout;
   /**
    * Kept by showCard because CardLayout has no getter for the visible card.
    */
   private String currentCard;
   /**
    * Package-private so that TablePopupListener can show it directly.
    */
   BaseTableView popupMenu;
   private RowDetailsAction toolbar;
   private FindAction filterBar;
   private RowAction[] sortActions;
   private ButtonGroup sortGroup;
   private QuickSearchController keyHandler;
   private JMenu sortMenu;
   /**
    * Created only when hasColumnFooter is true; every use shown here checks that flag first.
    */
   private SpanningTable columnFooter;

   public TableMonitorPanel(SectionContainer section) {
      super(section);
   }

   public TableMonitorPanel(SectionContainer section, IconResources resources) {
      super(section, resources);
   }

   @Override
   public void startSearch() {
      this.keyHandler.beginSearch(this.table);
   }

   @Override
   public void onSearchStart() {
   }

   @Override
   public boolean search(String s, QuickSearchMode qsMode) {
      // A hit both scrolls to the row and selects it; a miss returns false and leaves the
      // selection as it was.
      int row = this.model.quickSearch(s, qsMode);
      if (row > -1) {
         this.selectRow(row);
         return true;
      } else {
         return false;
      }
   }

   @Override
   public void onSearchEnd() {
      this.model.clearSelection();
   }

   public void selectRow(int row) {
      // A negative row clears the quick-search match instead of changing the table selection.
      if (row > -1) {
         // With includeSpacing true, the cell rectangle at column 0 covers the row's full height,
         // so the whole row is scrolled into view before it becomes the only selection.
         Rectangle rect = this.table.getCellRect(row, 0, true);
         this.table.scrollRectToVisible(rect);
         this.table.getSelectionModel().setSelectionInterval(row, row);
      } else {
         this.keyHandler.clearMatched();
      }

   }

   public void resetSearch() {
      this.keyHandler.refreshSearch();
   }

   /**
    * Synchronized on the panel like writeContent, so an HTML export never interleaves with
    * resetting rows for the active node.
    */
   @Override
   public synchronized void onItemAdded(ItemEvent itemEvent) {
      ViewBase node = this.getActiveNode();
      // Only events whose name equals the active node's key are handled; if shouldRefreshOnChange
      // is true, the rows are set to null before the subclass reloads in onActiveNodeChanged.
      if (node != null && itemEvent.getName().equals(node.getKey())) {
         if (this.shouldRefreshOnChange()) {
            this.getDataModel().setRows(null);
         }

         this.onActiveNodeChanged();
      }

   }

   public void setActionsEnabled(boolean active) {
      super.setActionsEnabled(active);
      // sortMenu exists only after configureMenu, and filterBar and toolbar only after onInit.
      this.sortMenu.setEnabled(active);
      this.filterBar.setEnabled(active);
      this.toolbar.setEnabled(active);
   }

   public void onSettingsChanged() {
      this.model.updateRows();
      this.updateHeaderNames();
   }

   public void onDisplayChanged() {
      this.updateHeaderNames();
   }

   @Override
   public void onSelected() {
      super.onSelected();
      this.addAction(this.getExportPanel());
   }

   public FindAction getFilterBar() {
      return this.filterBar;
   }

   public RowDetailsAction getToolbar() {
      return this.toolbar;
   }

   public RowAction[] getSortActions() {
      return this.sortActions;
   }

   public void sortByColumn(int colIndex) {
      // colIndex is a model index, as HeaderClickListener converts it from the view; the header is
      // repainted so it shows the new sort.
      this.model.sortByColumn(colIndex);
      this.table.getTableHeader().repaint();
   }

   public void refreshSortState() {
      // Every sort action is reset, then only the one picked by selectSortAction gets the model's
      // direction, and the popup is rebuilt; this needs sortGroup from configureMenu and popupMenu
      // from createCards.
      for (RowAction r : this.sortActions) {
         r.resetIcon();
      }

      RowAction toCheck = this.selectSortAction(this.sortGroup);
      toCheck.setAscending(!this.model.isSortDescending());
      this.popupMenu.rebuild();
   }

   public RowAction selectSortAction(ButtonGroup group) {
      // Each radio item's RowAction level is compared with the model's sort column, and the first
      // match is selected in the group; an empty group yields null.
      int sortColumn = this.model.getSortColumn();
      Enumeration elements = group.getElements();
      RowAction action = null;

      while (elements.hasMoreElements()) {
         JRadioButtonMenuItem mi = (JRadioButtonMenuItem)elements.nextElement();
         action = (RowAction)mi.getAction();
         if (action.getLevel() == sortColumn) {
            group.setSelected(mi.getModel(), true);
            break;
         }
      }

      // without a matching column the last action of the group is returned
      return action;
   }

   protected QuickSearchController getKeyHandler() {
      return this.keyHandler;
   }

   protected boolean usesKeyListener() {
      return true;
   }

   protected boolean shouldRefreshOnChange() {
      return false;
   }

   public void scheduleRefresh() {
      // invokeLater runs the header refresh on the event dispatch thread, so callers on other
      // threads never touch the table directly.
      SwingUtilities.invokeLater(new HeaderRefreshTask(this));
   }

   public void updateHeaderNames() {
      this.updateColumnHeaders(this.table, this.model);
   }

   protected void updateColumnHeaders(JTable table, MonitorTableModel tableModel) {
      // View columns are walked but named by their model index, so reordered columns still get the
      // right labels.
      Enumeration columns = table.getColumnModel().getColumns();

      while (columns.hasMoreElements()) {
         TableColumn column = (TableColumn)columns.nextElement();
         column.setHeaderValue(tableModel.getColumnName(column.getModelIndex()));
      }

      table.getTableHeader().repaint();
   }

   protected void reloadPreservingSelection() {
      Rectangle visRect = this.getScrollPane().getViewport().getViewRect();
      JTable localTable = this.getTable();
      // The selection is kept as row objects, not indices, because the data change may move rows;
      // if the selected row 3 becomes row 5, indexOf finds it at 5.
      int[] selectedRows = localTable.getSelectedRows();
      Object[] rowEntries = new Object[selectedRows.length];

      for(int entryIndex = 0; entryIndex < selectedRows.length; ++entryIndex) {
         rowEntries[entryIndex] = this.model.getRow(selectedRows[entryIndex]);
      }

      this.model.fireTableDataChanged();
      ListSelectionModel selectionModel = localTable.getSelectionModel();
      selectionModel.clearSelection();
      boolean selection = false;

      // Remembered objects that are no longer in the model (index -1) are skipped.
      for (Object entry : rowEntries) {
         int index = this.model.indexOf(entry);
         if (index > -1) {
            selectionModel.addSelectionInterval(index, index);
            selection = true;
         }
      }

      // The old viewport rectangle is restored only when at least one row was selected again;
      // otherwise the subclass hook runs with destroyed set to false.
      if (selection) {
         this.getScrollPane().scrollRectToVisible(visRect);
      } else {
         this.onSelectionLost(false);
      }

   }

   protected void onSelectionLost(boolean destroyed) {
   }

   @Override
   protected boolean isSupported(ReportFormat f) {
      // CSV is accepted in addition to the formats the base view supports.
      return super.isSupported(f) || f instanceof CsvFormat;
   }

   public abstract ViewBase getActiveNode();

   protected abstract String getSortLabel();

   protected abstract void onActiveNodeChanged();

   @Override
   protected void addHeaders(List selectables) {
      TableRowHelper.collectHeaders(this.table, 0, selectables);
   }

   @Override
   protected boolean fillRow(int row, List selectables) {
      return TableRowHelper.collectRowValues(row, this.getMonitorModel(), this.table, 0, selectables);
   }

   protected MonitorTableModel getMonitorModel() {
      return this.model;
   }

   public JTable getTable() {
      return this.table;
   }

   protected JScrollPane getScrollPane() {
      return this.scrollPane;
   }

   protected JPanel getCardPanel() {
      return this.cardPanel;
   }

   public void showCard(String name) {
      this.cardLayout.show(this.cardPanel, name);
      this.currentCard = name;
   }

   protected String getCurrentCardName() {
      return this.currentCard;
   }

   public MonitorTableModel getDataModel() {
      return this.model;
   }

   protected abstract MonitorTableModel createModel();

   @Override
   protected void onInit() {
      super.onInit();
      // The model must exist before its sort actions can be created.
      this.model = this.createModel();
      this.sortActions = this.model.createSortActions();
      this.filterBar = new FindAction(this);
      this.toolbar = new RowDetailsAction(this);
   }

   @Override
   protected void configureMenu(MenuBuilder menuBuilder) {
      super.configureMenu(menuBuilder);
      this.sortMenu = new KeyBindings("Sort " + this.getSortLabel());
      this.sortMenu.setIcon(FrontendUtil.spacerIcon);
      this.sortGroup = new ButtonGroup();

      // Every sort action becomes a radio item in one ButtonGroup, so at most one sort column
      // shows as checked; selectSortAction later walks this group.
      for (RowAction a : this.sortActions) {
         JRadioButtonMenuItem mi = new JRadioButtonMenuItem(a);
         this.sortMenu.add(mi);
         this.sortGroup.add(mi);
      }

      menuBuilder.addItem(this.sortMenu, MenuBuilder.PRIORITY_LOW);
      menuBuilder.addAction(this.filterBar, MenuBuilder.PRIORITY_LOW);
      // The details action joins the menu only when hasExtraToolbar is true, but setActionsEnabled
      // still toggles it.
      if (this.hasExtraToolbar()) {
         menuBuilder.addAction(this.toolbar, MenuBuilder.PRIORITY_LOW);
      }

      menuBuilder.addSeparator(MenuBuilder.PRIORITY_LOW);
      menuBuilder.addAction(this.getExportPanel(), MenuBuilder.PRIORITY_LOW);
   }

   @Override
   protected void createCards() {
      super.createCards();
      this.keyHandler = new QuickSearchController(this);
      this.table = this.createTable();
      // Hover is switched off on macOS and set to threshold 1 elsewhere; tables that are not
      // Hoverable skip this.
      if (this.table instanceof Hoverable) {
         Hoverable hoverable = (Hoverable)this.table;
         if (SystemUtil.isMacOs()) {
            hoverable.setEnabled2(false);
         } else {
            hoverable.setThreshold(1);
         }
      }

      this.table.setName("mainTable");
      // setModel comes first, so the table has built its columns from the model before setupTable
      // works on them.
      this.table.setModel(this.model);
      this.model.setupTable(this.table);
      // 2 is ListSelectionModel.MULTIPLE_INTERVAL_SELECTION and 0 is SINGLE_SELECTION.
      if (this.isMultiSelect()) {
         this.table.setSelectionMode(2);
      } else {
         this.table.setSelectionMode(0);
      }

      JTableHeader tableHeader = this.table.getTableHeader();
      tableHeader.setDefaultRenderer(new HeaderRenderer(this.table));
      this.scrollPane = new JideScrollPane(this.table);
      this.scrollPane.setBorder(null);
      SwingUtils.whitenViewport(this.scrollPane);
      this.cardLayout = new CardLayout();
      this.cardPanel = new JPanel(this.cardLayout);
      // The table card is the first card added, so CardLayout shows it and currentCard is set to
      // match.
      this.cardPanel.add(this.scrollPane, "table");
      this.currentCard = "table";
      if (this.hasColumnFooter()) {
         this.columnFooter = new SpanningTable(this, this.table);
         this.scrollPane.setColumnFooterView(this.columnFooter.createWrappedPanel());
      }

      // The popup must exist before refreshSortState, which rebuilds it.
      this.popupMenu = this.createPopupMenu();
      ListSelectionModel selectionModel = this.table.getSelectionModel();
      selectionModel.addListSelectionListener(this.createSelectionListener());
      this.refreshSortState();
   }

   protected ListSelectionListener createSelectionListener() {
      return new SelectionChangeListener(this);
   }

   protected JTable createTable() {
      return new HoverTable();
   }

   @Override
   protected void layoutPanel() {
      super.layoutPanel();
      JPanel localContentPanel = this.getContentPanel();
      localContentPanel.setLayout(new BorderLayout());
      // "Center" is BorderLayout.CENTER, so the card panel fills the content panel.
      localContentPanel.add(this.cardPanel, "Center");
   }

   protected boolean hasColumnFooter() {
      return false;
   }

   @Override
   protected void onLayoutDone() {
      super.onLayoutDone();
      // Listeners are installed here because the table and scroll pane are built in createCards.
      this.installListeners(this.table, this.scrollPane);
   }

   public boolean shouldSkipPopup(JTable t, MouseEvent e) {
      return false;
   }

   protected void installListeners(JTable table, JScrollPane scrollPane) {
      table.getTableHeader().addMouseListener(this.createHeaderListener(table));
      MouseListener rowListener = this.createRowListener(table);
      // The row listener is also placed on the viewport, so a right-click in the empty area below
      // the last row still opens the popup.
      table.addMouseListener(rowListener);
      scrollPane.getViewport().addMouseListener(rowListener);
      if (this.usesKeyListener()) {
         table.addKeyListener(this.keyHandler.getKeyHandler());
      }

   }

   protected MouseListener createHeaderListener(JTable table) {
      return new HeaderClickListener(this, table);
   }

   protected MouseListener createRowListener(JTable table) {
      return new TablePopupListener(this, table);
   }

   protected boolean isPopupSuppressed() {
      return false;
   }

   protected boolean isMultiSelect() {
      return false;
   }

   protected BaseTableView createPopupMenu() {
      return new DefaultPopupMenu(this);
   }

   public BaseTableView getPopupMenu() {
      return this.popupMenu;
   }

   protected boolean shouldSelectOnPopup() {
      return false;
   }

   @Override
   protected void addHtmlItems(List selectables) {
      super.addHtmlItems(selectables);
      // Names the current sort column for the export's summary items.
      selectables.add(new SelectableItem("Sorted by", this.model.getColumnName(this.model.getSortColumn())));
   }

   @Override
   protected synchronized boolean writeContent(PrintWriter writer, File directory) {
      // Emits the style block, the table header row, the body rows and the closing tag in that
      // order; the method always reports success.
      writer.print("<style>th {border-color: #BBBBBB;}\ntd {border-color: #BBBBBB;whitespace:nowrap;}</style>");
      writer.print("<table class=\"monitor\" border=\"1\" cellpadding=\"3\" style=\"border-collapse:collapse;border-color:#BBBBBB;\">\n");
      this.writeHeaderRow(writer);
      this.writeBody(writer, directory);
      writer.print("</table>\n");
      return true;
   }

   private void writeHeaderRow(PrintWriter writer) {
      TableColumnModel tableColumnModel = this.table.getColumnModel();
      int columns = tableColumnModel.getColumnCount();
      writer.print("<tr>");

      for(int columnIndex = 0; columnIndex < columns; ++columnIndex) {
         writer.print("<th>");
         // Header cells follow view order but take their names from the model index, matching the
         // cell order in writeTable.
         int modelIndex = tableColumnModel.getColumn(columnIndex).getModelIndex();
         writer.print(this.model.getColumnName(modelIndex));
         writer.print("</th>");
      }

      writer.print("</tr>\n");
   }

   protected void writeBody(PrintWriter writer, File directory) {
      this.writeTable(this.table, writer, directory, false);
      // Footer rows are added to the same HTML table, in bold, after the main rows.
      if (this.hasColumnFooter()) {
         this.writeTable(this.columnFooter, writer, directory, true);
      }

   }

   protected void writeTable(JTable table, PrintWriter writer, File directory, boolean showHeader) {
      TableColumnModel tableColumnModel = table.getColumnModel();
      TableModel tableModel = table.getModel();
      int columns = tableColumnModel.getColumnCount();
      int rows = tableModel.getRowCount();
      // A new writer for each table, so the footer's bold setting never reaches the main rows.
      HtmlCellWriter cellWriter = new HtmlCellWriter(columns);
      if (showHeader) {
         cellWriter.setBold(true);
      }

      for(int row = 0; row < rows; ++row) {
         writer.print("<tr>");

         for(int column = 0; column < columns; ++column) {
            // Each cell is rendered by the table's own renderer, so the HTML shows the same text
            // and icons as the screen; the value is fetched by model index.
            int modelIndex = tableColumnModel.getColumn(column).getModelIndex();
            TableCellRenderer cellRenderer = table.getCellRenderer(row, column);
            // isSelected and hasFocus are false, so no selection highlight reaches the export.
            JComponent component = (JComponent)cellRenderer.getTableCellRendererComponent(table, tableModel.getValueAt(row, modelIndex), false, false, row, modelIndex);
            if (component instanceof JLabel) {
               JLabel label = (JLabel)component;
               cellWriter.writeLabelCell(label, writer, directory);
            } else if (component instanceof JPanel) {
               JPanel panel = (JPanel)component;
               cellWriter.writePanelCell(panel, writer, directory);
            } else {
               // Any other component gives an empty cell, so each row keeps its full column count.
               writer.print("<td>&nbsp;</td>");
            }
         }

         writer.print("</tr>\n");
      }

   }

   public void bindTable() {
      this.model.setupTable(this.table);
   }

   protected void repaintFooter() {
      if (this.hasColumnFooter()) {
         this.columnFooter.repaint();
      }

   }

   public void refreshRowHeights() {
      // Only a HoverTable has hover state to dismiss; other tables are left as they are.
      if (this.table instanceof HoverTable) {
         ((HoverTable)this.table).dismiss();
      }

   }

   public String getSelectedValueText() {
      // Returns an empty string for no selection, a fixed message for several rows, and otherwise
      // the model's text for the single selected row.
      int selectedRow = this.table.getSelectedRowCount();
      if (selectedRow > 1) {
         return "multiple rows selected";
      } else if (selectedRow == 0) {
         return "";
      } else {
         Object value = this.model.getRow(this.table.getSelectedRow());
         return this.model.toText(value);
      }
   }

   public boolean hasExtraToolbar() {
      return false;
   }

   public void onDeactivated() {
      this.refreshRowHeights();
   }
}
