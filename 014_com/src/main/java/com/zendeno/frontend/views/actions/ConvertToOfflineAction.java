/*
 * Labels the conversion of a session to offline, and supplies its integration type code to
 * ConvertSessionAction.
 */
package com.zendeno.frontend.views.actions;

import com.zendeno.frontend.views.ProfilerWindow;

public class ConvertToOfflineAction extends ConvertSessionAction
{
    public ConvertToOfflineAction(ProfilerWindow frame)
    {
        super(frame);

        putValue(NAME, "Convert Application Session to Offline");
        putValue(SHORT_DESCRIPTION, "Convert an existing application session to an offline session");
    }

    @Override
    protected int getIntegrationType()
    {
        // The three convert actions differ only in their labels and in this code.
        return 104;
    }
}
