/*
 * Base action that runs a session wizard in the mode chosen by the subclass, over the start center
 * when it is visible and otherwise over the owner window. Any session it returns is opened in the
 * start center. On completion the visible start center is dismissed, or else a FrontendFrame owner
 * reopens the session.
 */
package com.zendeno.frontend.actions2;

import com.zendeno.frontend.FrontendFrame;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.startcenter.StartCenter;
import com.zendeno.frontend.window.BaseFrame;
import com.zendeno.session.Session;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class DialogAction extends AbstractAction
{
    private BaseFrame owner;
    private Session lastResult;

    public DialogAction(BaseFrame owner) {
        this.owner = owner;
    }

    @Override
    public void actionPerformed(ActionEvent event) {
        WizardContext wizard = new WizardContext(getMode());
        StartCenter startCenter = owner.getOfflineState();
        if (startCenter.isVisible())
            wizard.showDialogFor(startCenter);
        else
            wizard.showDialog(owner.getWindowHandle());
        lastResult = wizard.getSession();

        if (lastResult != null)
            startCenter.openSession(lastResult);

        if (wizard.isCompleted()) {
            if (startCenter.isVisible())
                startCenter.dismiss();
            else if (owner instanceof FrontendFrame)
                ((FrontendFrame)owner).reopenSession(lastResult);
        }
    }

    /**
     * Holds the session from the last run; null before the first run or when the wizard returned
     * none.
     */
    public Session getResult() {
        return lastResult;
    }

    protected abstract int getMode();
}
