/*
 * Toolbar action that opens the selected stack-trace entry's location through
 * FrontendApplication.openLocationReplacing. It is the list's default action, run by initDelegate,
 * and returns without effect when the selection yields no location.
 */
package com.zendeno.frontend.ui;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;

import java.awt.event.ActionEvent;

class ShowSourceAction extends ToolbarAction 
{
    final StackTraceList owner;
    
    public ShowSourceAction(StackTraceList owner) 
    {
        this.owner = owner;
        putValue(NAME, "Show Source");
        putValue(SMALL_ICON, StackTraceList.SOURCE_ICON);
    }
    
    public void actionPerformed(ActionEvent e) 
    {
        SourceLocation sourceLocation = owner.getSelectedLocation();
        // Also reached through a synthetic event from initDelegate, so this check covers a list
        // with nothing selected.
        if (sourceLocation == null) return;
        FrontendApplication.getInstance().openLocationReplacing(owner.frame, 
                sourceLocation.getClassName(), sourceLocation.getMethodName(), 
                sourceLocation.getSignature(), owner.frame.getSession2());
    }
}
