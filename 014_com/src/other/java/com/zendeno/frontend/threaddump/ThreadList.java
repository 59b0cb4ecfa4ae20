/*
 * Multi-select list of thread dump rows that carries copy and compare actions, bound both as key
 * actions and as context menu entries. Their enabled state is recomputed on every selection
 * change: copy needs the first selected row to be a thread, and compare needs more than one
 * selected row.
 */
package com.zendeno.frontend.threaddump;

import com.welneria.framework.gui.ActionBinder;
import com.welneria.framework.gui.ContextMenuList;
import com.welneria.framework.gui.menu.MenuBuilder;
import com.zendeno.core.calltree.ThreadInfo2;
import com.zendeno.frontend.threaddump.actions.CompareThreadsAction;
import com.zendeno.frontend.threaddump.actions.CopyThreadsAction;

public class ThreadList extends ContextMenuList<Object> {
  public static final String THREADS_NAME = "threads";

  private CopyThreadsAction copyAction;
  private CompareThreadsAction compareAction;

  /**
   * The parameter is the dump view that both actions operate on.
   */
  public ThreadList(ThreadDumpView threadList) {
    setName(THREADS_NAME);
    copyAction = new CopyThreadsAction(threadList);
    compareAction = new CompareThreadsAction(threadList);
    ActionBinder.bind(0, this, copyAction);
    ActionBinder.bind(0, this, compareAction);
  }

  @Override
  protected void fireSelectionValueChanged(int firstIndex, int lastIndex, boolean isAdjusting) {
    super.fireSelectionValueChanged(firstIndex, lastIndex, isAdjusting);
    copyAction.setEnabled(getSelectedValue() instanceof ThreadInfo2);
    // Enabling only checks the count; compareSelectedThreads then still requires exactly two
    // thread rows.
    compareAction.setEnabled(getSelectedValuesList().size() > 1);
  }

  @Override
  protected void populateMenu(MenuBuilder menuBuilder) {
    menuBuilder.add(copyAction, MenuBuilder.EDIT_SECTION);
    menuBuilder.add(compareAction, MenuBuilder.EDIT_SECTION);
  }
  
  @Override
  protected boolean isMultiSelect() {
    return true;
  }
}
