/*
 * Builds an action whose single menu entry, at position 0, is a liveness mode menu for the given
 * recording view, with a localized tooltip.
 */
package com.zendeno.frontend.allocation2;

import com.welneria.framework.gui.BaseAction;
import com.zendeno.frontend.actions2.LivenessModeMenu;

import javax.swing.Action;

public class ChangeLivenessModeAction extends BaseAction {
  public ChangeLivenessModeAction(RecordingView livenessView) {
    addMenuAction(new LivenessModeMenu(null, livenessView), 0);
    putValue(Action.SHORT_DESCRIPTION, Messages2.getMessage("change.liveness.mode.description"));
  }
}
