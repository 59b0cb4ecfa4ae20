/*
 * Supplies mode 101 to the shared IntegrationAction wizard flow, which builds a WizardDialog with
 * it, and labels the action for a new remote integration.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.GraphModel;

import javax.swing.Action;

/**
 * Action for configuring and connecting to a remote application.
 *
 */
public class NewRemoteIntegrationAction extends IntegrationAction
{
    public NewRemoteIntegrationAction(GraphModel frame)
    {
        super(frame);

        putValue(Action.NAME, "New Remote Integration");
        putValue(Action.SHORT_DESCRIPTION, "Configure a new remote application integration");
    }


    protected int getMode()
    {
        return 101;
    }
}
