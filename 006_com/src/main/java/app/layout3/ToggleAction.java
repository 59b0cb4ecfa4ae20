/*
 * Swing action that passes its fixed flag and mode byte, both set at construction, to
 * GraphEditor.apply for the view that editor.getEditorFromEvent returns for the event.
 */
package app.layout3;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

class ToggleAction extends AbstractAction {
   private final boolean flag;
   private final byte mode;
   private final GraphEditor editor;

   ToggleAction(GraphEditor editor, String name, boolean flag, byte mode) {
      super(name);
      this.editor = editor;
      this.flag = flag;
      this.mode = mode;
   }
   public void actionPerformed(ActionEvent e) {
      editor.apply(editor.getEditorFromEvent(e), flag, mode);
   }
}
