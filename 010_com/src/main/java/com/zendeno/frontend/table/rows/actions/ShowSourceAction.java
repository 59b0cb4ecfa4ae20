/*
 * Toolbar action that opens the source for the code location it was built with, passing the given
 * profile context to the application's code navigator. It registers itself with the source action
 * registry, carries the show-source accelerator, and starts out disabled.
 */
package com.zendeno.frontend.table.rows.actions;

import com.welneria.framework.gui.ToolbarAction;
import com.zendeno.frontend.FrontendApplication;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.actions.ActionRegistries;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.view.ProfileContext;
import com.zendeno.frontend.view.table.keys.bindings.SourceShortcuts;
import com.zendeno.frontend.table.rows.CodeLocation;

import java.awt.event.ActionEvent;

public class ShowSourceAction extends ToolbarAction
{

    private ProfileContext context;
    private CodeLocation location;

    public ShowSourceAction(ProfileContext context, CodeLocation location)
    {
        this.context = context;
        this.location = location;
        setActionName(FrontendMessages.getMessage("show.source.action"));
        putValue("ShortDescription", FrontendMessages.getMessage("show.source.row.description"));
        ActionRegistries.SOURCE.register(this);
        putValue("AcceleratorKey", SourceShortcuts.SHOW_SOURCE);
        // Nothing in this class enables the action, so neither the accelerator nor the button does
        // anything until other code enables it.
        setEnabled(false);
    }

    @Override
    public void actionPerformed(ActionEvent e)
    {
        String className = location.getClassName();
        // Without a class name there is nothing to look up, so the action does nothing. The other
        // location fields are read only when a class name is present.
        if(className != null)
        {
            FrontendApplication.getCodeNavigator().showSource(context, className, location.getMethodName(), location.getMethodSignature(), location.getDescriptor());
        }
    }
}
