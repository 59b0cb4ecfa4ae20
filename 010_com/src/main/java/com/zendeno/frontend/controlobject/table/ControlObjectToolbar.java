/*
 * Extends the table toolbar's menu for control objects. At high priority it adds the walker's
 * add-to-tracker menu and heap walker action when they are not null, then the show-events action
 * every time, then a separator.
 */
package com.zendeno.frontend.controlobject.table;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.probes.ControlObject;
import com.zendeno.frontend.ui.table.rows.sections.TableToolbar;
import com.zendeno.frontend.controlobject.toolbar.AddToTrackerMenu;
import com.zendeno.frontend.views.heapwalker.actions.HeapWalkerAction;

public class ControlObjectToolbar extends TableToolbar<ControlObject> {

  private ControlObjectHeapWalker walker;

  public ControlObjectToolbar(ControlObjectHeapWalker walker) {
    super(walker);
    this.walker = walker;
    // walker is assigned before build(); addMenuItems reads it without a null check.
    build();
  }

  @Override
  protected void addMenuItems(MenuBuilder menuBuilder) {
    // The inherited entries are added before the control object entries.
    super.addMenuItems(menuBuilder);
    AddToTrackerMenu addProbeMenu = walker.getAddToTrackerMenu();
    if (addProbeMenu != null) {
      // createMenu gives a new JMenu, so the toolbar does not share the menu the tracker menu
      // holds itself.
      menuBuilder.add(addProbeMenu.createMenu(), MenuBuilder.PRIORITY_HIGH);
    }
    HeapWalkerAction source = walker.getHeapWalkerAction();
    if (source != null) {
      menuBuilder.add(source, MenuBuilder.PRIORITY_HIGH);
    }
    menuBuilder.add(walker.getShowEventsAction(), MenuBuilder.PRIORITY_HIGH);
    menuBuilder.addSeparator(MenuBuilder.PRIORITY_HIGH);
  }

}
