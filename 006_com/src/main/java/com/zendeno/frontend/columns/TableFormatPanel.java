package com.zendeno.frontend.columns;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.history.table.BaseTableView;
import com.zendeno.frontend.events.ThreadPanel;
import com.zendeno.frontend.events.actions2.ShowEventAction;

/**
 * Event table view that adds the owner's "show event" action to the popup menu when one
 * exists.
 */
public class TableFormatPanel extends BaseTableView {

  private ThreadPanel owner;

  public TableFormatPanel(ThreadPanel owner) {
    super(owner);
    this.owner = owner;

    initialize();
  }

  @Override
  protected void populate(MenuBuilder builder) {
    // Base entries go first; the extra action and separator are added at high priority afterwards.
    super.populate(builder);

    ShowEventAction showAsProfileAction = owner.getShowEventAction();
    // The owner may have no such action, in which case the menu stays as the base class builds it.
    if (showAsProfileAction != null) {
      builder.addAction(showAsProfileAction, MenuBuilder.PRIORITY_HIGH);
      builder.addSeparator(MenuBuilder.PRIORITY_HIGH);
    }
  }

}
