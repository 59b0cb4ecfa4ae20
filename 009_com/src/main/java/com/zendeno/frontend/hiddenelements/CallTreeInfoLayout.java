/*
 * Builds the context menu for the call tracer's tree. Actions come from the owning CallTracerView
 * and its CallTreeTable, and each is registered with a MenuBuilder under a priority or group
 * constant, with separators between the groups.
 */
package com.zendeno.frontend.hiddenelements;

import com.welneria.framework.gui.toolbar.MenuBuilder;
import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.stacktrace.InitializedMenu;

/**
 * Popup menu for the call tree in the call tracer.
 */
public class CallTreeInfoLayout extends InitializedMenu
{
  private CallTracerView dialog;

  public CallTreeInfoLayout(CallTracerView dialog)
  {
    // The view must be stored before initialize(), because buildMenu reads it to fetch every
    // action it adds.
    this.dialog = dialog;
    initialize();
  }

  @Override
  protected void buildMenu(MenuBuilder menu)
  {
    CallTreeTable table = dialog.getCallTreeTable();
    menu.add(dialog.getHideAction(), MenuBuilder.PRIORITY_NORMAL + 50);
    menu.add(dialog.getShowHiddenAction(), MenuBuilder.PRIORITY_NORMAL + 50);
    menu.addSeparator(MenuBuilder.GROUP_EDIT);
    menu.add(table.getCopyAction(), MenuBuilder.GROUP_EDIT);
    menu.add(table.getJumpToSourceAction(), MenuBuilder.GROUP_EDIT);
    menu.addSeparator(MenuBuilder.GROUP_EDIT);
    menu.add(table.getPreviousAction(), MenuBuilder.GROUP_EDIT);
    menu.add(table.getNextAction(), MenuBuilder.GROUP_EDIT);
    menu.addSeparator(MenuBuilder.GROUP_EDIT);
    menu.add(dialog.getAddExceptionalMethodAction(), MenuBuilder.PRIORITY_LOW + 40);
    menu.addSeparator(MenuBuilder.PRIORITY_LOW + 40);
    menu.add(dialog.getExportCallTracesAction(), MenuBuilder.PRIORITY_LOW + 40);
    menu.addSeparator(MenuBuilder.PRIORITY_LOW + 40);
    // The frame's toolbar actions are appended at top priority; getFrame() must return a
    // FrontendFrame or the cast throws ClassCastException.
    menu.add(((FrontendFrame)dialog.getFrame()).getToolbarActions(), MenuBuilder.PRIORITY_TOP + 10);
  }
}
