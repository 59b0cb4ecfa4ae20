/*
 * Tree-map component with drill-down navigation. drillDown pushes the current root onto a history
 * stack and focuses an ancestor of the selection. drillUp pops the last entry back into focus, and
 * reset clears both. Each of the three then calls refreshView on the CallTreeViewBase.
 * updateActions enables or disables the focus, back, reset and drill actions from the current
 * selection and history.
 */
package com.zendeno.frontend.treeview;

import com.welneria.framework.gui.treemap.InteractionHandler;
import com.welneria.framework.gui.treemap.LayoutNode;
import com.welneria.framework.gui.treemap.TreeMapComponent;
import com.welneria.framework.gui.treemap.navigation.NavigationHandler;
import com.zendeno.frontend.calltree.CallTreeViewBase;
import com.zendeno.frontend.views.widgets.treeview.actions.BackAction;
import com.zendeno.frontend.views.widgets.treeview.actions.DrillAction;
import com.zendeno.frontend.views.widgets.treeview.actions.FocusAction;
import com.zendeno.frontend.views.widgets.treeview.actions.ResetAction;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Stack;

import javax.swing.JTree;
import javax.swing.tree.TreeModel;

public class TreeNavigator extends TreeMapComponent {
  public static final int DEFAULT_INDENT = 20;

  private CallTreeViewBase legend;
  private NavigationHandler navigationHandler;
  private TreeContextMenu popupMenu;
  private FocusAction focusAction;
  private BackAction backAction;
  private ResetAction resetAction;
  private DrillAction drillAction;
  /**
   * Earlier roots for drillUp; a null entry stands for the unfocused top of the tree.
   */
  private Stack<LayoutNode> history;
  /**
   * Currently focused node; null means nothing is focused.
   */
  private LayoutNode focusNode;

  public TreeNavigator(CallTreeViewBase legend, TreeModel model) {
    this(legend, new JTree(model));
  }
  
  public TreeNavigator(CallTreeViewBase legend, JTree tree) {
    super((LayoutNode) tree.getModel().getRoot(), tree);
    this.legend = legend;
    history = new Stack<>();
    navigationHandler = new NavigationHandler(this);
    addHandler(navigationHandler);
    // The popup trigger comes on press on some platforms and on release on others, so all three
    // mouse events are checked.
    addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        handlePopup(e);
      }

      @Override
      public void mousePressed(MouseEvent e) {
        handlePopup(e);
      }

      @Override
      public void mouseReleased(MouseEvent e) {
        handlePopup(e);
      }
    });
  }

  private void handlePopup(MouseEvent e) {
    if (!e.isPopupTrigger()) {
      return;
    }
    // The menu is built on the first popup and reused after that.
    if (popupMenu == null) {
      popupMenu = createPopupMenu();
    }
    selectNodeAt(e);
    popupMenu.show(this, e.getX(), e.getY());
  }

  @Override
  protected void activateSelection() {
    drillDown();
  }

  protected TreeContextMenu createPopupMenu() {
    return new TreeContextMenu(this);
  }

  public NavigationHandler getNavigationHandler() {
    return navigationHandler;
  }

  public CallTreeViewBase getLegend() {
    return legend;
  }

  public FocusAction getFocusAction() {
    if (focusAction == null) {
      focusAction = new FocusAction(this);
    }
    return focusAction;
  }

  public BackAction getBackAction() {
    if (backAction == null) {
      backAction = new BackAction(this);
    }
    return backAction;
  }

  public ResetAction getResetAction() {
    if (resetAction == null) {
      resetAction = new ResetAction(this);
    }
    return resetAction;
  }

  public DrillAction getDrillAction() {
    if (drillAction == null) {
      drillAction = new DrillAction(this);
    }
    return drillAction;
  }

  @Override
  public void setRootNode(LayoutNode node) {
    super.setRootNode(node);
    if (getLayout() != null) {
      updateActions();
    }
  }

  public void updateActions() {
    LayoutNode focusTarget = findFocusTarget();
    getFocusAction().setEnabled(focusTarget != null);

    boolean hasHistory = !history.isEmpty();
    getBackAction().setEnabled(hasHistory);
    getResetAction().setEnabled(hasHistory);

    LayoutNode[] nodes = getSelectedNodes();
    // Drill needs exactly one selected node; focus also needs a target from findFocusTarget.
    getDrillAction().setEnabled(nodes != null && nodes.length == 1);
  }

  /**
   * Climbs from a single selected node to the ancestor to focus. It gives up with null when a step
   * reaches the focus node, runs past the top, or reaches the root. It keeps climbing through
   * parents that have one child unless their parent is the focus node. For example, with root > A
   * (children B and C) > B > leaf and no focus, the walk from leaf passes B, which has one child,
   * and stops at A.
   */
  private LayoutNode findFocusTarget() {
    LayoutNode entry = getSelectedNode();
    if (entry == null || getSelectedNodes().length > 1) {
      return null;
    }

    LayoutNode parent = entry;
    do {
      parent = (LayoutNode) parent.getParent();
      if (parent == focusNode || parent == null || parent.getParent() == null) {
        return null;
      }
    } while (parent.getChildCount() == 1 && parent.getParent() != focusNode);

    return parent;
  }

  public void drillDown() {
    LayoutNode focusTarget = findFocusTarget();
    if (focusTarget == null) {
      return;
    }
    // The current root is saved, or null when it is the top of the tree, so drilling back up to it
    // clears the focus.
    LayoutNode entry = getRootNode();
    history.push(entry.getParent() == null ? null : entry);
    focusNode = focusTarget;
    legend.refreshView();
  }

  public void drillUp() {
    if (history.empty()) {
      return;
    }
    focusNode = history.pop();
    legend.refreshView();
  }

  public void reset() {
    clearHistory();
    legend.refreshView();
  }

  public void clearHistory() {
    focusNode = null;
    history.clear();
  }

  public Stack<LayoutNode> getHistory() {
    return history;
  }

  /**
   * The entries are copied into the existing stack, so this navigator keeps its own stack
   * instance.
   */
  public void setHistory(Stack<LayoutNode> history) {
    this.history.clear();
    this.history.addAll(history);
  }

  public LayoutNode getFocusNode() {
    return focusNode;
  }

  public void setFocusNode(LayoutNode focusNode) {
    this.focusNode = focusNode;
  }

  /**
   * The navigation handler also serves as the interaction handler.
   */
  @Override
  public InteractionHandler getInteractionHandler(){
    return getNavigationHandler();
  }
}
