/*
 * Dialog page that hosts a single ProfilingSettingsPanel as its "General" page, with OK disabled.
 * Cancelling reloads the panel's template selection from the session config through reset.
 */
package com.zendeno.frontend.profilingsettings;

import com.welneria.framework.gui.StackedDialog;
import com.zendeno.frontend.session.AbstractConfigDialog;
import com.zendeno.frontend.views.ProfilerWindow;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class TemplateSettingsPage extends AbstractConfigDialog
{

    private ProfilingSettingsPanel profilingPanel;


    public TemplateSettingsPage(StackedDialog parentDialog, ProfilerWindow parentWindow)
    {
        super(parentDialog, parentWindow);
        initialize2();
    }

    @Override
    protected void initialize2()
    {
        // OK is disabled before the base initialization runs.
        setOkEnabled(false);
        super.initialize2();
    }

    @Override
    protected String getTitle()
    {
        return "Template Settings";
    }

    @Override
    protected void buildLayout()
    {
        super.buildLayout();
        JPanel panel = getContentPanel();
        panel.setLayout(new BorderLayout());
        // The same panel instance is placed in the content panel and then registered as the
        // "General" page; the assignment happens first, so addPage receives the new panel.
        panel.add(this.profilingPanel = new ProfilingSettingsPanel(this), BorderLayout.CENTER);

        addPage("General", this.profilingPanel);
    }

    @Override
    protected void onCancel()
    {
        // Relies on buildLayout having created profilingPanel before cancel can occur.
        profilingPanel.reset();
    }
}
