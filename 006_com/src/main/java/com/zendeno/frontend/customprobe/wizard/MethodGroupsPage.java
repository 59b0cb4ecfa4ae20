/*
 * Wizard step that lists the probe's method groups in a MethodGroupListEditor. onInit loads the
 * groups from the probe definition, or clears the list when there is none. onPrepare writes the
 * edited list back to the probe and then asks the probe editor to refresh its probe list.
 */
package com.zendeno.frontend.customprobe.wizard;

import com.welneria.framework.gui.WrappingTextLabel;
import com.welneria.framework.gui.DetailLabel;
import com.welneria.framework.gui.TitledSeparatorPanel;
import com.zendeno.probe.CustomProbe;
import com.zendeno.frontend.probes.CustomProbeEditor;

import java.util.Collections;

import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

public class MethodGroupsPage extends WizardPage {
	public static final String pageId = MethodGroupsPage.class.getName();

	private MethodGroupListEditor methodGroupEditor;

	public MethodGroupsPage(CustomProbeEditor editor) {
		super(editor, pageId);
	}

	@Override
	protected String getHeading() {
		return "Define Method Groups";
	}

	@Override
	public String createTitleLabel() {
		return "Method groups";
	}

	@Override
	protected void initialize() {
		super.initialize();
		methodGroupEditor = new MethodGroupListEditor(this);
	}

	@Override
	public void onInit() {
		super.onInit();
		CustomProbe customProbe = getProbeDefinition();
		if (customProbe == null) {
			methodGroupEditor.setItems(Collections.emptyList());
		} else {
			methodGroupEditor.setItems(customProbe.getMethodGroups());
		}
	}

	@Override
	protected void onPrepare() {
		super.onPrepare();
		// Needs a probe definition; the groups are stored on the probe before refreshProbeList is
		// called.
		getProbeDefinition().setMethodGroups(methodGroupEditor.getItems());
		getProbeEditor().refreshProbeList();
	}

	@Override
	protected JPanel createContent() {
		JPanel res = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]unrel[grow]unrel[][]"));

		res.add(
				new WrappingTextLabel(
						"Please define method groups for intercepting methods with different signatures."),
				"growx");

		// The grow constraint lets the list take the row marked [grow], so it fills the height
		// left over by the text and help rows.
		res.add(methodGroupEditor, "grow");

		res.add(new TitledSeparatorPanel("Quick Help"), "growx");
		res.add(new DetailLabel("The interceptions scripts that you can configure later on operate on "
				+ "methods with the same signature."
				+ "<p>If you would like to handle methods with different signatures, "
				+ "add one method group for each signature."), "growx");

		return res;
	}

}
