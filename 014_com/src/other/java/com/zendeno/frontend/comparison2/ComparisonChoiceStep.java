/*
 * Shows the first wizard page, with one radio button per offered comparison and an optional note
 * beneath it, and reports which comparison is chosen. Each button stores its comparison as a
 * client property under COMPARISON_KEY, so selecting, reading and finding comparisons all work
 * through the button group rather than a separate index.
 */
package com.zendeno.frontend.comparison2;

import com.welneria.framework.gui.PlainTextArea;
import com.zendeno.frontend.ComparisonExportApplication;

import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

public class ComparisonChoiceStep extends ComparisonWizardStep
{
	private static final String STEP_ID = "chooseComparison";

	private static final Object COMPARISON_KEY = "comparison"; 
	
	private List<AbstractComparison> comparisons;
	
	private String footerNote;
	private ButtonGroup buttonGroup;
	
	public ComparisonChoiceStep(ComparisonWizard wizard, List<AbstractComparison> comparisons, String footerNote)
	{
		super(wizard, STEP_ID);
		this.comparisons = comparisons;
		this.footerNote = footerNote;
		setupStep();
	}

	public void selectComparison(AbstractComparison comparison)
	{
		// Matches by identity; a comparison not in the list leaves the selection unchanged.
		for (Enumeration<AbstractButton> e = buttonGroup.getElements(); e.hasMoreElements(); )
		{
			AbstractButton button = e.nextElement();
			if (button.getClientProperty(COMPARISON_KEY) == comparison)
			{
				button.setSelected(true);
			}
		}
	}
	
	public AbstractComparison getSelectedComparison()
	{
		// Returns null only when no button is selected, for example with an empty comparison list,
		// since the first button starts selected.
		for (Enumeration<AbstractButton> e = buttonGroup.getElements(); e.hasMoreElements(); )
		{
			AbstractButton button = e.nextElement();
			if (button.isSelected())
			{
				return (AbstractComparison)button.getClientProperty(COMPARISON_KEY);
			}
		}
		return null;
	}
	
	@SuppressWarnings("unchecked")
	public <T extends AbstractComparison> T findComparison(Class<T> clazz)
	{
		for (AbstractComparison comparison : comparisons)
		{
			// Exact class match, so an instance of a subclass of clazz is not found.
			if (comparison.getClass() == clazz)
			{
				return (T)clazz.cast(comparison);
			}
		}
		return null;
	}
	
	public void runAllComparisons()
	{
		for (AbstractComparison comparison : comparisons)
		{
			// Each comparison is initialized before export so its steps and option list exist.
			comparison.initialize();
			ComparisonExportApplication.exportComparison(comparison);
		}
	}
	
	/*
	 * ***************************************************************************
	 * Overridden methods
	 * ***************************************************************************
	 */
	
	@Override
	protected String getSubtitle()
	{
		return "Choose " + getWizard().createSidebar().toLowerCase() + " comparison type";
	}

	@Override
	public String getStepTitle()
	{
		return null;
	}
	
	@Override
	protected void initComponents()
	{
		super.initComponents();
		// The group must exist before createContentPanel adds the buttons to it.
		buttonGroup = new ButtonGroup();
		stepHeader.setVisible(false);
	}
	
	@Override
	public JPanel createContentPanel()
	{
		StringBuilder builder = new StringBuilder();
		// Builds the row constraints: one row per comparison plus an extra row with an unrelated
		// gap for each note. Example: two comparisons, the second with a note, give
		// "[]para[][][]unrel[]"; the leading row holds the label and the last one the footer.
		for (AbstractComparison comparison : comparisons)
		{
			builder.append("[]");
			if (comparison.getNote() != null)
			{
				builder.append("[]unrel");
			}
		}
		JPanel panel = new JPanel(new MigLayout("insets 0, wrap", "[grow]",
				"[]para" + builder.toString() + "[]"));
		panel.add(new JLabel("Please choose one of the following comparisons:"));
		boolean first = true;
		for (AbstractComparison comparison : comparisons)
		{
			// Only the first button starts selected.
			JRadioButton button = new JRadioButton(comparison.getTitle(), first);
			button.setName(comparison.getDescription());
			button.putClientProperty(COMPARISON_KEY, comparison);
			panel.add(button);
			buttonGroup.add(button);
			first = false;
			String note = comparison.getNote();
			if (note != null)
			{
				panel.add(new PlainTextArea(note), "growx, gapleft " + indent);
			}
		}
		if (footerNote != null)
		{
			panel.add(new PlainTextArea(footerNote), "growx, gaptop 10");
		}
		return panel;
	}
}
