/*
 * Key listener that commits the field's text as the editor's value when Enter is pressed with no
 * modifier keys. Shift+Enter and similar combinations are ignored.
 */
package app.swing.table;

import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.JTextField;

class EnterKeyListener2 extends KeyAdapter {
  private final JTextField field;
  private final TextFieldEditor editor;

  EnterKeyListener2(TextFieldEditor editor, JTextField field) {
    this.editor = editor;
    this.field = field;
  }

  public void keyPressed(KeyEvent e) {
    if ((KeyEvent.VK_ENTER == e.getKeyCode()) && (0 == e.getModifiers())) {
      editor.setValue((Object) field.getText());
    }
  }}
