/*
 * Swing action that calls the editor's reorder with code 3 on the view that
 * editor.getEditorFromEvent returns for the event.
 */
package app.layout3;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class LowerAction extends AbstractAction {
   private final GraphEditor editor;

   LowerAction(GraphEditor editor, String name) {
      super(name);
      this.editor = editor;
   }

   public void actionPerformed(ActionEvent e) {
      editor.reorder((byte) 3, editor.getEditorFromEvent(e));
   }
}
