/*
 * Toolbar toggle source whose drop-down menu lists the given AddProbeToTrackerAction items. It
 * cannot be selected and starts disabled, and enabling or disabling it passes the same state to
 * every item.
 */
package com.zendeno.frontend.controlobject.toolbar;

import com.welneria.framework.gui.ToggleSource;
import com.welneria.framework.gui.ActionIcon;
import com.zendeno.frontend.probes2.ProbeMessages;
import com.zendeno.frontend.Dialogs;

import java.util.List;

import javax.swing.JMenu;

public class AddToTrackerMenu extends ToggleSource {

  private static final ActionIcon TRACKER_ICON = Dialogs.getActionIcon("probe_tracker.svg");

  private List<AddProbeToTrackerAction> trackerItems;

  public AddToTrackerMenu(List<AddProbeToTrackerAction> trackerItems, String selectionName) {
    // Must be set before createMenu on the next line, which walks this list.
    this.trackerItems = trackerItems;
    setMenu(createMenu(), 0);
    setActionName(ProbeMessages.getString("add.to.tracker.action"));
    putValue(SHORT_DESCRIPTION, ProbeMessages.getString("add.selected.0.to.tracker.description", selectionName));
    TRACKER_ICON.apply(this);
    setToolbarText(ProbeMessages.getString("add.to.tracker.toolbar"));
    setEnabled(false);
  }

  public List<AddProbeToTrackerAction> getTrackerItems() {
    return trackerItems;
  }

  public JMenu createMenu() {
    // Each call builds a new menu holding the same actions; a Swing component can have only one
    // parent, so each place gets its own copy.
    JMenu menu = new ToggleSource.DropDownMenu(ProbeMessages.getString("add.to.tracker.action"));
    menu.setIcon(TRACKER_ICON.getIcon());
    for (AddProbeToTrackerAction item : trackerItems) {
      menu.add(item);
    }
    return menu;
  }

  @Override
  protected boolean isSelectable() {
    return false;
  }

  @Override
  public void setEnabled(boolean enabled) {
    super.setEnabled(enabled);
    // Uses the list passed to the constructor, so items added to it later are also switched.
    for (AddProbeToTrackerAction item : trackerItems) {
      item.setEnabled(enabled);
    }
  }

}
