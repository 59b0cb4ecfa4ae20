/*
 * Labels the conversion of a local session to a remote one, and supplies its integration type code
 * to ConvertSessionAction.
 */
package com.zendeno.frontend.views.actions;

import com.zendeno.frontend.views.ProfilerWindow;

public class ConvertToRemoteAction extends ConvertSessionAction
{
    public ConvertToRemoteAction(ProfilerWindow frame)
    {
        super(frame);

        putValue(NAME, "Convert Application Session to Remote");
        putValue(SHORT_DESCRIPTION, "Convert an existing local session to a remote session");
    }

    @Override
    protected int getIntegrationType()
    {
        // Only this code and the labels set this action apart.
        return 103;
    }
}
