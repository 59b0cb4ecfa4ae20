/*
 * Toolbar action that opens the bytecode view for the code location it was built with, passing the
 * given profile context to the application's code navigator. It registers itself with the bytecode
 * action registry and starts out disabled.
 */
package com.zendeno.frontend.table.rows.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions.ActionRegistries;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.ProfileContext;
import com.zendeno.frontend.table.rows.CodeLocation;

import java.awt.event.ActionEvent;

public class ShowBytecodeAction extends ToolbarAction
{

    private ProfileContext context;
    private CodeLocation location;

    public ShowBytecodeAction(ProfileContext context, CodeLocation location)
    {
        this.context = context;
        this.location = location;
        setActionName(FrontendMessages.getMessage("show.bytecode.action"));
        putValue("ShortDescription", FrontendMessages.getMessage("show.bytecode.row.description"));
        ActionRegistries.BYTECODE.register(this);
        // Nothing in this class enables the action, so it cannot fire until other code enables it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        String className = location.getClassName();
        // Without a class name there is nothing to look up, so the action does nothing.
        if(className != null)
        {
            // The method name, signature and descriptor are read at the moment the action runs, so
            // they reflect the location's current state.
            FrontendApplication.getCodeNavigator().showBytecode(context, className, location.getMethodName(), location.getMethodSignature(), location.getDescriptor());
        }
    }
}
