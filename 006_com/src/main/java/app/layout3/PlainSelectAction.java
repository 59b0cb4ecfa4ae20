/*
 * SelectAction variant that passes false as the second constructor argument; compare
 * DeepSelectAction.
 */
package app.layout3;

/**
 @see DeepSelectAction
 */
public class PlainSelectAction extends SelectAction {

   public PlainSelectAction(EditorView view) {
      super(view, false);
   }

}
