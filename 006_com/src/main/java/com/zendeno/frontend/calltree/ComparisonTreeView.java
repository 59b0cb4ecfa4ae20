/*
 * Shows the difference call tree of two snapshots as a Swing tree with per-node bars, a sort popup
 * and a summary panel. The builder turns the comparison data into a NodeTreeModel, and buildModel
 * then walks it to record the largest absolute delta and finite percentage, which BarIcon divides
 * by. createCards creates the tree, scroll pane, popup and summary that layoutPanel, onLayoutDone
 * and the listeners then use. Session events for this view's settings key either rebuild the model
 * or only clear the cached node labels. Expansion listeners open chains of single children, and
 * mouse popup triggers select the row under the cursor before showing the sort menu.
 */
package com.zendeno.frontend.calltree;

import com.welneria.framework.gui.JTreeUtils;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.quicksearch.SearchableTree;
import com.welneria.framework.gui.treemap.TreeMapComponent;
import com.zendeno.core.comm.command.GroupingType;
import com.zendeno.frontend.comparison.SnapshotComparisonFrame;
import com.zendeno.frontend.view.diff.DiffTreeNode;
import com.zendeno.frontend.view.diff.DiffValue;
import com.zendeno.frontend.view.diff.ListSelectionAction;
import com.zendeno.frontend.export.ChangeListener2;
import com.zendeno.frontend.export.ReportFormat;
import com.zendeno.frontend.export.SectionContainer;
import com.zendeno.frontend.export.ViewFilterPanel;
import com.zendeno.frontend.d.b.panels.CallTree;
import com.zendeno.frontend.tree.SortMenuBuilder;
import com.zendeno.frontend.tree.action.TreeActionTarget;
import com.zendeno.frontend.tree.view.TreeViewPanel;
import com.zendeno.frontend.viewsettings.ViewSettingsDialogBase;
import com.zendeno.frontend.comparison.settings.ComparisonTreeSettingsBase;
import com.zendeno.session.ItemEvent;
import com.zendeno.session.views.comparison.ComparisonTree;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public abstract class ComparisonTreeView extends com.zendeno.frontend.tree.AbstractTreeView implements ChangeListener2, TreeExpansionListener, TreeWillExpandListener {
    private TreeBuilder builder;
    /**
     * Package-private so that TreeMouseListener can read the selection on double-click.
     */
    SearchableTree tree;
    private JScrollPane scrollPane;
    /**
     * Largest absolute delta in the current model, floored at 1 so that BarIcon never divides by
     * zero.
     */
    private long maxDelta;
    /**
     * Largest absolute finite percentage in the current model, floored at 0.01; infinite values
     * are skipped.
     */
    private float maxPercentage;
    /**
     * Created lazily by getView and stays null while no settings are available.
     */
    private ComparisonTreeSettingsBase settings;
    private SortMenuBuilder popupMenu;
    private ListSelectionAction summary;

    protected ComparisonTreeView(SectionContainer container, TreeBuilder builder) {
        super(container);
        this.builder = builder;
        resetPanel();
    }

    public abstract CallTree getValueType();

    public abstract ComparisonTree getSettings();

    protected abstract ComparisonTreeSettingsBase createView();

    @Override
    protected String getCardPanelName() {
        return "contentView";
    }

    @Override
    public void expandNodes(DefaultMutableTreeNode rootNode, int maxLevel, int numExpand) {
        expandNodesRecursive(rootNode, maxLevel, numExpand, tree);
    }

    @Override
    public boolean validateSettings(Properties properties, ReportFormat reportFormat) {
        if (!super.validateSettings(properties, reportFormat)) {
            return false;
        }
        // The loop below reuses rootNode as its cursor.
        DefaultMutableTreeNode rootNode = (DefaultMutableTreeNode) tree.getModel().getRoot();
        Enumeration enumeration = rootNode.postorderEnumeration();
        while (enumeration.hasMoreElements()) {
            // Post-order visits every node; JTree ignores leaf paths and expanding a path also
            // opens its ancestors, so the whole tree ends up expanded.
            rootNode = (DefaultMutableTreeNode) enumeration.nextElement();
            TreePath treePath = new TreePath(rootNode.getPath());
            tree.expandPath(treePath);
        }
        return true;
    }

    @Override
    public void startQuickSearch() {
        tree.startQuickSearch();
    }

    public long getMaxDelta() {
        return maxDelta;
    }

    public float getMaxPercentage() {
        return maxPercentage;
    }

    public ComparisonTreeSettingsBase getView() {
        // Returns null when no view exists yet and settings are unavailable; once created, the
        // same instance is reused.
        if (settings == null) {
            if (isSettingsAvailable()) {
                settings = createView();
            }
        }
        return settings;
    }

    @Override
    public GroupingType getAggregationLevel() {
        return builder.repaintOwner();
    }

    @Override
    public synchronized void onItemAdded(ItemEvent event) {
        ComparisonTree settings = getSettings();
        if (settings != null) {
            // Only events named with this view's settings key are handled.
            if (event.getName().equals(settings.getKey())) {
                if (getView().isSettingsChanged()) {
                    // Changed settings need a full rebuild, since filtering, sort order and the
                    // maxima all depend on them.
                    rebuildModel();
                } else {
                    // Otherwise the nodes stay and only their cached labels are cleared from the
                    // root down, so the repaint formats them again.
                    RootNode root = (RootNode) tree.getModel().getRoot();
                    root.invalidate();
                    tree.repaint();
                }
            }
        }
    }

    private void rebuildModel() {
        // A new model drops every expansion, so the lone top-level node is opened again.
        tree.setModel(buildModel());
        expandRootIfSingle();
    }

    @Override
    public void onFilterChanged() {
        rebuildModel();
    }

    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        TreePath selectedPath = event.getPath();
        Object selectedNode = selectedPath.getLastPathComponent();
        if (selectedNode instanceof DiffCallTreeNode) {
            DiffCallTreeNode treeNode = (DiffCallTreeNode) selectedNode;
            // Setting the flag here also marks nodes opened by hand, so treeWillExpand does not
            // chain through them later.
            treeNode.setExpanded(true);
        }
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
    }

    @Override
    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
        TreePath selectedPath = event.getPath();
        Object selectedNode = selectedPath.getLastPathComponent();
        if (selectedNode instanceof DiffCallTreeNode) {
            DiffCallTreeNode treeNode = (DiffCallTreeNode) selectedNode;
            // on the first expansion, a single child is expanded along with its parent
            if (treeNode.getChildCount() == 1 && !treeNode.getExpanded()) {
                // The flag is set before the child is expanded, so the nested events for this node
                // do not repeat the chain.
                treeNode.setExpanded(true);
                // Expanding the child fires this listener for the child in turn, so a chain of
                // single children opens down to the first node with several children, a leaf or an
                // already expanded node.
                tree.expandPath(selectedPath.pathByAddingChild(treeNode.getChildAt(0)));
            }
        }
    }

    @Override
    public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
    }

    @Override
    protected void addHtmlItems(List list) {
        builder.addEntries(list);
    }

    @Override
    public String getTitle() {
        return builder.getTitle();
    }

    @Override
    protected JTree getTree() {
        return tree;
    }

    public TreeViewPanel getTreePanel() {
        return null;
    }

    @Override
    protected void createCards() {
        super.createCards();
        tree = new SearchableTree(buildModel());
        tree.setName("mainTree");
        tree.setRowHeight(JTreeUtils.labelHeight);
        tree.setRootVisible(false);
        tree.putClientProperty("JTree.lineStyle", "Angled");
        tree.setShowsRootHandles(true);
        // Mode 1 is TreeSelectionModel's single-tree selection.
        tree.getSelectionModel().setSelectionMode(1);
        tree.setCellRenderer(new CellRenderer(this));
        // Each action is bound to this tree and enabled.
        TreeActionTarget storeAction = storeSettings();
        configureAction(storeAction);
        TreeActionTarget loadAction = loadSettings();
        configureAction(loadAction);
        TreeActionTarget primaryMenu = getPrimaryMenuItems();
        configureAction(primaryMenu);
        TreeActionTarget secondaryMenu = getSecondaryMenuItems();
        configureAction(secondaryMenu);
        TreeActionTarget fileChooser = chooseOutputFile();
        configureAction(fileChooser);
        scrollPane = new JScrollPane(tree);
        Color color = Color.WHITE;
        // A lowered bevel, shaded with darker variants of white.
        scrollPane.setBorder(BorderFactory.createBevelBorder(1, color.darker(), color, color.darker().darker(), color.darker()));
        popupMenu = new SortMenuBuilder(this);
        // The summary is both the view filter panel and the strip laid out below the tree; the
        // session must be a SnapshotComparisonFrame, or these casts fail.
        summary = new ListSelectionAction((SnapshotComparisonFrame) getSession(), tree);
        ((SnapshotComparisonFrame) getSession()).addViewListener(this);
    }

    private void expandRootIfSingle() {
        // The root is hidden, so a lone top-level node is opened to show its children; this
        // expansion also goes through treeWillExpand and can chain further.
        RootNode root = (RootNode) tree.getModel().getRoot();
        if (root.getChildCount() == 1) {
            tree.expandPath(new TreePath(((DiffCallTreeNode) root.getChildAt(0)).getPath()));
        }
    }

    private void configureAction(TreeActionTarget target) {
        target.setTree(tree);
        target.setEnabled(true);
    }

    private NodeTreeModel buildModel() {
        // The maxima are reset before the walk, so values from an earlier model do not remain.
        NodeTreeModel model = builder.buildRoot(this);
        RootNode root = (RootNode) model.getRoot();
        // The floors are also the smallest scale, so if every delta is 0 the maxima stay 1 and
        // 0.01 and all bars have zero width.
        maxDelta = 1;
        maxPercentage = 0.01f;
        computeMaxValues(root);
        return model;
    }

    /**
     * Depth-first over diff children only; the node passed in, such as the root, is not counted,
     * and non-diff children are skipped with their subtrees.
     */
    private void computeMaxValues(DiffCallTreeNode node) {
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode child = node.getChildAt(i);
            if (child instanceof DiffCallTreeNode) {
                DiffCallTreeNode childNode = (DiffCallTreeNode) child;
                DiffTreeNode context = childNode.getContext2();
                DiffValue diffValue = context.getBaseValue();
                long delta = diffValue.getDelta();
                // Example: deltas of -300 and 120 give a maxDelta of 300.
                maxDelta = Math.max(maxDelta, Math.abs(delta));
                float percentage = diffValue.getPercentage();
                if (!Float.isInfinite(percentage)) {
                    maxPercentage = Math.max(maxPercentage, Math.abs(percentage));
                }
                computeMaxValues(childNode);
            }
        }
    }

    @Override
    protected void layoutPanel() {
        super.layoutPanel();
        if (SwingUtils.isAqua()) {
            setOpaque(false);
        }
        JPanel contentPanel = getContentPanel();
        contentPanel.setLayout(new BorderLayout());
        contentPanel.add(scrollPane, BorderLayout.CENTER);
        contentPanel.add(summary, BorderLayout.SOUTH);
    }

    @Override
    protected void onLayoutDone() {
        super.onLayoutDone();
        // The listeners are added before the initial expansion below, so that expansion chains
        // through single children too.
        tree.addTreeWillExpandListener(this);
        tree.addTreeExpansionListener(this);
        tree.addMouseListener(new TreeMouseListener(this));
        expandRootIfSingle();
    }

    /**
     * Called from press, release and click, because the event that counts as a popup trigger
     * differs between platforms.
     */
    void handleMouse(MouseEvent event) {
        if (!event.isPopupTrigger()) {
            return;
        }
        // The popup does not exist until createCards has run.
        if (popupMenu == null) {
            return;
        }
        int x = event.getX();
        int y = event.getY();
        // The closest row is returned even when the click is beside it, and -1 only for an empty
        // tree, so the row bounds are checked before selecting.
        int rowIndex = tree.getClosestRowForLocation(x, y);
        // Clicks on empty space or on the viewport clear the selection, so the menu opens with
        // nothing selected.
        if (rowIndex == -1 || event.getSource() instanceof JViewport) {
            tree.clearSelection();
        } else {
            if (tree.getRowBounds(rowIndex).contains(x, y)) {
                tree.setSelectionRow(rowIndex);
            } else {
                tree.clearSelection();
            }
        }
        popupMenu.show(tree, x, y);
    }

    @Override
    public TreeMapComponent getTreeMap() {
        // no view mode source: the comparison tree is always a plain tree, without a tree map
        return null;
    }

    @Override
    protected boolean supportsEntireTree() {
        return true;
    }

    @Override
    protected ViewFilterPanel getViewFilters() {
        return summary;
    }

    @Override
    public ViewSettingsDialogBase createDataModel() {
        return getView();
    }
}
