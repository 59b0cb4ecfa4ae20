/*
 * Adds a check box to the script editor field and keeps it in step with the descriptor's checked
 * flag. setContext copies the flag into the box, and applyText copies it back after the superclass
 * has stored the text. The box is created in createTextField, gets one extra layout column in
 * front of the superclass's columns, and is wrapped in a BoundCheckBox with the given binding.
 */
package com.zendeno.frontend.scripteditor;

import com.common.util.swing.BoundCheckBox;
import com.common.util.swing.CheckBoxBinding;
import com.common.util.swing.ComponentBinder;
import com.common.editor.script.model.ChoiceSource;
import com.common.editor.script.model.JdkRegistry;
import com.zendeno.model.NameListSource;
import com.zendeno.launch.JdkChoice;
import com.zendeno.script.signature.InstructionKind;
import com.zendeno.script.signature.ScriptDescriptor;
import com.zendeno.settings.ProbeInfo;

import javax.swing.JCheckBox;

public class CheckBoxField<C extends ScriptDescriptor> extends ScriptEditorPanel<C> {
	private String label;
	private CheckBoxBinding binding;
	private JCheckBox checkBox;

	public CheckBoxField(String label, CheckBoxBinding binding, JdkRegistry<ProbeInfo> scriptSource, ChoiceSource<JdkChoice> scriptFactory, NameListSource settings) {
		this(label, binding, scriptSource, scriptFactory, settings, true);
	}
	
	protected CheckBoxField(String label, CheckBoxBinding binding, JdkRegistry<ProbeInfo> scriptSource, ChoiceSource<JdkChoice> scriptFactory, NameListSource settings, boolean initialized) {
		// false stops the superclass from initializing early, because createTextField needs the
		// label, which is set only after super returns.
		super(scriptSource, scriptFactory, settings, false);
		this.label = label;
		this.binding = binding;
		// Subclasses can pass false, set their own fields, and then call initialize themselves.
		if (initialized) {
			initialize();
		}
	}

	public JCheckBox getCheckBox() {
		return checkBox;
	}

	@Override
	protected void createTextField() {
		super.createTextField();
		checkBox = new JCheckBox(label);
		// The box gets the edit button's name.
		checkBox.setName(getEditButtonName());
		addComponent(checkBox);
	}

	@Override
	protected void addListeners() {
		super.addListeners();
		ComponentBinder.bind(getTextField(), checkBox);
		ComponentBinder.bind(getEditButton(), checkBox);
	}

	@Override
	public void setContext(C descriptor, InstructionKind kind) {
		super.setContext(descriptor, kind);
		// The check box must already exist, so setContext is only valid after initialize has run
		// createTextField.
		checkBox.setSelected(descriptor.isChecked());
	}

	@Override
	public void applyText(C descriptor) {
		super.applyText(descriptor);
		descriptor.setChecked(checkBox.isSelected());
	}
	
	@Override
	protected String getLayoutConstraints() {
		// The leading "[]" adds an extra layout column ahead of the superclass's column
		// constraints.
		return "[]" + super.getLayoutConstraints();
	}

	@Override
	protected void addExtraComponents() {
		super.addExtraComponents();
		
		add(new BoundCheckBox(checkBox, binding));
	}

	public boolean isChecked() {
		return checkBox.isSelected();
	}

}
