/*
 * Registered by CellEditorController for "permanentFocusOwner" changes. On each change it reads
 * the manager's current permanent focus owner, not the event's new value, and passes it to the
 * controller's focus check.
 */
package app.layout3;

import java.awt.Component;
import java.awt.KeyboardFocusManager;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

class FocusOwnerListener implements PropertyChangeListener {

  private final KeyboardFocusManager focusManager;
  private final CellEditorController controller;
  

  public FocusOwnerListener(CellEditorController callback, KeyboardFocusManager manager) {
    controller = callback;
    focusManager = manager;
  }


  public void propertyChange(PropertyChangeEvent evt) {
    Component comp = focusManager.getPermanentFocusOwner();
    CellEditorController.handleFocusChange(controller, comp);
  }
}
