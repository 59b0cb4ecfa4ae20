/*
 * Popup menu for a ProfileTableView that puts the view's details and secondary actions after the
 * inherited items, followed by a separator.
 */
package com.zendeno.frontend.profile.table;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.display.base.table.PopupMenuBase;

public class ProfileTableMenu extends PopupMenuBase {
  private ProfileTableView owner;

  public ProfileTableMenu(ProfileTableView owner) {
    this(owner, true);
  }

  /**
   * addMenuItems reads owner, so buildMenu runs only after owner is set; passing false skips
   * building and leaves it to the caller.
   */
  protected ProfileTableMenu(ProfileTableView owner, boolean build) {
    super(owner);
    this.owner = owner;
    if (build) {
      buildMenu();
    }
  }

  @Override
  protected void addMenuItems(MenuBuilder menu) {
    super.addMenuItems(menu);
    menu.addAction(owner.getDetailsAction(), MenuBuilder.DEFAULT_GROUP);
    menu.addAction(owner.getSecondaryAction(), MenuBuilder.DEFAULT_GROUP);
    menu.addSeparator(MenuBuilder.DEFAULT_GROUP);
  }
}
