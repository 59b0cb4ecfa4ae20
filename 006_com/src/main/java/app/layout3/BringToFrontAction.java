/*
 * Swing action that calls the editor's reorder with code 0 on the view that
 * editor.getEditorFromEvent returns for the event.
 */
package app.layout3;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class BringToFrontAction extends AbstractAction {
   private final GraphEditor editor;

   BringToFrontAction(GraphEditor editor, String name) {
      super(name);
      this.editor = editor;
   }

   public void actionPerformed(ActionEvent e) {
      editor.reorder((byte) 0, editor.getEditorFromEvent(e));
   }
}
