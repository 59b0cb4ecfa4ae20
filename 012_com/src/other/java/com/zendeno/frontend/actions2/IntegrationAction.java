/*
 * Base for actions that run the integration wizard: each subclass only supplies getMode, and that
 * mode is handed to a new WizardDialog on every firing. The dialog is set up from the session
 * frame when that frame is visible, and otherwise from the model's window. When the dialog's
 * config is not null, it is stored both in options and in the session frame. If the wizard was
 * committed, the session is opened through the visible session frame, or else quietly through a
 * MainFrame.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.GraphModel;
import com.zendeno.frontend.MainFrame;
import com.zendeno.frontend.integration.appserver.WizardDialog;
import com.zendeno.frontend.classpath.SessionConfig2;
import com.zendeno.frontend.sessions.SessionFrame;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class IntegrationAction extends AbstractAction
{
    public IntegrationAction(GraphModel frame)
    {
        this.frame = frame;
    }


    public void actionPerformed(ActionEvent ev)
    {
        WizardDialog wizardDialog = new WizardDialog(getMode());

        SessionFrame sessionFrame = frame.getSessionFrame();

        if (sessionFrame.isVisible())
            wizardDialog.configureFromSession(sessionFrame);
        else
            wizardDialog.configureFromWindow(frame.getWindow());

        // options is overwritten on each firing, so getOptions returns the result of the most
        // recent wizard run, which may be null.
        options = wizardDialog.getConfig();
        if (options != null)
            sessionFrame.setSessionConfig(options);

        if (wizardDialog.isCommitted())
        {
            if (sessionFrame.isVisible())
                sessionFrame.openSession(options);
            else if (frame instanceof MainFrame)
                ((MainFrame)frame).openSessionQuietly(options);
        }
    }


    public SessionConfig2 getOptions()
    {
        return options;
    }


    /**
     * Mode passed to the integration wizard.
     */
    protected abstract int getMode();


    private GraphModel frame;
    private SessionConfig2 options;
}
