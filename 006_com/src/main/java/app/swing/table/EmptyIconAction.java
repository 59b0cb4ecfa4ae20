/*
 * Menu action that reports the configured empty-icon value as the choice. Clearing pending first
 * stops the closing popup from also reporting a cancellation.
 */
package app.swing.table;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class EmptyIconAction extends AbstractAction {
  private final Object value;
  private final ImageOptionMenu2 owner;

  EmptyIconAction(ImageOptionMenu2 owner, String label, Object value) {
    super(label);
    this.owner = owner;
    this.value = value;
  }

  public void actionPerformed(ActionEvent e) {
    ImageOptionMenu2.setPendingOf(owner, false);
    owner.notifySelected(value);
  }
}
