package com.welneria.framework.gui.treetable;

import com.welneria.framework.gui.quicksearch.QuickSearchTree;
import com.welneria.framework.gui.hover.TreeHover;
import com.welneria.framework.platform.SystemUtil;

import java.awt.Container;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.JViewport;
import javax.swing.UIManager;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumn;
import javax.swing.table.TableColumnModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;

/**
 * Tree whose rows are rendered as table rows laid out along the columns of a hidden JTable, whose header is shown
 * above the tree.
 */
public abstract class AbstractTreeTable extends QuickSearchTree {
    /**
     * Built by createColumnModel, with the indent column added at view index 0.
     */
    private TableColumnModel columnModel;
    private JTable table;
    private TreeTableRowRenderer renderer;
    /**
     * Parent width at the last fit, so a repeated layout at the same width does no work.
     */
    private int lastWidth;

    public AbstractTreeTable(TreeModel treeModel) {
        this(treeModel, true);
    }

    /**
     * With init false, a subclass must call initialize itself, once its own fields are set.
     */
    protected AbstractTreeTable(TreeModel treeModel, boolean init) {
        super(treeModel);
        
        // disabled on Mac OS
        if(SystemUtil.isMacOs())
        {
          setEnabled2(false);
        }
        
        if (init) {
            initialize();
        }
    }

    /**
     * The order matters: the table needs the column model from setupIndentColumn, and the header
     * listeners need the table's header.
     */
    protected void initialize()
    {
        setupIndentColumn();
        setupTable();
        installHeaderListeners();
    }

    /**
     * Provides column-highlighting in addition to the default behavior.
     */
    @Override
    protected TreeHover createHoverHandler() {
        return new TreeColumnHighlighter(this);
    }

    public JTable getTable() {
        return table;
    }

    public TreeTableRowRenderer getRenderer() {
        return renderer;
    }

    protected abstract TableColumnModel createColumnModel();

    /**
     * Creates the tree cell renderer used for nodes that are not table rows. Default returns a
     * DefaultTreeCellRenderer. See also {@link #createRenderer}.
     */
    protected TreeCellRenderer createTreeCellRenderer() {
        return new DefaultTreeCellRenderer();
    }

    /**
     * Creates the renderer. You can safely leave this alone. Default just calls <code>new TreeTableRowRenderer(owner, treeRenderer)</code>.
     */
    protected TreeTableRowRenderer createRenderer(AbstractTreeTable owner, TreeCellRenderer treeRenderer) {
        return new TreeTableRowRenderer(owner, treeRenderer);
    }

    protected void setupIndentColumn() {
        columnModel = createColumnModel();

        // Model index -1 marks the indent column, which holds no data.
        final TableColumn col = new TableColumn(-1);
        final Integer leftChildIndent = (Integer) UIManager.get("Tree.leftChildIndent");
        final Integer rightChildIndent = (Integer) UIManager.get("Tree.rightChildIndent");
        final Icon icon = UIManager.getIcon("Tree.leafIcon");
        // Without UI defaults this is 3 + 7 + 13 = 23 pixels, plus the leaf icon width when there
        // is an icon column.
        int indentWidth = 3 + (leftChildIndent == null ? 7 : leftChildIndent.intValue()) + (rightChildIndent == null ? 13 : rightChildIndent.intValue());
        if (hasIconColumn()) {
            indentWidth += (icon == null ? 0 : icon.getIconWidth());
        }
        col.setWidth(indentWidth);
        col.setMaxWidth(indentWidth);
        col.setMinWidth(indentWidth);
        col.setResizable(false);
        // The column is its own identifier, so it cannot clash with the integer identifiers the
        // row renderer gives the other columns.
        col.setIdentifier(col);
        columnModel.addColumn(col);
        // This column is always placed first; the renderer and the highlighter count data columns
        // from view index 1.
        columnModel.moveColumn(columnModel.getColumnIndex(col), 0);
    }

    protected boolean hasIconColumn() {
        return true;
    }

    protected void setupTable() {
        table = new TreeTableView(this);
        final Container tableContainer = new TreeTableContainer(this);

        table.setColumnModel(columnModel);
        table.setAutoResizeMode(JTable.AUTO_RESIZE_SUBSEQUENT_COLUMNS);
        table.setTableHeader(new TreeTableHeader(this, columnModel));
        table.getTableHeader().setReorderingAllowed(false);

        setShowsRootHandles(true);
        setRootVisible(false);

        // The renderer must come after setColumnModel, because it reads the columns in its
        // constructor.
        renderer = createRenderer(this, createTreeCellRenderer());
        setCellRenderer(renderer);

        // addNotify makes the container displayable without showing it, so the hidden table can
        // lay out its columns.
        tableContainer.addNotify();
        tableContainer.add(table);

        refreshNodes();
    }

    protected void installHeaderListeners() {
        addHierarchyListener(new HierarchyWatcher(this));
        final JTableHeader header = getTable().getTableHeader();
        header.addMouseListener(new HeaderClickListener(this, header));
    }

    /**
     * Override this to change what the table does when a header cell is clicked.
     */
    protected void onColumnClicked(int colIndex) {
    }

    public Dimension getPreferredSize() {
        final Container parent = getParent();
        // A parent of width 0 has not been laid out yet, so there is no width to fit to.
        if (parent.getWidth() > 0) {
            fitToParentWidth();
        }

        final Dimension size = super.getPreferredSize();

        // Clamp the width to at least the total width of the table columns.
        size.width = Math.max(size.width, table.getColumnModel().getTotalColumnWidth());

        final JTableHeader tableHeader = table.getTableHeader();
        tableHeader.setPreferredSize(new Dimension(size.width, tableHeader.getPreferredSize().height));

        return size;

    }

    private void fitToParentWidth() {
        int width = getParent().getWidth();
        if (lastWidth == width) {
            return;
        }
        lastWidth = width;

        // Sizing the hidden table makes doLayout spread the columns across the parent's width.
        table.setSize(width, getParent().getHeight());

        final JTableHeader header = table.getTableHeader();
        final Dimension size = header.getPreferredSize();
        size.width = width;
        header.setPreferredSize(size);
        header.setSize(size);

        table.doLayout();
        refreshNodes();
    }

    /**
     * Marks all children of the root as changed.
     */
    private void refreshNodes() {
        // The model must be a DefaultTreeModel whose root is a TreeNode, or this cast fails.
        final DefaultTreeModel theModel = (DefaultTreeModel) getModel();
        final TreeNode root = (TreeNode) theModel.getRoot();
        final int[] indizes = new int[root.getChildCount()];

        for (int i = 0; i < indizes.length; i++) {
            indizes[i] = i;
        }

        // fire a treeNodesChanged event so the
        // table repaints itself
        theModel.nodesChanged(root, indizes);
    }

    void attachHeader(JViewport viewport) {
        // The viewport must sit in a JScrollPane; the table header is shown there as the column
        // header.
        JScrollPane pnl = (JScrollPane) viewport.getParent();
        pnl.setColumnHeaderView(table.getTableHeader());
    }

    /**
     * Refresh the entire treetable
     */
    void relayoutAndRefresh() {
        table.doLayout();
        refreshNodes();
    }
}
