/*
 * Combines a JdkLibraryPanel editor with a compilation target choice: an AUTO/MANUAL radio group
 * and a Java version combo that can only be used in MANUAL mode. onActivate resets the editor and
 * loads mode and version from the session config; validateAndSave checks the editor, applies its
 * changes and then stores mode and version; afterApply refreshes the editor. The class is also its
 * own JavadocSettings and SettingsHolder, forwarding URL, directory and config to the editor.
 * getVersion builds the compilation target from this panel's choices plus the attach type and JVM
 * path of the ProfiledJvmPanel view under the same owner.
 */
package com.zendeno.frontend.application;

import com.welneria.codeeditor.compiler.settings.CompilationTarget;
import com.welneria.b.b.settings.EnumSelector;
import com.welneria.b.b.settings.JavaProjectSettings;
import com.welneria.b.b.settings.JavadocSettings;
import com.welneria.b.b.settings.SettingsHolder;
import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.MessageLabel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.SwingUtils;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.panels.SettingsHost;
import com.zendeno.frontend.panels.SettingsView;
import com.zendeno.config.ConfigManager;
import com.zendeno.settings.SessionConfig2;
import com.zendeno.settings.SessionSettings;
import com.zendeno.settings3.JdkInfo;
import com.zendeno.settings2.CompilationMode;
import com.zendeno.settings.types.JavaVersion;
import com.zendeno.settings2.JdkMode;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CodeEditorPanel extends SettingsView implements JavadocSettings<JdkInfo>, SettingsHolder<JdkInfo> {
    public static final String TITLE = FrontendMessages.getMessage("code.editor.view.title");

    private JdkLibraryPanel editor;
    private EnumRadioButtonGroup<CompilationMode> versionGroup;
    private EnumComboPanel<JavaVersion> versionCombo;

    public CodeEditorPanel(SettingsHost settingsHost) {
        super(settingsHost);
        createEditor();
        layoutComponents();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    private void createEditor() {
        // One SessionSettings object is passed as both settings arguments of the editor; the last
        // argument is null.
        SessionSettings settings = new SessionSettings(getOwner());
        editor = new JdkLibraryPanel(getDialogHost(), settings, settings, null);
        versionGroup = new EnumRadioButtonGroup<>(CompilationMode.values());
        versionCombo = new EnumComboPanel<>(JavaVersion.ALL);
        // The combo's enabled state follows the MANUAL button, so a version can only be picked in
        // manual mode.
        SwingLafUtils.bindEnabled(versionCombo, versionGroup.getButton(CompilationMode.MANUAL));
    }

    private void layoutComponents() {
        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
        add(editor);
        add(createSettingsPanel());
    }

    private JPanel createSettingsPanel() {
        // The row spec puts a paragraph gap after the message label row, above the radio buttons.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]"));
        panel.add(new MessageLabel(FrontendMessages.getText("scripts.jvm.target.version",
                "When ZendeNo compiles code snippets, it is important that the target " +
                        "version is compatible with the profiled JVM. If you use this session for offline profiling, " +
                        "you have to set the target version manually.")), "growx");
        panel.add(versionGroup.getButton(CompilationMode.AUTO));
        // "split" keeps the MANUAL button and the version combo in one cell of the same row.
        panel.add(versionGroup.getButton(CompilationMode.MANUAL), "split");
        panel.add(versionCombo, "split");
        SwingUtils.setTitledBorder(panel, FrontendMessages.getMessage("compilation.settings.title"));
        return panel;
    }

    @Override
    public void onActivate() {
        // The editor is reset first, then mode and version are copied from the session config into
        // the controls.
        editor.reset();

        SessionConfig2 sessionConf2 = getSessionConf2();
        versionGroup.setSelected(sessionConf2.getCompilationMode());
        JavaVersion aDefault = sessionConf2.getJavaVersion();
        versionCombo.setSelectedValue(aDefault);
    }

    @Override
    protected boolean validateAndSave() {
        // With invalid editor input nothing is applied and the session config stays untouched.
        if (!editor.isInputValid()) {
            return false;
        }
        // Editor changes are applied only after the validity check passed and before the session
        // fields are set.
        editor.applyChanges();

        SessionConfig2 sessionConf2 = getSessionConf2();
        sessionConf2.setCompilationMode(versionGroup.getSelected());
        sessionConf2.setJavaVersion(versionCombo.getSelectedValue());
        return true;
    }

    @Override
    public void afterApply() {
        editor.refresh();
    }

    public EnumSelector<JdkMode> getEditor() {
        return editor;
    }

    @Override
    public JavaProjectSettings<JdkInfo> getProjectSettings() {
        // Project settings come from the global settings held by ConfigManager, not from the
        // session.
        return ConfigManager.getInstance().getGlobalSettings().getProjectSettings();
    }

    @Override
    public JavadocSettings<JdkInfo> getJavadocSettings() {
        // The panel itself is the JavadocSettings, whose getUrl, getDirectory and setConfig all
        // forward to the editor.
        return this;
    }

    @Override
    public String getUrl() {
        return editor.getUrl();
    }

    @Override
    public String getDirectory() {
        return editor.getDirectory();
    }

    @Override
    public void setConfig(JdkInfo config) {
        editor.setSource(config);
    }

    @Override
    public CompilationTarget getVersion() {
        // Looks up the sibling ProfiledJvmPanel from the owner, so that view must be registered
        // with the same owner.
        ProfiledJvmPanel profiledJvmPanel = getOwner().getView(ProfiledJvmPanel.class);
        // Uses the current, possibly unsaved, selections of both views rather than the values
        // stored in the session config.
        return SessionConfig2.create(versionGroup.getSelected(), versionCombo.getSelectedValue(), profiledJvmPanel.getAttachType(), profiledJvmPanel.getJvmVersion());
    }

}
