/*
 * Session settings page that combines a JDK editor panel with a choice of how the compile target
 * version for code snippets is picked, either automatically or from a combo box. The constructor
 * builds the widgets and then lays them out. populate loads the editor and the target settings
 * from the session, and isNewSession validates the editor before writing everything back. The
 * class also acts as the ProjectSettings and JdkManager for JREs: it passes source text and source
 * selection through to the editor and takes the JDK store from the global ConfigManager.
 */
package com.zendeno.frontend.session;

import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.bundle.editor.compiler.JavaLevel;
import com.welneria.bundle.editor.compiler.JdkManager;
import com.welneria.bundle.editor.compiler.JdkSelection;
import com.welneria.bundle.editor.compiler.JdkStore;
import com.welneria.bundle.editor.compiler.ProjectSettings;
import com.welneria.framework.gui.EnumButtonGroup;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.welneria.framework.util.JavaVersionSupport;
import com.zendeno.config.ConfigManager;
import com.zendeno.backend.SessionCodeContext;
import com.zendeno.config.SessionConfig;
import com.zendeno.backend.config.CodeSnippet;
import com.zendeno.backend.config.TargetVersion;
import com.zendeno.backend.config.TargetVersionMode;
import com.zendeno.backend.jre.JreConfigItem;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.settings.SettingsHost;
import com.zendeno.frontend.settings.SettingsPanel;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CodeEditorPanel extends SettingsPanel implements ProjectSettings<JreConfigItem>, JdkManager<JreConfigItem> {

    public static final String TITLE = FrontendMessages.getMessage("code.editor.view.title");
    private JdkSettingsPanel editor;
    private EnumButtonGroup<TargetVersionMode> targetVersionSelector;
    private EnumComboBox<TargetVersion> targetVersionCombo;


    public CodeEditorPanel(SettingsHost host) {
        super(host);
        initEditor();
        layoutPanel();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    private void initEditor() {
        // One SessionCodeContext over the host serves as both the second and the third constructor
        // argument of the JDK panel.
        SessionCodeContext editorData = new SessionCodeContext(getHost());
        editor = new JdkSettingsPanel(getOwnerWindow(), editorData, editorData, null);
        targetVersionSelector = new EnumButtonGroup<TargetVersionMode>(TargetVersionMode.values());
        targetVersionCombo = new EnumComboBox<TargetVersion>(TargetVersion.CHOICES);
        SwingLafUtils.bindToToggleInverted(targetVersionCombo, targetVersionSelector.getButton(TargetVersionMode.MANUAL));
    }

    private void layoutPanel() {
        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
        add(editor);
        add(createSettingsPanel());
    }

    private JPanel createSettingsPanel() {
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]"));
        panel.add(new MultiLineLabel(FrontendMessages.getText("scripts.jvm.target.version",
            "When ZendeNo compiles code snippets, it is important that the target version is compatible with the profiled JVM. " +
                "If you use this session for offline profiling, you have to set the target version manually.")),
            "growx");
        panel.add(targetVersionSelector.getButton(TargetVersionMode.AUTO));
        panel.add(targetVersionSelector.getButton(TargetVersionMode.MANUAL), "split");
        panel.add(targetVersionCombo, "split");
        SwingLafUtils.setTitledBorder(panel, FrontendMessages.getMessage("compilation.settings.title"));
        return panel;
    }

    @Override
    public void populate() {
        editor.loadSettings();
        SessionConfig sessionSettings = getSessionSettings();
        targetVersionSelector.setSelectedValue(sessionSettings.getTargetVersionMode());
        TargetVersion targetVersion = sessionSettings.getTargetVersion();
        // A stored target of Java 9 or later is shown as 1.8 when the running platform cannot
        // produce Java 9 targets. For example, a stored Java 11 target appears as 1.8, and the
        // next isNewSession writes 1.8 back because it reads the combo.
        if (!JavaVersionSupport.supportsJava9Targets() && targetVersion.getJavaLevel().isAtLeast(JavaLevel.JAVA_9)) {
            targetVersion = TargetVersion.VERSION_1_8;
        }
        targetVersionCombo.setSelectedValue(targetVersion);
    }

    @Override
    protected boolean isNewSession() {
        // The editor is validated before anything is written, so an invalid editor leaves the
        // session's target settings untouched; the editor's own settings are saved before the
        // target mode and version.
        if (!editor.validateInput()) {
            return false;
        }
        editor.saveSettings();
        SessionConfig sessionSettings = getSessionSettings();
        sessionSettings.setTargetVersionMode(targetVersionSelector.getSelectedValue());
        sessionSettings.setTargetVersion(targetVersionCombo.getSelectedValue());
        return true;
    }

    @Override
    public void onSave() {
        editor.onSave();
    }

    public JdkSelection<CodeSnippet> getEditor() {
        return editor;
    }

    @Override
    public JdkStore<JreConfigItem> getEditorModel() {
        // The store is taken from the global ConfigManager's JVM configurations, not from this
        // session's settings.
        return ConfigManager.getInstance().getJvmConfigurations().getJdkStore();
    }

    @Override
    public ProjectSettings<JreConfigItem> getEditorSource() {
        return this;
    }

    @Override
    public String getSourceText() {
        return editor.getSourceText();
    }

    @Override
    public String getPreviewText() {
        return editor.getPreviewText();
    }

    @Override
    public void setSource(JreConfigItem source) {
        editor.setSource(source);
    }

    @Override
    public JavaLevel getCompileTarget() {
        // The target is computed from the current widget values here and on the SessionView page,
        // which may not be saved yet, so it follows edits before they are stored; it relies on the
        // host providing a SessionView.
        SessionView sessionView = getHost().getView(SessionView.class);
        return SessionConfig.computeCompileTarget(targetVersionSelector.getSelectedValue(), targetVersionCombo.getSelectedValue(), sessionView.getAttachMode(), sessionView.getJvmName());
    }

}
