/*
 * Swing action that calls the editor's align with code 0 on the view that
 * editor.getEditorFromEvent returns for the event.
 */
package app.layout3;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class AlignLeftAction extends AbstractAction {
   private final GraphEditor editor;

   AlignLeftAction(GraphEditor editor, String name) {
      super(name);
      this.editor = editor;
   }

   public void actionPerformed(ActionEvent e) {
      editor.align((byte) 0, editor.getEditorFromEvent(e));
   }
}
