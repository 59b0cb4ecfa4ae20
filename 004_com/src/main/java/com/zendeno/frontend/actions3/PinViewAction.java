/*
 * Toolbar toggle that pins or unpins the analysis view of its button panel, acting through the
 * view context's node model. Turning it on pins the view. Turning it off asks whether to close the
 * view now: on confirmation the view is closed, otherwise the toggle is set back to selected so it
 * matches the still pinned view.
 */
package com.zendeno.frontend.actions3;

import com.welneria.framework.gui.DialogOption;
import com.zendeno.frontend.FrontendUtil;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.FrontendUi;
import com.zendeno.frontend.backtrace.view.ButtonPanel;
import com.zendeno.frontend.backtrace.view.ViewContext;

import java.awt.event.ActionEvent;

import javax.swing.Icon;
import javax.swing.KeyStroke;

public class PinViewAction extends ToolbarAction {
   private static final KeyStroke pinKeyStroke = KeyStroke.getKeyStroke(80, 192);
   private static final Icon pinIcon = FrontendUtil.loadImage("pin_16.png");
   private ButtonPanel view;

   /**
    * Stores the panel and fills the standard Swing action keys for name, tooltip, icon and
    * accelerator, which toolbar buttons and menus read.
    */
   public PinViewAction(ButtonPanel view) {
      this.view = view;
      this.putValue("Name", FrontendMessages.getMessage("pin.view.action"));
      this.putValue("ShortDescription", FrontendMessages.getMessage("pin.view.description"));
      this.putValue("SmallIcon", pinIcon);
      this.putValue("AcceleratorKey", pinKeyStroke);
   }

   @Override
   public void actionPerformed(ActionEvent event) {
      ViewContext context = this.view.getContext();
      NodeModel nodeModel = context.getNodeModel();
      if (!this.isSelected()) {
         if (FrontendUi.showEnumDialog(context.getSettings(), FrontendMessages.getMessage("view.pinned.alert"), FrontendMessages.getText("view.pinned.message", "This analysis result view has been pinned, so it will not be closed when another analysis of the same type is made.\n\nDo you wish to close it now?"), DialogOption.PROCEED, DialogOption.CANCEL, 2).isConfirmed()) {
            nodeModel.closeView(context.getSettings());
         } else {
            this.setSelected(true);
         }
      } else {
         nodeModel.pinView(context.getSettings());
      }

   }
}
