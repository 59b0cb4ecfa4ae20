/*
 * SelectAction variant that passes true as the second constructor argument; compare
 * PlainSelectAction.
 */
package app.layout3;

/**
 @see PlainSelectAction
 */
public class DeepSelectAction extends SelectAction {
   public DeepSelectAction(EditorView view) {
      super(view, true);
   }

}
