/*
 * Toolbar action that opens the selected stack-trace entry's class, method and descriptor in the
 * list's frame, and does nothing when no location can be parsed.
 */
package com.zendeno.frontend.ui;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;

import java.awt.event.ActionEvent;

class ShowBytecodeAction extends ToolbarAction 
{
    final StackTraceList owner;
    
    public ShowBytecodeAction(StackTraceList owner) 
    {
        this.owner = owner;
        putValue(NAME, "Show Bytecode");
        putValue(SMALL_ICON, StackTraceList.BYTECODE_ICON);
    }
    
    public void actionPerformed(ActionEvent e) 
    {
        SourceLocation sourceLocation = owner.getSelectedLocation();
        if (sourceLocation == null) return;
        // Unlike ShowSourceAction, this calls openLocation rather than openLocationReplacing.
        FrontendApplication.getInstance().openLocation(owner.frame, 
                sourceLocation.getClassName(), sourceLocation.getMethodName(),
                sourceLocation.getSignature(), owner.frame.getSession2());
    }
}
