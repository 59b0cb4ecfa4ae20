/*
 * Action that marks the method behind the view's selected statistics entry as exceptional. It
 * looks the entry id up in the frame model and passes the resulting MethodDescriptor2, with the
 * view's selected node, to FrontendFrame.addExceptionalMethod. It is created disabled and never
 * enables itself.
 */
package com.zendeno.frontend.cpu.view.outlier.actions;

import com.welneria.framework.gui.ButtonSpec;
import com.zendeno.core.data.calls.CallStatistics;
import com.zendeno.core.model.MethodDescriptor2;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.cpu.view.outlier.OutlierDetectionView;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

/**
 * An action to add the selected method as an exceptional method.
 */
public class AddExceptionalMethodAction extends ButtonSpec
{
  /**
   * Reuses the icon constant of the tree action with the same name, so both actions look alike.
   */
  private static final Icon smallIcon = com.zendeno.frontend.cpu.shared.tree.actions.AddExceptionalMethodAction.ICON;
  private OutlierDetectionView view;

  public AddExceptionalMethodAction(OutlierDetectionView view)
  {
    this.view = view;
    setActionName(FrontendMessages.getMessage("add.exceptional.method.action"));
    putValue(Action.SHORT_DESCRIPTION, FrontendMessages.getMessage("add.exceptional.method.description"));
    putValue(Action.SMALL_ICON, smallIcon);
    setEnabled(false);
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    CallStatistics.Entry entry = view.getSelectedEntry();
    if (entry == null) return;

    FrontendFrame frame = (FrontendFrame)view.getFrame();
    MethodDescriptor2 callInfo = frame.getModel().findCallInfo(entry.getId());
    // Ids with no call info in the model are skipped silently.
    if (callInfo != null)
      frame.addExceptionalMethod(callInfo, view.getSelectedNode());
  }
}
