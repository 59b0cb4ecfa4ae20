/*
 * Toolbar action that, when triggered, asks the owning heap walker view's current view to show its
 * selection steps. The constructor fills the action with localized texts, a toolbar label and two
 * icons, and the action starts disabled.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.heapwalker.HeapWalkerView;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class SelectionStepsAction extends ToolbarAction {
   private static final Icon SMALL_ICON;
   private static final Icon LARGE_ICON;
   private HeapWalkerView owner;

   public SelectionStepsAction(HeapWalkerView owner) {
      this.owner = owner;
      // "Name", "ShortDescription" and "SmallIcon" are the values of Action.NAME,
      // Action.SHORT_DESCRIPTION and Action.SMALL_ICON, so Swing components bound to this action
      // pick up these texts and this icon.
      this.putValue("Name", FrontendMessages.getMessage("show.selection.steps.action"));
      this.putValue("ShortDescription", FrontendMessages.getMessage("show.selection.steps.description"));
      this.putValue("SmallIcon", SMALL_ICON);
      this.putValue("largeIcon", LARGE_ICON);
      this.setToolbarText(FrontendMessages.getMessage("show.selection.steps.toolbar"));
      this.setEnabled(false);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.owner.getCurrentView().showSelectionSteps();
   }

   static {
      // Both icons are loaded once, when the class is initialized, and every instance shares them.
      SMALL_ICON = FrontendUtil.loadImage("heap_selection_16.png");
      LARGE_ICON = FrontendUtil.loadImage("heap_selection_24.png");
   }
}
