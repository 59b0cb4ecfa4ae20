/*
 * Settings page for the JDK used to compile code snippets and for the compilation target. A
 * JdkConfigPanel chooses the JDK, and radio buttons choose between automatic and manual target
 * selection, with a version combo for the manual case. onReset loads the mode and target from the
 * owning page's session, and computeEnabled validates the JDK choice and writes them back. As a
 * TextProvider the panel reports the selected JDK's name and home and the target version's label.
 * As a SettingsHolder it hands out the global startup editor settings.
 */
package com.zendeno.frontend.sessionsettings;

import com.welneria.editor.settings.EditorSettings;
import com.welneria.editor.settings.JavaOptions;
import com.welneria.editor.settings.SettingsHolder;
import com.welneria.editor.settings.TextProvider;
import com.welneria.framework.gui.EnumComboBox;
import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.a.option.JdkMode;
import com.zendeno.a.option.JdkVersion;
import com.zendeno.frontend.FrontendUtil;
import com.zendeno.frontend.settings.AbstractOptionPanel;
import com.zendeno.session.ConfigStore;
import com.zendeno.session.Session;
import com.zendeno.session.SessionWrapper;
import com.zendeno.settings.JdkConfig;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class CodeEditorSettingsPanel extends AbstractOptionPanel implements TextProvider, SettingsHolder {

	private static final String			SETTINGS_KEY="zendeno.sessions.application.codeEditor";
	private ApplicationSettingsPage		session;
	private JdkConfigPanel				editor;
	private RadioButtonGroup			versionSelectors;
	private EnumComboBox				targetVersionCombo;

	
	public CodeEditorSettingsPanel(ApplicationSettingsPage session) {
		super(session);
		this.session=session;
		createEditor();
		layoutComponents();
	}


	private void createEditor() {
		SessionWrapper wrapper=new SessionWrapper(session);
		editor=new JdkConfigPanel(getParentWindow(), wrapper, wrapper, null);
		versionSelectors=new RadioButtonGroup(JdkMode.values());
		targetVersionCombo=new EnumComboBox(JdkVersion.values());
		SwingUtils.bindEnabledState(targetVersionCombo, versionSelectors.getButton(JdkMode.MANUAL));
	}


	private void layoutComponents() {
		setLayout(new MigLayout("insets 0, wrap", "[grow, fill]"));
		add(editor);
		add(createSettingsPanel());
		FrontendUtil.enableHelp(this, SETTINGS_KEY);
	}


	private JPanel createSettingsPanel() {
		JPanel settingsPanel=new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para[][]"));
		settingsPanel.add(new WrappingTextLabel("When ZendeNo compiles code snippets, it is important that the " +
											"target version is compatible with the profiled JVM. If you use this session " +
											"for offline profiling, you have to set the target version manually."), "growx");
		settingsPanel.add(versionSelectors.getButton(JdkMode.AUTO));
		// split keeps the manual button and the version combo in one cell of the wrapping layout,
		// so the combo sits right after the button.
		settingsPanel.add(versionSelectors.getButton(JdkMode.MANUAL), "split");
		settingsPanel.add(targetVersionCombo, "split");
		SwingUtils.setTitledBorder(settingsPanel, "Compilation Settings");
		return settingsPanel;
	}


	@Override
	protected void onReset() {
		editor.applyChanges();
		Session config=session.getSession2();
		versionSelectors.setSelectedValue(config.getCompilationMode());
		targetVersionCombo.setSelectedValue(config.getCompilationTarget());
	}


	@Override
	protected boolean computeEnabled() {
		// An invalid JDK selection stops here, before anything is written to the session.
		if (!editor.validateSelection()) return false;
		editor.updateIfChanged();
		Session config=session.getSession2();
		// Besides answering whether the page is enabled, this writes the mode and target into the
		// session as a side effect.
		config.setCompilationMode((JdkMode) versionSelectors.getSelectedValue());
		config.setCompilationTarget((JdkVersion) targetVersionCombo.getSelectedValue());
		return true;
	}

	
	public void refreshEditor() {
		editor.refresh();
	}
	
	
	public JdkConfigPanel getEditor() {
		return editor;
	}

	
	@Override
	public EditorSettings getEditorSettings() {
		return ConfigStore.getInstance().getOptionsStore().getStartupSettings();
	}
	
	
	@Override
	public TextProvider getTextProvider() {
		return this;
	}


	/**
	 * Name and title come from the JDK panel's current selection, not from the session.
	 */
	@Override
	public String getName() {
		return editor.getSelectedJdkName();
	}
	

	@Override
	public String getTitle() {
		return editor.getSelectedJdkHome();
	}


	public void setJdkConfig(JdkConfig jdkConfig) {
		editor.setSelectedJdk(jdkConfig);
	}


	@Override
	public String getDescription() {
		// This assumes the combo has a selected version, and that version's label becomes the
		// description.
		return ((JdkVersion) targetVersionCombo.getSelectedValue()).getLabel(); 
	}


	@Override
	public void apply(JavaOptions options) {
		// This only works with JdkConfig instances; any other JavaOptions fails the cast.
		setJdkConfig((JdkConfig) options);
	}
}
