/*
 * A toolbar action that sets its localized name, icon and tooltip in the constructor; a click
 * zooms the panel to the level that nextZoomLevel returns.
 */
package com.welneria.framework.gui.zoom2;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.zoom.Anchor;
import com.welneria.framework.gui.zoom.ZoomablePanel;

import java.awt.event.ActionEvent;

public class ZoomOutAction extends ToolbarAction {
   
   private ZoomablePanel zoomController;
   
   public ZoomOutAction(ZoomablePanel zoomController) {
      this.zoomController = zoomController;
      setActionName(Messages.getString("zoom.out.action"));
      Icons.ZOOM_OUT_ICON.applyTo(this);
      putValue(SHORT_DESCRIPTION, Messages.getString("zoom.out.description"));
   }
   
   @Override
   public void actionPerformed(ActionEvent e) {
      // The level and anchor come from the panel, and the action keeps no zoom state of its own.
      zoomController.zoomAt(zoomController.nextZoomLevel(), Anchor.CENTER);
   }
   
}
