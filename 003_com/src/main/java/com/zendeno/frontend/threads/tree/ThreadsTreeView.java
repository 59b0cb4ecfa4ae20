/*
 * Shows the thread dump hierarchy of a ThreadsPanel as a read-only JTree whose model is rebuilt
 * from the panel's data root. Each selection change updates whether the first, compare and stack
 * actions are enabled and asks the panel to refresh. selectNode maps a node from an earlier model
 * onto the current tree by matching class and thread identity. A private renderer draws each
 * node's styled text and picks an icon by node type, daemon flag, mark and thread state.
 */
package com.zendeno.frontend.threads.tree;

import com.welneria.framework.gui.ActionKeys;
import com.welneria.framework.gui.ExportHandler;
import com.welneria.framework.gui.IconTint;
import com.welneria.framework.gui.ThemedIcon;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.renderer.StyledTreeRenderer;
import com.jidesoft.swing.StyledLabelBuilder;
import com.zendeno.core.data.model.DataRoot;
import com.zendeno.core.threads.ThreadStateInfo;
import com.zendeno.frontend.FrontendIcons;
import com.zendeno.frontend.FrontendSession;
import com.zendeno.frontend.ui.components.icons.ThreadIcons;
import com.zendeno.frontend.ui.components.icons.ThreadStateIcon;
import com.zendeno.frontend.tree.node.NodeMenuBuilder;
import com.zendeno.frontend.tree.node.NodeTreePanel;
import com.zendeno.frontend.ui.components.wait.WaitSupport;
import com.zendeno.frontend.views.threads.ThreadsPanel;
import com.zendeno.frontend.views.threads.actions.CompareAction;
import com.zendeno.frontend.views.threads.actions.FirstAction;
import com.zendeno.frontend.views.threads.actions.StackAction;

import java.awt.Color;
import java.io.File;
import java.io.PrintWriter;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ThreadsTreeView extends NodeTreePanel<FrontendSession> {

    public static final String TREE_NAME = "threadsTree";

    private final ThreadsPanel             parent;
    private       FirstAction              firstAction;
    private       CompareAction            compareAction;
    private       StackAction              stackAction;
    /**
     * Created in initTree and registered in installWaitSupport, so it must exist before that hook
     * runs.
     */
    private       WaitSupport<FrontendSession> waitSupport;

    public ThreadsTreeView(ThreadsPanel parent) {
        super(parent.getSession());
        this.parent = parent;
        // parent is assigned before these build steps because overrides such as initActions and
        // createModel dereference it and may run from them.
        buildLayout();
        buildComponents();
    }

    public FirstAction getFirstAction() {
        return firstAction;
    }

    public CompareAction getCompareAction() {
        return compareAction;
    }

    public StackAction getStackAction() {
        return stackAction;
    }

    @Override
    protected void initActions() {
        super.initActions();

        firstAction     = new FirstAction(parent);
        compareAction   = new CompareAction(parent);
        stackAction     = new StackAction(parent);
    }

    @Override
    protected void initTree() {
        super.initTree();

        // Installs a fresh model from the panel's data root before the tree is named and its
        // selection and sizing are configured.
        reloadModel();

        JTree tree = getTree();
        tree.setName(TREE_NAME);
        tree.getSelectionModel().setSelectionMode(TreeSelectionModel.DISCONTIGUOUS_TREE_SELECTION);
        // Large-model mode lets the tree UI avoid caching row sizes for every node, which helps
        // with big dumps.
        tree.setLargeModel(true);

        waitSupport = new WaitSupport<>(this);
    }

    @Override
    protected void installWaitSupport() {
        super.installWaitSupport();
        // Relies on initTree having already created waitSupport. A null here would be registered
        // as the wait component.
        install(waitSupport, "wait");
    }

    @Override
    protected void installListeners() {
        super.installListeners();

        JTree tree = getTree();

        tree.addTreeSelectionListener(e -> {
            updateActionStates();
            parent.refreshPanel();
        });
        // Binds keys only for the first and compare actions. The stack action is reachable only
        // through the menu or other callers.
        ActionKeys.register(0, tree, firstAction);
        ActionKeys.register(0, tree, compareAction);
    }

    @Override
    protected NodeMenuBuilder createNodeMenu() {
        return new ThreadMenuBuilder(this);
    }

    /**
     * getSelectionPaths is null when nothing is selected, which turns all three actions off. Any
     * selection enables first. Compare needs exactly two StateNodes, and stack needs exactly one
     * StackNode. For example, two StackNodes selected gives first on, compare only if StackNode is
     * a StateNode, and stack unavailable because the length is 2.
     */
    private void updateActionStates() {
        TreePath[] selectionPaths = getTree().getSelectionPaths();

        firstAction.setEnabled(selectionPaths != null);
        compareAction.setEnabled(selectionPaths != null && selectionPaths.length == 2 &&
                Arrays.stream(selectionPaths).allMatch(treePath -> treePath.getLastPathComponent() instanceof StateNode));

        stackAction.setAvailable(selectionPaths != null && selectionPaths.length == 1 &&
                Arrays.stream(selectionPaths).allMatch(treePath -> treePath.getLastPathComponent() instanceof StackNode));
    }

    @Override
    protected TreeModel createModel() {
        // Builds a new DefaultTreeModel on every call. reloadModel casts its root to RootNode, so
        // the panel's data root must be one.
        return new DefaultTreeModel(parent.getDataRoot());
    }

    @Override
    public DataRoot getDataRoot() {
        // Reports no data root of its own; the tree's content comes from parent.getDataRoot()
        // through createModel.
        return null;
    }

    @Override
    public boolean isFilterable() {
        return false;
    }

    @Override
    protected boolean isSearchable() {
        return false;
    }

    @Override
    protected boolean isEditable() {
        return false;
    }

    @Override
    protected boolean isMultiSelect() {
        return false;
    }

    @Override
    protected TreeCellRenderer createCellRenderer() {
        return new ThreadTreeCellRenderer();
    }

    public void exportTree(PrintWriter pw, File file, ExportHandler handler) {
        super.exportTree(getTree(), pw, file, handler);
    }

    /**
     * Swaps in a freshly built model, which discards the old expansion and selection state. All
     * rows are expanded only when the new root reports isEmpty.
     */
    public void reloadModel() {
        JTree tree = getTree();
        TreeModel model = createModel();
        tree.setModel(model);
        RootNode root = (RootNode) model.getRoot();
        if (root.isEmpty()) {
            TreeUtils.expandAll(tree);
        }
    }

    public TreeNode2 getSelectedNode() {
        TreePath selectionPath = getTree().getSelectionPath();
        // JTree returns only the first selected path here, so with several nodes selected, callers
        // see just one of them. The result is null when nothing is selected.
        return selectionPath != null ? (TreeNode2) selectionPath.getLastPathComponent() : null;
    }

    public List<TreeNode2> getSelectedNodes() {
        TreePath[] selectionPaths = getTree().getSelectionPaths();
        // Gives an empty list instead of null when nothing is selected. Both branches return lists
        // that cannot be modified.
        return selectionPaths != null ? Arrays.stream(selectionPaths).map(treePath -> (TreeNode2) treePath.getLastPathComponent()).toList() : Collections.emptyList();
    }

    /**
     * Walks the current model depth first and selects and scrolls to the first node that
     * isSameNode accepts. This lets a node kept from before reloadModel be found in the new model.
     * If nothing matches, the selection is left as it was.
     */
    public void selectNode(TreeNode2 node) {
        JTree tree = getTree();
        Enumeration<?> nodes = ((TreeNode2) tree.getModel().getRoot()).depthFirstEnumeration();
        Iterator<TreeNode2> it = (Iterator<TreeNode2>) nodes.asIterator();
        while (it.hasNext()) {
            TreeNode2 treeNode = it.next();
            if (isSameNode(treeNode, node)) {
                TreePath treePath = new TreePath(treeNode.getPath());
                tree.setSelectionPath(treePath);
                tree.scrollPathToVisible(treePath);
                break;
            }
        }
    }

    /**
     * Nodes of different runtime classes never match. Two ThreadNodes match when their ThreadInfo
     * objects are equal. Any other pair of the same class matches on getThreadName2 alone, so two
     * such nodes with equal names under different parents count as the same, and the depth-first
     * walk picks whichever it meets first.
     */
    private boolean isSameNode(TreeNode2 n1, TreeNode2 n2) {
        if (n1.getClass() != n2.getClass()) {
            return false;
        }
        return switch (n1) {
            case ThreadNode n -> n.getThreadInfo().equals(((ThreadNode)n2).getThreadInfo());
            default -> n1.getThreadName2().equals(n2.getThreadName2());
        };
    }

    public void showWait() {
        waitSupport.show();
    }

    public void hideWait() {
        waitSupport.hide();
    }

    private static class ThreadTreeCellRenderer extends StyledTreeRenderer {

        /**
         * Static, so one loaded copy serves every renderer. The marked icon is tinted with the
         * accent color.
         */
        public static final ThemedIcon markedIcon    = FrontendIcons.load("thread_marked.svg").tinted(IconTint.ACCENT);
        public static final ThemedIcon containerIcon = FrontendIcons.load("container.svg");

        private ThreadStateIcon stateIcon;

        public ThreadTreeCellRenderer() {
            // One state icon is reused for every row; chooseIcon resets its state just before
            // returning it.
            stateIcon = new ThreadStateIcon(null, Color.BLACK);
            putClientProperty("preventPureStroke", true);
        }

        @Override
        protected void customizeStyledLabel(JTree tree, Object value, boolean sel, boolean expanded, boolean leaf, int row, boolean hasFocus) {
            super.customizeStyledLabel(tree, value, sel, expanded, leaf, row, hasFocus);
            // Values that are not TreeNode2 keep the text and icon the superclass set.
            if (value instanceof TreeNode2 node) {
                StyledLabelBuilder.setStyledText(this, node.getDisplayText(true));
                setIcon(chooseIcon(node));
            }
        }

        /**
         * Checks run in priority order and the first hit wins. A group node, or a process node
         * with threads, gets the container icon. A process node without threads, or a daemon
         * thread node, gets the group icon. So a marked daemon ThreadNode shows the group icon,
         * not the marked one.
         */
        private Icon chooseIcon(TreeNode2 treeNode) {
            if (treeNode instanceof GroupNode || (treeNode instanceof ProcessNode pn && pn.hasThreads())) {
                return containerIcon;
            }
            if (treeNode instanceof ProcessNode || (treeNode instanceof ThreadNode tn && tn.isDaemon())) {
                return ThreadIcons.GROUP;
            }
            if (treeNode instanceof ThreadStateNode tn && tn.isMarked()) {
                return markedIcon;
            }
            // nodes with a known thread state show that state
            if (treeNode instanceof StateNode sn) {
                ThreadStateInfo status = sn.getStatus();
                // A StateNode with a null status falls through to the plain thread icon.
                if (status != null) {
                    stateIcon.setState(status);
                    return stateIcon;
                }
            }
            return ThreadIcons.THREAD;
        }

    }

}
