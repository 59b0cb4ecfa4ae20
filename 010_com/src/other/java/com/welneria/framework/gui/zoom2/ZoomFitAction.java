/*
 * A toolbar action that switches a ZoomablePanel between fit mode and fixed scale. refresh sets
 * the icon, name and tooltip to describe the switch that a click would make, and enables the
 * action only when the panel has a base size.
 */
package com.welneria.framework.gui.zoom2;

import com.welneria.framework.gui.ActionIcon;
import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.welneria.framework.gui.zoom.ZoomablePanel;

import java.awt.event.ActionEvent;

public class ZoomFitAction extends ToolbarAction {
	
	private static final ActionIcon FIT_ICON =  Icons.actionIcon("zoom_fit_horizontal.svg");
	private static final ActionIcon CONTINUE_ICON = Icons.actionIcon("zoom_continue.svg");
   
   private ZoomablePanel zoomController;
   
   public ZoomFitAction(ZoomablePanel zoomController) {
      this.zoomController = zoomController;
   }
   
   @Override
   public void actionPerformed(ActionEvent e) {
      // Toggles and applies the mode but does not call refresh, so the icon and text change only
      // when refresh runs.
      zoomController.setFitMode(!zoomController.isFitMode());
      zoomController.applyFitMode();
   }
   
   /**
    * The constructor sets no name or icon, so refresh must run once before the action shows any
    * text.
    */
   public void refresh() {
      if (zoomController.isFitMode()) {
    	  CONTINUE_ICON.applyTo(this);
         setActionName(Messages.getString("continue.at.fixed.scale.action"));
         putValue(SHORT_DESCRIPTION, Messages.getString("continue.at.fixed.scale.description"));
      }
      else {
    	  FIT_ICON.applyTo(this);
         setActionName(Messages.getString("scale.to.fit.window.action"));
         putValue(SHORT_DESCRIPTION, Messages.getString("scale.to.fit.window.description"));
      }
      // The action is disabled while getBaseSize is 0 or less.
      setEnabled(zoomController.getBaseSize() > 0);
      zoomController.clearZoomLabel();
   }
   
   
}
