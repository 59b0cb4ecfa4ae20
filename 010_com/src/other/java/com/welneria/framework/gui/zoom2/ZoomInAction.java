/*
 * A toolbar action that sets its localized name, icon and tooltip in the constructor; a click
 * zooms the panel to the level that previousZoomLevel returns.
 */
package com.welneria.framework.gui.zoom2;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.zoom.Anchor;
import com.welneria.framework.gui.zoom.ZoomablePanel;

import java.awt.event.ActionEvent;

public class ZoomInAction extends ToolbarAction {
   
   private ZoomablePanel zoomController;
   
   public ZoomInAction(ZoomablePanel zoomController) {
      this.zoomController = zoomController;
      setActionName(Messages.getString("zoom.in.action"));
      Icons.ZOOM_IN_ICON.applyTo(this);
      putValue(SHORT_DESCRIPTION, Messages.getString("zoom.in.description"));
   }
   
   @Override
   public void actionPerformed(ActionEvent e) {
      // The level and anchor come from the panel, and the action keeps no zoom state of its own.
      zoomController.zoomAt(zoomController.previousZoomLevel(), Anchor.CENTER);
   }
   
}
