/*
 * Labels the conversion of a session to a redistributable one, and supplies its integration type
 * code to ConvertSessionAction.
 */
package com.zendeno.frontend.views.actions;

import com.zendeno.frontend.views.ProfilerWindow;

public class ConvertToRedistributedAction extends ConvertSessionAction
{
    public ConvertToRedistributedAction(ProfilerWindow frame)
    {
        super(frame);

        putValue(NAME, "Convert Application Session to Redistributed Session");
        putValue(SHORT_DESCRIPTION, "Convert an existing application session to a session that can be redistributed");
    }

    @Override
    protected int getIntegrationType()
    {
        // Distinct from the offline and remote codes; the base class receives this value through
        // getIntegrationType.
        return 105;
    }
}
