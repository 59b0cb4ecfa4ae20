/*
 * Toolbar action bound to one content element; triggering it calls that element's goHome. It takes
 * its localized texts from FrontendMessages and its icons from the shared Icons loader, and it
 * starts disabled.
 */
package com.zendeno.frontend.heapwalker.actions;

import com.welneria.framework.gui.Icons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.gui.heapwalker.ContentElement;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class HomeAction extends ToolbarAction {
   /**
    * Both icons are static, so they load once, when the class is initialized, and every instance
    * shares them.
    */
   private static final Icon SMALL_ICON = Icons.loadIcon("home_16.png");
   private static final Icon LARGE_ICON = Icons.loadIcon("home_24.png");
   private ContentElement element;

   public HomeAction(ContentElement element) {
      this.element = element;
      this.putValue("Name", FrontendMessages.getMessage("heap.walker.home.action"));
      this.putValue("ShortDescription", FrontendMessages.getMessage("heap.walker.home.description"));
      this.putValue("SmallIcon", SMALL_ICON);
      this.putValue("largeIcon", LARGE_ICON);
      this.setToolbarText(FrontendMessages.getMessage("heap.walker.home.toolbar"));
      this.setEnabled(false);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.element.goHome();
   }
}
