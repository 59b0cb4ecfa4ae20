/*
 * List of the groups and threads in the shown dump, with a copy-stack-trace action in its popup
 * menu and under a key binding. The action is enabled only while the selected value is a thread,
 * and that state is updated on every selection change.
 */
package com.zendeno.frontend.i.threaddumps;

import com.welneria.framework.gui.KeyBindings2;
import com.welneria.framework.gui.PopupListBase;
import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.core.model.ThreadInfo2;
import com.zendeno.frontend.views.threaddumps.actions.CopyStackTraceAction;

public class ThreadList extends PopupListBase {

  private CopyStackTraceAction detailAction;

  public ThreadList(ThreadDumpTab owner) {
    this.setName("threads");

    detailAction = new CopyStackTraceAction(owner);
    KeyBindings2.bindAccelerator(0, this, detailAction);
  }

  protected void fireSelectionValueChanged(int firstIdx, int lastIdx,
      boolean isAdjusting) {
    super.fireSelectionValueChanged(firstIdx, lastIdx, isAdjusting);
    detailAction.setEnabled(getSelectedValue() instanceof ThreadInfo2);
  }

  protected void populateMenu(MenuBuilder menuBuilder) {
    menuBuilder.addAction(detailAction, MenuBuilder.PRIORITY_NORMAL);
  }

}
