/*
 * Column menu for a recording view that adds inclusion and exclusion panels, a liveness mode
 * submenu and a liveness panel entry to the allocation column layout. The constructor sets owner
 * before calling build(), and configureColumns reads owner and fills the two fields that
 * updateLiveness later uses to keep the selected mode and the liveness entry's visibility in step.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.menutoolbar.MenuBuilder;
import com.zendeno.core.calltree.request.LivenessMode;
import com.zendeno.frontend.Dialogs;
import com.zendeno.frontend.actions2.LivenessModeMenu;

import javax.swing.JMenuItem;

public class LivenessMenu extends AllocationColumnsLayout {

  private LivenessModeMenu modeMenuItem;
  private RecordingView owner;
  private JMenuItem menuItem;

  public LivenessMenu(RecordingView owner) {
    super(owner, false);
    this.owner = owner;
    build();
  }

  public void updateLiveness(LivenessMode mode) {
    modeMenuItem.selectMode(mode);
    // The liveness panel entry is shown only for modes other than LIVE, matching the rule used
    // when the menu is built.
    menuItem.setVisible(mode != LivenessMode.LIVE);
  }

  @Override
  protected void configureColumns(MenuBuilder menuBuilder) {
    super.configureColumns(menuBuilder);
    menuBuilder.addAction(owner.getInclusionPanel(), MenuBuilder.PRIORITY_LOW);
    menuBuilder.addAction(owner.getExclusionPanel(), MenuBuilder.PRIORITY_LOW);
    modeMenuItem = new LivenessModeMenu(owner.getObjectsPanel(), owner);
    modeMenuItem.setIcon(Dialogs.blankIcon);
    menuBuilder.addAction(modeMenuItem, MenuBuilder.PRIORITY_MEDIUM);
    menuItem = menuBuilder.addAction(owner.getLivenessPanel(), MenuBuilder.PRIORITY_MEDIUM);
    menuItem.setVisible(owner.getViewMode() != LivenessMode.LIVE);
    menuBuilder.addSpacer(MenuBuilder.PRIORITY_MEDIUM);
  }
}
