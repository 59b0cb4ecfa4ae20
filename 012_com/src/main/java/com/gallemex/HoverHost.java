package com.gallemex;

import java.awt.Component;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;

/**
 * Interface used to provide callbacks to a {@link Model} and to peers
 * such as {@link CellPainter}.
 */
interface HoverHost {
   /**
    * Returns the GUI component for display in the popup.
    * @return whatever component needs to be displayed at the time
    */
   Component getPopupComponent();
   /**
    * Receives a mouse event and forwards it to the underlying table.
    * @param evt received mouse event
    */
   void dispatchMouseEvent(MouseEvent evt);
   /**
    * Returns the owner component that uses the popup renderer.
    * @return table to which the popup belongs
    */
   JComponent getTable();
}
