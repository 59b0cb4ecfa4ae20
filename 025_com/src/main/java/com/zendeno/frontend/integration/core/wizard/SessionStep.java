package com.zendeno.frontend.integration.core.wizard;

import com.install4j.api.context.UserCanceledException;
import com.install4j.api.screens.Console;
import com.welneria.framework.gui.HtmlTextPane;
import com.zendeno.config.SessionConfig;
import com.zendeno.frontend.integration.core.IntegrationStep;
import com.zendeno.frontend.integration.core.IntegrationWizard;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Last step of a server integration: reports the session that the integration created, so the
 * user knows which session to start to profile the integrated server.
 */
public class SessionStep extends IntegrationStep
{
    private static final String CLASS_NAME = SessionStep.class.getName();

    private SessionConfig session;
    private HtmlTextPane textPane;

    public SessionStep(IntegrationWizard wizard)
    {
        super(wizard, CLASS_NAME);
        initialize();
    }

    public SessionConfig getSession()
    {
        return session;
    }

    public void setSession(SessionConfig session)
    {
        this.session = session;
        textPane.setText(getText());
    }

    private String getText()
    {
        if (session == null) {
            return "No session has been created yet.";
        }
        return "A session named \"" + session.getName() + "\" has been created. Start this session to profile the server.";
    }

    @Override
    protected String getTitle()
    {
        return "Session";
    }

    @Override
    protected void createComponents()
    {
        super.createComponents();
        textPane = new HtmlTextPane(getText());
    }

    @Override
    public JPanel buildPanel()
    {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]"));
        panel.add(textPane, "growx");
        return panel;
    }

    @Override
    public boolean runConsole(Console console) throws UserCanceledException
    {
        console.println();
        printText(getText(), console);
        return true;
    }
}
