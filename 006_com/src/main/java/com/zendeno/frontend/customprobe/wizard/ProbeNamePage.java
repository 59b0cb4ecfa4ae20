/*
 * Wizard step with no back button that edits the probe's name and description in two undoable text
 * fields. onInit fills the fields from the probe definition or blanks them, onPrepare writes
 * trimmed values back, and validateStep requires a name before the base validation runs.
 */
package com.zendeno.frontend.customprobe.wizard;

import com.welneria.framework.gui.IconLoader;
import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.SwingUtils;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.TitledSeparatorPanel;
import com.welneria.framework.gui.undo.UndoTextField;
import com.zendeno.probe.CustomProbe;
import com.zendeno.frontend.probes.CustomProbeEditor;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import net.miginfocom.swing.MigLayout;

@SuppressWarnings("serial")
public class ProbeNamePage extends WizardPage {
	public static final String pageId = ProbeNamePage.class.getName();

	private JTextField probeNameField;

	private JTextField probeDescriptionField;

	public ProbeNamePage(CustomProbeEditor editor) {
		super(editor, pageId);
	}

	@Override
	protected String getHeading() {
		return "Describe Your Custom Probe";
	}

	@Override
	public String createTitleLabel() {
		return "Name and description";
	}

	@Override
	protected void initialize() {
		super.initialize();
		probeNameField = new UndoTextField();
		probeNameField.setName("probeName");
		probeDescriptionField = new UndoTextField();
		probeDescriptionField.setName("probeDescription");
		// Hidden rather than disabled, so this step offers no way back at all.
		backButton.setVisible(false);
	}

	@Override
	public void onInit() {
		super.onInit();
		CustomProbe customProbe = getProbeDefinition();
		if (customProbe == null) {
			// Without a probe definition both fields start empty.
			probeNameField.setText("");
			probeDescriptionField.setText("");
		} else {
			probeNameField.setText(customProbe.getName());
			probeDescriptionField.setText(customProbe.getDescription());
		}
	}

	@Override
	protected void onPrepare() {
		super.onPrepare();
		CustomProbe customProbe = getProbeDefinition();
		// Values are trimmed on save, so "  My probe " is stored as "My probe"; this needs a probe
		// definition.
		customProbe.setName(probeNameField.getText().trim());
		customProbe.setDescription(probeDescriptionField.getText().trim());
	}

	@Override
	public boolean validateStep() {
		// The name is checked first, and when it fails super.validateStep is not called; the
		// description is optional and never checked.
		return validateText(pageId, probeNameField, "name") && super.validateStep();
	}

	@Override
	protected JPanel createContent() {
		// Two columns, labels on the left and growing fields on the right; the push row moves the
		// help section to the bottom.
		JPanel res = new JPanel(new MigLayout("insets 0, wrap", "[][grow]", "[]unrel[][]push[][]"));

		res.add(new WrappingTextLabel(
				"Please enter a short name and optionally a longer description to characterize your custom probe."),
				"spanx, growx");

		res.add(new JLabel("Name:"));
		res.add(probeNameField, "growx");
		res.add(new JLabel("Description:"));
		res.add(probeDescriptionField, "growx");

		res.add(new TitledSeparatorPanel("Quick Help"), "spanx, growx");
		res.add(new DetailLabel(SwingUtils.listHtmlStyle(IconLoader.bulletIcon12)
				+ "A custom probe intercepts selected methods and optionally publishes "
				+ "<br><br><ul><li>events<li>payload information in the call tree<li>telemetries<li>statistics "
				+ "for control objects</ul>"
				+ "<br>The capabilities of the custom probe are defined via its meta-data configuration scripts."
				+ "The method interceptions are defined for groups of methods with the same signature."), "spanx, growx");

		return res;
	}
}
