/*
 * Adds an optional tree table mode to TableView. When the subclass's createModel2 returns a model,
 * initTable wraps it in a SpanTreeTableModel, builds a TreeTableView in its own scroll pane, and
 * registers that pane as a card. The view then routes search, sorting, footer, export and
 * selection to whichever card is showing. reloadRows converts data model rows into tree rows
 * through the subclass's createRow, then restores expansion, selection and the current row by
 * matching paths in the rebuilt tree. XML export walks the tree from its root; HTML export writes
 * the listed tree rows with indentation and column spans.
 */
package com.zendeno.frontend.table;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.quicksearch.QuickSearchTreeTable;
import com.welneria.framework.gui.treetable.RowPath;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.swing.JideScrollPane;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewColumn;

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

public abstract class AbstractTreeTableView<F extends ProfilerWindow, M extends SortableTableModel<?>> extends TableView<F, M> {

    /**
     * Component name and card key share the same text; isTreeTableMode compares the current card
     * with TREE_TABLE_KEY.
     */
    public final static String TREE_TABLE_NAME = "treeTable";
    public final static String TREE_TABLE_KEY = "treeTable";

    /**
     * Null when createModel2 returns null; methods such as refreshTable, refreshLater and
     * applySort check for that first.
     */
    private TreeTableView table2;
    private JideScrollPane scrollPane2;
    private SpanTreeTableModel<M> model2;
    private SpanTable footer2;

    public AbstractTreeTableView(SectionPanel<F> parent, ViewColumn<F> column) {
        super(parent, column);
    }

    public AbstractTreeTableView(SectionPanel<F> parent) {
        super(parent);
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

        // The tree table has its own header, so its names are refreshed from its wrapped data
        // model as well.
        if (table2 != null) {
            updateHeaderNames(table2, model2.getDataModel());
        }
    }

    @Override
    public void refreshLater() {
        super.refreshLater();

        if (table2 != null) {
            // Clearing the rows is deferred to the Swing event thread.
            SwingUtilities.invokeLater(() -> getDataModel().setRows((ArrayList<?>)null));
        }
    }

    public SpanTreeTableModel<M> getModel3() {
        return model2;
    }

    public TreeTableView getTable2() {
        return table2;
    }

    @Override
    public void applySort(int column, boolean ascending) {
        // The tree is rebuilt from the current rows, with reloadRows passing the column to
        // updateColumn, and then its header is repainted.
        if (table2 != null) {
            reloadRows(null, column);
            table2.getTableHeader().repaint();
        }

        // If the tree wraps the same data model as getDataModel, the superclass sort is skipped.
        if (getModel3() == null || getModel3().getDataModel() != getDataModel()) {
            super.applySort(column, ascending);
        }
    }

    /**
     * Sorts depth first: each child tree row is sorted, then this row's children are reordered by
     * their index in the model of the last child tree row seen. A row with no tree-row children is
     * left as it is.
     */
    protected void sortRows(TreeRow treeRow) {
        int count = treeRow.getChildrenCount();
        List children = treeRow.getChildren();

        SortableTableModel model = null;

        for (int i = 0; i < count; i++) {
            Object child = treeRow.getChildAt(i);
            if (child instanceof TreeRow) {
                TreeRow row = (TreeRow)child;
                sortRows(row);
                model = row.getModel();
            }
        }

        if (model != null) {
            sortByModelOrder(children, model);
            treeRow.setChildren(children);
        }
    }

    private void sortByModelOrder(List<Row> children, SortableTableModel model) {
        // The comparator subtracts model indices; any pair where either side is not a TreeRow
        // compares as equal.
        children.sort((o1, o2) -> {
            if (o1 instanceof TreeRow && o2 instanceof TreeRow) {
                return model.indexOfRow(o1) - model.indexOfRow(o2);
            } else {
                return 0;
            }
        });
    }

    /**
     * Records a path for each row in the tree table's current row list whose isExpanded is true.
     */
    public RowPath[] getExpandedRows() {
        List<RowPath> expandedRows = new ArrayList<>();
        int rowCount = table2.getRowCount();

        for (int i = 0; i < rowCount; i++) {
            ExpandableRow row = (ExpandableRow)table2.getRowAt(i);

            if (row.isExpanded()) {
                expandedRows.add(RowPath.fromRow(row));
            }
        }

        return expandedRows.toArray(new RowPath[expandedRows.size()]);
    }

    public void expandRows(RowPath[] expandedRows) {
        for (RowPath row : expandedRows) {
            // Each saved path is re-resolved against the current tree by toPath, so rows from an
            // old tree are matched to their new counterparts before expanding.
            RowPath path = toPath(row);
            table2.expandRow(table2.getRowIndex(path.getLastRow()), true);
        }
    }

    public RowPath[] getSelectedPaths() {
        int[] rowIndices = table2.getSelectedRows();

        RowPath[] selectedPaths = new RowPath[rowIndices.length];
        // Converts each selected view index into a path of expandable rows.
        Arrays.setAll(selectedPaths, i -> RowPath.fromRow((ExpandableRow) table2.getRowAt(rowIndices[i])));

        return selectedPaths;
    }

    public boolean selectPaths(RowPath[] selectedPaths) {
        // Becomes true once any path is found and selected; refreshKeepingView uses the result to
        // decide whether to restore the scroll position.
        boolean first = false;
        table2.clearSelection();

        for (RowPath selected : selectedPaths) {
            RowPath path = toPath(selected);

            int rowIndex = table2.getRowIndex(path.getLastRow());
            // Rows not found in the table give a negative index and are skipped.
            if (rowIndex > -1) {
                table2.getSelectionModel().addSelectionInterval(rowIndex, rowIndex);
                first = true;
            }
        }

        return first;
    }

    protected abstract M createModel2();

    protected void initModel(M model, ArrayList<?> rows) {
        // The new model takes its sort column and direction from the current tree data model
        // before it receives rows, so model2 must already exist.
        SortableTableModel dataModel = getModel3().getDataModel();
        model.setSortColumn(dataModel.getSortColumn());
        model.setSortAscending(dataModel.isSortAscending());
        model.setRows(rows);
    }

    @Override
    protected void initTable() {
        super.initTable();

        M model = createModel2();

        if (model == null) {
            // No tree table available
            return;
        }

        // From here on model2, table2 and scrollPane2 are set; initCliOptions and initListeners
        // test model2 to know that.
        model2 = wrapModel(model);

        table2 = new TreeTableView(model2, this);
        table2.setName(TREE_TABLE_NAME);

        scrollPane2 = new JideScrollPane(table2);
        scrollPane2.setBorder(null);
        SwingLafUtils.whiteScrollViewport(scrollPane2);

        if (isSingleSelection()) {
            table2.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        } else {
            table2.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        table2.getTableHeader().setDefaultRenderer(new SortableHeaderRenderer2(table2));
        table2.getTableHeader().setReorderingAllowed(false);

        table2.getSelectionModel().addListSelectionListener(createSelectionListener());

        // When the view has a footer, a footer table is shown as the scroll pane's column footer.
        if (hasFooterView()) {
            footer2 = new SpanTable(this, table2);

            scrollPane2.setColumnFooterView(footer2.createPanel());
        }

    }

    /**
     * Subclasses may override this to supply a different SpanTreeTableModel wrapper.
     */
    protected SpanTreeTableModel<M> wrapModel(M model) {
        return new SpanTreeTableModel<M>(model);
    }

    @Override
    protected void initCliOptions() {
        super.initCliOptions();

        if (model2 != null) {
            // The tree scroll pane becomes a card under TREE_TABLE_KEY, which is what
            // isTreeTableMode later checks for.
            getCardPanel().add(scrollPane2, TREE_TABLE_KEY);

            stripMarkers("table");
        }
    }

    @Override
    protected void initListeners() {
        super.initListeners();

        if (model2 != null) {
            addMouseListeners(table2, scrollPane2);
        }
    }

    @Override
    public void refreshColumns() {
        super.refreshColumns();

        SpanTreeTableModel<M> model3 = getModel3();
        // When the tree wraps a data model other than getDataModel, that model is also installed
        // on table2.
        if (model3 != null && model3.getDataModel() != getDataModel()) {
            model3.getDataModel().installTable(table2);
        }

        if (table2 != null) {
            // Each tree row in the table's current row list then has refreshChildren called.
            int rowCount = table2.getModel().getRowCount();

            for (int i = 0; i < rowCount; i++) {
                Row row = table2.getRowAt(i);
                if (row instanceof TreeRow) {
                    TreeRow treeRow = (TreeRow)row;
                    treeRow.refreshChildren();
                }
            }
        }
    }

    /**
     * Rebuilds the whole tree from the data model while keeping the user's view. Expanded and
     * selected paths are captured first, because they are built from the old row objects. The data
     * model then gets the new rows, or with null rows an update for the given column. Every data
     * row is converted by createRow and has its children linked to it.
     */
    protected void reloadRows(ArrayList<?> rows, int column) {
        RowPath[] expandedRows = getExpandedRows();
        RowPath[] selectedPaths = getSelectedPaths();

        SortableTableModel dataModel = model2.getDataModel();

        if (rows != null) {
            // Rows have changed
            dataModel.setRows(rows);
        } else {
            model2.updateColumn(column);
        }

        ArrayList<?> dataRows = dataModel.getRows();
        List<Row> transformedRows = new ArrayList<>();

        for (Object row : dataRows) {
            // createRow returns null unless a subclass overrides it; linkChildRows ignores a null
            // row because it is not Expandable.
            Row treeRow = createRow(row, dataModel);
            linkChildRows(treeRow);
            transformedRows.add(treeRow);
        }

        // The rows are installed first and expansion and selection restored after, since restoring
        // resolves paths against the new rows.
        runWithoutSelectionEvents(() -> {
            model2.setOriginalRows(transformedRows);
            expandRows(expandedRows);
            selectPaths(selectedPaths);
        });

        // The current row is also re-resolved by path. If it still exists it becomes current and
        // is refreshed; otherwise the current row is set to null and the search is refreshed.
        Row oldCurrent = table2.getCurrentRow();
        if (oldCurrent != null) {
            RowPath path = RowPath.fromRow((ExpandableRow)oldCurrent);
            RowPath newPath = toPath(path);
            ExpandableRow treeRow = newPath.getLastRow();

            table2.setCurrentRow(treeRow);

            if (treeRow != null) {
                table2.refreshCurrentRow();
            } else {
                table2.refreshSearch();
            }
        }
    }

    // Sets the parent of all descendant rows recursively
    private void linkChildRows(Row row) {
        // Rows that are not Expandable or have no children end the recursion.
        if (row instanceof Expandable) {
            Expandable expandable = (Expandable) row;

            if (expandable.hasChildren()) {
                for (Row childRow : (List<Row>)expandable.getChildren()) {
                    childRow.setParent(expandable);
                    linkChildRows(childRow);
                }
            }
        }
    }

    // Subclasses convert the rows of the data model to tree table rows
    protected Row createRow(Object rowObject, SortableTableModel tableModel) {
        return null;
    }

    protected void refreshKeepingView() {
        if (table2 != null) {
            // Selection and the visible rectangle are captured before fireTableDataChanged, since
            // JTable clears its selection on a full data change. The scroll position is restored
            // only if some path was reselected.
            RowPath[] renew = getSelectedPaths();
            Rectangle viewRect = getScrollPane().getViewport().getViewRect();

            ((TreeTableModel) table2.getModel()).fireTableDataChanged();

            if (selectPaths(renew)) {
                getScrollPane().scrollRectToVisible(viewRect);
            }
        }
    }

    private RowPath toPath(RowPath path) {
        List<ExpandableRow> newRows = new ArrayList<>();
        // Walks the saved path from the root of the current tree, matching each saved row to a
        // child of the previously matched row. Example: a saved path A > B > C where C no longer
        // exists gives a path of the new A and B; if A is gone, the path is empty.
        ExpandableRow newRow = (RootExpandableRow) model2.getRoot();

        for (ExpandableRow expandableRow : path.getRows()) {
            newRow = findMatchingChild(expandableRow, newRow);

            if (newRow != null) {
                newRows.add(newRow);
            } else {
                // No matching row left in the new tree
                break;
            }
        }
        return new RowPath(newRows.toArray(new ExpandableRow[newRows.size()]));
    }

    private ExpandableRow findMatchingChild(ExpandableRow expandableRow, ExpandableRow parentRow) {
        int childrenCount = parentRow.getChildrenCount();

        for (int i = 0; i < childrenCount; i++) {
            ExpandableRow row = (ExpandableRow) parentRow.getChildAt(i);
            // Tree rows are compared with isSameRow because the rebuilt tree holds new row
            // objects; other rows fall back to equals.
            if (row instanceof TreeRow && expandableRow instanceof TreeRow) {
                if (isSameRow((TreeRow)expandableRow, (TreeRow)row)) {
                    return row;
                }
            } else {
                if (row.equals(expandableRow)) {
                    return row;
                }
            }
        }

        return null;
    }

    private boolean isSameRow(TreeRow row1, TreeRow row2) {
        // The argument order is reversed: the candidate child's isSameRow is asked about the saved
        // row.
        return row2.isSameRow(row1);
    }

    @Override
    protected M getModel2() {
        // While the tree card is showing, the tree's data model is returned instead of the
        // superclass's.
        if (isTreeTableMode()) {
            return model2.getDataModel();
        }

        return super.getModel2();
    }

    @Override
    protected void writeXml(PrintWriter writer) throws IOException {
        // The root element named by getRootElementName gets its header from writeHeader and then
        // nested row elements, and the whole document is pretty-printed.
        Document document = new Document(createRootElement());
        new XMLOutputter(Format.getPrettyFormat()).output(document, writer);
    }

    private Element createRootElement() {
        Element root = new Element(getRootElementName());
        writeHeader(root);
        // Starts from the tree table model's root, so the exported rows follow the tree's current
        // structure.
        appendRows(root, (ExpandableRow)((TreeTableModel)getTable2().getModel()).getRoot());
        return root;
    }

    protected String getRootElementName() {
        return "tree";
    }

    protected void writeHeader(Element root) {
    }

    private void appendRows(Element parent, ExpandableRow node) {
        List children = node.getChildren();

        // A row with no child list ends the recursion.
        if (children == null) {
            return;
        }

        for (Row row : (List<Row>) children) {
            Element element = createElement(row);

            // A row whose createElement gives null is skipped together with its whole subtree;
            // children are only added under a row that produced an element.
            if (element != null) {
                if (row instanceof ExpandableRow) {
                    appendRows(element, (ExpandableRow)row);
                }

                parent.addContent(element);
            }
        }
    }

    protected Element createElement(Row row) {
        return null;
    }

    @Override
    protected void writeHtmlHeader(PrintWriter writer, File targetFolder) {
        // In tree mode this writes one HTML row per tree row in the table's row list, using the
        // flat table's column order and each column's renderer; rows that are not TreeRow are
        // skipped.
        if (isTreeTableMode()) {
            int rowCount = table2.getModel().getRowCount();

            TableColumnModel columnModel = getTable().getColumnModel();
            int columnCount = columnModel.getColumnCount();

            HtmlCellWriter cellWriter = new HtmlCellWriter(columnCount);

            for (int i = 0; i < rowCount; i++) {
                Row row = table2.getRowAt(i);
                if (row instanceof TreeRow) {
                    TreeRow treeRow = (TreeRow)row;

                    writer.print("<tr>");

                    for (int j = 0; j < columnCount; j++) {
                        int columnIndex = columnModel.getColumn(j).getModelIndex();
                        Object value = model2.getValueAt(i, columnIndex);

                        int colSpan = 1;
                        // With cell spans on, a span is written as a colspan, and the columns it
                        // covers are skipped by advancing j. Example: a span of 3 at j = 0 writes
                        // one cell, then j += 2 and the loop's j++ moves on to column 3.
                        if (model2.isCellSpanOn()) {
                            CellSpan cellSpan = model2.getCellSpanAt(i, columnIndex);
                            if (cellSpan != null) {
                                colSpan = cellSpan.getColumnSpan();
                                cellWriter.setColspan(colSpan);
                            }
                        }

                        TableCellRenderer cellRenderer = model2.getDataModel().getCellRenderer(columnIndex);

                        RowPath rowPath = RowPath.fromRow(treeRow);
                        // Only the first column is indented, by the row path depth minus one;
                        // every other column gets zero.
                        int indent = j == 0 ? rowPath.getDepth() - 1 : 0;

                        JComponent cellComponent = (JComponent)cellRenderer.getTableCellRendererComponent(table2, value, false, false, i, columnIndex);

                        if (cellComponent instanceof JLabel) {
                            cellWriter.writeLabelCellIndented((JLabel) cellComponent, writer, targetFolder, indent);
                        } else if (cellComponent instanceof JPanel) {
                            cellWriter.writePanelCell((JPanel)cellComponent, writer, targetFolder);
                        } else {
                            // A cell rendered by anything other than a label or a panel becomes an
                            // empty cell.
                            writer.print("<td>&nbsp;</td>");
                        }

                        j += colSpan - 1;
                    }

                    writer.print("</tr>\n");
                }
            }

            // The footer table's rows are appended after the tree rows.
            if (hasFooterView()) {
                writeTableRows(footer2, writer, targetFolder, true);
            }
        } else {
            super.writeHtmlHeader(writer, targetFolder);
        }
    }

    public boolean isTreeTableMode() {
        // Tree mode means the card panel is showing the card added under TREE_TABLE_KEY.
        return getCurrentCard().equals(TREE_TABLE_KEY);
    }

    @Override
    protected void repaintFooter() {
        if (isTreeTableMode() && hasFooterView()) {
            footer2.repaint();
        } else {
            super.repaintFooter();
        }
    }

    @Override
    public void updateFooter() {
        if (isTreeTableMode()) {
            table2.resetSearch();
        } else {
            super.updateFooter();
        }
    }

    @Override
    public String getSelectionSummary() {
        // Gives an empty string with no selection, a fixed message for several selected rows, and
        // otherwise the selected tree row's display text.
        if (table2 != null) {
            int selectedCount = table2.getSelectedRowCount();

            if (selectedCount > 1) {
                return "multiple rows selected";
            }

            if (selectedCount == 0) {
                return "";
            }

            TreeRow row = (TreeRow)table2.getRowAt(table2.getSelectedRow());
            return row.getDisplayText();
        }

        return super.getSelectionSummary();
    }

    protected boolean isCellAt(JTable table, Point pt) {
        // Only a quick-search tree table can report a hit on an expand handle; any other table
        // gives false.
        if (!(table instanceof QuickSearchTreeTable)) {
            return false;
        } else {
            return ((QuickSearchTreeTable)table).isOnExpandHandle(pt);
        }
    }

    public boolean isSortable() {
        return true;
    }

    @Override
    public JComponent getTableComponent() {
        if (isTreeTableMode()) {
            return table2;
        } else {
            return super.getTableComponent();
        }
    }
}
