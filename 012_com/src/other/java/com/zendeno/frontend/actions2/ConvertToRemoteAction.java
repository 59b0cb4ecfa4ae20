/*
 * Runs the IntegrationAction wizard flow with mode 103, labelled for turning a local session into
 * a remote one; the superclass applies the wizard's result.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.GraphModel;

import javax.swing.Action;

/**
 * Converts an existing local session to a remote session.
 *
 */
public class ConvertToRemoteAction extends IntegrationAction
{
    public ConvertToRemoteAction(GraphModel frame)
    {
        super(frame);

        putValue(Action.NAME, "Convert Local Session to Remote");
        putValue(Action.SHORT_DESCRIPTION, "Convert an existing local session to a remote session");
    }


    protected int getMode()
    {
        return 103;
    }
}
