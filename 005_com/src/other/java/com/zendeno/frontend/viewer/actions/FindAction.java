/*
 * Toolbar action that starts a text search in a SourceViewPanel's source area. Its tooltip comes
 * from the frontend messages and its icon is the common search icon.
 */
package com.zendeno.frontend.viewer.actions;

import com.welneria.framework.gui.CommonIcons;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.classbrowser.SourceViewPanel;

import java.awt.event.ActionEvent;

public class FindAction extends ToolbarAction {
   private SourceViewPanel panel;

   public FindAction(SourceViewPanel sourceViewPanel) {
      this.panel = sourceViewPanel;
      this.setName4(FrontendMessages.getMessage("find.text.action"));
      this.putValue("ShortDescription", FrontendMessages.getMessage("find.text.description"));
      this.putValue("SmallIcon", CommonIcons.searchIcon);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      // Looks up the source area on each trigger rather than caching it.
      this.panel.getSourceArea().find();
   }
}
