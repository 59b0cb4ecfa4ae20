/*
 * Base for call-tree views shown as a tree table with a label column and an optional data column.
 * It tracks which column the rows are sorted by and whether that order is reversed. applySort
 * changes that state, asks the subclass to refreshRows, then updates the MoveItemAction icons and
 * the table header. initialize must run before any export, because it creates the TreeExportHelper
 * that exportHeader and exportRow read. initSortActions builds the sort actions from
 * buildColumnModel(null), and only when the view has a title.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.TableSupport;
import com.welneria.framework.gui.quicksearch.HighlightPainter;
import com.welneria.framework.gui.quicksearch.QuickSearchHandler;
import com.welneria.framework.gui.quicksearch.HighlightTableCellRenderer;
import com.welneria.framework.gui.treetable.TreeTable;
import com.welneria.framework.gui.treetable.TreeTableRenderer;
import com.welneria.framework.util.StringUtils;
import com.zendeno.export.ExportFormat;
import com.zendeno.frontend.core.tree.render.SummaryCellRenderer;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.frontend.widgets.SectionPanel;
import com.zendeno.frontend.widgets.ViewColumn;
import com.zendeno.frontend.view.detail.action.MoveItemAction;
import com.zendeno.frontend.view.detail.table.ColumnHeaderValue;
import com.zendeno.frontend.table.HtmlCellWriter;
import com.zendeno.frontend.table.TableTextExtractor;

import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTree;
import javax.swing.table.DefaultTableColumnModel;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreePath;

public abstract class SortableTreeView<F extends ProfilerWindow> extends CallTreeViewBase<F> {
    public static final int LABEL_COLUMN = 0;
    public static final int DATA_COLUMN = 1;

    private ContextMenu columnSorter;
    private List<MoveItemAction> sortActions;
    /**
     * Model index of the column the rows are sorted by. resetState sets it to getDefaultIndex
     * (DATA_COLUMN), and getSelectedIndex returns it.
     */
    private int sortColumn;
    private boolean sortReversed = false;
    /**
     * Created in initialize; exportHeader and exportRow dereference it, so they need initialize to
     * have run.
     */
    private TreeExportHelper legendHelper;
    /**
     * Set only by createColumnModel when hasDataColumn is true; otherwise it stays null, and
     * getDataColumn returns null.
     */
    private TableColumn dataColumn;

    public SortableTreeView(SectionPanel<F> panel) {
        // Uses the panel's own view column.
        this(panel, panel.getViewColumn());
    }

    public SortableTreeView(SectionPanel<F> panel, ViewColumn<F> column) {
        super(panel, column);
    }

    @Override
    public void startSearch() {
        JTree tree = getTree();
        // Only trees implementing QuickSearchHandler take part; for any other tree the call does
        // nothing.
        if (tree instanceof QuickSearchHandler) {
            QuickSearchHandler qsh = (QuickSearchHandler) tree;
            qsh.startSearch();
        }
    }

    public abstract void refreshRows();

    public abstract DefaultTableColumnModel buildColumnModel(CallTree callTree);

    @Override
    public abstract TreeCellRenderer createCellRenderer();

    protected abstract String getDataHeader();

    protected abstract String getLabelHeader();

    protected abstract int getDataColumnWidth();

    protected abstract int getLabelColumnWidth();

    /**
     * Passed as the detail part of the data column's ColumnHeaderValue; null by default.
     */
    protected String getDataHeaderDetail() {
        return null;
    }

    public boolean isSortable() {
        return true;
    }

    /**
     * Returns null unless a subclass supplies a renderer.
     */
    public TreeTableRenderer createTreeTableRenderer(TreeTable table, TreeCellRenderer renderer) {
        return null;
    }

    @Override
    public List<MoveItemAction> getSortOptions() {
        return sortActions;
    }

    @Override
    public void resetSortState() {
        super.resetSortState();
        // After the superclass reset, the initial column is applied while the current reversed
        // flag is kept.
        applySortColumn(getInitialSortColumn());
    }

    @Override
    public synchronized void applySort(int i, boolean b) {
        // Re-sorting the current column with b true flips the direction; any other call selects
        // column i unreversed. Example: with column 1 sorted, applySort(1, true) reverses it, a
        // second applySort(1, true) restores it, and applySort(0, true) switches to column 0
        // unreversed.
        if (b && sortColumn == i) {
            sortReversed = !sortReversed;
        } else {
            sortColumn = i;
            sortReversed = false;
        }
        // The subclass rebuilds the rows first; then the action icons and the header are brought
        // in line with the new state.
        refreshRows();
        updateSortActions();
    }

    @Override
    public int getSelectedIndex() {
        return sortColumn;
    }

    public boolean isSortReversed() {
        return sortReversed;
    }

    public void updateSortActions() {
        // Sort actions exist only after initSortActions ran with a non-null title.
        if (sortActions == null) {
            return;
        }

        for (MoveItemAction action : sortActions) {
            // Every icon is reset first, so only actions whose index matches sortColumn keep a
            // direction icon.
            action.resetIcon();
            if (action.getIndex() == sortColumn) {
                action.updateIcon(sortReversed);
            }
        }

        // For sortable views the tree is cast to TreeTable, and its header is repainted so it
        // redraws with the new state.
        if (isSortable()) {
            TreeTable table = (TreeTable) getTree();
            if (table != null) {
                table.getTable().getTableHeader().repaint();
            }
        }
    }

    /**
     * Sets both fields and updates the icons, but unlike applySort does not call refreshRows.
     */
    protected void setSortState(int sortColumn, boolean sortReversed) {
        this.sortColumn = sortColumn;
        this.sortReversed = sortReversed;
        updateSortActions();
    }

    /**
     * Changes only the column and keeps the current direction.
     */
    protected void applySortColumn(int index) {
        setSortState(index, sortReversed);
    }

    @Override
    protected boolean canExport(ExportFormat exportFormat) {
        // Adds XML always, and CSV only for sortable views, to the formats the superclass accepts.
        return super.canExport(exportFormat)
               || exportFormat == ExportFormat.XML
               || isSortable() && exportFormat == ExportFormat.CSV;
    }

    @Override
    protected void exportHeader(List<String> lines) {
        // Header texts come from the export helper's table model, with the same 1 that exportRow
        // passes to addRowTexts.
        TableTextExtractor.addHeaderTexts(legendHelper.getTableModel(), 1, lines);
    }

    @Override
    protected boolean exportRow(int row, List<String> lines) {
        JTree tree = getTree();
        TreePath treePath = tree.getPathForRow(row);
        // Rows without a path, or whose node isExportable rejects, hand null instead of the line
        // list to addRowTexts.
        boolean isExportable = treePath != null && isExportable((DefaultMutableTreeNode) treePath.getLastPathComponent());

        return TableTextExtractor.addRowTexts(row, legendHelper, legendHelper.getTableModel(), 1, isExportable ? lines : null);
    }

    /**
     * Hook for subclasses to leave nodes out of export; by default every node is exported.
     */
    protected boolean isExportable(DefaultMutableTreeNode node) {
        return true;
    }

    @Override
    protected void initSortActions() {
        super.initSortActions();
        // A view without a title keeps sortActions null, and getSortOptions then returns null.
        if (getTitle() != null) {
            sortActions = createSortActions();
        }
    }

    private List<MoveItemAction> createSortActions() {
        List<TableColumn> columns = getSortableColumns();

        List<MoveItemAction> actions = new ArrayList<MoveItemAction>();
        for (TableColumn column : columns) {
            // Each action is labelled "Sort by " plus the capitalized header text, and carries the
            // column's model index as the sort key.
            actions.add(new MoveItemAction(this, "Sort by " + StringUtils.capitalizeWords(column.getHeaderValue().toString()), column.getModelIndex()));
        }

        return actions;
    }

    protected List<TableColumn> getSortableColumns() {
        List<TableColumn> columns = new ArrayList<TableColumn>();

        // Passes null for the CallTree; only the columns and their headers are read here.
        DefaultTableColumnModel cm = buildColumnModel(null);
        int columnCount = cm.getColumnCount();
        for (int i = 0; i < columnCount; i++) {
            // Filters by the column's position in the model, through isColumnSortable.
            if (isColumnSortable(i)) {
                columns.add(cm.getColumn(i));
            }
        }

        return columns;
    }

    @Override
    protected void initialize() {
        super.initialize();
        columnSorter = createColumnSorter();
        legendHelper = new TreeExportHelper(this);
    }

    @Override
    protected void resetState() {
        super.resetState();
        // Only the column is reset; sortReversed keeps its value.
        sortColumn = getDefaultIndex();
        if (sortActions != null) {
            updateSortActions();
        }
    }

    @Override
    public int getDefaultIndex() {
        return DATA_COLUMN;
    }

    protected ContextMenu createColumnSorter() {
        return new ContextMenu(this);
    }

    public ContextMenu getColumnSorter() {
        return columnSorter;
    }

    protected TableColumn getDataColumn() {
        return dataColumn;
    }

    @Override
    protected HtmlCellWriter writeHtmlHeader(JTree tree, PrintWriter pw) {
        // Non-sortable views write no header row and return null.
        if (isSortable()) {
            TreeTable table = (TreeTable) tree;
            TableColumnModel columnModel = table.getTable().getColumnModel();
            int columnCount = columnModel.getColumnCount();

            pw.print("<tr>");

            for (int i = 0; i < columnCount; i++) {
                pw.print("<th");
                // Only the first header cell gets width="40".
                if (i == 0) {
                    pw.print(" width=\"40\"");
                }
                pw.print(">");
                Object headerValue = columnModel.getColumn(i).getHeaderValue();
                // A null header value prints a non-breaking space, so the cell is not empty.
                pw.print(headerValue == null ? "&nbsp;" : headerValue);
                pw.print("</th>");
            }

            pw.print("</tr>");

            // The cell writer is sized to the same column count as the header row just written.
            return new HtmlCellWriter(columnCount);
        }

        return null;
    }

    protected DefaultTableColumnModel createColumnModel(CallTree callTree) {
        DefaultTableColumnModel columnModel = new DefaultTableColumnModel();

        // The label column always exists, at model index LABEL_COLUMN (0), with a minimum width of
        // 100.
        TableColumn labelColumn = new TableColumn(LABEL_COLUMN);
        labelColumn.setHeaderValue(StringUtils.capitalizeWords(getLabelHeader()));
        labelColumn.setPreferredWidth(getLabelColumnWidth());
        labelColumn.setMinWidth(100);
        HighlightTableCellRenderer defaultLabelRenderer = createHeaderCellRenderer();
        // Marks the label renderer for highlighting through HighlightPainter.HIGHLIGHT_PROPERTY.
        defaultLabelRenderer.putClientProperty(HighlightPainter.HIGHLIGHT_PROPERTY, Boolean.TRUE);
        labelColumn.setCellRenderer(defaultLabelRenderer);
        columnModel.addColumn(labelColumn);

        // The data column, at model index DATA_COLUMN (1), is added only when hasDataColumn is
        // true. Its header pairs the capitalized data header with the optional detail.
        if (hasDataColumn()) {
            dataColumn = new TableColumn(DATA_COLUMN);
            dataColumn.setHeaderValue(new ColumnHeaderValue(StringUtils.capitalizeWords(getDataHeader()),
                                   getDataHeaderDetail()));
            dataColumn.setPreferredWidth(getDataColumnWidth());
            dataColumn.setMinWidth(100);

            // With a null call tree the data column keeps its default renderer.
            if (callTree != null) {
                setupDataRenderer(callTree, dataColumn);
            }
            columnModel.addColumn(dataColumn);
        }

        return columnModel;
    }

    protected void setupDataRenderer(CallTree callTree, TableColumn dataColumn) {
        // The call tree's summary model renders the data column; it is told that it sits in a
        // table and which column it draws.
        SummaryCellRenderer summaryRenderer = callTree.getSummaryModel();
        summaryRenderer.setInTable(true);
        dataColumn.setCellRenderer(summaryRenderer);
        summaryRenderer.setTableColumn(dataColumn);
    }

    public boolean hasDataColumn() {
        return true;
    }

    protected HighlightTableCellRenderer createHeaderCellRenderer() {
        TableSupport.StyledCellRenderer defaultLabelRenderer = new TableSupport.StyledCellRenderer(2, false, false);
        defaultLabelRenderer.setStyled(true);
        return defaultLabelRenderer;
    }

    /**
     * By default every column index is sortable.
     */
    public boolean isColumnSortable(int column) {
        return true;
    }

    public boolean supportsExport() {
        return true;
    }

}
