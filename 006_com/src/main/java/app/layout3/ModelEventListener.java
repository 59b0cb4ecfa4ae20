/*
 * An undo listener that refreshes the Layouter when an event has type 3 and carries the owner's
 * property key.
 */
package app.layout3;

import app.linked.UndoEdit;
import app.linked.UndoEditEvent;

class ModelEventListener implements UndoEdit {

  private final Layouter owner;
  

  ModelEventListener(Layouter owner) {
    this.owner = owner;
  }


  public void onEdit(UndoEditEvent evt) {
    if (evt.getType() == 3 && evt.getKey().equals(Layouter.getPropertyKey(owner))) {
      owner.refresh();
    }
  }
}
