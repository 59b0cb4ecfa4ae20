/*
 * Hosts a searchable call tree built by a model builder and keeps the largest absolute count delta
 * and percent across all nodes so bars can be scaled. Profile change events either rebuild the
 * model or clear cached labels. Mouse presses and releases go to a popup that adjusts the
 * selection first, double clicks pass on the selected node, and the expansion listeners open
 * chains of single children in one step. Export expands every node and writes each node's first
 * and second range deltas and bases as attributes.
 */
package com.zendeno.frontend.calltree.node;

import com.app.ui.TreeUtils;
import com.app.ui.cells.QuickSearchTree;
import com.zendeno.core.comm.aggregation.AggregationSettings;
import com.zendeno.frontend.classpath.NamedEvent;
import com.zendeno.frontend.comparison.ComparisonWindow;
import com.zendeno.frontend.comparison.model.ComparisonTreeNode;
import com.zendeno.frontend.comparison.model.Range;
import com.zendeno.frontend.detail.MenuEntry;
import com.zendeno.frontend.detail.tree.BaseCellRenderer;
import com.zendeno.frontend.detail.tree.CallTreeNode;
import com.zendeno.frontend.detail.tree.ExportableTreeView;
import com.zendeno.frontend.detail.tree.column.ColumnDecorator;
import com.zendeno.frontend.settings.ColorSettings;
import com.zendeno.frontend.settings.DisplaySettings;
import com.zendeno.frontend.settings.LegendModel;
import com.zendeno.frontend.tables.MeasureUnit;
import com.zendeno.frontend.view.AbstractTabbedView;
import com.zendeno.frontend.view.ExportRequest;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.File;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JViewport;
import javax.swing.border.BevelBorder;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

/**
 * Base for panels displaying call trees under a filter.
 */
public abstract class ProfileTreePanel extends ExportableTreeView<ComparisonWindow> implements TreeWillExpandListener, TreeExpansionListener {

    /**
     * Source of each model, of the aggregation level and of filter handling.
     */
    private TreeModelBuilder provider;

    private QuickSearchTree tree;

    private JScrollPane scrollPane;

    /**
     * buildModel sets floors of 1 and 0.01, which keep these usable as divisors for bar lengths
     * even when every delta or percent is zero.
     */
    private long maxCount;

    private float maxPercent;

    private ColorSettings settings;

    /**
     * Null until createCheckBox runs, and showPopup returns early while it is null.
     */
    private BaseCellRenderer popupMenu;

    protected ProfileTreePanel(AbstractTabbedView<ComparisonWindow> owner, TreeModelBuilder provider) {
        super(owner);
        this.provider = provider;
        initialize();
    }

    public abstract MeasureUnit getType();

    public abstract DisplaySettings getDisplaySettings();

    protected abstract ColorSettings createSettings();

    public void layoutNode(DefaultMutableTreeNode node, int maxDepth, int depth) {
        // Expands this node, then recurses while the incremented depth stays below maxDepth. With
        // depth 0 and maxDepth 2, the node and its children are expanded but the grandchildren are
        // not.
        TreePath path = new TreePath(node.getPath());
        tree.expandPath(path);
        if (++depth < maxDepth) {
            int size = node.getChildCount();
            for (int i = 0; i < size; i++) {
                DefaultMutableTreeNode child = (DefaultMutableTreeNode) node.getChildAt(i);
                layoutNode(child, maxDepth, depth);
            }
        }
    }


    public boolean saveState(Properties props, ExportRequest.ExportFormat format) {
        // Every node is expanded first so the saved export covers the whole tree, not only the
        // rows currently open.
        Enumeration en = ((DefaultMutableTreeNode) tree.getModel().getRoot()).postorderEnumeration();
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
            TreePath path = new TreePath(node.getPath());
            tree.expandPath(path);
        }
        return super.saveState(props, format);
    }


    protected String getTreeType() {
        return getType().toString().toLowerCase();
    }

    public void endSearch() {
        tree.endSearch();
    }


    /**
     * Determines the highest absolute count delta of any node in this tree.
     *
     * @return the highest absolute count delta
     */
    public long getMaxCount() {
        return maxCount;
    }


    /**
     * Determines the highest absolute percent of any node in this tree.
     *
     * @return the highest absolute percent
     */
    public float getMaxPercent() {
        return maxPercent;
    }


    public LegendModel getColorSettings() {
        return settings;
    }


    public AggregationSettings getRequest() {
        return provider.getAggregationLevel();
    }


    public synchronized void onProfileChanged(NamedEvent ev) {
        DisplaySettings settings = getDisplaySettings();
        // Ignores events that arrive before display settings exist, and events naming a class
        // other than the settings' one.
        if (settings == null) return;

        if (ev.getName().equals(settings.getClassName())) {
            // A rebuild recomputes the maxima and replaces the model, which drops the tree's
            // expansion state, so the single top node is expanded again. Otherwise only the labels
            // are cleared and the tree is repainted.
            if (this.settings.isRebuildRequired()) {
                tree.setModel(buildModel());
                expandSingleRoot();
            }
            else {
                RootNode root = (RootNode) tree.getModel().getRoot();
                root.invalidate();
                tree.repaint();
            }
        }
    }


    public void treeExpanded(TreeExpansionEvent e) {
        Object node = e.getPath().getLastPathComponent();
        // Marks the node so that later re-expansions no longer start the single-child cascade.
        if (node instanceof ProfileNode) ((ProfileNode) node).setExpanded(true);
    }


    public void treeCollapsed(TreeExpansionEvent e) {
    }


    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
        TreePath path = event.getPath();
        Object node = path.getLastPathComponent();
        if (node instanceof ProfileNode) {
            ProfileNode current = (ProfileNode) node;
            // On a node's first expansion with exactly one child, the child is expanded too. That
            // expansion fires this listener again for the child, so a chain of single children
            // opens at once.
            if ((current.getChildCount() == 1) && !current.isExpanded()) {
                current.setExpanded(true);
                tree.expandPath(path.pathByAddingChild(current.getChildAt(0)));
            }
        }
    }

    public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
    }


    protected void applyFilters(List<MenuEntry> filters) {
        provider.applyFilters(filters);
    }


    protected String getFilterText() {
        return provider.getFilterText();
    }

    protected void exportTree(PrintWriter writer) {
        writeXml(writer, tree);
    }


    protected void addAttributes(CallTreeNode node, Map<String, String> attrs) {
        super.addAttributes(node, attrs);

        ProfileNode pnode = (ProfileNode) node;
        ComparisonTreeNode data = pnode.getData();
        // The first range is keyed by the tree's unit name in lower case and the second always by
        // count, giving keys such as countDelta and countBase.
        putStats(data.getFirstRange(), getTreeType(), attrs);
        putStats(data.getSecondRange(), "count", attrs);
    }


    private void putStats(Range values, String prefix, Map<String, String> attrs) {
        attrs.put(prefix + "Delta", String.valueOf(values.getDelta()));
        attrs.put(prefix + "Base", String.valueOf(values.getBase()));
    }


    protected boolean exportToFile(PrintWriter writer, File file) {
        writeHtml(tree, writer, file);
        return true;
    }


    protected void createCheckBox() {
        super.createCheckBox();
        // The tree is built here, so the maxima are set as the first model is created. The root is
        // hidden and only one row can be selected at a time.
        tree = new QuickSearchTree(buildModel());
        tree.setRowHeight(TreeUtils.LABEL_HEIGHT);
        tree.setRootVisible(false);
        tree.putClientProperty("JTree.lineStyle", "Angled");
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new NodeCellRenderer(this));
        installDecorator(getSizeColumn());
        installDecorator(getExportColumn());
        installDecorator(getTreeDecorator());
        installDecorator(getTableDecorator());
        installDecorator(getBarColumn());
        scrollPane = new JScrollPane(tree);
        Color ablaze = Color.WHITE;
        scrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED,
                ablaze.darker(), ablaze, ablaze.darker().darker(), ablaze.darker()));
        // Color settings exist only when the panel shows a legend; otherwise getColorSettings
        // returns null.
        if (hasLegend())
            settings = createSettings();
        popupMenu = new BaseCellRenderer(this);
    }


    private void expandSingleRoot() {
        RootNode root = (RootNode) tree.getModel().getRoot();
        // Only a lone top-level node is expanded; with several, the tree opens collapsed under the
        // hidden root.
        if (root.getChildCount() == 1) {
            tree.expandPath(new TreePath(((ProfileNode) root.getChildAt(0)).getPath()));
        }
    }


    private void installDecorator(ColumnDecorator decorator) {
        decorator.attach(tree);
        decorator.setEnabled(true);
    }


    private ProfileTreeModel buildModel() {
        ProfileTreeModel model = provider.createModel(this);
        RootNode root = (RootNode) model.getRoot();
        // Reset before scanning so that maxima from a previous model do not carry over.
        maxCount = 1;
        maxPercent = 0.01f;
        computeMaxima(root);
        return model;
    }


    private void computeMaxima(ProfileNode node) {
        int size = node.getChildCount();
        for (int i = 0; i < size; i++) {
            TreeNode tn = node.getChildAt(i);
            if (!(tn instanceof ProfileNode)) continue;
            ProfileNode pn = (ProfileNode) tn;

            Range ranges = pn.getData().getFirstRange();
            long count = ranges.getDelta();
            maxCount = Math.max(maxCount, Math.abs(count));
            float percent = ranges.getPercent();
            // Infinite percents are skipped because the bar icon draws them at full length anyway.
            // Counts and percents are compared by absolute value.
            if (!Float.isInfinite(percent)) {
                maxPercent = Math.max(maxPercent, Math.abs(percent));
            }
            computeMaxima(pn);
        }
    }


    protected void layoutPanel() {
        super.layoutPanel();
        JPanel panel = getContentPanel();

        panel.setLayout(new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);
    }


    protected void addListeners() {
        super.addListeners();
        tree.addTreeWillExpandListener(this);
        tree.addTreeExpansionListener(this);

        tree.addMouseListener(new MouseAdapter() {

            public void mousePressed(MouseEvent e) {
                dispatchMouse(ProfileTreePanel.this, e);
            }


            public void mouseReleased(MouseEvent e) {
                dispatchMouse(ProfileTreePanel.this, e);
            }


            public void mouseClicked(MouseEvent e) {
                // A double click acts on the current selection, not on the clicked location.
                // Single clicks go to the popup handler, like presses and releases.
                if (e.getClickCount() == 2) {
                    QuickSearchTree tree = getTree(ProfileTreePanel.this);
                    TreePath path = tree.getSelectionPath();
                    if (path != null)
                        onNodeSelected((DefaultMutableTreeNode) path.getLastPathComponent());
                }
                else {
                    dispatchMouse(ProfileTreePanel.this, e);
                }
            }
        });

        // expand the only top-level node
        expandSingleRoot();
    }


    private void showPopup(MouseEvent e) {
        // Presses, releases and clicks all arrive here because the popup trigger differs by
        // platform, and only the triggering event proceeds.
        if (!e.isPopupTrigger()) return;

        if (popupMenu == null) return;

        int x = e.getX(), y = e.getY();
        int closest = tree.getClosestRowForLocation(x, y);
        // A click outside any row, or on the viewport, clears the selection. A click inside the
        // nearest row's bounds selects that row, and a click beside it clears the selection,
        // before the menu opens at the click point.
        if (closest == -1 || e.getSource() instanceof JViewport) {
            tree.clearSelection();
        }
        else if (tree.getRowBounds(closest).contains(x, y)) {
            tree.setSelectionRow(closest);
        }
        else {
            tree.clearSelection();
        }

        popupMenu.show(tree, x, y);
    }


    protected boolean supportsEntireTree() {
        return true;
    }


    /**
     * These static entry points let the anonymous mouse listener reach the panel's private popup
     * handler and its tree.
     */
    static void dispatchMouse(ProfileTreePanel panel, MouseEvent event) {
        panel.showPopup(event);
    }


    static QuickSearchTree getTree(ProfileTreePanel panel) {
        return panel.tree;
    }
}
