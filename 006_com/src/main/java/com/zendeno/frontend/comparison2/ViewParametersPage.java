/*
 * Abstract wizard page for view parameters that subclasses fill with labeled rows through addRow.
 * compare is left to subclasses and receives the ComparisonData. The addExtraPages and
 * validateParameters hooks default to adding nothing and accepting everything.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.frontend.f.comparison.ComparisonData;
import com.zendeno.frontend.export.ReportFormat;

import java.util.List;
import java.util.Properties;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

public abstract class ViewParametersPage extends ComparisonWizardPage {

	public static final String AGGREGATION_LEVEL_KEY = "aggregationLevel";

	private static final String PAGE_NAME = ViewParametersPage.class.getName();

	protected static final String HELP_TEXT = "Please specify the following parameters that are " +
			"necessary in order to calculate the snapshot comparison:\n";

	protected ViewParametersPage(Comparison comparison) {
		super(comparison, PAGE_NAME);
		setupGui();
	}

	public abstract void compare(ComparisonData data);

	public void addExtraPages(List list) {
	}

	public boolean validateParameters(Properties props, ReportFormat target) {
		return true;
	}

	@Override
	public String getDescription() {
		return "View parameters";
	}

	@Override
	protected String getHeading() {
		return "Select view parameters";
	}

	protected void addRow(String name, JComponent component, JPanel panel) {
		if (name != null) {
			panel.add(new JLabel(name + ": "));
		}
		// With a null name no label is added, and "skip" leaves the label cell empty, so the
		// component stays in the same column as on labeled rows. For example, addRow(null, box,
		// panel) adds box with "growx, skip".
		panel.add(component, "growx" + (name == null ? ", skip" : ""));
	}

}
