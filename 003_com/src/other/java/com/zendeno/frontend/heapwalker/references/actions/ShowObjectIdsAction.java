/*
 * A toggle action for showing object IDs, whose ButtonModel holds the selected state. Each action
 * event copies that state to the reference controller, dispatches a configuration change event and
 * saves the configuration in the background.
 */
package com.zendeno.frontend.heapwalker.references.actions;

import com.welneria.framework.gui.ExtendedAction;
import com.zendeno.config.ConfigChangeEvent;
import com.zendeno.config.ConfigManager;
import com.zendeno.frontend.heap.selection.HeapWalkerMessages;
import com.zendeno.frontend.heapwalker.references.AbstractReferenceController;

import java.awt.event.ActionEvent;

import javax.swing.ButtonModel;
import javax.swing.JToggleButton;

public class ShowObjectIdsAction extends ExtendedAction {
  private AbstractReferenceController objectSet;
  private ButtonModel model;

  public ShowObjectIdsAction(AbstractReferenceController objectSet) {
    this.objectSet = objectSet;
    model = new JToggleButton.ToggleButtonModel();
    setActionName(HeapWalkerMessages.getString("show.object.ids.action"));
  }

  public ButtonModel getModel() {
    return model;
  }

  @Override
  public void actionPerformed(ActionEvent e) {
    boolean show = model.isSelected();
    // The controller is updated before the event is dispatched, so listeners see the new value.
    objectSet.setShowObjectIds(show);
    objectSet.getProfilerSession().getEventDispatcher().dispatch(new ConfigChangeEvent(this, ""));
    ConfigManager.getInstance().saveAsync();
  }
}
