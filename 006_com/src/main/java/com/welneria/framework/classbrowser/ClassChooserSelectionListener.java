/*
 * Keeps the chooser's primary button in step with the tree selection by calling updateOkButton on
 * every selection change.
 */
package com.welneria.framework.classbrowser;

import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;

class ClassChooserSelectionListener implements TreeSelectionListener
{
   final ClassChooserDialog dialog;

   ClassChooserSelectionListener(ClassChooserDialog dialog)
   {
      this.dialog = dialog;
   }

   public void valueChanged(TreeSelectionEvent tse)
   {
      dialog.updateOkButton();
   }
}
