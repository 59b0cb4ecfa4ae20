/*
 * Settings dialog with tabs hidden that shows a single template editor. The editor is created in
 * layoutContent, and onShown and onAltAction forward to it, so they rely on layoutContent having
 * run first.
 */
package com.zendeno.frontend.profiling;

import com.welneria.framework.gui.AppDialog;
import com.zendeno.frontend.window.BaseFrame;

import java.awt.BorderLayout;

import javax.swing.JPanel;

public class TemplateSettingsDialog extends com.zendeno.frontend.settings.ProfilingSettingsDialog {

    private static final String settingsKey = "zendeno.sessions.profiling.settings";

    private TemplateSettingsEditor editor;

    public TemplateSettingsDialog(AppDialog ownerDialog, BaseFrame baseFrame) {
        super(ownerDialog, baseFrame);
        buildDialog();
    }

    /**
     * Reports whether the editor changed the session since its last reset.
     */
    @Override
    public boolean onShown() {
        return editor.isChanged();
    }

    /**
     * Tabs are switched off before the inherited build runs, so the setting is already in place
     * while the build runs.
     */
    @Override
    protected void buildDialog() {
        setTabsShown(false);
        super.buildDialog();
    }

    @Override
    protected String getHelpKey() {
        return settingsKey;
    }

    @Override
    protected void onAltAction() {
        editor.refresh();
    }

    @Override
    protected String getDialogTitle2() {
        return "Template Settings";
    }

    @Override
    protected void layoutContent() {
        super.layoutContent();
        JPanel panel = getSinglePanel();
        panel.setLayout(new BorderLayout());
        // The editor is assigned here and also registered as the General tab.
        panel.add(editor = new TemplateSettingsEditor(this), BorderLayout.CENTER);
        addTab("General", editor);
    }

}
