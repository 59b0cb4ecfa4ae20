/*
 * Settings dialog for an application, with two tabs: the profiled JVM's session settings and code
 * editor and compilation settings. The constructor calls buildDialog, and the tab panels are
 * created in layoutContent, so the getters return null until that has run. The run action
 * refreshes the JVM panels, and the alternate action clears them and refreshes the editor.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.framework.gui.AppDialog;
import com.zendeno.frontend.settings.ProfilingSettingsDialog;
import com.zendeno.frontend.window.BaseFrame;

public class ApplicationSettingsPage extends ProfilingSettingsDialog
{
    /**
     * Passed to the base dialog as the help key for this page.
     */
    private static final String SETTINGS_KEY = "zendeno.sessions.application.settings";

    private SessionSettingsPanel jvmSettings;
    private CodeEditorSettingsPanel codeSettings;

    public ApplicationSettingsPage(AppDialog owner, BaseFrame frontendWindow)
    {
        super(owner, frontendWindow);
        buildDialog();
    }

    public SessionSettingsPanel getJvmSettings()
    {
        return jvmSettings;
    }

    public CodeEditorSettingsPanel getCodeSettings()
    {
        return codeSettings;
    }

    public boolean isJvmConfigured()
    {
        // Only the session panel's application-type flag is consulted, not whether a JRE is
        // selected.
        return jvmSettings.isApplicationType();
    }

    @Override
    protected String getHelpKey()
    {
        return SETTINGS_KEY;
    }

    @Override
    protected String getDialogTitle2()
    {
        return "Application Settings";
    }

    @Override
    protected void layoutContent()
    {
        super.layoutContent();
        addTab("Profiled JVM", jvmSettings = new SessionSettingsPanel(this));
        addTab("Code Editor & Compilation", codeSettings = new CodeEditorSettingsPanel(this));
    }

    @Override
    protected void onRunAction()
    {
        jvmSettings.refreshPanels();
    }

    @Override
    protected void onAltAction()
    {
        jvmSettings.clearPanels();
        codeSettings.refreshEditor();
    }

}
