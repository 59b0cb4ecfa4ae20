/*
 * Closes a ClassViewerFrame on a window-close request by marking it not shown and then disposing
 * it.
 */
package com.zendeno.frontend.classbrowser;

import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

class CloseWindowListener extends WindowAdapter {
   final ClassViewerFrame frame;

   CloseWindowListener(ClassViewerFrame classViewerFrame) {
      frame = classViewerFrame;
   }

   @Override
   public void windowClosing(WindowEvent windowEvent) {
      frame.setShown(false);
      frame.disposeWindow();
   }
}
