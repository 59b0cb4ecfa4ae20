/*
 * Base Swing action that builds a WizardContext from a subclass-supplied integration type and the
 * profiler window, then routes the config the context yields either to the quickstart view or into
 * a session. Subclasses supply only the type through getIntegrationType. actionPerformed sets the
 * context owner first, then reads the config back into the session field that getSession exposes.
 */
package com.zendeno.frontend.views.actions;

import com.zendeno.frontend.SessionFrame;
import com.zendeno.frontend.quickstart.SessionView;
import com.zendeno.frontend.integration.WizardContext;
import com.zendeno.frontend.views.ProfilerWindow;
import com.zendeno.settings.SessionConfig;

import java.awt.Window;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public abstract class ConvertSessionAction extends AbstractAction {

    private ProfilerWindow frontend;
    /**
     * Overwritten on every run, so it holds null whenever the latest context returned no config.
     */
    private SessionConfig session;

    public ConvertSessionAction(ProfilerWindow frontend) {
        this.frontend = frontend;
    }

    @Override
    public void actionPerformed(ActionEvent e) {
        WizardContext ctxt = new WizardContext(getIntegrationType(), frontend);
        SessionView sessionView = frontend.getQuickStartPanel();
        // The owner is the quickstart view while that view is visible, and the window's frame
        // otherwise.
        if (sessionView.isVisible()) {
            ctxt.setOwner(sessionView);
        } else {
            ctxt.setOwner((Window) frontend.getFrame());
        }
        session = ctxt.getProfilingConfig();
        if (session != null) {
            sessionView.setSessionConfig(session);
        }
        // Only a loaded template leads to a refresh or an open; when the view is hidden and the
        // window is not a SessionFrame, nothing is opened.
        if (ctxt.isTemplateLoaded()) {
            if (sessionView.isVisible()) sessionView.refresh();
            else {
                if (frontend instanceof SessionFrame) {
                    SessionFrame sessionFrame = (SessionFrame) frontend;
                    sessionFrame.openSession(session);
                }
            }
        }
    }

    public SessionConfig getSession() {
        return session;
    }

    /**
     * Returns the fixed code that is passed to the WizardContext constructor.
     */
    protected abstract int getIntegrationType();
}
