/*
 * A card-layout panel that shows one scrolling call tree per thread selection, or a message card
 * holding a small title tree. showView builds a view's tree and panel on the first visit, then on
 * the event queue adds the panel, detaches the outgoing tree and flips the card; showMessage flips
 * back to the message card. The panel listens to every view tree it builds: selection changes
 * recompute which owner actions are enabled, expansion walks down single-child chains and fetches
 * children on demand, and mouse events open the context menu or activate a node. Views are tracked
 * by selection and by the selection's key string.
 */
package com.zendeno.frontend.calltree2;

import com.welneria.framework.gui.KeyBindings;
import com.welneria.framework.gui.ScrollPane;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.TreeUtils;
import com.welneria.framework.gui.expansion.ExpansionTree;
import com.welneria.framework.gui.hyperlink.TreeHyperlinkHandler;
import com.zendeno.core.calltree.request.AggregationLevel;
import com.zendeno.core.calltree.request.MethodCallRecordingType;
import com.zendeno.core.model.ClassInfo;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.core.model.ThreadRecord;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.DetailDialog;
import com.zendeno.frontend.d.display.DetailProvider;
import com.zendeno.frontend.calltree.legend.NodeContextMenu;
import com.zendeno.frontend.calltree.legend.TableTreeView;
import com.zendeno.frontend.tree.action.DetailKind;
import com.zendeno.frontend.tree.action.ShowNodeDetailsAction;
import com.zendeno.frontend.tree.action.TreeActionContext;
import com.zendeno.frontend.d.b.thread.ThreadSelection;
import com.zendeno.frontend.calltree.actions.PanelAction;
import com.zendeno.frontend.async.hotspots.BacktraceDataSource;
import com.zendeno.settings.SessionConfig2;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Toolkit;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTree;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class ThreadTreePanel extends JPanel implements FocusListener, MouseListener,
        TreeExpansionListener, TreeSelectionListener, TreeWillExpandListener {
    public static final String THREAD_TREE_SCROLL_PANE_NAME = "threadTreeScrollPane";
    /**
     * Threshold for the single-child chain in treeWillExpand: a count of 99 or more ancestors
     * marks the node as expanded, which also skips the child fetch there.
     */
    private static final int MAX_DEPTH = 100;
    /**
     * Card name for the message card, and also the name given to the title tree.
     */
    private static final String MESSAGE_CARD = "message";

    private CallTreeContext owner;
    private CardLayout cardLayout;
    private JTree tree;
    /**
     * The only child of the title tree's root; it shows the current message text and is null while
     * no message is shown.
     */
    private DefaultMutableTreeNode titleNode;

    /**
     * Views whose panel has been built, keyed by selection key; that key is also their card name
     * and tree name, which is how findViewForEvent maps a mouse event back to a view.
     */
    private Map<String, ThreadTreeView> viewsByName = new HashMap<>();
    private ThreadTreeView currentView;

    /**
     * Every view created through getViewFor, keyed by selection; a view can sit here without a
     * tree or panel until showView is called for it.
     */
    private HashMap<ThreadSelection, ThreadTreeView> viewsByKey;
    /**
     * When true, treeWillExpand does not fetch children, and treeExpanded only walks down a
     * single-child chain where the owner allows auto-expansion.
     */
    private boolean lazyLoad = false;

    public ThreadTreePanel(CallTreeContext owner) {
        this.owner = owner;

        initLayout();

        viewsByKey = new HashMap<>();
    }

    public ThreadTreeView getCurrentView() {
        return currentView;
    }

    public boolean isLazyLoad() {
        return lazyLoad;
    }

    public void setLazyLoad(boolean lazyLoad) {
        this.lazyLoad = lazyLoad;
    }

    /**
     * Each panel is removed from both the layout manager and the container, both maps are emptied,
     * and the panel falls back to an empty message card.
     */
    public void clearViews() {
        for (ThreadTreeView currentView : viewsByName.values()) {
            JPanel panel = currentView.getPanel();
            cardLayout.removeLayoutComponent(panel);
            remove(panel);
        }
        viewsByName.clear();
        viewsByKey.clear();
        showMessage(null, null);
    }

    public void showTitle(String message, Icon icon) {
        // A null message installs a fresh empty model, which drops the old title node along with
        // it.
        if (message == null) {
            tree.setModel(new DefaultTreeModel(new DefaultMutableTreeNode()));
            titleNode = null;
        } else {
            // The title node is created once and reused; later calls only change its text.
            if (titleNode == null) {
                titleNode = new DefaultMutableTreeNode();
                ((DefaultMutableTreeNode) tree.getModel().getRoot()).add(titleNode);
            }
            titleNode.setUserObject(message);
            ((DefaultTreeModel) tree.getModel()).nodeChanged(titleNode);
            TreePath path = new TreePath(tree.getModel().getRoot());
            // The root is hidden, so it must be expanded for the title row to show.
            tree.expandPath(path);
        }
        // A new renderer is installed on each call so the title leaf shows the icon passed in, or
        // no icon when that is null.
        DefaultTreeCellRenderer renderer = new DefaultTreeCellRenderer();
        renderer.setLeafIcon(icon);
        tree.setCellRenderer(renderer);
    }

    public void showMessage(String message, Icon icon) {
        // Clearing the current view makes updateActions and updateAction treat the panel as having
        // no tree and no selection.
        currentView = null;
        showTitle(message, icon);
        cardLayout.show(this, MESSAGE_CARD);
    }

    @Override
    public void valueChanged(TreeSelectionEvent event) {
        // Selection events that arrive while the owner suppresses selection handling leave the
        // actions as they are.
        if (!owner.isSelectionSuppressed()) {
            updateActions();
        }
    }

    public ThreadTreeView getViewFor(ThreadSelection selection) {
        // The first request for a selection creates the view, and later requests with an equal
        // selection return that same instance.
        return viewsByKey.computeIfAbsent(selection, k -> createView());
    }

    public Collection<ThreadTreeView> getAllViews() {
        return viewsByKey.values();
    }

    public void showView(ThreadSelection selection) {
        String viewKey = selection.getKey();
        ThreadTreeView newView = viewsByName.get(viewKey);

        // Remembered so notifyViewSwitched fires only when the user returns to a view shown
        // before, not on its first display.
        boolean firstVisit = newView == null;

        Runnable panelRunnable = null;

        // On a first visit the view may already exist in viewsByKey, but its tree and panel are
        // built here; the panel is added to the container only later, inside the deferred block.
        if (newView == null) {
            newView = getViewFor(selection);
            JPanel panel = createPanelFor(newView, viewKey);
            // Registered at once, not in the deferred block, so a second call before the queue
            // runs finds the view and does not build another panel.
            viewsByName.put(viewKey, newView);
            panelRunnable = () -> add(panel, viewKey);
        }

        ThreadTreeView oldView = currentView;
        // The current view switches at once, before the card is shown, so code running in between
        // already sees the new view.
        currentView = newView;

        // An effectively final copy, needed because the lambda below cannot capture the reassigned
        // local.
        Runnable _panelRunnable = panelRunnable;

        // adding the panel and switching the card happen later on the event queue
        SwingUtils.runLater(() -> {
            if (_panelRunnable != null) {
                _panelRunnable.run();
            }
            // Only an outgoing tree different from the current view is detached; showing the same
            // view again keeps its tree attached.
            if (oldView != null && oldView != currentView) {
                ExpansionTree oldTree = oldView.getTree();
                if (oldTree != null) {
                    oldTree.detach();
                }
            }
            cardLayout.show(ThreadTreePanel.this, viewKey);
            if (!firstVisit) {
                owner.notifyViewSwitched();
            }
            notifyViewChanged();
        });
    }

    /**
     * Recomputes the enabled state of each owner action from the current view's selection and
     * refreshes the detail dialog's text while it is visible.
     */
    public void updateActions() {
        boolean nodeSelected = false;
        boolean isSplittable = false;
        boolean isMergeable = false;
        boolean leavesSelected = false;
        boolean retransformable = false;
        boolean isMergeMethod = false;
        boolean unmergable = false;
        boolean mergable = false;
        boolean pathSelected = false;
        boolean traceable = false;
        // A local copy of the field, so the whole computation works on one view.
        ThreadTreeView currentView = this.currentView;

        DetailDialog detailDialog = ((FrontendContext) owner.getFrontendContext()).getDetailDialog();

        boolean multiSelection = false;
        if (currentView != null) {

            TreePath selectionPath = currentView.getTree().getSelectionPath();
            // True only when more than one path is selected; actions that do not support
            // multi-selection are then disabled in updateAction.
            multiSelection = selectionPath != null && currentView.getTree().getSelectionPaths().length > 1;

            // A path count above 1 means a node below the hidden root is selected; selecting
            // nothing leaves every flag false.
            if (selectionPath != null && selectionPath.getPathCount() > 1) {
                pathSelected = true;
                DefaultMutableTreeNode node = (DefaultMutableTreeNode) selectionPath.getLastPathComponent();
                unmergable = owner.canUnmerge(node);
                // Merging is offered only while the feature flag read from the frontend context is
                // off.
                mergable = owner.canMerge(node)
                        && !((FrontendContext) owner.getFrontendContext()).getFeatures().isEnabled();
                if (detailDialog != null && detailDialog.isVisible()) {

                    String text;
                    DetailKind.DetailKindType detailType;
                    DetailProvider provider = null;

                    // With several nodes selected, the dialog shows a fixed placeholder text with
                    // no detail provider.
                    if (multiSelection) {
                        text = "multiple nodes selected";
                        detailType = DetailKind.DetailKindType.PLAIN;
                    } else {

                        ShowNodeDetailsAction detailsAction = owner.getShowDetailsAction();

                        text = detailsAction.getNodeText(node);
                        detailType = detailsAction.getNodeType(node);
                        provider = detailsAction.getNodeRecord(node);
                    }

                    detailDialog.showTextInView(text, detailType, provider);
                }

                owner.updateSelectionState();

                // This flag comes from the data source having a summary, not from the selected
                // node; when it is true, the merge-method actions stay disabled.
                boolean referenceNodeSelected = getOwner().getDataSource().hasSummary();
                if (node instanceof CallTreeNode) {
                    CallTreeNode treeNode = (CallTreeNode) node;
                    MethodDescriptor2 method = treeNode.getMethodInfo();
                    // Only a method node that is not native or abstract, has node data and is
                    // neither async nor suspended can set the flags below; any other node leaves
                    // them false.
                    if (method != null && !method.isNative() && !method.isAbstract()
                            && treeNode.getNodeData() != null && !treeNode.isAsyncNode() && !treeNode.isSuspendedNode()) {
                        retransformable = owner.getExecutionSiteAction().canShow(treeNode);
                        nodeSelected = true;
                        boolean b = treeNode.getNodeData().isFullyTraced();
                        boolean hasSourceLocation = treeNode.hasSourceLocation();
                        // Splitting and merging both need a fully traced node outside
                        // package-level aggregation; merge-method further needs method-level
                        // aggregation, no source location and no summary.
                        isSplittable = b
                                && owner.getAggregationLevel() != AggregationLevel.PACKAGE;
                        isMergeable = b
                                && owner.getAggregationLevel() != AggregationLevel.PACKAGE;
                        isMergeMethod = !referenceNodeSelected
                                && !hasSourceLocation
                                && b
                                && owner.getAggregationLevel() == AggregationLevel.METHOD;

                        traceable = b;
                    }
                    // Set for any call-tree node that has children, even one that failed the
                    // checks above; the back and forward actions follow it.
                    leavesSelected = !treeNode.isLeaf();
                }
            }
        } else {
            // With no view shown, an open detail dialog is emptied.
            if (detailDialog != null && detailDialog.isVisible()) {
                detailDialog.showText("");
            }
        }

        // Filtering is further disabled when the selection source holds a thread record, or when
        // the session records async sampling without full tracing.
        updateAction(owner.getFilterAction(), nodeSelected && !isSummaryNode() && !isAsyncSampling(), multiSelection);
        // The four merge-related actions all follow the same merge-method flag.
        updateAction(owner.getMergeAction(), isMergeMethod, multiSelection);
        updateAction(owner.getUnmergeAction(), isMergeMethod, multiSelection);
        updateAction(owner.getMergeAllAction(), isMergeMethod, multiSelection);
        updateAction(owner.getUnmergeAllAction(), isMergeMethod, multiSelection);
        updateAction(owner.getExecutionSiteAction(), retransformable, multiSelection);
        updateAction(owner.getExpandAction(), isSplittable, multiSelection);
        updateAction(owner.getCollapseAction(), isMergeable, multiSelection);
        updateAction(owner.getBackAction(), leavesSelected, multiSelection);
        updateAction(owner.getForwardAction(), leavesSelected, multiSelection);
        // Select-all is always enabled, except during a multi-selection if the action does not
        // support it.
        updateAction(owner.getSelectAllAction(), true, multiSelection);
        updateAction(owner.getShowDetailsAction(), pathSelected, multiSelection);
        // Source and bytecode follow the unmerge check, split follows the merge check, and copy
        // follows full tracing.
        updateAction(owner.getSourceAction(), unmergable, multiSelection);
        updateAction(owner.getBytecodeAction(), unmergable, multiSelection);
        updateAction(owner.getSplitAction(), mergable, multiSelection);
        updateAction(owner.getCopyAction(), traceable, multiSelection);

        ExpansionTree tree = currentView == null ? null : currentView.getTree();

        // A null tree is passed when no view is shown.
        owner.updateSelectionActions(nodeSelected, tree);
    }

    private boolean isSummaryNode() {
        // True when the owner's selection source currently holds a thread record rather than a
        // tree node.
        return owner.getSelectionSource().getSelected() instanceof ThreadRecord;
    }

    private boolean isAsyncSampling() {
        SessionConfig2 config = ((FrontendContext) getOwner().getFrontendContext()).getSessionConf();
        // Async sampling counts only when full tracing is off.
        return config.getRecordingType() == MethodCallRecordingType.ASYNC_SAMPLING && !config.isFullTrace();
    }

    @Override
    public void treeWillExpand(TreeExpansionEvent event) {
        // While back or forward navigation replays a path, expansions are not marked and no
        // children are fetched.
        if (owner.getForwardAction().isNavigating() || owner.getBackAction().isNavigating()) {
            return;
        }

        DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();

        if (node instanceof CallTreeNode) {
            CallTreeNode treeNode = (CallTreeNode) node;
            // For a node whose only child is a terminal node, the length of the single-child chain
            // above it decides the expanded mark: a count of 120 ancestors is at least 99, so the
            // node is marked expanded and the fetch below is skipped, while a count of 10 marks it
            // not expanded and lets the fetch run.
            if (treeNode.getChildCount() == 1) {
                if (treeNode.getChildAt(0) instanceof CallTreeNode
                        && CallTreeNode2.isTerminalNode(((CallTreeNode) treeNode.getChildAt(0)).getTree())) {
                    int replayDepth = countSingleChildDepth(treeNode);
                    treeNode.setExpanded(replayDepth >= MAX_DEPTH - 1);
                }
            }
            // Without lazy loading, a node not yet marked expanded requests one level of children
            // (min depth 1, max depth 0) as a selection load; the response is applied later on the
            // event queue, so the expansion does not wait for it.
            if (!lazyLoad && !treeNode.isExpanded()) {
                currentView.loadChildren(treeNode, 1, 0, true);
            }
        }
    }

    /**
     * Counts consecutive call-tree ancestors that have a single child, stopping at the first
     * ancestor with two or more children or at a parent that is not a call-tree node; the starting
     * node itself is not counted.
     */
    private int countSingleChildDepth(CallTreeNode node) {
        int rc = 0;

        while (node.getParent() instanceof CallTreeNode) {
            node = (CallTreeNode) node.getParent();
            if (node.getChildCount() > 1) {
                break;
            }
            ++rc;
        }

        return rc;
    }

    @Override
    public void treeWillCollapse(TreeExpansionEvent event) {
        TreePath path = event.getPath();
        // The collapse event arrives while the path is still expanded; marking the node expanded
        // makes a later re-expansion skip the child fetch in treeWillExpand.
        if (currentView.getTree().isExpanded(path)) {
            DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
            if (node instanceof CallTreeNode) {
                ((CallTreeNode) node).setExpanded(true);
            }
        }
    }

    @Override
    public void treeExpanded(TreeExpansionEvent event) {
        CallTreeContext owner = getOwner();
        // Only forward navigation skips this handler; back navigation still walks down
        // single-child chains.
        if (owner.getForwardAction().isNavigating()) {
            return;
        }
        TreePath path = event.getPath();
        JTree tree = (JTree) event.getSource();
        DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
        if (node instanceof CallTreeNode) {
            CallTreeNode callTreeNode = (CallTreeNode) node;
            int count = callTreeNode.getChildCount();
            boolean expand = true;
            if (lazyLoad && !owner.canAutoExpand(callTreeNode)) {
                expand = false;
            }
            // A single child not yet expanded is expanded too, which fires this listener again for
            // that child, so a chain of single children opens down to the first node with several
            // children or an already expanded child.
            if (expand && count == 1 && callTreeNode.getFirstChild() instanceof CallTreeNode
                    && !((CallTreeNode) callTreeNode.getFirstChild()).isExpanded()) {
                tree.expandPath(path.pathByAddingChild(callTreeNode.getFirstChild()));
            } else {
                // Otherwise, duplicate-method children are reported as changed so their rows are
                // rendered again.
                for (int i = 0; i < count; ++i) {
                    DefaultMutableTreeNode child = (DefaultMutableTreeNode) callTreeNode.getChildAt(i);
                    if (child instanceof CallTreeNode && ((CallTreeNode) child).isDuplicateMethod()) {
                        ((ThreadTreeModel) tree.getModel()).nodeChanged(child);
                    }
                }
            }
            // Marks the node as expanded, so later expansions skip the child fetch in
            // treeWillExpand.
            callTreeNode.setExpanded(true);
        }
    }

    @Override
    public void treeCollapsed(TreeExpansionEvent event) {
    }

    @Override
    public void mouseClicked(MouseEvent event) {
        // A double click activates the selected node; any other click is passed to the popup
        // handling, as are presses and releases.
        if (event.getClickCount() == 2) {
            handleDoubleClick(event);
        } else {
            showPopup(event);
        }
    }

    @Override
    public void mousePressed(MouseEvent event) {
        showPopup(event);
    }

    @Override
    public void mouseReleased(MouseEvent event) {
        showPopup(event);
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    @Override
    public void focusGained(FocusEvent event) {
    }

    @Override
    public void focusLost(FocusEvent event) {
        ThreadTreeView currentView = getCurrentView();
        if (currentView == null) {
            return;
        }
        ExpansionTree tree = currentView.getTree();

        // Losing focus detaches the current view's tree; a panel with no view shown ignores the
        // event.
        tree.detach();
    }

    /**
     * Overridable hook: each new view gets its own model created by createModel.
     */
    protected ThreadTreeView createView() {
        ThreadTreeModel model = createModel();

        return new ThreadTreeView(model);
    }

    protected ThreadTreeModel createModel() {
        return new ThreadTreeModel(owner);
    }

    protected CallTreeContext getOwner() {
        return owner;
    }

    protected void notifyViewChanged() {
        // Only an owner that is a backtrace data source is told about the new current view.
        if (owner instanceof BacktraceDataSource) {
            BacktraceDataSource dataSource = (BacktraceDataSource) owner;
            dataSource.getDataSource3().setView(getCurrentView());
        }
    }

    /**
     * Null actions are skipped. During a multi-selection an action that does not support it is
     * disabled whatever the flag says. Each action is pointed at the current view's tree, or at
     * null, and panel actions also receive the view itself, before the enabled state is set.
     */
    protected void updateAction(TreeActionContext action, boolean enabled, boolean multiSelection) {
        if (action == null) {
            return;
        }
        if (multiSelection && !action.isMultiSelect()) {
            enabled = false;
        }
        if (currentView != null) {
            action.setTree(currentView.getTree());
        } else {
            action.setTree(null);
        }
        if (action instanceof PanelAction) {
            ((PanelAction) action).setTarget(currentView);
        }

        action.setEnabled(enabled);
    }

    protected void initLayout() {
        cardLayout = new CardLayout();

        setLayout(cardLayout);

        setBackground(SwingUtils.getControlBackgroundColor());

        JComponent tree = createTree();
        // The message tree becomes the first card; view panels are added under their selection
        // keys in showView.
        add(new ScrollPane(tree), MESSAGE_CARD);
    }

    /**
     * Overridable hook; by default only one node can be selected, which keeps multiSelection false
     * in updateActions.
     */
    protected int getSelectionMode() {
        return TreeSelectionModel.SINGLE_TREE_SELECTION;
    }

    private JTree createTree() {
        tree = new JTree(new DefaultTreeModel(new DefaultMutableTreeNode()));

        tree.setName(MESSAGE_CARD);
        tree.setRootVisible(false);
        tree.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        // Any selection in the message tree is cleared at once, so message rows never stay
        // selected.
        tree.addTreeSelectionListener(event -> {
            tree.clearSelection();
        });
        tree.collapsePath(new TreePath(tree.getModel().getRoot()));

        return tree;
    }

    /**
     * Builds the tree and its scroll wrapper, stores both on the view and expands the root's
     * single child where the owner allows it; the caller adds the returned panel to the container
     * later.
     */
    private JPanel createPanelFor(ThreadTreeView view, String viewName) {
        ThreadTreeModel model = view.getModel();
        CallTreeContext owner = model.getOwner();
        ExpansionTree tree = createTreeComponent(viewName, model, owner);
        JPanel panel = createScrollWrapper(owner, tree);

        view.setTree(tree);
        view.setPanel(panel);

        view.expandRoot();

        return panel;
    }

    protected ExpansionTree createTreeComponent(String viewName, ThreadTreeModel model, CallTreeContext owner) {
        ExpansionTree tree;
        // In table mode the owner is also given the table view; otherwise the tree uses the
        // owner's cell renderer.
        if (owner.isTableMode()) {
            tree = new TableTreeView(owner, model);
            owner.setTableView((TableTreeView) tree);
        } else {
            tree = new CallTreeView2(model);
            tree.setCellRenderer(owner.getCellRenderer());
        }
        // The tree name must equal the view key, because findViewForEvent looks views up by tree
        // name.
        tree.setName(viewName);
        tree.setRowHeight(TreeUtils.ROW_HEIGHT);
        tree.setRootVisible(false);
        tree.setShowsRootHandles(true);
        tree.addTreeSelectionListener(this);
        tree.getSelectionModel().setSelectionMode(getSelectionMode());

        tree.addFocusListener(this);
        tree.addMouseListener(this);

        if (owner.isSingleClickToggle()) {
            tree.setToggleClickCount(0);
        }

        TreeHyperlinkHandler.install(tree, owner);
        // Ctrl+Shift+C copies the selected node's stack frame through CopyStackFrameAction.
        KeyBindings.register(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT, tree, tree,
                new CopyStackFrameAction(tree),
                KeyEvent.VK_C, InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK);
        SwingUtils.getToolTipManager().registerComponent(tree);
        return tree;
    }

    private JPanel createScrollWrapper(CallTreeContext owner, JTree tree) {
        // Expansion listeners are attached here rather than in createTreeComponent, so an
        // overriding createTreeComponent still gets them.
        tree.addTreeExpansionListener(this);
        tree.addTreeWillExpandListener(this);

        // The owner's key handler is installed only outside table mode.
        if (owner.hasKeyListener() && !owner.isTableMode()) {
            KeyListener keyHandler = owner.getKeyHandler().createListener();
            tree.addKeyListener(keyHandler);
        }
        ScrollPane scrollPane = new ScrollPane(tree);
        scrollPane.setName(THREAD_TREE_SCROLL_PANE_NAME);
        JPanel panel = new JPanel(new BorderLayout());
        panel.add(scrollPane, BorderLayout.CENTER);
        panel.setOpaque(false);

        return panel;
    }

    /**
     * Shows the owner's context menu for a mouse event on one of the view trees; events from other
     * sources, or an owner without a menu, do nothing.
     */
    private void showPopup(MouseEvent event) {
        ThreadTreeView view = findViewForEvent(event);
        if (view == null) {
            return;
        }
        NodeContextMenu menu = owner.getContextMenu();
        if (menu == null) {
            return;
        }
        TreeUtils.showPopupMenu(event,menu,view.getTree());
    }

    private void handleDoubleClick(MouseEvent event) {
        ThreadTreeView view = findViewForEvent(event);
        if (view == null) {
            return;
        }
        TreePath path = view.getTree().getSelectionPath();
        if (path != null) {
            // The node that gets activated is the selected one, not necessarily the row under the
            // cursor.
            owner.activateNode((DefaultMutableTreeNode) path.getLastPathComponent());
        }
    }

    /**
     * Returns null when the source is not a tree or when its name matches no view that has a
     * panel.
     */
    private ThreadTreeView findViewForEvent(ComponentEvent event) {
        Object source = event.getSource();
        ThreadTreeView view = null;
        if (source instanceof JTree) {
            JTree tree = (JTree) source;
            view = viewsByName.get(tree.getName());
        }
        return view;
    }

    /**
     * Only views whose panel has been built are refreshed; views that exist only in viewsByKey are
     * skipped.
     */
    public void refreshViews() {
        for (ThreadTreeView view : viewsByName.values()) {
            view.refreshTree();
        }
    }

    /**
     * Copies class name, method name and signature of the selected node to the clipboard.
     */
    private static class CopyStackFrameAction implements ActionListener {
        private final ExpansionTree tree;

        public CopyStackFrameAction(ExpansionTree tree) {
            this.tree = tree;
        }

        @Override
        public void actionPerformed(ActionEvent e) {
            // For a class a.B, method run and signature ()V the clipboard gets "a.B", "run",
            // "()V"; when the method has no declaring class, the class part and its separator are
            // left out.
            TreePath path = tree.getSelectionPath();
            if (path != null) {
                Object selected = path.getLastPathComponent();
                if (selected instanceof CallTreeNode) {
                    MethodDescriptor2 methodInfo = ((CallTreeNode) selected).getMethodInfo();
                    StringBuilder stringBuilder = new StringBuilder();
                    stringBuilder.append("\"");
                    ClassInfo classInfo = methodInfo.getDeclaringClass();
                    if (classInfo != null) {
                        stringBuilder.append(classInfo.getClassName());
                        stringBuilder.append("\", ");
                    }
                    stringBuilder.append("\"");
                    stringBuilder.append(methodInfo.getMethodName());
                    stringBuilder.append("\", ");
                    stringBuilder.append("\"");
                    stringBuilder.append(methodInfo.getMethodSignature());
                    stringBuilder.append("\"");
                    StringSelection sel = new StringSelection(stringBuilder.toString());
                    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(sel, sel);
                }
            }
        }
    }
}
