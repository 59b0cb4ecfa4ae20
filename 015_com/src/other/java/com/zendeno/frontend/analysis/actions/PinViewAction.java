/*
 * Toggles pinning of an analysis view; by its description, a pinned view is kept when another
 * analysis of the same type runs. When not pinned, it shows a choice dialog and either removes the
 * view or marks this action pinned. When already pinned, it asks the owning action to unpin the
 * entry's component. Bound to Ctrl+Shift+P.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.DialogOption;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.views.calltree.analysis.AnalysisEntry;
import com.zendeno.frontend.views.calltree.analysis.AnalysisView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.JOptionPane;
import javax.swing.KeyStroke;

public class PinViewAction extends ToolbarAction
{
  private static final KeyStroke pinKey = KeyStroke.getKeyStroke(KeyEvent.VK_P, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
  /**
   * Loaded once when the class initializes and shared by all instances.
   */
  private static final Icon pinIcon = Dialogs.loadIcon("pin_16.png");
  private AnalysisView view;

  public PinViewAction(AnalysisView view)
  {
    this.view = view;
    putValue(NAME, "Pin View");
    putValue(SHORT_DESCRIPTION, "Pin view, so it is kept when a new analysis of the same type is made");
    putValue(SMALL_ICON, pinIcon);
    putValue(ACCELERATOR_KEY, pinKey);
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    AnalysisEntry entry = view.getEntry();
    AbstractAnalysisAction action = entry.getAction();
    if (!isPinned()) {
      DialogOption result = Dialogs.showChoice(entry.getComponent(), "View has been pinned",
          "This analysis result view has been pinned, so it will not be closed when another analysis " +
          "of the same type is made.\n\nDo you wish to close it now?",
          DialogOption.PROCEED, DialogOption.CANCEL, JOptionPane.WARNING_MESSAGE);
      // Proceed closes the view through the owning action; any other choice marks this action
      // pinned.
      if (result.isProceed()) {
        action.removeView(entry.getComponent());
      }
      else {
        setPinned(true);
      }
    }
    else {
      // Unpinning is left to the owning action; this action's own pinned state is not changed
      // here.
      action.unpinView(entry.getComponent());
    }
  }
}
