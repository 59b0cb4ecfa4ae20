/*
 * Listens for key releases while a keyboard editor is active, and commits the edit when the
 * editor's own key is released. Once the editor is no longer active, the listener removes itself
 * and clears the editor's handler.
 */
package app.layout3;

import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

class KeyReleaseHandler implements KeyListener
{
  private final KeyboardEditor editor;

  KeyReleaseHandler(KeyboardEditor editor) {
    this.editor = editor;
  }

  public void keyTyped(KeyEvent event) {}

  public void keyPressed(KeyEvent event) {}

  public void keyReleased(KeyEvent event) {
    if (editor.isActive()) {
      // Auto-commit
      if (event.getKeyCode() == KeyboardEditor.keyCodeOf(editor)) {
        editor.commit();
      }
    }
    if (!editor.isActive()) {
      editor.component.removeKeyListener(this);
      KeyboardEditor.setKeyHandler(editor, null);
    }
  }
}
