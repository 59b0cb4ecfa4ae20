/*
 * Toolbar action that toggles a frozen flag and always shows the opposite command in its texts and
 * icons. While unfrozen it offers "Freeze View", and clicking it sets the flag and switches to
 * "Unfreeze View". Clicking again clears the flag, selects the view at index 1 and refreshes all
 * data. Every appearance change also refreshes the window's views. The action starts disabled and
 * unfrozen.
 */
package com.zendeno.frontend.recording;

import com.zendeno.frontend.GuiHelper;
import com.zendeno.frontend.MainWindow;
import com.zendeno.frontend.common.view.ViewHolder;
import com.welneria.framework.gui.BaseAction;

import java.awt.event.ActionEvent;

import javax.swing.Action;
import javax.swing.Icon;

public class FreezeAction extends BaseAction
{
  public static final Icon UNFREEZE_ICON = GuiHelper.loadIcon("unfreeze_16.png");
  public static final Icon FREEZE_ICON = GuiHelper.loadIcon("freeze_16.png");
  private static final Icon UNFREEZE_LARGE_ICON = GuiHelper.loadIcon("unfreeze_24.png");
  private static final Icon FREEZE_LARGE_ICON = GuiHelper.loadIcon("freeze_24.png");
  private ViewHolder<MainWindow> viewHolder;
  private boolean frozen;

  public FreezeAction(ViewHolder<MainWindow> viewHolder)
  {
    this.viewHolder = viewHolder;
    applyFreezeAppearance();
    setEnabled(false);
  }

  public boolean isFrozen()
  {
    return this.frozen;
  }

  @Override
  public void actionPerformed(ActionEvent e)
  {
    if (this.frozen) {
      applyFreezeAppearance();
      // Unfreezing selects the view at index 1 and reloads all data through the view holder.
      this.viewHolder.getWindow().getViews().select(1);
      this.viewHolder.refreshAll();
    }
    else {
      applyUnfreezeAppearance();
    }
  }

  public void applyFreezeAppearance() {
    // Clears frozen and shows the texts for the freeze command.
    this.frozen = false;
    putValue(Action.NAME, "Freeze View");
    putValue("toolbarText", new String[] { "Freeze", "View" });
    putValue(Action.SMALL_ICON, FREEZE_ICON);
    putValue("largeIcon", FREEZE_LARGE_ICON);
    putValue(Action.SHORT_DESCRIPTION, "Freeze current view and continue profiling in the background");
    refreshViews();
  }

  public void applyUnfreezeAppearance() {
    // Sets frozen and shows the texts for the unfreeze command.
    this.frozen = true;
    putValue(Action.NAME, "Unfreeze View");
    putValue("toolbarText", new String[] { "Unfreeze", "View" });
    putValue(Action.SMALL_ICON, UNFREEZE_ICON);
    putValue("largeIcon", UNFREEZE_LARGE_ICON);
    putValue(Action.SHORT_DESCRIPTION, "Unfreeze current views and show continuous profiling data");
    refreshViews();
  }

  private void refreshViews() {
    this.viewHolder.getWindow().getViews().refresh();
  }

  // while frozen, no index is reported
  public int resolveIndex(int accretedIndex)
  {
    // For example, 5 stays 5 when unfrozen and becomes -1 when frozen.
    return this.frozen ? -1 : accretedIndex;
  }
}
