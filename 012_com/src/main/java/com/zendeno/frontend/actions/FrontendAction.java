/*
 * Base for toolbar actions that hold a ZoomablePanel, given at construction or later through
 * setFrontend, which subclasses read through the protected field.
 */
package com.zendeno.frontend.actions;

import com.welneria.framework.gui.ToolbarAction;

public abstract class FrontendAction extends ToolbarAction
{
   protected ZoomablePanel frontend;

   public FrontendAction(ZoomablePanel frontend)
   {
      this.frontend = frontend;
   }

   public FrontendAction()
   {
   }

   public void setFrontend(ZoomablePanel frontend)
   {
      this.frontend = frontend;
   }
}
