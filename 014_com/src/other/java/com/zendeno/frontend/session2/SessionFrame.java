/*
 * Builds the "Application Settings" dialog with two pages, a SessionEditor for the profiled JVM
 * and a CompilationPanel for code editing and compilation. createPages stores both pages in
 * fields, which the getters and isJvmConfigured read. On confirm the JVM editors are reset; cancel
 * refreshes them and resets the compilation target.
 */
package com.zendeno.frontend.session2;

import com.welneria.framework.gui.StackedDialog;
import com.zendeno.frontend.session.AbstractConfigDialog;
import com.zendeno.frontend.views.ProfilerWindow;

public class SessionFrame extends AbstractConfigDialog {
    private SessionEditor profiledJvmSettings;
    private CompilationPanel codeEditorSettings;

    public SessionFrame(StackedDialog parentWindow, ProfilerWindow profilerWindow) {
        super(parentWindow, profilerWindow);
        initialize2();
    }

    public SessionEditor getProfiledJvmSettings() {
        return profiledJvmSettings;
    }

    public CompilationPanel getCodeEditorSettings() {
        return codeEditorSettings;
    }

    public boolean isJvmConfigured() {
        return profiledJvmSettings.isApplicationType();
    }

    @Override
    protected String getDialogTitle() {
        return "Application Settings";
    }

    @Override
    protected void createPages() {
        super.createPages();
        addPage("Profiled JVM", profiledJvmSettings = new SessionEditor(this));
        addPage("Code Editor & Compilation", codeEditorSettings = new CompilationPanel(this));
    }

    @Override
    protected void onConfirm() {
        profiledJvmSettings.resetEditors();
    }

    @Override
    protected void onCancel() {
        profiledJvmSettings.refreshEditors();
        codeEditorSettings.resetTarget();
    }
}
