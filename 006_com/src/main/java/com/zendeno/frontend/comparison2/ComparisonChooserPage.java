/*
 * Shows one radio button for each Comparison in the supplied list, lets the user pick one, and
 * later initializes and registers every comparison. Each button carries its Comparison as a client
 * property under COMPARISON_KEY. That property is how selectComparison and getSelectedComparison
 * map between buttons and comparisons. comparisonGroup is created in initialize, so createContent
 * and both selection methods depend on initialize having run first.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.WrappingTextLabel;
import com.zendeno.frontend.ComparisonExportApplication;

import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ComparisonChooserPage extends ComparisonWizardPage {

	private static final String PAGE_NAME = "chooseComparison";
	/**
	 * Client-property key that links each radio button to its Comparison.
	 */
	private static final Object COMPARISON_KEY = "comparison";
	private List comparisons;
	private String note;
	private ButtonGroup comparisonGroup;

	public ComparisonChooserPage(ComparisonWizard wizard, List comparisons, String note) {
		super(wizard, PAGE_NAME);
		this.comparisons = comparisons;
		this.note = note;
		setupGui();
	}

	public void selectComparison(Comparison comparison) {
		Enumeration en = comparisonGroup.getElements();
		while (en.hasMoreElements()) {
			AbstractButton button = (AbstractButton) en.nextElement();
			// Matches by identity, so only the exact Comparison instance from the list selects a
			// button. An unknown comparison leaves the selection unchanged.
			if (button.getClientProperty(COMPARISON_KEY) == comparison) {
				button.setSelected(true);
			}
		}
	}

	public Comparison getSelectedComparison() {
		Enumeration en = comparisonGroup.getElements();
		while (en.hasMoreElements()) {
			AbstractButton button = (AbstractButton) en.nextElement();
			if (button.isSelected()) {
				return (Comparison) button.getClientProperty(COMPARISON_KEY);
			}
		}
		// Reached when no button is selected, for example before createContent has added any.
		return null;
	}

	public Comparison findComparison(Class type) {
		for (Iterator iter = comparisons.iterator(); iter.hasNext();) {
			Comparison comparison = (Comparison) iter.next();
			// Needs an exact class match, so a subclass of type does not match. The first matching
			// entry in list order wins.
			if (comparison.getClass() == type) {
				return (Comparison) type.cast(comparison);
			}
		}
		return null;
	}

	public void runComparisons() {
		for (Iterator iter = comparisons.iterator(); iter.hasNext();) {
			Comparison comparison = (Comparison) iter.next();
			// Every comparison in the list is initialized and registered in list order, not only
			// the selected one.
			comparison.initialize();
			ComparisonExportApplication.registerComparison(comparison);
		}
	}

	@Override
	protected String getHeading() {
		// The wizard title is lowercased, so a title "Memory" gives "Choose memory comparison
		// type".
		return "Choose " + getWizard3().getTitle().toLowerCase() + " comparison type";
	}

	@Override
	public String getDescription() {
		return null;
	}

	@Override
	protected void initialize() {
		super.initialize();
		comparisonGroup = new ButtonGroup();
		backButton.setVisible(false);
	}

	@Override
	public JPanel createContent() {
		// Adds one row constraint per comparison, plus an extra row followed by an unrelated gap
		// for each summary. With two comparisons where only the first has a summary, the rows
		// become "[]para[][]unrel[][]": heading, first button, its summary, second button, then
		// the final row for the note.
		StringBuffer rowBuffer = new StringBuffer();
		for (Iterator iter = comparisons.iterator(); iter.hasNext();) {
			Comparison comparison = (Comparison) iter.next();
			rowBuffer.append("[]");
			String summary = comparison.getSummary();
			if (summary != null) {
				rowBuffer.append("[]unrel");
			}
		}
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]", "[]para" + rowBuffer.toString() + "[]"));
		panel.add(new JLabel("Please choose one of the following comparisons:"));
		// Only the first radio button starts selected; the ButtonGroup keeps the selection single
		// afterwards.
		boolean selected = true;
		for (Iterator iter = comparisons.iterator(); iter.hasNext();) {
			Comparison comparison = (Comparison) iter.next();
			JRadioButton radioButton = new JRadioButton(comparison.getTitle(), selected);
			radioButton.setName(comparison.getLabel());
			radioButton.putClientProperty(COMPARISON_KEY, comparison);
			panel.add(radioButton);
			comparisonGroup.add(radioButton);
			selected = false;
			String summary = comparison.getSummary();
			if (summary != null) {
				// Each summary is indented by radioWidth beneath its button.
				panel.add(new WrappingTextLabel(summary), "growx, gapleft " + radioWidth);
			}
		}
		if (note != null) {
			panel.add(new WrappingTextLabel(note), "growx, gaptop 10");
		}
		return panel;
	}

}
