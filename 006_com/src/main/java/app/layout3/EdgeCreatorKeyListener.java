/*
 * On key release, cancels the EdgeCreator's started creation if the cancel key was released and no
 * press is held. Once nothing is started, it unregisters itself and clears the owner's reference.
 */
package app.layout3;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class EdgeCreatorKeyListener implements KeyListener {

  private final EdgeCreator owner;
  

  EdgeCreatorKeyListener(EdgeCreator owner) {
    this.owner = owner;
  }


  public void keyTyped(KeyEvent e) {
  }


  public void keyPressed(KeyEvent e) {
  }


  public void keyReleased(KeyEvent e) {
    if (!EdgeCreator.isPressed(owner) && EdgeCreator.isStarted(owner) && e.getKeyCode() == EdgeCreator.keyOf(owner)) {
      owner.cancel();
    }
    if (!EdgeCreator.isStarted(owner)) {
      owner.canvas.removeKeyListener(this);
      EdgeCreator.assignKeyListener(owner, null);
    }
  }
}
