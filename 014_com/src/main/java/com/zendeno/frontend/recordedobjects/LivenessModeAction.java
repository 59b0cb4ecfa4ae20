/*
 * Menu action that opens a liveness mode submenu for a recorded-objects view; the submenu starts
 * with no preselected mode.
 */
package com.zendeno.frontend.recordedobjects;
import com.zendeno.frontend.tree2.RecordedObjectsView;

import com.welneria.framework.gui.MenuAction;
import com.zendeno.frontend.recordedobjects.actions.LivenessModeMenu;

public class LivenessModeAction extends MenuAction
{

  public LivenessModeAction(RecordedObjectsView p)
  {
    this.initMenu(new LivenessModeMenu(null, p), 0);
    putValue(SHORT_DESCRIPTION, "Change the liveness mode for this view");
  }

 }
