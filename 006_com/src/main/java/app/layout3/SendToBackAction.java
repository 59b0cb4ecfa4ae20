/*
 * Swing action that calls the editor's reorder with code 1 on the view that
 * editor.getEditorFromEvent returns for the event.
 */
package app.layout3;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class SendToBackAction extends AbstractAction {
   private final GraphEditor editor;

   SendToBackAction(GraphEditor editor, String name) {
      super(name);
      this.editor = editor;
   }

   public void actionPerformed(ActionEvent e) {
      editor.reorder((byte) 1, editor.getEditorFromEvent(e));
   }
}
