/*
 * Ends the chooser when the user double-clicks the node that is already selected and may be
 * chosen; the dialog's cancel then records the path.
 */
package com.welneria.framework.classbrowser;

import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

class ClassChooserMouseListener extends MouseAdapter
{
   final ClassChooserDialog dialog;

   ClassChooserMouseListener(ClassChooserDialog dialog)
   {
      this.dialog = dialog;
   }

   public void mouseClicked(MouseEvent e)
   {
      if (e.getClickCount() == 2 && dialog.isSelectableAt(e))
      {
         dialog.cancel();
      }
   }
}
