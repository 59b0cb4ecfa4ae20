/*
 * Tree-node action that finds the classes allocated at a selected allocation spot and shows them
 * in an AllocationClassesView. compute asks the AllocationTreeProvider for a request built from
 * the spot's call path and runs it synchronously as an ALLOCATION_TREE_CLASSES command. An empty
 * instance list counts as no results and triggers the alert message. Otherwise showResult hands
 * the list to the view's setSelection. canRun also requires class resolution to be available.
 */
package com.zendeno.frontend.allocation4;

import com.welneria.framework.gui.BaseFrame;
import com.welneria.framework.gui.ShortcutMenu;
import com.zendeno.core.base.CommandType;
import com.zendeno.core.alloctree.TreeViewRequest;
import com.zendeno.core.snapshot.InstanceCountList;
import com.zendeno.frontend.FrontendContext;
import com.zendeno.frontend.d.display.ViewPanel;
import com.zendeno.frontend.sections.AbstractSection;
import com.zendeno.frontend.allocation2.Messages2;
import com.zendeno.frontend.allocation3.ClassResolutionSupport;
import com.zendeno.frontend.analysis.views.ActionContext;
import com.zendeno.frontend.analysis.views.AllocationsView;
import com.zendeno.frontend.analysis.views.NodeAction;
import com.zendeno.frontend.analysis.views.TreeNodeItem;
import com.zendeno.frontend.views.common.calltree.CallTreePaths;
import com.zendeno.frontend.calltree2.ThreadTreeModel;

import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.Action;
import javax.swing.KeyStroke;

public class ShowClassesAction extends NodeAction {

  /**
   * The shortcut is Alt plus the platform menu shortcut modifier plus C.
   */
  public static final KeyStroke ACCELERATOR_KEY = KeyStroke.
      getKeyStroke(KeyEvent.VK_C, InputEvent.ALT_DOWN_MASK | ShortcutMenu.menuShortcutMask);

  private AllocationTreeProvider provider;
  private boolean enabled;

  public ShowClassesAction(AllocationTreeProvider provider,
                           boolean allocationTree) {
    this.provider = provider;
    // This flag is only used in configure, where it becomes the action context's allocation-tree
    // setting.
    enabled = allocationTree;

    setActionName(Messages2.getMessage("show.classes.action"));
    putValue(Action.ACCELERATOR_KEY, ACCELERATOR_KEY);
    putValue(SHORT_DESCRIPTION, Messages2.getMessage("show.classes.description"));
  }

  @Override
  protected Object compute(TreeNodeItem spot) {
    return findClasses(spot);
  }

  protected InstanceCountList findClasses(TreeNodeItem spot) {
    AllocationsView view = (AllocationsView) spot;
    // The spot's tree node must be a ThreadTreeModel for this cast and for the path extraction
    // below.
    ThreadTreeModel treeModel = (ThreadTreeModel) spot.getTreeNode();
    TreeViewRequest tvr = provider.buildRequest(view, CallTreePaths.pathEntriesOf(treeModel));
    // When the provider returns null, no command is sent and compute yields null.
    if (tvr != null) {
      FrontendContext context = (FrontendContext) getModel2().getFrontendComponent();
      return context.getCommandDispatcher().executeSync(
          CommandType.ALLOCATION_TREE_CLASSES,
          tvr,
          InstanceCountList.class);
    }
    return null;
  }

  @Override
  protected boolean hasNoResults(Object result) {
    // The result must be an InstanceCountList, and a list with no instances counts as no results.
    return isEmptyResult((InstanceCountList) result);
  }

  protected boolean isEmptyResult(InstanceCountList result) {
    return result.getInstances().isEmpty();
  }

  @Override
  protected String getAlertMessage() {
    return Messages2.getMessage("no.allocations.found.at.call.stack.message");
  }

  @Override
  protected ViewPanel createView(AbstractSection section, TreeNodeItem treeViewItem) {
    return createClassesView(section, treeViewItem);
  }

  protected AllocationClassesView createClassesView(AbstractSection section,
                                                    TreeNodeItem treeViewItem) {
    // The view keeps this action as its source action, which the header panel passes on to its
    // backtrace panel.
    return new AllocationClassesView(section, this);
  }

  @Override
  protected NodeAction.NodeScope getScope() {
    return NodeAction.NodeScope.NONE;
  }

  @Override
  public boolean canRun(TreeNodeItem selection) {
    // Because of the short-circuit &&, class resolution is checked only after the base check
    // passes. The active window is used as the parent.
    return super.canRun(selection) && ClassResolutionSupport.ensureClassResolution(
        BaseFrame.getActiveWindow(), (FrontendContext) getModel2().getFrontendComponent());
  }

  @Override
  protected void configure(ActionContext context) {
    context.setAllocationTree(enabled);
  }

  @Override
  protected void showResult(ViewPanel view, Object result, TreeNodeItem spot, boolean onTheFly) {
    showResultView(
        (AllocationClassesView) view,
        (InstanceCountList) result,
        spot,
        onTheFly);
  }

  protected void showResultView(AllocationClassesView view,
                                InstanceCountList result,
                                TreeNodeItem spot,
                                boolean onTheFly) {
    // Clears the filter, loads the classes and updates the header, as implemented in
    // AllocationClassesView.setSelection.
    view.setSelection(spot, result);
  }
}
