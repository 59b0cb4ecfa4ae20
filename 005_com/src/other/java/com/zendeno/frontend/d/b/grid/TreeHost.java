/*
 * Adds a tree table as a second card of a table panel, built only when a subclass's createModel3
 * returns a model. Each reload records expanded rows and selection as RowPaths, rebuilds tree rows
 * from the model through createRow, then matches the stored paths against the new rows to restore
 * both. While the tree card is shown, search, export, total line, renderer cache and data model
 * use the tree parts. Without a tree, table2, treeModel and scrollPane stay null, and the
 * overrides that test for that defer to the base panel.
 */
package com.zendeno.frontend.d.b.grid;

import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.welneria.framework.gui.tree3.RowPath;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.frontend.menu.ActiveViewHolder;
import com.zendeno.frontend.d.display.DetailColumn;
import com.zendeno.frontend.d.display.FilterSectionPanel;
import com.zendeno.frontend.d.display.DetailContent;

import java.awt.Point;
import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

/**
 * Kombination aus Tabelle und Baum eines Typs.
 */
public abstract class TreeHost<F extends ActiveViewHolder, T, M extends SortableTableModel2<T>> extends BaseTablePanel<F, T, M> {

  /**
   * Both hold the same string: TREE_TABLE_KEY is the card name isTreeTableMode compares with,
   * TREE_TABLE_NAME the tree table's component name.
   */
  public static final String TREE_TABLE_NAME = "treeTable"; //$NON-NLS-1$
  public static final String TREE_TABLE_KEY = "treeTable"; //$NON-NLS-1$

  /**
   * All four stay null when createModel3 returns null; totalLineTable2 also stays null when there
   * is no total line.
   */
  private TreeDataTable table2;
  private ScrollPane scrollPane;
  private TreeDataModel<M> treeModel;
  private TotalLineTable totalLineTable2;

  public TreeHost(FilterSectionPanel<F> detailResolver) {
    super(detailResolver);
  }

  public TreeHost(FilterSectionPanel<F> detailResolver, DetailColumn<F> column) {
    super(detailResolver, column);
  }

  @Override
  public void startSearch() {
    if (isTreeTableMode()) {
      table2.startSearch();
    } else {
      super.startSearch();
    }
  }

  @Override
  public void refreshTable() {
    super.refreshTable();

    if (table2 != null) {
      updateColumnHeaders(table2, treeModel.getModel());
    }
  }

  @Override
  public void refreshLater() {
    super.refreshLater();

    if (table2 != null) {
      SwingUtilities.invokeLater(() -> getTableModel().setRows((List<? extends T>) null));
    }
  }

  public TreeDataModel<M> getTreeModel() {
    return treeModel;
  }

  public TreeDataTable getTable3() {
    return table2;
  }

  /**
   * Passing null rows makes reloadRows either apply the expansion change for i or clear the rows.
   * Returns true only when the tree wraps the same instance getTableModel returns, so it is false
   * when there is no tree.
   */
  public boolean updateRowAt(int i, boolean fromExpansion) {
    if (table2 != null) {
      reloadRows(null, i, fromExpansion);
      table2.getTableHeader().repaint();
    }

    return getTreeModel() != null && getTreeModel().getModel() == getTableModel();
  }

  public RowPath[] getExpandedPaths() {
    List<RowPath> paths = new ArrayList<>();

    // Only rows now in the table are visited, so rows under a collapsed parent are not recorded;
    // each row must be an ExpandableRow for the cast.
    int maxRow = table2.getRowCount();
    for (int i = 0; i < maxRow; i++) {
      ExpandableRow row2 = (ExpandableRow) table2.getRowAt(i);
      if (row2.isExpanded()) {
        paths.add(RowPath.of(row2));
      }
    }

    return paths.toArray(new RowPath[0]);
  }

  public void expandPaths(RowPath[] paths) {
    // Paths arrive in display order from getExpandedPaths, so a parent is expanded before its
    // descendants are looked up.
    for (RowPath path : paths) {
      RowPath actual = resolvePath(path);

      int rowIndex = table2.getRowIndex(actual.getLastRow());
      table2.expandRow(rowIndex, true);
    }
  }

  public SortSpec getSelectionState() {
    int[] selected = table2.getSelectedRows();
    RowPath[] paths = new RowPath[selected.length];
    ListSelectionModel selectionModel = table2.getSelectionModel();

    // Selected paths, anchor path and lead path go into the SortSpec in that order;
    // restoreSelection reads them back as getColumns, getPrimarySort and getSecondarySort.
    Arrays.setAll(paths, i -> {
      int rowIndex = selected[i];
      return RowPath.of((ExpandableRow) table2.getRowAt(rowIndex));
    });

    return new SortSpec(paths, getPathAt(selectionModel.getAnchorSelectionIndex()), getPathAt(selectionModel.getLeadSelectionIndex()));
  }

  private RowPath getPathAt(int index) {
    // A missing anchor or lead is reported as -1, which maps to null.
    if (index < 0) {
      return null;
    } else {
      return RowPath.of((ExpandableRow) table2.getRowAt(index));
    }
  }

  public boolean restoreSelection(SortSpec state) {
    boolean oneRowAlive = false;

    table2.clearSelection();
    ListSelectionModel selectionModel = table2.getSelectionModel();
    selectionModel.setAnchorSelectionIndex(getRowIndexOf(state.getPrimarySort()));
    int leadIndex = getRowIndexOf(state.getSecondarySort());

    if (table2.isRowSelected(leadIndex)) {
      selectionModel.setLeadSelectionIndex(leadIndex);
    }

    // The result is true if at least one stored path still resolves to a row and is reselected.
    for (RowPath path : state.getColumns()) {
      int index = getRowIndexOf(path);
      if (index > -1) {
        selectionModel.addSelectionInterval(index, index);
        oneRowAlive = true;
      }
    }

    return oneRowAlive;
  }

  private int getRowIndexOf(RowPath path) {
    if (path == null) {
      // keine vorherige Auswahl
      return -1;
    }

    // resolvePath keeps only the part of the path that still matches, so the index is that of its
    // last matched row.
    RowPath actual = resolvePath(path);
    return table2.getRowIndex(actual.getLastRow());
  }

  protected abstract M createModel3();

  /**
   * model3 is filled from getTreeModel(), so the tree model must already exist when this runs.
   */
  protected void initModel(M model3, List<? extends T> rows) {
    // Tabellenmodell mit dem Sortierstatus des Baummodells fuellen
    M model = (M) getTreeModel().getModel();
    model3.setSortColumn(model.getSortedColumn());
    model3.setSortDescending(model.isSortAscending());
    model3.setRows(rows);
  }

  @Override
  protected void initTable() {
    super.initTable();

    M model3 = createModel3();

    if (model3 == null) {
      // Baum wird nur für ausgewählte Typen implementiert
      return;
    }

    treeModel = createTreeModel(model3);

    table2 = new TreeDataTable(this);
    table2.setRowHeight(getRowHeight());
    table2.setName(TREE_TABLE_NAME);
    scrollPane = new ScrollPane(table2);
    scrollPane.setTableMode(true);
    SwingUtils.useTableViewportBackground(scrollPane);

    if (isMultiSelectEnabled()) {
      table2.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    } else {
      table2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    }
    configureHeader(table2, treeModel.getModel());
    table2.setModel(treeModel);
    table2.getSelectionModel().addListSelectionListener(createSelectionListener());

    if (hasTotalLineTable()) {
      totalLineTable2 = new TotalLineTable(this, table2);
      scrollPane.setColumnFooterView(totalLineTable2.createPanel());
    }
  }

  protected TreeDataModel<M> createTreeModel(M model3) {
    return new TreeDataModel<M>(model3);
  }

  @Override
  protected void initLayout() {
    super.initLayout();

    if (treeModel != null) {
      getCardPanel().add(scrollPane, TREE_TABLE_KEY);
      // The tree card is added, but the "table" card is shown, so isTreeTableMode stays false
      // until the card changes.
      showCard("table"); //$NON-NLS-1$
    }
  }

  @Override
  protected void setupListeners() {
    super.setupListeners();

    if (treeModel != null) {
      attachMouseListeners(table2, scrollPane);
    }
  }

  @Override
  public void refreshData() {
    super.refreshData();

    TreeDataModel<M> treeModel1 = getTreeModel();
    // If the tree wraps a model other than the current table model, that model installs its
    // columns on the tree table.
    if (treeModel1 != null && treeModel1.getModel() != getTableModel()) {
      treeModel1.getModel().installColumns(table2);
    }
    if (table2 != null) {
      int max = table2.getModel().getRowCount();
      for (int i = 0; i < max; i++) {
        Row row = table2.getRowAt(i);
        if (row instanceof ExpandableRow2) {
          ((ExpandableRow2) row).refreshChildren();
        }
      }
    }
  }

  protected void reloadRows(List<? extends T> rows, int i) {
    reloadRows(rows, i, false);
  }

  protected void reloadRows(List<? extends T> rows, int i, boolean buildMode) {
    // Expansion and selection are read from the old tree before setOriginalRows replaces it.
    RowPath[] paths = getExpandedPaths();
    SortSpec selectionStore = getSelectionState();

    M model = treeModel.getModel();
    // Given rows replace the model's rows; with null rows the expansion change for i is applied,
    // and if applySort refuses it the rows are cleared.
    if (rows != null) {
      model.setRows(rows);
    } else if (!treeModel.setRowExpanded(i, buildMode)) {
      treeModel.getModel().setRows(null);
    }

    List<T> objects = model.getRows();

    final List<Row> newRows = new ArrayList<Row>();
    // createRow returns null by default, so subclasses that build a tree must override it; each
    // new row is then linked to its descendants.
    for (T o : objects) {
      Row row = createRow(o, model);
      attachChildren(row);
      newRows.add(row);
    }

    // Rows, expansion and selection are set in one runWithSuppressedSelection call; expansion goes
    // first so that rows inside expanded parents can be found when selected indices are looked up.
    runWithSuppressedSelection((Runnable) () -> {
      treeModel.setOriginalRows(newRows);
      expandPaths(paths);
      restoreSelection(selectionStore);
    });
    afterRowsLoaded();

    // aktuelle Zeile im neu aufgebauten Baum wiederherstellen
    Row r = table2.getCurrentRow();
    if (r != null) {
      ExpandableRow nr = resolvePath(RowPath.of((ExpandableRow) r)).getLastRow();
      table2.setCurrentRow(nr);
      if (nr != null) {
        table2.refreshCurrentRow();
      } else {
        table2.stopSearch();
      }
    }
  }

  protected void afterRowsLoaded() {
  }

  private void attachChildren(Row row) {
    // Depth-first, each child's parent is set to the row holding it; rows that are not Expandable
    // end the walk.
    if (row instanceof Expandable) {
      Expandable e = (Expandable) row;

      if (e.hasChildren()) {
        for (Row child : (List<Row>) (List) e.getChildren()) {
          child.setParent(e);

          attachChildren(child);
        }
      }
    }
  }

  protected Row createRow(Object object, M model) {
    return null;
  }

  protected void refreshData2() {
    if (table2 != null) {
      SortSpec selectionStore = getSelectionState();
      Rectangle r = getScrollPane().getViewport().getViewRect();

      ((TreeTableModel) table2.getModel()).fireTableDataChanged();

      // The full data change fired above can drop the JTable selection, so the saved selection is
      // restored, and the saved view rect is scrolled back to only if a row was reselected.
      if (restoreSelection(selectionStore)) {
        getScrollPane().scrollRectToVisible(r);
      }
    }
  }

  private RowPath resolvePath(RowPath path) {
    ArrayList<ExpandableRow> list = new ArrayList<ExpandableRow>();
    ExpandableRow current = (RootExpandableRow) treeModel.getRoot();

    // Matches the stored path level by level from the current root and stops at the first miss,
    // returning the matched prefix; for stored rows A, B, C where C is gone, the result holds the
    // new A and B.
    for (ExpandableRow row : path.getRows()) {
      ExpandableRow match = findChildRow(row, current);

      if (match != null) {
        list.add(match);
        current = match;
      } else {
        break;
      }
    }

    return new RowPath(list.toArray(new ExpandableRow[0]));
  }

  private ExpandableRow findChildRow(ExpandableRow source, ExpandableRow tree) {
    int children = tree.getChildrenCount();
    for (int i = 0; i < children; i++) {
      ExpandableRow actual = (ExpandableRow) tree.getChildAt(i);
      // Pairs of ExpandableRow2 compare by isSameRow, so rows rebuilt as new objects can still
      // match; other pairs use equals. The first matching child wins.
      if (actual instanceof ExpandableRow2 && source instanceof ExpandableRow2) {
        if (isSameRow((ExpandableRow2) source, (ExpandableRow2) actual)) {
          return actual;
        }
      } else {
        if (actual.equals(source)) {
          return actual;
        }
      }
    }

    return null;
  }

  private boolean isSameRow(ExpandableRow2 reference, ExpandableRow2 candidate) {
    return candidate.isSameRow(reference);
  }

  /**
   * Auch bei Baumdarstellung kommen Tabellenwerte nach außen.
   */
  @Override
  protected M getDataModel() {
    if (isTreeTableMode()) {
      return treeModel.getModel();
    }

    return super.getDataModel();
  }

  @Override
  protected JTable getTable2() {
    if (isTreeTableMode()) {
      return table2;
    } else {
      return super.getTable2();
    }
  }

  @Override
  protected void writeXml(PrintWriter w) throws IOException {
    // Pretty-printed XML, with the root named by getXmlRootName and row elements nested as in the
    // tree.
    Document document = new Document(createRootElement());
    XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());

    outputter.output(document, w);
  }

  private Element createRootElement() {
    Element root = new Element(getXmlRootName());

    appendRows(root, (ExpandableRow) ((TreeTableModel) getTable3().getModel()).getRoot());

    return root;
  }

  protected String getXmlRootName() {
    return "tree"; //$NON-NLS-1$
  }

  private void appendRows(Element parent, ExpandableRow row2) {
    List children = row2.getChildren();
    // A null from createRowElement drops that row with its whole subtree; since the default
    // returns null, the root stays empty unless a subclass overrides it.
    if (children == null) {
      return;
    }

    int max = children.size();
    for (int i = 0; i < max; i++) {
      Row row = (Row) children.get(i);
      Element child = createRowElement(row);

      if (child != null) {
        if (row instanceof ExpandableRow) {
          appendRows(child, (ExpandableRow) row);
        }
        parent.addContent(child);
      }
    }
  }

  protected Element createRowElement(Row row) {
    return null;
  }

  @Override
  protected void writeBody(PrintWriter w, File dir) {
    if (isTreeTableMode()) {
      // Each displayed ExpandableRow2 becomes one HTML row, and other rows are skipped. Columns
      // follow the view order of getTable()'s column model, and values are read by model index.
      int maxRow = table2.getModel().getRowCount();
      TableColumnModel model = getTable().getColumnModel();
      int maxCol = model.getColumnCount();
      HtmlCellWriter cellWriter = new HtmlCellWriter(maxCol);

      for (int i = 0; i < maxRow; i++) {
        Row row = table2.getRowAt(i);
        if (row instanceof ExpandableRow2) {
          w.print("<tr>"); //$NON-NLS-1$

          for (int j = 0; j < maxCol; j++) {
            int column = model.getColumn(j).getModelIndex();
            Object cellValue = treeModel.getValueAt(i, column);

            int span = 1;
            // A span sets the writer's colspan, and the loop skips the covered columns: a span of
            // 3 at view column 1 adds 2 to j, so the next cell written is column 4.
            if (treeModel.isCellSpanOn()) {
              CellSpan cellSpan = treeModel.getCellSpanAt(i, column);
              if (cellSpan != null) {
                span = cellSpan.getColumnSpan();
                cellWriter.setColSpan(span);
              }
            }

            TableCellRenderer renderer = treeModel.getModel().getColumnRenderer(column);
            RowPath path = RowPath.of((ExpandableRow2) row);
            int indent = j == 0 ? path.getDepth() - 1 : 0;
            // Cells are rendered unselected and unfocused with the wrapped model's column
            // renderer; only the first view column is indented, by path depth minus one, and
            // components other than labels and panels become an empty cell.
            JComponent component = (JComponent) renderer.getTableCellRendererComponent(table2, cellValue, false, false, i, column);
            if (component instanceof JLabel) {
              JLabel l = (JLabel) component;
              cellWriter.writeLabelCell(l, w, dir, indent);
            } else if (component instanceof JPanel) {
              JPanel p = (JPanel) component;
              cellWriter.writePanelCell(p, w, dir);
            } else {
              w.print("<td>&nbsp;</td>"); //$NON-NLS-1$
            }

            j += span - 1;
          }

          w.print("</tr>\n"); //$NON-NLS-1$
        }
      }

      if (hasTotalLineTable()) {
        writeRows(totalLineTable2, w, dir, true);
      }
    } else {
      super.writeBody(w, dir);
    }
  }

  public boolean isTreeTableMode() {
    return getCurrentCard().equals(TREE_TABLE_KEY);
  }

  @Override
  public void repaintTotalLine() {
    if (isTreeTableMode() && hasTotalLineTable()) {
      totalLineTable2.repaint();
    } else {
      super.repaintTotalLine();
    }
  }

  @Override
  public void clearRendererCache() {
    if (isTreeTableMode()) {
      // In tree mode hideExpansion is called instead of clearing the base cache.
      table2.hideExpansion();
    } else {
      super.clearRendererCache();
    }
  }

  @Override
  public DetailContent resolveTarget() {
    if (table2 != null) {
      // The tree table is used whenever it exists; the selected row's details are the fallback
      // when resolveSelectionTarget returns null.
      DetailContent content = resolveSelectionTarget(table2);
      if (content != null) {
        return content;
      }

      return ((ExpandableRow2) table2.getRowAt(table2.getSelectedRow())).getRowDetails();
    } else {
      return super.resolveTarget();
    }
  }

  protected boolean isOverRow(JTable table, Point point) {
    if (!(table instanceof QuickSearchTreeTable)) {
      return false;
    }

    return ((QuickSearchTreeTable) table).isOnExpandHandle(point);
  }

  public boolean isTreeEnabled() {
    return true;
  }

  @Override
  public JComponent getTableComponent() {
    return isTreeTableMode() ? table2 : super.getTableComponent();
  }

}
