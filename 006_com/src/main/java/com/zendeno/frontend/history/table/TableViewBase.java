/*
 * Adds a tree-table card, a ResultTable over a TreeSpanModel that wraps the MonitorTableModel from
 * createRowModel, next to the cards TableMonitorPanel already manages. Most overrides check
 * isTreeTableMode and either drive the tree table or defer to the superclass. Setup runs in order:
 * createCards builds the table (or leaves it null when createRowModel returns null), layoutPanel
 * adds its card and onLayoutDone installs listeners. reloadRows rebuilds tree rows through
 * createRow and restores expanded and selected rows by matching RowPaths against the new tree with
 * equals. The tree can be exported as HTML rows through writeBody or as XML through jdom2.
 */
package com.zendeno.frontend.history.table;

import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.tree3.RowPath;
import com.jidesoft.grid.CellSpan;
import com.jidesoft.grid.ExpandableRow;
import com.jidesoft.grid.RootExpandableRow;
import com.jidesoft.grid.Row;
import com.jidesoft.grid.TreeTableModel;
import com.jidesoft.swing.JideScrollPane;
import com.zendeno.frontend.export.IconResources;
import com.zendeno.frontend.export.SectionContainer;

import java.awt.Rectangle;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableColumnModel;

import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;

public abstract class TableViewBase extends TableMonitorPanel {
    public static final String TREE_TABLE_NAME = "treeTable";
    /**
     * Null until createCards succeeds; methods that check it for null fall back to the superclass
     * or skip tree work.
     */
    private ResultTable table;
    private JideScrollPane scrollPane;
    private TreeSpanModel Model4;
    private SpanningTable footer;

    public TableViewBase(SectionContainer section) {
        super(section);
    }

    public TableViewBase(SectionContainer section, IconResources icons) {
        super(section, icons);
    }

    @Override
    public void startSearch() {
        if (isTreeTableMode()) {
            table.startQuickSearch();
        }
        else {
            super.startSearch();
        }
    }

    @Override
    public void updateHeaderNames() {
        super.updateHeaderNames();
        // Header names come from the data model that Model4 wraps.
        if (table != null) {
            updateColumnHeaders(table, Model4.getDataModel());
        }
    }

    @Override
    public void scheduleRefresh() {
        super.scheduleRefresh();
        if (table != null) {
            // Posted to the event queue so the row reset runs after the current event, on the
            // Swing event thread.
            SwingUtilities.invokeLater(new TreeTableRefresher(this));
        }
    }

    public TreeSpanModel getModel4() {
        return Model4;
    }

    public ResultTable getTable2() {
        return table;
    }

    @Override
    public void sortByColumn(int col) {
        super.sortByColumn(col);
        if (table != null) {
            // Null rows keep the current data and only re-span on col; the header is repainted so
            // the sort arrow moves.
            reloadRows(null, col);
            table.getTableHeader().repaint();
        }
    }

    /**
     * Depth-first: each TableModelAdapter child's own children are sorted first, then this level
     * is ordered by row index in the model of the last adapter child found. Levels without adapter
     * children are left unchanged.
     */
    protected void sortChildren(TableModelAdapter parent) {
        final int n = parent.getChildrenCount();
        List children = parent.getChildren();
        MonitorTableModel model = null;
        for (int i = 0; i < n; i++) {
            Object child = parent.getChildAt(i);
            if (child instanceof TableModelAdapter) {
                TableModelAdapter realChild = (TableModelAdapter) child;
                sortChildren(realChild);
                MonitorTableModel childModel = realChild.getModel();
                model = childModel;
            }
        }
        if (model != null) {
            sortRows(children, model);
            parent.setChildren(children);
        }
    }

    private void sortRows(List children, MonitorTableModel rowModel) {
        Collections.sort(children, new RowOrderComparator(this, rowModel));
    }

    /**
     * Scans only rows currently shown, so expanded rows under a collapsed parent are not recorded;
     * every row is cast to ExpandableRow.
     */
    public RowPath[] getExpandedPaths() {
        List<RowPath> paths = new ArrayList();
        final int n = table.getRowCount();
        for (int i = 0; i < n; i++) {
            ExpandableRow row = (ExpandableRow) table.getRowAt(i);
            if (row.isExpanded()) {
                paths.add(RowPath.of(row));
            }
        }
        return paths.toArray(new RowPath[paths.size()]);
    }

    public void expandPaths(RowPath[] paths) {
        // Paths come in top-down row order, so ancestors are expanded before a descendant's row
        // index is looked up among the visible rows.
        for (RowPath path : paths) {
            RowPath actualPath = resolvePath(path);
            if (actualPath != null) {
                table.expandRow(table.getRowIndex(actualPath.getLastRow()), true);
            }
        }
    }

    public RowPath[] getSelectedPaths() {
        int[] selectedRows = table.getSelectedRows();
        RowPath[] paths = new RowPath[selectedRows.length];
        for (int i = 0; i < paths.length; i++) {
            ExpandableRow row = (ExpandableRow) table.getRowAt(selectedRows[i]);
            paths[i] = RowPath.of(row);
        }
        return paths;
    }

    /**
     * Clears the selection first, then adds each row that still resolves and is shown; the result
     * tells refreshKeepingSelection whether restoring the scroll position makes sense.
     */
    public boolean selectPaths(RowPath[] paths) {
        boolean anythingSelected = false;
        table.clearSelection();
        for (RowPath path : paths) {
            RowPath actualPath = resolvePath(path);
            if (actualPath != null) {
                final int i = table.getRowIndex(actualPath.getLastRow());
                if (i > -1) {
                    table.getSelectionModel().addSelectionInterval(i, i);
                    anythingSelected = true;
                }
            }
        }
        return anythingSelected;
    }

    protected abstract MonitorTableModel createRowModel();

    /**
     * Sort column and direction are copied from the current data model to the new one before it
     * receives its rows.
     */
    public void applyState(MonitorTableModel model, ArrayList newRows) {
        MonitorTableModel current = getModel4().getDataModel();
        model.setSortColumn(current.getSortColumn());
        model.setSortDescending(current.isSortDescending());
        model.setRows(newRows);
    }

    @Override
    protected void createCards() {
        super.createCards();
        // With no row model the method returns early, leaving table, scroll pane and Model4 null
        // and the panel without a tree card.
        MonitorTableModel rowModel = createRowModel();
        if (rowModel == null) {
            return;
        }
        Model4 = createModel(rowModel);
        table = new ResultTable(Model4);
        table.setName(TREE_TABLE_NAME);
        scrollPane = new JideScrollPane(table);
        scrollPane.setBorder(null);
        SwingUtils.whitenViewport(scrollPane);
        // Multi-select panels allow any set of rows; others allow one row at a time.
        if (isMultiSelect()) {
            table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        }
        else {
            table.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        }
        table.getTableHeader().setDefaultRenderer(new HeaderRenderer(table));
        // Column reordering is turned off, so view order stays the column order the model defines.
        table.getTableHeader().setReorderingAllowed(false);
        table.getSelectionModel().addListSelectionListener(createSelectionListener());
        // A SpanningTable footer is attached below the columns only when the panel has a column
        // footer; repaintFooter and writeBody depend on it.
        if (hasColumnFooter()) {
            footer = new SpanningTable(this, table);
            scrollPane.setColumnFooterView(footer.createWrappedPanel());
        }
    }

    protected TreeSpanModel createModel(MonitorTableModel rowModel) {
        return new TreeSpanModel(rowModel);
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
        // The tree card is added only when createCards built a model.
        if (Model4 != null) {
            getCardPanel().add(scrollPane, TREE_TABLE_NAME);
            showCard("table");
        }
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        if (Model4 != null) {
            installListeners(table, scrollPane);
        }
    }

    /**
     * Expanded and selected paths are captured before the rows change, because the tree rows are
     * rebuilt and old row objects can only be found again by equality. Expansion is restored
     * before selection so nested rows are visible when their index is looked up. Example: with row
     * A expanded, the new row equal to A under the root is found and expanded.
     */
    public void reloadRows(ArrayList newRows, int sortColumn) {
        RowPath[] expandedPaths = getExpandedPaths();
        RowPath[] selectedPaths = getSelectedPaths();
        final MonitorTableModel model = Model4.getDataModel();
        if (newRows != null) {
            model.setRows(newRows);
        }
        else {
            Model4.setSpanColumn(sortColumn);
        }
        // Each data row becomes a tree row through createRow, and this new list replaces the
        // model's original rows.
        ArrayList rows = model.getRows();
        List newList = new ArrayList();
        for (Object o : rows) {
            newList.add(createRow(o, model));
        }
        Model4.setOriginalRows(newList);
        expandPaths(expandedPaths);
        selectPaths(selectedPaths);
        Row row = table.getCurrentRow();
        if (row != null) {
            // The current row is re-resolved in the new tree; if a new row is found the table
            // refreshes it, otherwise the quick search is reset.
            ExpandableRow newParent = resolvePath(RowPath.of((ExpandableRow) row)).getLastRow();
            table.setCurrentRow(newParent);
            if (newParent != null) {
                table.refreshCurrentRow();
            }
            else {
                table.resetSearch();
            }
        }
    }

    /**
     * Default makes no tree row; subclasses that fill the tree return one row per data row.
     */
    protected Row createRow(Object o, MonitorTableModel model) {
        return null;
    }

    protected void refreshKeepingSelection() {
        if (table != null) {
            RowPath[] selectedPaths = getSelectedPaths();
            // The visible rectangle is saved before fireTableDataChanged, which makes JTable clear
            // its selection.
            final Rectangle rect = getScrollPane().getViewport().getViewRect();
            final TreeTableModel model = (TreeTableModel) table.getModel();
            model.fireTableDataChanged();
            if (selectPaths(selectedPaths)) {
                // selection was restored, so restore the previous scroll position as well
                getScrollPane().scrollRectToVisible(rect);
            }
        }
    }

    /**
     * Walks the old path from the root, matching each level by equals among the current children,
     * and stops at the first level that is gone. The result is the longest prefix still present:
     * old path [A, B, C] with C removed resolves to [A', B'].
     */
    private RowPath resolvePath(RowPath oldPath) {
        List<ExpandableRow> newPath = new ArrayList<ExpandableRow>();
        ExpandableRow parent = (RootExpandableRow) Model4.getRoot();
        final ExpandableRow[] oldRows = oldPath.getRows();
        for (ExpandableRow oldRow : oldRows) {
            ExpandableRow newRow = findChild(oldRow, parent);
            if (newRow == null) {
                break;
            }
            else {
                newPath.add(newRow);
            }
            parent = newRow;
        }
        return new RowPath(newPath.toArray(new ExpandableRow[newPath.size()]));
    }

    /**
     * Linear scan of the direct children; the first equal child is returned, or null.
     */
    private ExpandableRow findChild(ExpandableRow oldRow, ExpandableRow parent) {
        final int n = parent.getChildrenCount();
        for (int i = 0; i < n; i++) {
            ExpandableRow child = (ExpandableRow) parent.getChildAt(i);
            if (child.equals(oldRow)) {
                return child;
            }
        }
        return null;
    }

    @Override
    protected MonitorTableModel getMonitorModel() {
        // In tree mode exports and other callers read the model wrapped by the tree table.
        if (isTreeTableMode()) return Model4.getDataModel();
        else return super.getMonitorModel();
    }

    @Override
    protected void writeXml(PrintWriter writer) throws IOException {
        Document doc = new Document(buildXmlTree());
        // Pretty format indents nested row elements for reading.
        XMLOutputter outputter = new XMLOutputter(Format.getPrettyFormat());
        outputter.output(doc, writer);
    }

    private Element buildXmlTree() {
        final Element root = new Element(getRootElementName());
        writeXmlHeader(root);
        // Rows are read from the tree table's model root, so the XML follows the tree the table
        // holds.
        ExpandableRow tableRoot = (ExpandableRow) ((TreeTableModel) getTable2().getModel()).getRoot();
        writeXmlRows(root, tableRoot);
        return root;
    }

    protected String getRootElementName() {
        return "tree";
    }

    protected void writeXmlHeader(Element root) {
        //  override in subclass
    }

    /**
     * Children are written depth-first, each subtree filled before its element is attached. A row
     * for which createXmlElement returns null is skipped together with all its descendants, so by
     * default only the root element and header are written.
     */
    private void writeXmlRows(Element element, ExpandableRow expandableRow) {
        final List children = expandableRow.getChildren();
        if (children == null) {
            return;
        }
        for (Object o : children) {
            Row row = (Row) o;
            Element child = createXmlElement(row);
            if (child != null) {
                if (row instanceof ExpandableRow) {
                    writeXmlRows(child, (ExpandableRow) row);
                }
                element.addContent(child);
            }
        }
    }

    protected Element createXmlElement(Row row) {
        //  override in subclass
        return null;
    }

    @Override
    protected void writeBody(PrintWriter pw, File dir) {
        // Only TableModelAdapter rows produce HTML rows. Columns are walked in view order and
        // mapped to model indices, and cells are drawn unselected and unfocused through each
        // column's renderer.
        if (isTreeTableMode()) {
            final int rowCount = table.getModel().getRowCount();
            TableColumnModel columnModel = getTable().getColumnModel();
            final int columnCount = columnModel.getColumnCount();
            HtmlCellWriter cellWriter = new HtmlCellWriter(columnCount);
            for (int i = 0; i < rowCount; i++) {
                Row row = table.getRowAt(i);
                if (row instanceof TableModelAdapter) {
                    pw.print("<tr>");
                    for (int j = 0; j < columnCount; j++) {
                        final int modelIndex = columnModel.getColumn(j).getModelIndex();
                        Object value = Model4.getValueAt(i, modelIndex);
                        int colspan = 1;
                        // With cell spans on, a span's column count becomes the cell's colspan,
                        // and the loop skips the columns it covers: a span of 3 at j = 0 moves j
                        // to 3.
                        if (Model4.isCellSpanOn()) {
                            CellSpan cs = Model4.getCellSpanAt(i, modelIndex);
                            if (cs != null) {
                                colspan = cs.getColumnSpan();
                                cellWriter.setColspan(colspan);
                            }
                        }
                        final TableCellRenderer renderer = Model4.getDataModel().getColumnRenderer(modelIndex);
                        final RowPath path = RowPath.of((TableModelAdapter) row);
                        // Only the first column is indented, by path depth minus one, so top-level
                        // rows get no indent.
                        int indent = j == 0 ? path.getDepth() - 1 : 0;
                        JComponent component = (JComponent) renderer.getTableCellRendererComponent(table, value, false, false, i, modelIndex);
                        if (component instanceof JLabel) {
                            cellWriter.writeLabelCellIndented((JLabel) component, pw, dir, indent);
                        }
                        else if (component instanceof JPanel) {
                            cellWriter.writePanelCell((JPanel) component, pw, dir);
                        }
                        else {
                            pw.print("<td>&nbsp;</td>");
                        }
                        j += colspan - 1;
                    }
                    pw.print("</tr>\n");
                }
            }
            // The footer table is written after the body rows as its own part of the output.
            if (hasColumnFooter()) {
                writeTable(footer, pw, dir, true);
            }
        }
        else {
            super.writeBody(pw, dir);
        }
    }

    public boolean isTreeTableMode() {
        // Tree mode means the tree-table card is showing.
        return getCurrentCardName().equals(TREE_TABLE_NAME);
    }

    @Override
    protected void repaintFooter() {
        if (isTreeTableMode() && hasColumnFooter()) {
            footer.repaint();
        }
        else {
            super.repaintFooter();
        }
    }

    @Override
    public void refreshRowHeights() {
        if (isTreeTableMode()) {
            table.dismiss();
        }
        else {
            super.refreshRowHeights();
        }
    }

    @Override
    public String getSelectedValueText() {
        if (table != null) {
            final int n = table.getSelectedRowCount();
            if (n > 1) {
                return "multiple rows selected";
            }
            if (n == 0) {
                return "";
            }
            return ((TableModelAdapter) table.getRowAt(table.getSelectedRow())).getText();
        }
        else {
            return super.getSelectedValueText();
        }
    }
}
