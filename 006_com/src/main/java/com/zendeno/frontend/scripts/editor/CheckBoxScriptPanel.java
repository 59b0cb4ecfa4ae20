/*
 * Extends the script field with a leading checkbox whose state is stored as the script's enabled
 * flag. The checkbox drives whether the text field and edit button are enabled. load and save copy
 * the checkbox to and from a ConditionalScriptConfig after the inherited code handling. The
 * checkbox column is added by prepending a layout column and placing the checkbox in layoutExtra.
 */
package com.zendeno.frontend.scripts.editor;

import com.welneria.framework.gui.ComponentWrapperPanel;
import com.welneria.framework.gui.LayoutSizes;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.editor.settings.EnumSetting;
import com.welneria.editor.settings.SettingsHolder;
import com.zendeno.session.ProbeProvider;
import com.zendeno.script.ConditionalScriptConfig;
import com.zendeno.script.ScriptConfig;
import com.zendeno.script.ScriptMethod;

import javax.swing.JCheckBox;

public class CheckBoxScriptPanel extends ScriptEditPanel {
	private String label;
	private LayoutSizes labelLayout;
	private JCheckBox checkBox;

	public CheckBoxScriptPanel(String label, LayoutSizes labelLayout, SettingsHolder scope, EnumSetting classSettings, ProbeProvider session) {
		this(label, labelLayout, scope, classSettings, session, true);
	}

	protected CheckBoxScriptPanel(String label, LayoutSizes labelLayout, SettingsHolder scope, EnumSetting classSettings, ProbeProvider session, boolean build) {
		// Passes build=false so that label and labelLayout are set before build runs
		// createComponents; otherwise the checkbox would be created with a null label.
		super(scope, classSettings, session, false);
		this.label = label;
		this.labelLayout = labelLayout;

		if (build) {
			build();
		}
	}

	public JCheckBox getCheckBox() {
		return checkBox;
	}

	@Override
	protected void createComponents() {
		super.createComponents();

		checkBox = new JCheckBox(label);
		// The checkbox takes the same component name as the edit button, from getButtonName.
		checkBox.setName(getButtonName());
		styleComponent(checkBox);
	}

	@Override
	protected void addListeners() {
		super.addListeners();

		// Ties the text field and edit button to the checkbox through SwingUtils, so the script
		// widgets follow the checkbox state.
		SwingUtils.bindToggleEnabled(getTextField(), checkBox);
		SwingUtils.bindToggleEnabled(getEditButton(), checkBox);
	}

	/**
	 * Order matters: the inherited load sets the selection and code text first, then the checkbox
	 * takes the stored enabled flag.
	 */
	public void load(final ConditionalScriptConfig script, ScriptMethod selection) {
		super.load(script, selection);
		checkBox.setSelected(script.isEnabled());
	}

	public void save(ConditionalScriptConfig script) {
		super.save(script);
		script.setEnabled(checkBox.isSelected());
	}

	@Override
	protected String getLayoutConstraints() {
		// Adds a natural-size column for the checkbox before the inherited "[grow]", giving
		// "[][grow]"; the checkbox goes into the first column and the growing field row into the
		// second.
		return "[]" + super.getLayoutConstraints();
	}

	@Override
	protected void layoutExtra() {
		super.layoutExtra();

		add(new ComponentWrapperPanel(checkBox, labelLayout));
	}

	public boolean isChecked() {
		return checkBox.isSelected();
	}

	@Override
	public void save(ScriptConfig script) {
		// The ScriptConfig overloads cast to ConditionalScriptConfig, so any other ScriptConfig
		// passed here throws ClassCastException.
		save((ConditionalScriptConfig) script);
	}

	@Override
	public void load(final ScriptConfig script, ScriptMethod selection) {
		load((ConditionalScriptConfig) script, selection);
	}

}
