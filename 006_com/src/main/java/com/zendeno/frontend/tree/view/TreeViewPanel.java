/*
 * Tree map panel that adds a drill-down history, a popup menu built on first use and four cached
 * actions. Drilling down takes a target from the selection via findDrillTarget, pushes the
 * previous root onto the history stack, sets currentRoot and calls the owning view's onRefresh;
 * drilling up pops the stack the same way. The drill methods change only currentRoot and history,
 * leaving the redraw to the view. updateActionStates links each action's enabled state to the
 * selection and the history.
 */
package com.zendeno.frontend.tree.view;

import com.welneria.framework.gui.treemap.TreeMapComponent;
import com.welneria.framework.gui.treemap.TreeMapHandler;
import com.welneria.framework.gui.treemap.TreeMapNode;
import com.welneria.framework.gui.treemap.handler.DefaultTreeMapHandler;
import com.zendeno.frontend.tree.AbstractTreeView;
import com.zendeno.frontend.views.common.treeview.actions.ExpandMultipleAction;
import com.zendeno.frontend.views.common.treeview.actions.ShowDetailsAction;
import com.zendeno.frontend.views.common.treeview.actions.TreeCollapseAllAction;
import com.zendeno.frontend.views.common.treeview.actions.TreeMapController;

import java.awt.event.MouseEvent;
import java.util.Stack;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class TreeViewPanel extends TreeMapComponent {
    public static final int DEFAULT_INDENT = 20;

    private AbstractTreeView panel;
    private DefaultTreeMapHandler treeHandler;
    private TreeViewPopupMenu popupMenu;
    private ExpandMultipleAction expandMultipleAction;
    private ShowDetailsAction showDetailsAction;
    private TreeMapController showAction;
    private TreeCollapseAllAction collapseAllAction;
    /**
     * Raw stack with one entry per drill-down. A null entry stands for the top level, so drilling
     * back up to it sets currentRoot to null.
     */
    private Stack history;
    /**
     * The drilled-into root, or null when no drill-down is active. findDrillTarget stops climbing
     * when it reaches this node.
     */
    private TreeMapNode currentRoot;

    public TreeViewPanel(AbstractTreeView panel, TreeModel treeModel) {
        this(panel, new JTree(treeModel));
    }

    public TreeViewPanel(AbstractTreeView panel, JTree tree) {
        // The model's root must be a TreeMapNode, or this cast throws.
        super((TreeMapNode) tree.getModel().getRoot(), tree);
        this.panel = panel;
        history = new Stack();
        treeHandler = new DefaultTreeMapHandler(this);
        setHandler(treeHandler);
        addMouseListener(new TreeViewMouseHandler(this));
    }

    void showPopup(MouseEvent e) {
        if (!e.isPopupTrigger()) return;
        // The menu is built on first use; because createPopupMenu is protected, a subclass can
        // supply its own menu.
        if (popupMenu == null) {
            popupMenu = createPopupMenu();
        }
        selectNodeAt(e);
        popupMenu.show(this, e.getX(), e.getY());
    }

    @Override
    protected void nodeActivated() {
        // Activation drills into the target that findDrillTarget derives from the selection, which
        // is an ancestor and not the activated node itself.
        drillDown();
    }

    protected TreeViewPopupMenu createPopupMenu() {
        return new TreeViewPopupMenu(this);
    }

    public DefaultTreeMapHandler getTreeHandler() {
        return treeHandler;
    }

    public AbstractTreeView getOwner() {
        return panel;
    }

    /**
     * Created on first request and then cached, as in the other three getters, so each panel holds
     * a single instance of each action.
     */
    public ExpandMultipleAction getExpandMultipleAction() {
        if (expandMultipleAction == null) {
            expandMultipleAction = new ExpandMultipleAction(this);
        }
        return expandMultipleAction;
    }

    public ShowDetailsAction getShowDetailsAction() {
        if (showDetailsAction == null) {
            showDetailsAction = new ShowDetailsAction(this);
        }
        return showDetailsAction;
    }

    public TreeMapController getShowAction() {
        if (showAction == null) {
            showAction = new TreeMapController(this);
        }
        return showAction;
    }

    public TreeCollapseAllAction getCollapseAllAction() {
        if (collapseAllAction == null) {
            collapseAllAction = new TreeCollapseAllAction(this);
        }
        return collapseAllAction;
    }

    @Override
    public void setRoot(TreeMapNode root) {
        super.setRoot(root);
        // Each new root recomputes the action states, but only once a tree is attached.
        if (getTree() != null) {
            updateActionStates();
        }
    }

    public void updateActionStates() {
        final TreeMapNode selectedParent = findDrillTarget();
        getExpandMultipleAction().setEnabled(selectedParent != null);
        // The details and show actions depend only on there being a level to drill back up to, not
        // on the selection.
        boolean hasParent = !history.isEmpty();
        getShowDetailsAction().setEnabled(hasParent);
        getShowAction().setEnabled(hasParent);
        TreeMapNode[] dmtns = getSelectedNodes();
        // Collapse-all needs exactly one selected node; a null or multi-node selection disables
        // it.
        getCollapseAllAction().setEnabled(dmtns != null && dmtns.length == 1);
    }

    // nearest ancestor of the single selected node to drill into, or null if there is none below the current root
    private TreeMapNode findDrillTarget() {
        final TreeMapNode selected = getSelectedNode();
        // Selecting several nodes yields no target, just as selecting none does.
        if (selected == null || getSelectedNodes().length > 1) {
            return null;
        }
        TreeMapNode selectedParent = selected;
        // Climbs past ancestors that have a single child. Example: R→A→B→{C,D}, C selected,
        // currentRoot null. The first step reaches B, which has two children, so B is returned. If
        // B held only C, the climb would continue to A and then R, whose parent is null, so the
        // result is null.
        do {
            selectedParent = (TreeMapNode) selectedParent.getParent();
            if (selectedParent == currentRoot || selectedParent == null || selectedParent.getParent() == null) return null;
        } while (selectedParent.getChildCount() == 1 && selectedParent.getParent() != currentRoot);
        return selectedParent;
    }

    public void drillDown() {
        final TreeMapNode selectedParent = findDrillTarget();
        if (selectedParent == null) return;
        final TreeMapNode oldRoot = getRoot();
        // The top-level root is pushed as null, which matches currentRoot's null state, so
        // drilling up to it ends the drill-down.
        history.push(oldRoot.getParent() == null ? null : oldRoot);
        currentRoot = selectedParent;
        panel.onRefresh();
    }

    public void drillUp() {
        // With an empty history this does nothing, not even a refresh.
        if (history.empty()) return;
        currentRoot = (TreeMapNode) history.pop();
        panel.onRefresh();
    }

    public void resetView() {
        clearDrillStack();
        panel.onRefresh();
    }

    /**
     * Clears the drill state without refreshing; resetView adds the refresh.
     */
    public void clearDrillStack() {
        currentRoot = null;
        history.clear();
    }

    public Stack getDrillStack() {
        return history;
    }

    /**
     * Copies the entries into the existing history rather than keeping the caller's stack, so
     * later drills leave the argument unchanged. getDrillStack, by contrast, returns the live
     * stack.
     */
    public void setDrillStack(Stack drillStack) {
        history.clear();
        history.addAll(drillStack);
    }

    public TreeMapNode getCurrentRoot() {
        return currentRoot;
    }

    /**
     * Sets the drill root directly, without touching the history or triggering a refresh.
     */
    public void setCurrentRoot(TreeMapNode currentRoot) {
        this.currentRoot = currentRoot;
    }

    @Override
    public TreeMapHandler getHandler() {
        return getTreeHandler();
    }
}
