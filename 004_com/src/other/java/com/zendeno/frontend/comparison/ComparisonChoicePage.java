/*
 * Page that lists every given comparison as a radio button. Each button carries its WizardStep as
 * a client property, so selection and lookup map between buttons and comparisons by identity.
 * createPanel builds the buttons and their optional descriptions, with the first comparison
 * selected at start; initComponents hides the Next button. getComparison finds a comparison by
 * exact class, and exportAll exports and registers each one in list order.
 */
package com.zendeno.frontend.comparison;

import com.welneria.framework.gui.GuiUtils;
import com.welneria.framework.gui.MultiLineLabel;
import com.zendeno.frontend.ComparisonExportApplication;
import com.zendeno.frontend.FrontendMessages;

import java.util.Enumeration;
import java.util.List;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;

import net.miginfocom.swing.MigLayout;

/**
 * Page showing all available comparisons on one screen.
 */
public class ComparisonChoicePage extends ComparisonPage
{
    private static final String PAGE_NAME = "chooseComparison";
    /**
     * Client-property key that links each radio button to its comparison.
     */
    private static final Object COMPARISON_KEY = "comparison";

    private List<WizardStep> comparisons;
    private String note;
    private ButtonGroup buttonGroup;
    private String header;

    public ComparisonChoicePage(ComparisonWizard controller, List<WizardStep> comparisons, String note, String header)
    {
        super(controller, PAGE_NAME);
        this.comparisons = comparisons;
        this.note = note;
        this.header = header;
        initialize();
    }

    public void selectComparison(WizardStep comparison)
    {
        // Does nothing when the comparison has no button, for example one not passed to the
        // constructor.
        AbstractButton button = findButton(comparison);
        if (button != null)
            button.setSelected(true);
    }

    private AbstractButton findButton(WizardStep comparison)
    {
        Enumeration buttons = buttonGroup.getElements();
        while (buttons.hasMoreElements())
        {
            AbstractButton button = (AbstractButton) buttons.nextElement();
            // Compares by reference, so an equal but distinct instance is not matched.
            if (button.getClientProperty(COMPARISON_KEY) == comparison)
            {
                return button;
            }
        }

        return null;
    }

    public WizardStep getSelectedComparison()
    {
        Enumeration buttons = buttonGroup.getElements();
        while (buttons.hasMoreElements())
        {
            AbstractButton button = (AbstractButton) buttons.nextElement();
            if (button.isSelected())
            {
                return (WizardStep) button.getClientProperty(COMPARISON_KEY);
            }
        }

        // Null when no button in the group is selected, for example before createPanel has added
        // any buttons.
        return null;
    }

    public <T extends WizardStep> T getComparison(Class<T> type)
    {
        for (WizardStep comparison : comparisons)
        {
            // Requires an exact class match, so a subclass of type is not returned. The first
            // match in list order wins.
            if (comparison.getClass() == type)
                return type.cast(comparison);
        }
        return null;
    }

    public void exportAll()
    {
        for (WizardStep comparison : comparisons)
        {
            comparison.export();
            ComparisonExportApplication.registerComparison(comparison);
        }
    }

    @Override
    protected String getDescription()
    {
        return header;
    }

    @Override
    public String getIndexLabel()
    {
        // This page supplies no index label.
        return null;
    }

    @Override
    protected void initComponents()
    {
        super.initComponents();
        buttonGroup = new ButtonGroup();
        nextButton.setVisible(false);
    }

    @Override
    public JPanel createPanel()
    {
        // The row constraints are built to match the components added below: one row per button,
        // plus one row with an unrelated gap per description. For two comparisons where only the
        // first has a description, this gives "[][]unrel[]", wrapped by a header row and a
        // trailing row for the note.
        StringBuilder rowBuilder = new StringBuilder();
        for (WizardStep comparison : comparisons)
        {
            rowBuilder.append("[]");
            if (comparison.getDescription() != null)
            {
                rowBuilder.append("[]unrel");
            }
        }
        JPanel panel = new JPanel(new MigLayout("insets 0, hidemode 3, wrap", "[grow]", "[]para" + rowBuilder.toString() + "[]"));
        panel.add(new JLabel(FrontendMessages.getMessage("choose.from.comparisons.label")));
        boolean first = true;
        for (WizardStep comparison : comparisons)
        {
            JRadioButton button = new JRadioButton(comparison.getLabel(), first);
            button.setName(comparison.getComparisonId());
            button.putClientProperty(COMPARISON_KEY, comparison);
            panel.add(button);
            buttonGroup.add(button);
            first = false;

            String description = comparison.getDescription();
            if (description != null)
            {
                // The description label is bound to its button's enabled and visible state and
                // indented under it.
                panel.add(GuiUtils.bindEnabledAndVisible(new MultiLineLabel(description), button), "growx, gapleft " + GAP_LEFT);
            }
        }
        if (note != null)
            panel.add(new MultiLineLabel(note), "growx, gaptop 10");
        return panel;
    }
}
