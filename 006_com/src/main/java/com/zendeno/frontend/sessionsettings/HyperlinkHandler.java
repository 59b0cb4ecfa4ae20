/*
 * Handles the link in the applet panel's info label: on a click it asks whether to discard the
 * session's changes and run the applet integration wizard. On Proceed it calls accept2 on the
 * settings page's owner window, then hands a WizardLauncher to FrontendUtil.invokeSafely, which
 * fires the page's run action.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.gui.OkCancelDialog;
import com.welneria.framework.gui.ProceedCancelChoice;
import com.zendeno.frontend.FrontendUtil;

import javax.swing.JOptionPane;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

class HyperlinkHandler implements HyperlinkListener
{
    final AppletSettingsPanel panel;

    HyperlinkHandler(AppletSettingsPanel panel)
    {
        this.panel = panel;
    }

    @Override
    public void hyperlinkUpdate(HyperlinkEvent hyperlinkEvent)
    {
        // Only ACTIVATED events react; hovering over the link, which sends ENTERED and EXITED,
        // does nothing.
        if (hyperlinkEvent.getEventType() == HyperlinkEvent.EventType.ACTIVATED)
        {
            ProceedCancelChoice choice = (ProceedCancelChoice) FrontendUtil.askEnumOption
            (
                     panel,
                     "<html>Would you like to discard all changes to this session and run the " +
                     "applet integration wizard?<br><br>" +
                     "The applet integration wizard can also be invoked by selecting<br><br>" +
                     "<b>Session->Integration Wizards->New Applet Integration</b><br><br>" +
                     "from the main menu.",
                     ProceedCancelChoice.PROCEED,
                     ProceedCancelChoice.CANCEL,
                     JOptionPane.QUESTION_MESSAGE
            );

            if (choice.isProceed())
            {
                ((OkCancelDialog) panel.getApplicationSettings().getOwnerWindow()).accept2();
                // The owner window's accept2 is called before the launcher is scheduled, so the
                // dialog is dealt with before the run action fires.
                FrontendUtil.invokeSafely(new WizardLauncher(this));
            }
        }
    }
}
