/*
 * Lets a Layouter drag react to modifier keys without mouse movement. On each key press or release
 * during a drag, it replays the newer of the last drag and move events with the key event's
 * modifiers. Releasing the cancel key refreshes the owner. Once the owner is no longer key-active,
 * the listener removes itself from the canvas.
 */
package app.layout3;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;

class DragKeyListener implements KeyListener {

  private final Layouter owner;
  

  DragKeyListener(Layouter owner) {
    this.owner = owner;
  }


  private void synthesizeMouse(KeyEvent e) {
    if (!owner.isDragging())
      return;
    int modMask = e.getModifiers() & owner.getModifierMask();

    // Without inversion, the replay goes ahead only while a masked modifier is held; the inverted
    // flag flips that test.
    if ((modMask != 0) == Layouter.isModifierInverted(owner))
      return;
    // Both events are needed to tell which came last.
    if (owner.lastMoveEvent == null || owner.lastDragEvent == null)
      return;
    // Replays the latest drag or move event with the current modifiers so the
    // tool reacts to a modifier key change without mouse movement.
    if (owner.lastMoveEvent.getWhen() < owner.lastDragEvent.getWhen()) {
      // Skips a drag that was already replayed. For example, a drag at 100 replayed at 101 gives
      // 101 >= 100, so it is not replayed again.
      if (owner.lastSyntheticEvent != null && owner.lastSyntheticEvent.getWhen() >= owner.lastDragEvent.getWhen())
        return;
      // The copy's time is one after the source, and it takes the key event's extended modifiers,
      // a click count of 0 and no popup trigger.
      MouseEvent syn = new MouseEvent(owner.lastDragEvent.getComponent(),
          owner.lastDragEvent.getID(), owner.lastDragEvent.getWhen() + 1, e.getModifiersEx(), owner.lastDragEvent.getX(),
          owner.lastDragEvent.getY(), 0, false);

      owner.mouseDragged(syn);
      if (!DiagramNode.debugFlag) {
        return;
      }
    }
    if (owner.lastSyntheticEvent == null || owner.lastSyntheticEvent.getWhen() < owner.lastMoveEvent.getWhen()) {
      MouseEvent syn = new MouseEvent(owner.lastMoveEvent.getComponent(),
          owner.lastMoveEvent.getID(), owner.lastMoveEvent.getWhen() + 1, e.getModifiersEx(), owner.lastMoveEvent.getX(),
          owner.lastMoveEvent.getY(), 0, false);

      owner.mouseMoved(syn);
    }
  }


  public void keyTyped(KeyEvent e) {
  }


  public void keyPressed(KeyEvent e) {
    synthesizeMouse(e);
  }


  public void keyReleased(KeyEvent e) {
    synthesizeMouse(e);
    // A cancel key code of 0 turns this refresh off.
    if (!Layouter.isKeyHandled(owner) && Layouter.isKeyActive(owner) && Layouter.getCancelKeyCode(owner) != 0 && e.getKeyCode() == Layouter.getCancelKeyCode(owner)) {
      owner.refresh();
    }
    if (!Layouter.isKeyActive(owner)) {
      owner.canvas.removeKeyListener(this);
      Layouter.setKeyListener(owner, null);
    }
  }
}
