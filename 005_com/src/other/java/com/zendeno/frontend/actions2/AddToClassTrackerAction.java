/*
 * Action with the empty icon and no toolbar text that, on each trigger, calls addToClassTracker on
 * the ClassTrackerSource given at construction. It starts disabled, so the source's owner decides
 * when it applies.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.sections.allocation2.ClassTrackerSource;
import com.zendeno.frontend.FrontendMessages;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class AddToClassTrackerAction extends ToolbarAction {

  private static final Icon icon = Resources.EMPTY_ICON;
  private ClassTrackerSource classTracker;

  public AddToClassTrackerAction(ClassTrackerSource classTracker) {
    this.classTracker = classTracker;
    setName4(FrontendMessages.getMessage("add.to.class.tracker.action"));

    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("add.to.class.tracker.description"));
    putValue(SMALL_ICON, icon);
    // It stays disabled until the owner calls setEnabled(true).
    setEnabled(false);
  }


  @Override
  public void actionPerformed(ActionEvent e) {
    classTracker.addToClassTracker();
  }
}
