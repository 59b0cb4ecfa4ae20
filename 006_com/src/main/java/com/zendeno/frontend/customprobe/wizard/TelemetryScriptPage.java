/*
 * Wizard step for the probe's telemetry script, edited in a checkbox script panel. onInit clears
 * the panel or loads the probe's telemetry script with a schema built from the editor's probes;
 * onPrepare saves the panel back into that script object. Validation fails only when the checkbox
 * is on and the text is blank.
 */
package com.zendeno.frontend.customprobe.wizard;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.TitledSeparatorPanel;
import com.zendeno.probe.CustomProbe;
import com.zendeno.frontend.scripts.editor.CheckBoxScriptPanel;
import com.zendeno.frontend.probes.CustomProbeEditor;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class TelemetryScriptPage extends WizardPage {
	public static final String pageId = TelemetryScriptPage.class.getName();

	private CheckBoxScriptPanel telemetryScriptEditor;

	public TelemetryScriptPage(CustomProbeEditor editor) {
		super(editor, pageId);
	}

	@Override
	protected String getHeading() {
		return "Define the telemetry script for the custom probe";
	}

	@Override
	public String createTitleLabel() {
		return "Telemetry script";
	}

	@Override
	protected void initialize() {
		super.initialize();
		CustomProbeEditor editor = getProbeEditor();
		// Passes null for the layout sizes, where the interception panels share their page's
		// LayoutSizes.
		telemetryScriptEditor = new CheckBoxScriptPanel("Publish telemetry data", null, editor.getSettingsHolder(),
				editor.getEnumSetting(), editor);
	}

	@Override
	public void onInit() {
		super.onInit();
		CustomProbe customProbe = getProbeDefinition();
		if (customProbe == null) {
			telemetryScriptEditor.setText("");
		} else {
			// The schema is rebuilt from the editor's current probes every time the page is
			// initialised.
			telemetryScriptEditor.load(customProbe.getTelemetryDataScript(), CustomProbe.telemetryDataSchema
					.build(getProbeEditor().getProbes()));
		}
	}

	@Override
	protected void onPrepare() {
		super.onPrepare();
		CustomProbe customProbe = getProbeDefinition();
		// Needs a probe definition; there is no null branch here, unlike onInit.
		telemetryScriptEditor.save(customProbe.getTelemetryDataScript());
	}

	@Override
	public boolean validateStep() {
		// Base validation runs first; the script check then fails only for a checked panel with
		// blank text, e.g. checked with only spaces.
		return super.validateStep() && validateScript(pageId, telemetryScriptEditor, "the telemetry data script");
	}

	@Override
	protected JPanel createContent() {
		JPanel res = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[]push[][]"));

		res.add(new WrappingTextLabel(
				"Please enter the telemetry data script that is called once a second to publish telemetry data."),
				"spanx, growx");
		res.add(telemetryScriptEditor, "spanx, growx");

		res.add(new TitledSeparatorPanel("Quick Help"), "spanx, growx");
		res.add(new DetailLabel("If you have configured your probe to publish telemetry data in the meta data "
				+ "script, enter the telemetry script above."
				+ "<p>The method is passed an <tt>int[]</tt> array argument whose length is equal to "
				+ "the number of the defined telemetries. "
				+ "The indices are used in the same order in which you have defined your "
				+ "telemetries in the meta data script."
				+ "<p>Set each array element to the telemetry value that should be published for the current sample."),
				"spanx, growx");

		return res;
	}
}
