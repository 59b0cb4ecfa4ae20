/*
 * Extends the inherited script item dialog with a caption field, placed in its own titled panel
 * above the inherited fields. On accept the trimmed caption must be non-empty and must not be
 * reported as taken by the NameValidator. Only then is the superclass accept run. Focus starts in
 * the caption field, and moving forward from it jumps straight to the editor component.
 */
package com.zendeno.frontend.telemetry2;

import com.welneria.bundle.runtime.jdk.JdkManager;
import com.welneria.bundle.runtime.jdk.JdkSelection;
import com.welneria.framework.gui.FocusPolicy;
import com.welneria.framework.gui.fields.InputTextField;
import com.zendeno.backend.ClassPathProvider;
import com.zendeno.backend.jdk.JdkType;
import com.zendeno.backend.jre.JreConfigItem;
import com.zendeno.frontend.FrontendMessages;
import com.zendeno.frontend.DialogUtil;
import com.zendeno.frontend.settings.editors.scripts.JreItemDialog;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class TelemetryLineDialog extends JreItemDialog {

	public static final String LINE_NAME_KEY = "lineName";

	private JTextField nameField;
	/**
	 * Must be set through setNameValidator before accepting, because onAccept calls isTaken for
	 * any non-empty caption.
	 */
	private NameValidator nameValidator;

	public TelemetryLineDialog(Window owner, JdkManager<JreConfigItem> jdkManager, JdkSelection<JdkType> jdkSelection,
			ClassPathProvider classPathProvider) {
		super(owner, jdkManager, jdkSelection, classPathProvider);
	}

	@Override
	protected void onAccept() {
		String name = getLineName();
		// getLineName trims the text, so a caption made only of spaces is rejected here.
		if (name.isEmpty()) {
			DialogUtil.showMessage(this, FrontendMessages.getMessage("enter.caption.for.telemetry.line.alert"), null,
					2);
			nameField.requestFocus();
			return;
		}
		if (nameValidator.isTaken(name)) {
			DialogUtil.showMessage(this, FrontendMessages.getMessage("name.exists.alert"),
					FrontendMessages.getMessage("telemetry.line.name.exists.message"), 2);
			nameField.requestFocus();
			return;
		}
		// Reached only when the caption is non-empty and free.
		super.onAccept();
	}

	@Override
	protected String getScriptLabel() {
		return FrontendMessages.getMessage("telemetry.script.label");
	}

	@Override
	protected String getDialogId() {
		return "TelemetryScriptEditDialog";
	}

	@Override
	protected void createFields() {
		super.createFields();
		nameField = new InputTextField();
		// The component name gives tests or lookups a stable key for the caption field.
		nameField.setName(LINE_NAME_KEY);
	}

	@Override
	protected void initFocus(JPanel contents) {
		super.initFocus(contents);
		// Every step other than leaving the caption field falls back to the default FocusPolicy
		// order.
		contents.setFocusTraversalPolicy(new FocusPolicy() {

			@Override
			public Component getComponentAfter(Container aContainer, Component aComponent) {
				// Moving on from the name field goes straight to the editor component
				if (aComponent == nameField)
					return getEditorComponent();
				return super.getComponentAfter(aContainer, aComponent);
			}

		});
		// Lets the panel supply this traversal policy for its children without becoming a focus
		// cycle root.
		contents.setFocusTraversalPolicyProvider(true);
	}

	@Override
	protected void addFields(JPanel contents) {
		// The caption panel is added before the inherited fields, so it comes first in the panel.
		contents.add(createNamePanel());
		super.addFields(contents);
	}

	private JPanel createNamePanel() {
		JPanel namePanel = new JPanel(new MigLayout("insets 3 5 3 5", "[][grow]", "[]"));
		JLabel nameLabel = new JLabel(FrontendMessages.getMessage("line.caption.label"));
		nameLabel.setLabelFor(nameField);
		nameLabel.setDisplayedMnemonic('n');
		// If the localised label text has no lowercase "name", indexOf returns -1 and no letter is
		// underlined, although the n mnemonic still moves focus to the field.
		nameLabel.setDisplayedMnemonicIndex(nameLabel.getText().indexOf("name"));
		namePanel.add(nameLabel);
		namePanel.add(nameField, "growx");
		// An empty title draws only the border frame around the caption row.
		namePanel.setBorder(BorderFactory.createTitledBorder(""));
		return namePanel;
	}

	public void setLineName(String name) {
		nameField.setText(name);
	}

	public String getLineName() {
		return nameField.getText().trim();
	}

	public void setNameValidator(NameValidator nameValidator) {
		this.nameValidator = nameValidator;
	}

	@Override
	protected JComponent getFocusComponent() {
		return nameField;
	}

	@Override
	protected Component getInitialFocus() {
		return getFocusComponent();
	}

}
