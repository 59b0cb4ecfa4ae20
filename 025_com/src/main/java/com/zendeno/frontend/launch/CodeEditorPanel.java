/*
 * Config page that combines a JDK library editor with settings for the Java version that compiled
 * code snippets target. load refreshes the editor and sets the version controls from the session
 * config. save lets the editor check its input first and only then stores the editor and both
 * version settings. onDeactivate releases the editor. As CodeEditorHost and CodeEditorSupport it
 * forwards source text, hint text and values to the editor and takes its editor model from the
 * global startup options. It also resolves a RootDir from the chosen detection mode and version
 * together with the mode and JVM selected on the PanelContext page.
 */
package com.zendeno.frontend.launch;

import com.welneria.framework.gui.EnumRadioButtonGroup;
import com.welneria.framework.gui.EnumComboPanel;
import com.welneria.framework.gui.SwingLafUtils;
import com.welneria.framework.gui.HtmlTextPane;
import com.welneria.base.compile.root.RootDir;
import com.welneria.codeeditor.config.EditorContext2;
import com.welneria.script.code.editor.CodeEditorHost;
import com.welneria.script.code.editor.CodeEditorSupport;
import com.zendeno.config.ConfigManager;
import com.zendeno.config.ScriptSupport;
import com.zendeno.config.SessionConfig;
import com.zendeno.export.JdkInstallation;
import com.zendeno.config.session.JavaVersion;
import com.zendeno.launch.JdkDetectionMode;
import com.zendeno.frontend.tags.ConfigPanel;
import com.zendeno.frontend.FrontendMessages;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CodeEditorPanel extends ConfigPanel implements CodeEditorHost<JdkInstallation>, CodeEditorSupport<JdkInstallation> {

    public static final String TITLE = FrontendMessages.getMessage("code.editor.view.title");
    private JdkLibraryPanel editor;

    private EnumRadioButtonGroup<JdkDetectionMode> versionSelector;
    private EnumComboPanel<JavaVersion> versionCombo;

    public CodeEditorPanel(com.zendeno.frontend.tags.PanelContext context) {
        super(context);
        createEditor();
        layoutPanels();
    }

    @Override
    public String getTitle() {
        return TITLE;
    }

    private void createEditor() {
        ScriptSupport libraryModel = new ScriptSupport(getContext());
        // The same ScriptSupport instance is passed as both the second and the third argument.
        editor = new JdkLibraryPanel(getOwnerWindow(), libraryModel, libraryModel, null);

        versionSelector = new EnumRadioButtonGroup<>(JdkDetectionMode.values());
        versionCombo = new EnumComboPanel<>(JavaVersion.supported);
        // Only the MANUAL button is linked to the version combo. The AUTO button has no link.
        SwingLafUtils.linkTo(versionCombo, versionSelector.getButton(JdkDetectionMode.MANUAL));
    }

    private void layoutPanels() {
        setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
        add(editor);
        add(createSettingsPanel());
    }

    private JPanel createSettingsPanel() {
        // Paragraph spacing follows the help text row. The next row holds AUTO, and the last row
        // is shared by MANUAL and the combo.
        JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]"));
        panel.add(new HtmlTextPane(FrontendMessages.getHtml("scripts.jvm.target.version", "When ZendeNo compiles code snippets, it is important that the target version is compatible with the profiled JVM. If you use this session for offline profiling, you have to set the target version manually.")), "growx");
        panel.add(versionSelector.getButton(JdkDetectionMode.AUTO));
        // "split" keeps the MANUAL button and the combo in one row, so the combo sits next to the
        // button it is linked to.
        panel.add(versionSelector.getButton(JdkDetectionMode.MANUAL), "split");
        panel.add(versionCombo, "split");
        SwingLafUtils.setTitledBorder(panel, FrontendMessages.getMessage("compilation.settings.title"));
        return panel;
    }

    @Override
    public void load() {
        editor.reload();
        SessionConfig config = getConfig();
        versionSelector.select(config.getCompilationMode());
        JavaVersion version = config.getCompilationTarget();
        versionCombo.setSelectedValue(version);
    }

    @Override
    protected boolean save() {
        // When the input check fails, neither the editor content nor the compilation settings are
        // stored.
        if (!editor.checkInput()) {
            return false;
        }

        // The editor is stored before the config fields are set, so both are written only after
        // the check passes.
        editor.store();
        SessionConfig config = getConfig();
        config.setCompilationMode(versionSelector.getSelected());
        config.setCompilationTarget(versionCombo.getSelectedValue());
        return true;
    }

    @Override
    public void onDeactivate() {
        editor.release();
    }

    public JdkLibraryPanel getEditor() {
        return editor;
    }

    @Override
    public EditorContext2<JdkInstallation> getEditorModel() {
        return ConfigManager.getInstance().getGlobalSettings().getStartupOptions();
    }

    @Override
    public CodeEditorHost<JdkInstallation> getSelf() {
        return this;
    }

    @Override
    public String getSourceText() {
        return editor.getSourceText();
    }

    @Override
    public String getHintText() {
        return editor.getHintText();
    }

    @Override
    public void setValue(JdkInstallation value) {
        editor.setValue(value);
    }

    @Override
    public RootDir getValue() {
        // Reads the live selections on this page and on the PanelContext page, not the stored
        // config, so unsaved choices affect the result. This requires a PanelContext page to be
        // registered with the context.
        PanelContext panelContext = getContext().getPanel(PanelContext.class);
        return SessionConfig.resolveRootDir(versionSelector.getSelected(), versionCombo.getSelectedValue(), panelContext.getSelectedMode(), panelContext.getSelectedJvm());
    }
}
