/*
 * Toolbar toggle that switches a SplitCardPanel between a frozen and a live display. Each state
 * change rewrites the action's name, two-line toolbar text, icons and tooltip, then refreshes the
 * frame's status bar; unfreezing through a click also calls the view's onSelected. The action
 * starts unfrozen and disabled, and callers use isFrozen or filterRow to decide whether to take
 * new data.
 */
package com.zendeno.frontend.ui.recording;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.export.SplitCardPanel;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class FreezeViewAction extends ToolbarAction {

  public static final Icon UNFREEZE_ICON = FrontendUtil.loadImage("unfreeze_16.png");
  public static final Icon FREEZE_ICON = FrontendUtil.loadImage("freeze_16.png");
  private static final Icon LARGE_UNFREEZE_ICON = FrontendUtil.loadImage("unfreeze_24.png");
  private static final Icon LARGE_FREEZE_ICON = FrontendUtil.loadImage("freeze_24.png");

  private SplitCardPanel view;
  private boolean frozen;

  public FreezeViewAction(SplitCardPanel view) {
    this.view = view;
    showUnfrozenState();
    // Stays disabled until other code enables it.
    setEnabled(false);
  }

  public boolean isFrozen() {
    return frozen;
  }

  @Override
  public void actionPerformed(ActionEvent ae) {
    if (!frozen) {
      showFrozenState();
    } else {
      showUnfrozenState();
      ((FrontendFrame) view.getSession()).getStatusBar().refresh();
      // Called after the status bar refresh, once the unfrozen state is set.
      view.onSelected();
    }
  }

  public void showUnfrozenState() {
    frozen = false;
    putValue(Action.NAME, "Freeze View");
    putValue("toolbarText", new String[] {"Freeze", "View"});
    putValue(Action.SMALL_ICON, FREEZE_ICON);
    putValue("largeIcon", LARGE_FREEZE_ICON);
    putValue(Action.SHORT_DESCRIPTION, "Freeze current view and continue profiling in the background");
    refreshView();
  }

  public void showFrozenState() {
    frozen = true;
    putValue(Action.NAME, "Unfreeze View");
    putValue("toolbarText", new String[] {"Unfreeze", "View"});
    putValue(Action.SMALL_ICON, UNFREEZE_ICON);
    putValue("largeIcon", LARGE_UNFREEZE_ICON);
    putValue(Action.SHORT_DESCRIPTION, "Unfreeze current views and show continuous profiling data");
    refreshView();
  }

  /**
   * The view's session must be a FrontendFrame, or the cast throws.
   */
  private void refreshView() {
    ((FrontendFrame) view.getSession()).getStatusBar().refresh();
  }

  /**
   * Returns -1 while frozen and the given row otherwise; for example filterRow(3) is 3 when live
   * and -1 when frozen.
   */
  public int filterRow(int i) {
    return frozen ? -1 :i;
  }
}
