/*
 * Toolbar action that copies from the source text area of a SourceViewPanel to the clipboard. The
 * constructor sets the label, tooltip and icon, and each trigger delegates to the panel's source
 * area.
 */
package com.zendeno.frontend.viewer.actions;

import com.welneria.framework.gui.Messages;
import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.classbrowser.SourceViewPanel;

import java.awt.event.ActionEvent;

import javax.swing.Icon;

public class CopyAction extends ToolbarAction {
   /**
    * Loaded once for the class and shared by every CopyAction.
    */
   private static final Icon COPY_ICON = DialogUtil.loadIcon("copy_16.png");
   private SourceViewPanel panel;

   public CopyAction(SourceViewPanel sourceViewPanel) {
      this.panel = sourceViewPanel;
      this.setName4(Messages.getString("copy.action"));
      this.putValue("ShortDescription", FrontendMessages.getMessage("copy.text.description"));
      this.putValue("SmallIcon", COPY_ICON);
   }

   @Override
   public void actionPerformed(ActionEvent e) {
      this.panel.getSourceArea().clipboardCopy();
   }
}
