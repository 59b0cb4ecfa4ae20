/*
 * Toolbar action that calls MarkView.updateMark(true) on the view given at construction. It shows
 * the empty icon rather than a picture and stays disabled until its owner enables it.
 */
package com.zendeno.frontend.actions2;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.Resources;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.allocation2.MarkView;

import java.awt.event.ActionEvent;

public class RemoveMarkAction extends ToolbarAction {

  private MarkView markView;

  public RemoveMarkAction(MarkView markView) {
    this.markView = markView;
    setName4(FrontendMessages.getMessage("remove.mark.action"));

    putValue(SHORT_DESCRIPTION, FrontendMessages.getMessage("remove.mark.description"));
    putValue(SMALL_ICON, Resources.EMPTY_ICON);
    setToolbarText(FrontendMessages.getMessage("remove.mark.toolbar"));
    setEnabled(false);
  }


  @Override
  public void actionPerformed(ActionEvent e) {
    // The same method the mark action calls, but with the flag set to true.
    markView.updateMark(true);
  }
}
