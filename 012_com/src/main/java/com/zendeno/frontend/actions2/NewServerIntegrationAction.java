/*
 * Runs the same IntegrationAction wizard flow with mode 0 and labels for a new server integration;
 * only getMode and the labels differ from its sibling subclasses.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.GraphModel;

import javax.swing.Action;

public class NewServerIntegrationAction extends IntegrationAction
{
    public NewServerIntegrationAction(GraphModel frame)
    {
        super(frame);

        putValue(Action.NAME, "New Server Integration");
        putValue(Action.SHORT_DESCRIPTION, "Configure a new application server integration");
    }


    protected int getMode()
    {
        return 0;
    }
}
