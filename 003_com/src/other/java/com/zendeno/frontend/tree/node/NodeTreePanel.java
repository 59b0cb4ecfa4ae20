/*
 * Tree view panel that builds a NodeTree from the subclass's model, places it in a scroll panel,
 * binds the view's tree actions and context menu to it, and keeps the frame's detail panel in step
 * with the selection. initComponents must run before layoutComponents and installListeners, since
 * both use the tree and scroll panel it creates. Expansion is tied to ExpandableNode flags: a node
 * is marked expanded when it opens, and a not-yet-marked node with a single child also opens that
 * child, so single-child chains unfold in one step. A theme change clears the caches of caching
 * nodes and reapplies the row height.
 */
package com.zendeno.frontend.tree.node;

import com.zendeno.frontend.common.view.tree.ExpandableNode;
import com.welneria.framework.gui.PopupMenus;
import com.welneria.framework.gui.ScrollPanel;
import com.welneria.framework.gui.ThemeChangeSupport;
import com.welneria.framework.gui.UiMetrics;
import com.welneria.framework.gui.UiUtil;
import com.welneria.framework.gui.nodes.CachingNode;
import com.welneria.framework.gui.tree.BaseTree;
import com.zendeno.config.export.ExportFormat;
import com.zendeno.frontend.windows.FrontendWindow;
import com.zendeno.frontend.view.tree.DetailPanel;
import com.zendeno.frontend.export.TableModelSource;
import com.zendeno.frontend.export.ViewContext;
import com.zendeno.frontend.view.tree.node.action.CellStyleProvider;
import com.zendeno.frontend.view.tree.node.action.ShowSourceAction;
import com.zendeno.frontend.view.tree.node.action.TreeAction;

import java.awt.BorderLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Enumeration;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.ExpandVetoException;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public abstract class NodeTreePanel<F extends FrontendWindow> extends TreeViewBase<F> implements TreeExpansionListener, TreeWillExpandListener {
    private NodeTree mainTree;
    private ScrollPanel scrollPane;
    private NodeMenuBuilder menuHandler;

    protected NodeTreePanel(ViewContext<F> viewContext) {
        super(viewContext);
    }

    protected abstract TreeModel createModel();

    @Override
    public void showNode(DefaultMutableTreeNode treeNode, int row, int column) {
        // Delegates to the shared showNodeInTree, passing this panel's tree.
        showNodeInTree(treeNode, row, column, mainTree);
    }

    @Override
    public boolean prepareExport(Properties properties, ExportFormat fileFormat) {
        if (!super.prepareExport(properties, fileFormat)) {
            return false;
        }

        // Before an export, every node in the tree is expanded, with the walk in postorder, so the
        // exported rows cover the whole tree; JTree ignores expandPath when the path ends in a
        // leaf.
        Enumeration postorderEnumeration = ((DefaultMutableTreeNode)mainTree.getModel().getRoot()).postorderEnumeration();
        while (postorderEnumeration.hasMoreElements()) {
            DefaultMutableTreeNode dmtn = (DefaultMutableTreeNode)postorderEnumeration.nextElement();
            TreePath path = new TreePath(dmtn.getPath());
            mainTree.expandPath(path);
        }

        return true;
    }

    @Override
    public void refreshView() {
        mainTree.refreshRows();
    }

    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        // An ExpandableNode is marked expanded once it opens; treeCollapsed does nothing, so the
        // mark stays after a collapse.
        if (event.getPath().getLastPathComponent() instanceof ExpandableNode) {
            ExpandableNode n = (ExpandableNode)event.getPath().getLastPathComponent();
            n.setExpanded(true);
        }
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
    }
    @Override
    public void treeWillExpand(TreeExpansionEvent event) throws ExpandVetoException {
        TreePath unexpandedPath = event.getPath();
        Object lastPathComponent = unexpandedPath.getLastPathComponent();
        if (!(lastPathComponent instanceof ExpandableNode)) {
            return;
        }

        TreeNode treeNode = (TreeNode)lastPathComponent;
        ExpandableNode n = (ExpandableNode)treeNode;
        // If a node has exactly one child and is not yet marked, it is marked and the child is
        // expanded as well, which comes back through this method for the child. A chain A→B→C with
        // one child each therefore opens in one click, stopping at a node with several children,
        // no children, or an existing mark. Setting the mark first means any repeat call for this
        // node stops at once.
        if (treeNode.getChildCount() == 1 && !n.isExpanded()) {
            n.setExpanded(true);
            getTree().expandPath(unexpandedPath.pathByAddingChild(treeNode.getChildAt(0)));
        }
    }

    @Override
    public void treeWillCollapse(TreeExpansionEvent event) throws ExpandVetoException {
    }

    @Override
    protected JTree getTree() {
        return mainTree;
    }

    /**
     * Does nothing until initComponents has created the tree.
     */
    protected void setTreeFocusable(boolean focusable) {
        if (mainTree != null) {
            mainTree.setFocusable(focusable);
            scrollPane.setFocusable(focusable);
        }
    }

    @Override
    protected void initComponents() {
        super.initComponents();

        // createModel is called here, so any subclass state it needs must be ready before
        // initComponents runs.
        mainTree = new NodeTree(createModel());
        mainTree.setName("mainTree");
        setTreeRowHeight();
        mainTree.setRootVisible(false);
        mainTree.setShowsRootHandles(true);
        // Only one node can be selected, which fits updateDetails and the double click, both of
        // which read a single selection path.
        mainTree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
        mainTree.setCellRenderer(getCellRenderer());
        // Every selection change refreshes the actions' enabled state and the detail panel.
        mainTree.addTreeSelectionListener(e -> {
            updateActions();
            updateDetails();
        });

        // Each action is bound to the tree and enabled before the menu is created below, since the
        // one-argument NodeMenuBuilder constructor calls init at once.
        installAction(getExpandAction());
        installAction(getCollapseAction());
        installAction(getEditAction());
        installAction(getNavigateBackAction());
        installAction(getNavigateForwardAction());
        installAction(getSourceAction());
        installAction(getEditAction());

        scrollPane = new ScrollPanel(mainTree);

        menuHandler = createNodeMenu();
    }

    private void setTreeRowHeight() {
        mainTree.setRowHeight(UiMetrics.getTreeRowHeight());
    }

    /**
     * Subclasses may return another builder or null; with null, handleMouse shows no popup.
     */
    protected NodeMenuBuilder createNodeMenu() {
        return new NodeMenuBuilder(this);
    }

    private void installAction(TreeAction action) {
        action.setTree(mainTree);
        action.setEnabled(true);
    }

    @Override
    protected void layoutComponents() {
        super.layoutComponents();

        JPanel panel = getContentPanel();
        panel.setLayout(new BorderLayout());
        panel.add(wrapScrollPane(scrollPane), BorderLayout.CENTER);
    }

    /**
     * Hook for subclasses to wrap the scroll pane in another component; the default adds it
     * unchanged.
     */
    protected JComponent wrapScrollPane(JScrollPane scrollPane) {
        return scrollPane;
    }

    @Override
    protected void installListeners() {
        super.installListeners();

        // The panel itself acts as both the will-expand listener and the expansion listener.
        mainTree.addTreeWillExpandListener(this);
        mainTree.addTreeExpansionListener(this);

        // Presses, releases and single clicks all go to the popup handler, while a double click
        // opens the selected node instead.
        mainTree.addMouseListener(new MouseAdapter() {
            @Override
            public void mousePressed(MouseEvent e) {
                handleMouse(e);
            }

            @Override
            public void mouseReleased(MouseEvent e) {
                handleMouse(e);
            }

            @Override
            public void mouseClicked(MouseEvent e) {
                if (UiUtil.isDoubleClick(e)) {
                    TreePath p = mainTree.getSelectionPath();
                    if (p != null) {
                        DefaultMutableTreeNode node = (DefaultMutableTreeNode)p.getLastPathComponent();
                        openNode(node);
                    }
                } else {
                    handleMouse(e);
                }
            }
        });

        // On a theme change, node caches are cleared and the row height is read again from
        // UiMetrics.
        ThemeChangeSupport.addListener(this, NodeTreePanel::refreshTree);

        // Runs after the listeners are added, so opening a lone top node also triggers the
        // single-child chaining in treeWillExpand.
        expandSingleChild();
    }

    private void refreshTree() {
        repaintNodes();
        setTreeRowHeight();
    }

    private void repaintNodes() {
        // depthFirstEnumeration visits every node, and each CachingNode among them has its cache
        // cleared before the tree repaints.
        Enumeration enumeration = getRootNode().depthFirstEnumeration();
        while (enumeration.hasMoreElements()) {
            TreeNode node = (TreeNode)enumeration.nextElement();
            if (node instanceof CachingNode) {
                ((CachingNode)node).clearCache();
            }
        }

        mainTree.repaint();
    }

    protected void expandSingleChild() {
        DefaultMutableTreeNode rootNode = getRootNode();
        // The root is hidden, so a root with one child would show a single closed row; that child
        // is opened instead.
        if (rootNode.getChildCount() == 1) {
            getTree().expandPath(new TreePath(((DefaultMutableTreeNode)rootNode.getChildAt(0)).getPath()));
        }
    }

    protected DefaultMutableTreeNode getRootNode() {
        return (DefaultMutableTreeNode)getTree().getModel().getRoot();
    }

    private void handleMouse(MouseEvent event) {
        if (menuHandler == null) {
            return;
        }

        PopupMenus.handlePopup(event, menuHandler, mainTree);
    }

    @Override
    protected boolean isTreeBased() {
        return true;
    }

    @Override
    public TableModelSource<?> getDetailProvider() {
        return null;
    }

    @Override
    public void activate() {
        super.activate();

        updateDetails();
    }

    @Override
    public void disposeMenu() {
        super.disposeMenu();

        if (menuHandler != null) {
            menuHandler.dispose();
        }
    }

    private void updateDetails() {
        DetailPanel viewState = getFrame().getDetailPanel();
        // Details update only when the frame has a detail panel and it is visible; a selection
        // that is empty or holds only the root (path count of 1 or less) clears the panel.
        if (viewState != null && viewState.isDetailVisible()) {
            TreePath selectionPath = getTree().getSelectionPath();
            if (selectionPath == null || selectionPath.getPathCount() <= 1) {
                viewState.display("");
                return;
            }

            DefaultMutableTreeNode node = (DefaultMutableTreeNode)selectionPath.getLastPathComponent();
            ShowSourceAction provider = getSourceAction();
            // The class name, method name and signature all come from the source action's lookups
            // for the selected node.
            viewState.display(provider.getClassName(node), provider.getMethodName(node), provider.getSignature(node));
        }
    }

    /**
     * Tree subclass that reports the plain cell style for every path.
     */
    static private class NodeTree extends BaseTree implements CellStyleProvider {
        public NodeTree(TreeModel model) {
            super(model);
        }

        @Override
        public CellStyleProvider.CellStyle getCellStyle(TreePath reusedPath) {
            return CellStyleProvider.CellStyle.PLAIN;
        }
    }
}
