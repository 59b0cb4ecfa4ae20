/*
 * First wizard page: it shows one radio button per comparison type, each with an optional indented
 * summary, followed by an optional note. Each button stores its ComparisonType as a client
 * property, so selecting and reading back a type works by object identity over the button group.
 * applyComparisons builds results for every listed type and registers each one with the export
 * application.
 */
package com.zendeno.frontend.comparison2;

import com.zendeno.frontend.ComparisonExportApplication;

import java.awt.GridBagConstraints;
import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JRadioButton;

public class ComparisonTypeChooser extends WizardPage {
    private static final String CHOOSER_NAME = "chooseComparison";
    /**
     * Client property key linking each radio button to its comparison type.
     */
    private static final Object COMPARISON_KEY = "comparison";

    private List<ComparisonType> comparisons;
    private String note;
    private ButtonGroup buttonGroup;

    public ComparisonTypeChooser(ComparisonWizard wizard, List<ComparisonType> comparisons, String note) {
        super(wizard, CHOOSER_NAME);
        this.comparisons = comparisons;
        this.note = note;
        init();
    }

    public void selectComparison(ComparisonType comparisonType) {
        // Matches by reference. A type that is not in the list leaves the current selection
        // unchanged.
        for (Enumeration<AbstractButton> it = buttonGroup.getElements(); it.hasMoreElements(); ) {
            AbstractButton button = it.nextElement();
            if (button.getClientProperty(COMPARISON_KEY) == comparisonType)
                button.setSelected(true);
        }
    }

    /**
     * Layout preselects the first button, so this returns null only when the list is empty or
     * layout has not run.
     */
    public ComparisonType getSelectedComparison() {
        for (Enumeration<AbstractButton> it = buttonGroup.getElements(); it.hasMoreElements(); ) {
            AbstractButton button = it.nextElement();
            if (button.isSelected())
                return (ComparisonType) button.getClientProperty(COMPARISON_KEY);
        }

        return null;
    }

    public void applyComparisons() {
        // Loops over every listed comparison, not just the selected one.
        for (ComparisonType comparison : comparisons) {
            comparison.buildResults();
            ComparisonExportApplication.addComparison(comparison);
        }
    }

    protected String getTitle() {
        return "Choose " + getWizard().getDisplayName() + " comparison type";
    }

    public String getPageName() {
        return null;
    }

    protected void initComponents() {
        super.initComponents();
        buttonGroup = new ButtonGroup();
    }

    protected void layoutComponents(GridBagConstraints c) {
        c.insets.bottom += 10;
        add(new JLabel("Please choose one of the following comparions:"), c);
        c.insets.bottom -= 10;
        c.gridy++;

        // Only the first radio is created selected, which gives the group an initial choice.
        boolean selected = true;
        for (ComparisonType comparisonType : comparisons) {
            JRadioButton radioButton = new JRadioButton(comparisonType.getLabel(), selected);
            radioButton.putClientProperty(COMPARISON_KEY, comparisonType);

            // The radio keeps its natural size. Horizontal fill is restored for the summary text
            // that follows.
            c.fill = GridBagConstraints.NONE;
            add(radioButton, c);
            c.fill = GridBagConstraints.HORIZONTAL;
            buttonGroup.add(radioButton);
            selected = false;

            c.gridy++;
            String summary = comparisonType.getSummary();
            if (summary != null) {
                // The summary sits right under its radio with no top gap, and is indented. The top
                // inset is then set to a fixed 5 rather than restored to its earlier value.
                c.insets.top = 0;
                c.insets.left += INDENT;
                addText(summary, c);
                c.insets.left -= INDENT;
                c.insets.top = 5;
            }
        }

        if (note != null) {
            // Adds 10 pixels of space above the note and removes it afterwards.
            c.insets.top += 10;
            addText(note, c);
            c.insets.top -= 10;
        }
    }
}
