/*
 * Base panel for analysis views owned by a CallTreeAnalysis. It can add a panel listing removed
 * call tree nodes. That panel exists only when the owner supplies a restore action. Every later
 * use of it checks for null first, so views without the action lay out and update without it.
 */
package com.zendeno.frontend.analysis.view;

import com.welneria.framework.gui.LabelUtil;
import com.welneria.framework.gui.LayoutConstants;
import com.zendeno.core.analysis.AnalysisResult;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.calltree.node.ProfileModel;
import com.zendeno.frontend.toplevel.common.calltree.RemovedNodesInfo;
import com.zendeno.frontend.toplevel.common.calltree.RemovedNodesPanel;
import com.zendeno.frontend.tree.actions.RestoreRemovedSubTreesAction;
import com.zendeno.frontend.removal.ColumnSet;
import com.zendeno.frontend.stacktrace.ViewPanel;

import java.awt.Component;

import javax.swing.JComponent;
import javax.swing.JLabel;

public abstract class RemovedNodesBaseView<R extends AnalysisResult>
  extends AnalysisPanel<R>
{
  /**
   * Null when the owner had no restore action at creation time.
   */
  private RemovedNodesPanel removedNodes;
  
  public RemovedNodesBaseView(FrontendFrame frame, ProfileModel model, CallTreeAnalysis<?, ?> parent)
  {
    super(frame, model, parent, parent.getMode());
  }
  
  protected CallTreeAnalysis<?, ?> getOwner()
  {
    // Reads the model from the superclass rather than from the overridden getModel, which itself
    // calls this method and would otherwise recurse.
    return (CallTreeAnalysis)super.getModel();
  }
  
  @Override
  protected ViewPanel getModel()
  {
    return getOwner();
  }
  
  @Override
  protected void createComponents()
  {
    RestoreRemovedSubTreesAction restoreAction = getOwner().getRestoreAction();
    // The panel is created before delegating, so layoutComponents, which checks for it, can place
    // it.
    if (restoreAction != null) {
      removedNodes = new RemovedNodesPanel(restoreAction, true);
    }
    super.createComponents();
  }
  
  @Override
  protected void layoutComponents()
  {
    super.layoutComponents();
    if (removedNodes != null)
    {
      // The label is tied to the removed-nodes panel and starts a new layout row.
      add(LabelUtil.labelFor((Component)new JLabel(FrontendMessages.getMessage("removed.nodes.label")), (JComponent)removedNodes), "newline");
      // The panel spans the full width at one fixed row height.
      add(removedNodes, "growx, spanx, h " + LayoutConstants.ROW_HEIGHT);
    }
  }
  
  public void addChild(RemovedNodesBaseView child) {}
  
  public void applyChange(ColumnSet columns)
  {
    if (removedNodes != null) {
      // Refreshes the list for the given columns, scoped to the parent of the current node.
      removedNodes.update(columns, getNode().getParent());
    }
  }
  
  protected void addLabeledRow(JLabel c, String key, RemovedNodesInfo info)
  {
    // In split layout, the key goes through the superclass label and the info follows after the
    // separator. Otherwise all four pieces share one row, with the component growing to fill it.
    if (useSplitLayout())
    {
      super.addLabel(c, key);
      addInfo(info, RemovedNodesInfo.SEPARATOR, false);
    }
    else
    {
      add(new JLabel(key));
      add(c, "growx, split, h " + LayoutConstants.ROW_HEIGHT);
      add(new JLabel(RemovedNodesInfo.SEPARATOR));
      add(info);
    }
  }
}
