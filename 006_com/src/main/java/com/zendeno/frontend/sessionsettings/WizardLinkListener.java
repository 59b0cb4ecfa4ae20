/*
 * Handles link clicks in the RemoteAttachPanel note. After the user confirms, it calls accept2 on
 * the panel's application settings, cast to OkCancelDialog. It then schedules
 * IntegrationWizardTask through FrontendUtil.invokeSafely, and that task reaches the panel through
 * this listener's owner field.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.ProceedCancelChoice;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

/**
 * A link listener that closes the profiling dialog and opens the integration wizard.
 */
class WizardLinkListener implements HyperlinkListener {
    WizardLinkListener(RemoteAttachPanel owner) {
        this.owner = owner;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent e) {
        // Only ACTIVATED events count, so hovering over the link does nothing; choosing cancel
        // does nothing further.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
            ProceedCancelChoice answer = (ProceedCancelChoice) FrontendUtil.askEnumOption(owner,
                    "<html>Would you like to discard all changes to this session and run an integration wizard?<br><br>" +
                            "Integration wizards can also be invoked by selecting<br><br>" +
                            "<b>Session->Integration Wizards->New Server Integration</b><br><br>from the main menu.",
                    ProceedCancelChoice.PROCEED, ProceedCancelChoice.CANCEL, 3);
            if (answer.isProceed()) {
                ((OkCancelDialog) owner.getApplicationSettings()).accept2();
                FrontendUtil.invokeSafely(new IntegrationWizardTask(this));
            }
        }
    }

    final RemoteAttachPanel owner;
}
