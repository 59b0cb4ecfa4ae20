/*
 * Final wizard step that only confirms completion: it shows an explanatory text, disables the next
 * button and relabels the finish button as OK.
 */
package com.zendeno.frontend.customprobe.wizard;

import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.probes.CustomProbeEditor;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class FinishPage extends WizardPage {
	private static final String pageId = FinishPage.class.getName();

	public FinishPage(CustomProbeEditor editor) {
		super(editor, pageId);
	}

	@Override
	public String createTitleLabel() {
		return "Finished";
	}

	@Override
	protected String getHeading() {
		return "Custom probe configuration completed";
	}

	@Override
	protected void initialize() {
		super.initialize();
		// Runs after super.initialize, so these button settings are applied on top of whatever the
		// base class sets up; no page follows this one.
		nextButton.setEnabled(false);
		finishButton.setText("OK");
	}

	@Override
	protected JPanel createContent() {
		JPanel res = new JPanel(new MigLayout("fillx, insets 0"));
		WrappingTextLabel label = new WrappingTextLabel();
		label.setText("The custom probe configuration has been completed successfully. "
				+ "If you click OK, the custom probe will be updated in the list of custom probes."
				+ "\n\nIf the session is currently active, the new profiling settings have to be applied "
				+ "before the custom probe becomes visible in the probes section.");
		// wmin 0 lets the wrapping label shrink below its preferred width, so it wraps to the
		// panel's width instead of widening it.
		res.add(label, "growx, wmin 0");
		return res;
	}

}
