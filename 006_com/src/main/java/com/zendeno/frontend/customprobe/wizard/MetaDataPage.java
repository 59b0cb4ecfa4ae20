/*
 * Wizard step for the probe's meta data script, edited in one ScriptEditPanel. onInit clears the
 * editor when there is no probe definition, otherwise loads the probe's script with a schema built
 * from the editor's probes; onPrepare writes the text back into that script object. Unlike the
 * checkbox scripts on other pages this script is mandatory, and validateStep rejects blank text.
 */
package com.zendeno.frontend.customprobe.wizard;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.TitledSeparatorPanel;
import com.zendeno.probe.CustomProbe;
import com.zendeno.frontend.scripts.editor.ScriptEditPanel;
import com.zendeno.frontend.probes.CustomProbeEditor;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MetaDataPage extends WizardPage {
	public static final String pageId = MetaDataPage.class.getName();

	private ScriptEditPanel metaDataEditor;

	public MetaDataPage(CustomProbeEditor editor) {
		super(editor, pageId);
	}

	@Override
	protected String getHeading() {
		return "Define the meta data of the custom probe";
	}

	@Override
	public String createTitleLabel() {
		return "Meta data";
	}

	@Override
	protected void initialize() {
		super.initialize();
		CustomProbeEditor editor = getProbeEditor();
		metaDataEditor = new ScriptEditPanel(editor.getSettingsHolder(), editor.getEnumSetting(), editor);
	}

	@Override
	public void onInit() {
		super.onInit();
		CustomProbe customProbe = getProbeDefinition();
		if (customProbe == null) {
			metaDataEditor.setText("");
		} else {
			// The schema is rebuilt from the editor's current probes every time the page is
			// initialised.
			metaDataEditor.load(customProbe.getMetaDataScript(), CustomProbe.metaDataSchema
					.build(getProbeEditor().getProbes()));
		}

	}

	@Override
	protected void onPrepare() {
		super.onPrepare();

		CustomProbe customProbe = getProbeDefinition();
		// Needs a probe definition; unlike onInit there is no null branch here.
		metaDataEditor.save(customProbe.getMetaDataScript());
	}

	@Override
	public boolean validateStep() {
		// Whitespace-only text counts as empty; showError with this page's id is called only when
		// the page is not showing, then the user is prompted for the field.
		if (metaDataEditor.getText().trim().isEmpty()) {
			if (!isShowing()) {
				showError(pageId);
			}
			promptForField("the meta data script", metaDataEditor.getTextField());
			return false;
		}
		// Base validation runs only once the script check has passed.
		return super.validateStep();
	}

	@Override
	protected JPanel createContent() {
		JPanel res = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[]push[][]"));

		res.add(new WrappingTextLabel(
				"Please enter the meta data script that defines the capabilities of your probe."), "spanx, growx");
		res.add(metaDataEditor, "spanx, growx");

		res.add(new TitledSeparatorPanel("Quick Help"), "spanx, growx");
		res.add(new DetailLabel("First, you have to decide what kind of data your probe will publish."
				+ "<p>The meta data interface that is passed into the method allows you to configure all "
				+ "aspects of your probe. Please study the Javadoc for more information."
				+ "<p>The default script gives some hints on how to start, but it cannot be used as is."), "spanx, growx");

		return res;
	}
}
