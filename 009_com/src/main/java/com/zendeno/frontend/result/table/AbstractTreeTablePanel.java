/*
 * Adds a tree-table view to the panels of BaseTablePanel. The tree table is backed by a
 * TreeTableModelAdapter that wraps a result model from createModel. initComponents builds the
 * model, adapter, table, scroll pane and optional footer, and addToContainer then registers the
 * scroll pane as a card. updateRows rebuilds the rows from the model's visible objects through
 * createRow. Expansion, selection and highlight are saved as RowPaths and matched against the new
 * root, so they survive a rebuild. Most overrides check isTreeTable, which reads the active card
 * name, to act on the tree table or defer to the superclass; exports walk the same rows as XML or
 * HTML.
 */
package com.zendeno.frontend.result.table;

import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.TableScrollPane;
import com.welneria.framework.gui.table.CellHitTable;
import com.welneria.framework.gui.tree.RowPath;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.Expandable;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableModel;
import com.zendeno.frontend.view.ProbeData;
import com.zendeno.frontend.stacktrace.ViewContext;
import com.zendeno.frontend.stacktrace.ViewDataProvider;
import com.zendeno.frontend.view.result.cell.CellValue;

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

public abstract class AbstractTreeTablePanel<F extends ProbeData, T, M extends ResultTableModel<T>> extends BaseTablePanel<F, T, M> {
    public static final String TREE_TABLE_NAME = "treeTable";
    public static final String TREE_TABLE_KEY = "treeTable";

    /**
     * table, scrollPane and treeModel stay null when createModel returns null, which is why
     * several methods check table or treeModel before use.
     */
    private ResultTreeTable table;
    private TableScrollPane scrollPane;
    private TreeTableModelAdapter<M> treeModel;
    /**
     * Only assigned when hasTotalLineTable is true during initComponents.
     */
    private TotalLineTable totalLine;

    public AbstractTreeTablePanel(ViewContext<F> vc) {
        super(vc);
    }

    public AbstractTreeTablePanel(ViewContext<F> vc, ViewDataProvider<F> dataProvider) {
        super(vc, dataProvider);
    }

    /**
     * refreshContents on the tree table is used only while its card is showing; otherwise the base
     * view is refreshed.
     */
    @Override public void refreshView() {
        if (isTreeTable()) {
            table.refreshContents();
        }
        else {
            super.refreshView();
        }
    }

    @Override public void updateTableData() {
        super.updateTableData();
        // Re-applies column setup from the wrapped model after every base data update, so the tree
        // columns follow model changes.
        if (table != null) updateColumns(table, treeModel.getModel());
    }

    @Override public void clearDetails() {
        super.clearDetails();
        // Clearing the rows is queued on the event thread, so it happens after clearDetails
        // returns.
        if (table != null) SwingUtilities.invokeLater(() -> getCurrentModel().setRows(null));
    }

    public TreeTableModelAdapter<M> getTreeModel() {
        return treeModel;
    }

    public ResultTreeTable getTable() {
        return table;
    }

    /**
     * Passes a null list, so updateRows takes the expandToLevel path rather than loading new rows.
     * The return value is true only when the adapter wraps the same model that getCurrentModel
     * reports.
     */
    public boolean expandRowAt(int expandLevel, boolean reset) {
        if (table != null) {
            updateRows(null, expandLevel, reset);
            table.getTableHeader().repaint();
        }
        if (getTreeModel() != null) {
            if (getTreeModel().getModel() == getCurrentModel()) return true;
        }
        return false;
    }

    // expanded rows

    public RowPath[] getExpandedRows() {
        // Only rows currently shown by the table are checked, so expanded nodes under a collapsed
        // parent are not recorded. Every shown row is cast to ExpandableRow.
        List<RowPath> rows = new ArrayList<>();
        int count = table.getRowCount();
        for (int i = 0; i < count; ++i) {
            ExpandableRow row = (ExpandableRow)table.getRowAt(i);
            if (row.isExpanded()) {
                rows.add(RowPath.fromRow(row));
            }
        }
        return rows.toArray(new RowPath[0]);
    }

    public void expandRows(RowPath[] rows) {
        for (RowPath p : rows) {
            // Saved paths hold row objects from the old tree, so each is resolved against the
            // current root first. If a row on the path was removed, its nearest surviving ancestor
            // is expanded instead.
            RowPath p2 = resolveRowPath(p);
            int row = table.getRowIndex(p2.getLastRow());
            table.expandRow(row, true);
        }
    }

    // selection

    public SelectionState getSelectionState() {
        // Selected rows, anchor and lead are all stored as paths rather than indices, because
        // indices shift when rows are rebuilt or expanded.
        int[] selected = table.getSelectedRows();
        RowPath[] selectedPaths = new RowPath[selected.length];
        ListSelectionModel selectionModel = table.getSelectionModel();
        Arrays.setAll(selectedPaths, i -> RowPath.fromRow((ExpandableRow)table.getRowAt(selected[i])));

        return new SelectionState(selectedPaths,
                rowPathAt(selectionModel.getAnchorSelectionIndex()),
                rowPathAt(selectionModel.getLeadSelectionIndex())
        );
    }

    private RowPath rowPathAt(int index) {
        // A negative index, as the selection model reports when there is no anchor or lead, gives
        // a null path.
        if (index < 0) return null;
        return RowPath.fromRow((ExpandableRow)table.getRowAt(index));
    }

    /**
     * Returns true only if at least one saved selected path still resolves to a row index above
     * -1. A null anchor or lead becomes index -1.
     */
    public boolean restoreSelection(SelectionState restoreSelection) {
        boolean isSet = false;
        table.clearSelection();
        ListSelectionModel selectionModel = table.getSelectionModel();
        selectionModel.setAnchorSelectionIndex(getRowIndex(restoreSelection.getAnchor()));
        int leadIndex = getRowIndex(restoreSelection.getLead());
        if (table.isRowSelected(leadIndex)) {
            selectionModel.setLeadSelectionIndex(leadIndex);
        }
        for (RowPath p : restoreSelection.getSelectedPaths()) {
            int index = getRowIndex(p);
            if (index > -1) {
                selectionModel.addSelectionInterval(index, index);
                isSet = true;
            }
        }
        return isSet;
    }

    /**
     * Gives -1 for a null path; otherwise the table index of the deepest row the path still
     * resolves to.
     */
    private int getRowIndex(RowPath p) {
        if (p == null) return -1;
        p = resolveRowPath(p);
        return table.getRowIndex(p.getLastRow());
    }

    // component creation and layout

    protected abstract M createModel();

    /**
     * The new model takes its sort column from the current model's getSelectedIndex and copies its
     * sort direction before it receives the rows.
     */
    protected void copySettings(M newModel, List<? extends T> rows) {
        ResultTableModel currentModel = getTreeModel().getModel();
        newModel.setSortColumn(currentModel.getSelectedIndex());
        newModel.setSortAscending(currentModel.isSortAscending());
        newModel.setRows(rows);
    }

    @Override protected void initComponents() {
        super.initComponents();
        M m = createModel();
        // With no model, no tree table is built; addToContainer and updateLayout skip the tree
        // card because treeModel stays null.
        if (m == null) return;
        treeModel = createTreeModel(m);

        table = new ResultTreeTable(this);
        table.setRowHeight(getTableRowHeight());
        table.setName(TREE_TABLE_NAME);

        scrollPane = new TableScrollPane(table);
        scrollPane.setTableMode(true);
        EdtRunner.initComponent(scrollPane);

        // Panels that allow multi-selection get interval selection; all others allow one row.
        if (isMultiSelection()) {
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        else {
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }

        configureColumns(table, treeModel.getModel()); // configure columns before setting the model
        table.setModel(treeModel);
        table.getSelectionModel().addListSelectionListener(getSelectionListener());

        // The total line is placed as the scroll pane's column footer, under the tree table.
        if (hasTotalLineTable()) {
            totalLine = new TotalLineTable(this, table);
            scrollPane.setColumnFooterView(totalLine.getFooterView());
        }
    }

    /**
     * Hook for subclasses that need an adapter subclass around the same model.
     */
    protected TreeTableModelAdapter<M> createTreeModel(M m) { return new TreeTableModelAdapter<>(m); }

    @Override protected void addToContainer() {
        super.addToContainer();
        if (treeModel != null) {
            getCardPanel().add(scrollPane, TREE_TABLE_KEY);
            showCard("table");
        }
    }

    @Override protected void updateLayout() {
        super.updateLayout();
        if (treeModel != null) {
            setupScrollPane(table, scrollPane);
        }
    }

    @Override public void refreshRowState() {
        super.refreshRowState();
        TreeTableModelAdapter model = getTreeModel();
        // When the adapter's model is not the current model, it is brought in line with the tree
        // table before the rows refresh.
        if (model != null && model.getModel() != getCurrentModel()) model.getModel().syncWithTable(table);
        if (table != null) {
            int rowCount = table.getModel().getRowCount();
            // Loops over every row index the table model reports and refreshes the children of
            // each ResultTreeRow; other row types are left alone.
            for (int i = 0; i < rowCount; ++i) {
                Row r = table.getRowAt(i);
                if (r instanceof ResultTreeRow) {
                    ((ResultTreeRow)r).refreshChildren();
                }
            }
        }
    }

    // row management

    protected void updateRows(List<? extends T> list, int expandLevel) {
        updateRows(list, expandLevel, false);
    }

    /**
     * With a list, the model takes those rows. With a null list, the adapter expands to
     * expandLevel, and if it declines (returns false) the model's rows are cleared. Either way,
     * new Row objects are then built from the model's visible objects and swapped in.
     */
    protected void updateRows(List<? extends T> list, int expandLevel, boolean reset) {
        // Both snapshots must be taken before the rows are replaced, while the table still shows
        // the old row objects.
        RowPath[] rowPaths = getExpandedRows();
        SelectionState restoreSelection = getSelectionState();

        ResultTableModel m = treeModel.getModel();
        if (list != null) {
            m.setRows(list);
        }
        else if (!treeModel.expandToLevel(expandLevel, reset)) {
            treeModel.getModel().setRows(null);
        }
        List visibleRows = m.getVisibleRows();
        List<Row> rows = new ArrayList<>();
        for (Object o : visibleRows) {
            //noinspection unchecked
            Row row = createRow(o, (M)m);
            // Links every descendant to its parent, recursively, before the row is handed to the
            // adapter.
            setRowParents(row);
            rows.add(row);
        }

        // Replacing rows and restoring expansion and selection run together in one performUpdate
        // call; expansion comes first so that selected paths inside expanded nodes have row
        // indices to select.
        performUpdate(() -> {
            treeModel.setOriginalRows(rows);
            expandRows(rowPaths);
            restoreSelection(restoreSelection);
        });
        // Subclass hook, run after the new rows and restored state are in place but before the
        // highlight is re-resolved.
        onRowsUpdated();

        Row selectedRow = table.getHighlightedRow();
        if (selectedRow != null) {
            // we must resolve the path because we have a new root
            RowPath newPath = RowPath.fromRow((ExpandableRow)selectedRow);
            newPath = resolveRowPath(newPath);
            table.setHighlightedRow(newPath.getLastRow());
            // When nothing on the old path matches under the new root, getLastRow is null and the
            // highlight is cleared.
            if (newPath.getLastRow() != null) table.showHighlight();
            else table.clearHighlight();
        }
    }

    protected void onRowsUpdated() {
    }

    private void setRowParents(Row r) {
        if (r instanceof Expandable && ((Expandable) r).hasChildren()) {
            Expandable expandable = (Expandable) r;
            //noinspection unchecked
            List<Row> children = expandable.getChildren();
            for (Row child : children) {
                child.setParent(expandable);
                setRowParents(child);
            }
        }
    }

    // creates a row for a model object

    protected Row createRow(Object o, M m) {
        // The default builds no row; subclasses that use updateRows supply the row for each model
        // object.
        return null;
    }

    /**
     * Fires a full data change on the tree model, then restores the selection. Only when at least
     * one row is reselected does it scroll back to the view rectangle saved before the change.
     */
    protected void refreshTable() {
        if (table != null) {
            SelectionState restoreSelection = getSelectionState();
            Rectangle visible = getScrollPane().getViewport().getViewRect();
            ((TreeTableModel)table.getModel()).fireTableDataChanged();
            if (restoreSelection(restoreSelection)) {
                getScrollPane().scrollRectToVisible(visible);
            }
        }
    }

    /**
     * Walks down from the adapter's current root, matching each saved row among the children of
     * the previous match. Example: saved path A/B/C where B no longer exists resolves to A alone,
     * and where A is gone it resolves to an empty path.
     */
    private RowPath resolveRowPath(RowPath rowPath) {
        List<ExpandableRow> resolved = new ArrayList<>();
        ExpandableRow parent = (RootExpandableRow)treeModel.getRoot();
        for (ExpandableRow row : rowPath.getRows()) {
            ExpandableRow newRow = findMatchingChild(row, parent);
            if (newRow == null) { // row was removed => keep the path up to the parent
                break;
            }
            resolved.add(newRow);
            parent = newRow;
        }
        return new RowPath(resolved.toArray(new ExpandableRow[0]));
    }

    /**
     * Linear scan in child order, and the first match wins. Two ResultTreeRows are compared with
     * isSameRow; any other pair falls back to equals.
     */
    private ExpandableRow findMatchingChild(ExpandableRow row, ExpandableRow parent) {
        int upperChildren = parent.getChildrenCount();
        for (int i = 0; i < upperChildren; ++i) {
            ExpandableRow upperRow = (ExpandableRow)parent.getChildAt(i);
            if (upperRow instanceof ResultTreeRow && row instanceof ResultTreeRow) {
                if (isSameRow((ResultTreeRow)row, (ResultTreeRow)upperRow))
                    return upperRow;
            }
            else if (upperRow.equals(row)) {
                return upperRow;
            }
        }
        return null;
    }

    private boolean isSameRow(ResultTreeRow n1, ResultTreeRow n2) {
        // The row from the current tree is asked whether it matches the saved row.
        return n2.isSameRow(n1);
    }

    // rows, export as XML

    @Override protected M getModel2() {
        // Export and other base-class code read the wrapped result model while the tree card is
        // active.
        if (isTreeTable()) return treeModel.getModel();
        return super.getModel2();
    }

    @Override protected JTable getTableComponent() {
        if (isTreeTable()) return table;
        return super.getTableComponent();
    }

    @Override protected void exportXml(PrintWriter writer) throws IOException {
        // The whole tree is written as one pretty-printed XML document.
        Document doc = new Document(buildXmlTree());
        XMLOutputter xmlOutputter = new XMLOutputter(Format.getPrettyFormat());
        xmlOutputter.output(doc, writer);
    }

    private Element buildXmlTree() {
        Element root = new Element(getXmlRootName());
        // Reads the model currently set on the tree table and starts from its root, which itself
        // is represented by the root element.
        TreeTableModel model = (TreeTableModel)getTable().getModel();
        appendXmlChildren(root, (ExpandableRow)model.getRoot());
        return root;
    }

    protected String getXmlRootName() {
        return "tree";
    }

    private void appendXmlChildren(Element parent, ExpandableRow row) {
        //noinspection unchecked
        List<Row> children = row.getChildren();
        // A row with no children list adds nothing.
        if (children == null) return;
        for (Row child : children) {
            Element childElement = createXmlElement(child);
            // A row for which createXmlElement returns null is skipped together with its whole
            // subtree. Children are filled in before the element joins its parent.
            if (childElement != null) {
                if (child instanceof ExpandableRow) appendXmlChildren(childElement, (ExpandableRow)child);
                parent.addContent(childElement);
            }
        }
    }

    /**
     * The default returns null, so without an override the export holds only the root element.
     */
    protected Element createXmlElement(Row row) { return null; }

    // export as HTML
    @Override protected void exportHtml(final PrintWriter writer, final File dir) {
        if (isTreeTable()) {
            // One HTML row is written per ResultTreeRow among the table's rows; other rows are
            // skipped. Columns follow the view order of the active table's column model, read by
            // model index.
            int rows = table.getModel().getRowCount();
            TableColumnModel columnModel = getActiveTable().getColumnModel();
            int columns = columnModel.getColumnCount();
            HtmlExporter exporter = new HtmlExporter(columns);
            for (int i = 0; i < rows; ++i) {
                Row r = table.getRowAt(i);
                if (r instanceof ResultTreeRow) {
                    writer.print("<tr>");
                    // a cell spanning l columns moves the next cell past all of them
                    for (int j = 0, l = 0; j < columns; j += l - 1, ++j) {
                        l = 1;
                        int modelIndex = columnModel.getColumn(j).getModelIndex();
                        Object value = treeModel.getValueAt(i, modelIndex);
                        if (treeModel.isCellSpanOn()) {
                            CellSpan cellSpan = treeModel.getCellSpanAt(i, modelIndex);
                            if (cellSpan != null) {
                                l = cellSpan.getColumnSpan();
                                exporter.addSpan(l);
                            }
                        }
                        M resultTableModel = treeModel.getModel();
                        TableCellRenderer tcr = resultTableModel.getCellRenderer(modelIndex);
                        RowPath rowPath = RowPath.fromRow((ResultTreeRow)r);
                        // Only the first view column is indented, by path depth minus one; a row
                        // whose path depth is 3 gets indent 2.
                        int indent = j == 0 ? rowPath.getDepth() - 1 : 0;
                        // The cell's renderer component decides the output: labels and panels have
                        // their own writers, and anything else becomes an empty cell.
                        JComponent c = (JComponent)tcr.getTableCellRendererComponent(table, value, false, false, i, modelIndex);
                        if (c instanceof JLabel) {
                            exporter.writeLabelCell((JLabel)c, writer, dir, indent);
                        }
                        else if (c instanceof JPanel) {
                            exporter.writePanelCell((JPanel)c, writer, dir);
                        }
                        else {
                            writer.print("<td>&nbsp;</td>");
                        }
                    }
                    writer.print("</tr>\n");
                }
            }
            // The total line, if present, is written after all tree rows.
            if (hasTotalLineTable()) {
                exportTotalLine(totalLine, writer, dir, true);
            }
        }
        else {
            super.exportHtml(writer, dir);
        }
    }

    // view type methods
    public boolean isTreeTable() {
        // True only while the active card's name equals TREE_TABLE_KEY.
        return getActiveCardName().equals(TREE_TABLE_KEY);
    }

    @Override public void repaintTotalLine() {
        if (isTreeTable() && hasTotalLineTable()) {
            totalLine.repaint();
        }
        else {
            super.repaintTotalLine();
        }
    }

    @Override public void stopCellEditing() {
        if (isTreeTable()) {
            table.stopEditing();
        }
        else {
            super.stopCellEditing();
        }
    }

    /**
     * A non-null table always answers here: the value of the selected cell if there is one,
     * otherwise the summary of the selected row, cast to ResultTreeRow.
     */
    @Override public CellValue getCurrentSelection() {
        if (table != null) {
            CellValue value = getSelectedCellValue(table);
            if (value != null) return value;
            return ((ResultTreeRow)table.getRowAt(table.getSelectedRow())).getSummary();
        }
        return super.getCurrentSelection();
    }

    protected boolean isPointOnCell(JTable e, final Point p) {
        // Only a CellHitTable can tell whether the point is over a cell; any other table reports
        // false.
        if (!(e instanceof CellHitTable)) return false;
        return ((CellHitTable)e).isOverCell(p);
    }

    public boolean isSelectionEnabled() {
        return true;
    }

    @Override public JComponent getMainComponent() {
        return isTreeTable() ? table : super.getMainComponent();
    }
}
