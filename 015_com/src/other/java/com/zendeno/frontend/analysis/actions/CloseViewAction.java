/*
 * Closes an analysis view. On invocation it finds the entry behind its view and asks the action
 * that owns that entry to remove the entry's component. Bound to Ctrl+Shift+W, with the shared
 * close icon.
 */
package com.zendeno.frontend.analysis.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.TreeIcons;
import com.zendeno.frontend.views.calltree.analysis.AnalysisEntry;
import com.zendeno.frontend.views.calltree.analysis.AnalysisView;

import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class CloseViewAction extends ToolbarAction
{
  private static final KeyStroke closeKey = KeyStroke.getKeyStroke(KeyEvent.VK_W, KeyEvent.CTRL_DOWN_MASK | KeyEvent.SHIFT_DOWN_MASK);
  private static final Icon closeIcon = TreeIcons.CLOSE;
  private AnalysisView view;

  public CloseViewAction(AnalysisView view)
  {
    this.view = view;
    putValue(NAME, "Close View");
    putValue(SHORT_DESCRIPTION, "Close view");
    putValue(SMALL_ICON, closeIcon);
    putValue(ACCELERATOR_KEY, closeKey);
  }

  @Override
  public void actionPerformed(ActionEvent event)
  {
    // The entry is read at invocation time rather than in the constructor, so it reflects the
    // view's current entry.
    AnalysisEntry entry = view.getEntry();
    AbstractAnalysisAction action = entry.getAction();
    action.removeView(entry.getComponent());
  }
}
