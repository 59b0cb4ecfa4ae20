package com.welneria.framework.gui;

import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import net.miginfocom.swing.MigLayout;

/**
 * Builds the option panels of the view settings: titled choices, check boxes with their
 * descriptions or help, and described groups.
 */
public final class OptionPanels {

    private OptionPanels() {
    }

    // ---- choices

    /**
     * The choice in a panel with a title.
     */
    public static JPanel createChoicePanel(String title, JComponent choice) {
        JPanel panel = SwingLafUtils.createTitledPanel(title);
        panel.setLayout(new MigLayout("insets 0, hidemode 3", "[grow]"));
        panel.add(choice, "growx");
        return panel;
    }

    public static JPanel createComboBoxPanel(String title, JComponent comboBox) {
        return createChoicePanel(title, comboBox);
    }

    /**
     * The choice in a row after its label.
     */
    public static JPanel createInlineChoicePanel(String label, JComponent choice) {
        return FormUtils.createLabeledRow(label, choice);
    }

    /**
     * The option buttons of the group in a panel with a title.
     */
    public static JPanel createTitledPanel(String title, EnumButtonGroup<?, ?> group) {
        return FormUtils.createTitledGroup(title, group);
    }

    /**
     * A panel with a title and the description as its first line.
     */
    public static JPanel createDescribedPanel(String title, String description) {
        JPanel panel = SwingLafUtils.createTitledPanel(title);
        panel.setLayout(new MigLayout("insets 0, hidemode 3, wrap", "[grow]"));
        panel.add(SwingLafUtils.hint(new JLabel(SwingLafUtils.toHtml(description))), "growx");
        return panel;
    }

    // ---- options with texts

    /**
     * Adds the option followed by a help icon with the help text.
     */
    public static void addOption(JComponent option, Container panel, String helpText) {
        HelpText.addWithHelp(option, panel, helpText);
    }

    /**
     * Adds the check box with the layout constraints, followed by a help icon with the help text.
     */
    public static void addCheckBoxInGroup(JComponent checkBox, String constraints, Container panel, String helpText) {
        HelpText.addWithHelp(checkBox, "newline, " + constraints, panel, helpText);
    }

    public static void addCheckBox(JComponent checkBox, Container panel, String helpText) {
        HelpText.addWithHelp(checkBox, panel, helpText);
    }

    /**
     * Adds the option and its description as a hint below it, which follows its enabled state.
     */
    public static void addDescribedOption(JComponent option, Container panel, String description) {
        HelpText.addWithDescription(option, panel, description);
    }

    public static void addWithDescription(JComponent option, Container panel, String description) {
        HelpText.addWithDescription(option, panel, description);
    }
}
