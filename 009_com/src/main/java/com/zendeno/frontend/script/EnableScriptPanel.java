/*
 * A checkbox-gated variant of the script field panel. It stores the checkbox label and layout
 * hint, then runs build itself so that the build steps can read those fields. The checkbox is
 * placed in an extra first column ahead of the script field. Its state is linked to the field and
 * edit button and reports changes. It is loaded from and saved to the configuration's enabled
 * flag, along with the script.
 */
package com.zendeno.frontend.script;

import com.welneria.codeeditor.api.EnvironmentProvider;
import com.welneria.codeeditor.api.JdkSettings;
import com.welneria.framework.gui.ComponentSupport;
import com.welneria.framework.gui.EdtRunner;
import com.welneria.framework.gui.HintedComponent;
import com.welneria.framework.gui.LayoutHint;
import com.zendeno.model.ProfileConnection;
import com.zendeno.profiling.options.SessionJdkMode;
import com.zendeno.script.ConditionalScriptConfig;
import com.zendeno.script.MethodTarget;
import com.zendeno.model.settings.ScriptEnvironment;

import java.util.Arrays;
import java.util.Collection;

import javax.swing.JCheckBox;
import javax.swing.JComponent;

public class EnableScriptPanel<C extends ConditionalScriptConfig> extends ScriptPanelBase<C> {
	public static final String ENABLE_SCRIPT_NAME = "enableScript";

	private String label;
	private LayoutHint layoutHint;
	private JCheckBox enableCheckBox;

	public EnableScriptPanel(String label, LayoutHint layoutHint, EnvironmentProvider<ScriptEnvironment> document, JdkSettings<SessionJdkMode> editorModel,
			ProfileConnection classPathSource) {
		this(label, layoutHint, document, editorModel, classPathSource, true);
	}

	protected EnableScriptPanel(String label, LayoutHint layoutHint, EnvironmentProvider<ScriptEnvironment> document, JdkSettings<SessionJdkMode> editorModel,
			ProfileConnection classPathSource, boolean startBuilding) {
		// The flag passed to the superclass is false, so the superclass does not build the panel.
		// Building there would run createComponents and addExtraControls while label and
		// layoutHint are still null.
		super(document, editorModel, classPathSource, false);

		this.label = label;
		this.layoutHint = layoutHint;

		// Subclasses pass false here when they need their own fields set before calling build.
		if (startBuilding) {
			build();
		}
	}

	public JCheckBox getEnableCheckBox() {
		return enableCheckBox;
	}

	@Override
	protected void createComponents() {
		// The superclass creates the script field and edit button first, and both are referenced
		// below.
		super.createComponents();

		enableCheckBox = new JCheckBox(label);
		enableCheckBox.setName(ENABLE_SCRIPT_NAME);
		ComponentSupport.configureCheckBox(enableCheckBox);
		register(enableCheckBox);
	}

	@Override
	public Collection<JComponent> getFormComponents() {
		return Arrays.asList(getScriptField(), getEditButton(), enableCheckBox);
	}

	@Override
	protected void bindActions() {
		super.bindActions();

		// Passes the script field and the edit button to EdtRunner.bindEnabled with the checkbox.
		// This ties their enabled state to the checkbox.
		EdtRunner.bindEnabled(getScriptField(), enableCheckBox);
		EdtRunner.bindEnabled(getEditButton(), enableCheckBox);
		// Toggling the checkbox counts as a modification, just like editing the script.
		enableCheckBox.addActionListener(e -> notifyModified());
	}

	@Override
	public void loadValue(C configuration, MethodTarget methodTarget) {
		super.loadValue(configuration, methodTarget);

		enableCheckBox.setSelected(configuration.isEnabled());
	}

	@Override
	public void saveValue(C configuration) {
		super.saveValue(configuration);

		configuration.setEnabled(enableCheckBox.isSelected());
	}

	@Override
	protected String getLayoutConstraints() {
		// Prepends an unsized column to the inherited constraints. With ScriptFieldPanel's
		// "[grow]" this gives "[][grow]", so the checkbox gets its own column and the field panel
		// takes the growing one.
		return "[]" + super.getLayoutConstraints();
	}

	@Override
	protected void addExtraControls() {
		super.addExtraControls();
		
		// layoutComponents calls addExtraControls before it adds the field panel, so the checkbox
		// fills the first column.
		add(new HintedComponent(enableCheckBox, layoutHint));
	}

	public boolean isScriptEnabled() {
		return enableCheckBox.isSelected();
	}
}
