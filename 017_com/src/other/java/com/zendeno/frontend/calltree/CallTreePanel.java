/*
 * Swing panel that shows a profile's call tree in a ProfilerTree, with the model built by the
 * given CallTreeBuilder and each row drawn through NodeCellRenderer. Every model build also
 * records the largest absolute time delta and percent in the tree, which BarIcon reads to scale
 * its bars. Update events for the panel's own profile either rebuild the model, when the filter
 * asks for it, or clear cached node text and repaint. Expansion listeners open chains of single
 * children automatically, and mouse handling drives the context menu and double-click activation.
 */
package com.zendeno.frontend.calltree;

import com.sylanex.ui.tree.TreeMetrics;
import com.sylanex.ui.tree.base.ProfilerTree;
import com.zendeno.core.comm.naming.NameKind;
import com.zendeno.frontend.common.filtering.FilterState;
import com.zendeno.frontend.common.filtering.impl.ProfileFilter;
import com.zendeno.frontend.views.base.ParameterSource;
import com.zendeno.frontend.views.base.FooterHost;
import com.zendeno.frontend.views.base.ProfileViewListener;
import com.zendeno.frontend.views.base.ViewContext;
import com.zendeno.frontend.views.base.ColumnSpec;
import com.zendeno.frontend.views.base.metrics.MetricKind;
import com.zendeno.frontend.views.base.detail.DetailView;
import com.zendeno.frontend.views.base.tree.BaseProfileView;
import com.zendeno.frontend.views.base.tree.ContextMenu;
import com.zendeno.frontend.views.base.tree.TreeNodeBase;
import com.zendeno.frontend.views.base.tree.actions.TreeAction;
import com.zendeno.frontend.comparison.TreeContext;
import com.zendeno.frontend.comparison.tree.delta.MetricValue;
import com.zendeno.frontend.comparison.tree.delta.NodeData;
import com.zendeno.frontend.comparison.tree.delta.StatusBar;
import com.zendeno.frontend.model.ProfileEvent;
import com.zendeno.frontend.model.options.display.ViewOptions;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.io.PrintWriter;
import java.util.Enumeration;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.swing.BorderFactory;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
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

public abstract class CallTreePanel extends BaseProfileView<TreeContext> implements TreeWillExpandListener,
        TreeExpansionListener, ProfileViewListener {
    private CallTreeBuilder factory;
    private ProfilerTree tree;
    private JScrollPane scrollPane;
    /**
     * Largest absolute time delta over all nodes, never below 1; recomputed on every model build.
     */
    private long maxCount;
    /**
     * Largest absolute finite time percent over all nodes, never below 0.01.
     */
    private float maxPercent;
    private ProfileFilter filter;
    private ContextMenu contextMenu;
    private StatusBar statusBar;

    protected CallTreePanel(ViewContext<TreeContext> context, CallTreeBuilder factory) {
        super(context);
        this.factory = factory;
        initialize();
    }

    public abstract MetricKind getMetricKind();

    public abstract ViewOptions getViewOptions();

    protected abstract ProfileFilter createFilter();

    @Override
    public void onRowAction(DefaultMutableTreeNode node, int row, int column) {
        performRowAction(node, row, column, tree);
    }

    @Override
    public boolean restoreState(Properties props, ParameterSource.SavedState parameters) {
        if (!super.restoreState(props, parameters)) {
            return false;
        }
        // Once the base state is restored, every node is expanded, children before their parents.
        DefaultMutableTreeNode root = (DefaultMutableTreeNode) tree.getModel().getRoot();
        Enumeration en = root.postorderEnumeration();
        while (en.hasMoreElements()) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) en.nextElement();
            TreePath path = new TreePath(node.getPath());
            tree.expandPath(path);
        }
        return true;
    }

    @Override
    protected String getMetricKeyName() {
        // Lowercases the metric kind's string form; the result prefixes the keys that
        // addNodeProperties writes.
        return getMetricKind().toString().toLowerCase();
    }

    public void refreshTree() {
        tree.refresh();
    }

    public long getMaxCount() {
        return maxCount;
    }

    public float getMaxPercent() {
        return maxPercent;
    }

    @Override
    public FilterState getFilter() {
        return filter;
    }

    @Override
    public NameKind getSessionContext() {
        return factory.getSessionContext();
    }

    /**
     * Synchronized so that update events delivered to this panel are handled one at a time.
     */
    @Override
    public synchronized void onProfileUpdated(ProfileEvent event) {
        ViewOptions viewOptions = getViewOptions();
        if (viewOptions == null) {
            return;
        }
        if (!event.getProfileKey().equals(viewOptions.getProfileKey())) {
            // Ignore events from other profiles
            return;
        }
        // A rebuild replaces the model and recomputes the maxima. Otherwise the existing nodes
        // only drop their cached text, and the repaint builds that text again.
        if (filter.requiresRebuild()) {
            rebuildModel();
        } else {
            RootNode root = (RootNode) tree.getModel().getRoot();
            root.refresh();
            tree.repaint();
        }
    }

    private void rebuildModel() {
        // JTree clears its expansion state when the model is replaced, so the single top-level
        // child must be expanded again afterwards.
        tree.setModel(buildModel());
        expandRoot();
    }

    public void reload() {
        rebuildModel();
    }

    /**
     * Marks a node expanded however it was opened, so re-expanding it later does not repeat the
     * single-child step in treeWillExpand.
     */
    public void treeExpanded(TreeExpansionEvent evt) {
        Object node = evt.getPath().getLastPathComponent();
        if (node instanceof CallTreeNode) {
            ((CallTreeNode) node).setExpanded(true);
        }
    }

    public void treeCollapsed(TreeExpansionEvent evt) {
    }

    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
        // On first expansion, also expand a node's only child
        TreePath path = event.getPath();
        Object node = path.getLastPathComponent();
        if (node instanceof CallTreeNode) {
            CallTreeNode callTreeNode = (CallTreeNode) node;
            // The expanded flag limits this step to a node's first expansion. Expanding the only
            // child fires this listener again for that child, so a chain of single children opens
            // down to the first node with several children or none.
            if (callTreeNode.getChildCount() == 1 && !callTreeNode.isExpanded()) {
                callTreeNode.setExpanded(true);
                tree.expandPath(path.pathByAddingChild(callTreeNode.getChildAt(0)));
            }
        }
    }

    public void treeWillCollapse(TreeExpansionEvent evt) throws ExpandVetoException {
    }

    @Override
    protected void populateColumns(List<ColumnSpec> v) {
        factory.setColumns(v);
    }

    @Override
    protected String getTitle() {
        return factory.getTitle();
    }

    @Override
    protected void exportTo(PrintWriter writer) {
        exportTree(writer, tree);
    }

    @Override
    protected void addNodeProperties(TreeNodeBase node, Map<String, String> props) {
        super.addNodeProperties(node, props);
        NodeData nodeData = ((CallTreeNode) node).getData();
        putMetric(nodeData.getTimeValue(), getMetricKeyName(), props);
        putMetric(nodeData.getCountValue(), "count", props);
    }

    private void putMetric(MetricValue value, String name, Map<String, String> props) {
        // Writes two entries per metric; for example, the name count gives the keys countDelta and
        // countBase.
        props.put(name + "Delta", String.valueOf(value.getDelta()));
        props.put(name + "Base", String.valueOf(value.getBase()));
    }

    @Override
    protected JTree getTree() {
        return tree;
    }

    public DetailView getDetailView() {
        return null;
    }

    @Override
    protected void initComponents() {
        super.initComponents();
        // Building the first model also sets maxCount and maxPercent before any row is rendered.
        tree = new ProfilerTree(buildModel());
        tree.setRowHeight(TreeMetrics.ROW_HEIGHT);
        tree.setRootVisible(false);
        tree.putClientProperty("JTree.lineStyle", "Angled");
        tree.setShowsRootHandles(true);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        tree.setCellRenderer(new NodeCellRenderer(this));

        // Create actions
        configureAction(expandAllAction());
        configureAction(collapseAllAction());
        configureAction(copyAction());
        configureAction(exportAction());
        configureAction(refreshAction());

        scrollPane = new JScrollPane(tree);
        Color bg = Color.WHITE;
        scrollPane.setBorder(BorderFactory.createBevelBorder(BevelBorder.LOWERED, bg.darker(), bg, bg.darker().darker(),
                bg.darker()));

        if (shouldCreateFilter()) {
            filter = createFilter();
        }

        contextMenu = new ContextMenu(this);
        statusBar = new StatusBar(getContext(), tree);

        getContext().register(this);
    }

    private void expandRoot() {
        RootNode root = (RootNode) tree.getModel().getRoot();
        // Runs only when the root has exactly one child. Expanding that child also triggers
        // treeWillExpand, which may open a chain of nodes below it.
        if (root.getChildCount() == 1) {
            tree.expandPath(new TreePath(((CallTreeNode) root.getChildAt(0)).getPath()));
        }
    }

    private void configureAction(TreeAction action) {
        action.attachTo(tree);
        action.setEnabled(true);
    }

    private ProfileTreeModel buildModel() {
        ProfileTreeModel model = factory.buildTree(this);
        RootNode root = (RootNode) model.getRoot();
        // The maxima are reset to their floors before the walk, so values from an earlier model do
        // not carry over and BarIcon never divides by zero.
        maxCount = 1;
        maxPercent = 0.01f;
        computeMaxima(root);
        return model;
    }

    /**
     * Depth-first walk over all CallTreeNode descendants. Example: deltas of 300 and -800 give a
     * maxCount of 800. An infinite percent is skipped, since BarIcon already draws it as a full
     * bar.
     */
    private void computeMaxima(CallTreeNode node) {
        int childCount = node.getChildCount();
        for (int i = 0; i < childCount; i++) {
            TreeNode child = node.getChildAt(i);
            if (child instanceof CallTreeNode) {
                CallTreeNode callTreeNode = (CallTreeNode) child;
                MetricValue value = callTreeNode.getData().getTimeValue();
                long delta = value.getDelta();
                maxCount = Math.max(maxCount, Math.abs(delta));
                float percent = value.getPercent();
                if (!Float.isInfinite(percent)) {
                    maxPercent = Math.max(maxPercent, Math.abs(percent));
                }
                computeMaxima(callTreeNode);
            }
        }
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();
        JPanel content = getPanel();
        content.setLayout(new BorderLayout());
        content.add(scrollPane, BorderLayout.CENTER);
        content.add(statusBar, BorderLayout.SOUTH);
    }

    @Override
    protected void bindListeners() {
        super.bindListeners();
        tree.addTreeWillExpandListener(this);
        tree.addTreeExpansionListener(this);
        tree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                // The popup trigger is checked on press, release and click, because platforms
                // differ in which mouse event reports it.
                showPopupIfTrigger(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                showPopupIfTrigger(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (e.getClickCount() == 2) {
                    // A double click acts on the current selection, which is not necessarily the
                    // row under the pointer.
                    TreePath path = tree.getSelectionPath();
                    if (path != null) {
                        onNodeActivated((DefaultMutableTreeNode) path.getLastPathComponent());
                    }
                } else {
                    showPopupIfTrigger(e);
                }
            }
        });
        // Runs after the listeners are added, so the single-child expansion in treeWillExpand also
        // applies to the initial tree.
        expandRoot();
    }

    private void showPopupIfTrigger(MouseEvent evt) {
        if (!evt.isPopupTrigger()) {
            return;
        }
        if (contextMenu == null) {
            return;
        }
        int x = evt.getX();
        int y = evt.getY();
        int row = tree.getClosestRowForLocation(x, y);
        // A row is selected only when the pointer lies inside its bounds. A miss, an empty tree
        // (row -1) or an event from the viewport clears the selection, and the menu is shown in
        // every case.
        if (row == -1 || evt.getSource() instanceof JViewport) {
            tree.clearSelection();
        } else {
            Rectangle bounds = tree.getRowBounds(row);
            if (bounds.contains(x, y)) {
                tree.setSelectionRow(row);
            } else {
                tree.clearSelection();
            }
        }
        contextMenu.show(tree, x, y);
    }

    @Override
    protected boolean supportsFiltering() {
        return true;
    }

    @Override
    protected FooterHost getStatusBar() {
        return statusBar;
    }
}
