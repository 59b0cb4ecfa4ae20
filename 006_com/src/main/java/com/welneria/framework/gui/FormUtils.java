package com.welneria.framework.gui;

import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;

import net.miginfocom.swing.MigLayout;

/**
 * Builds the rows and groups of the settings forms: labeled rows, titled groups of option
 * buttons, check boxes with their descriptions or help, and spinners.
 */
public final class FormUtils {

    private FormUtils() {
    }

    /**
     * A row with the label in front of the component.
     */
    public static JPanel createLabeledRow(String label, JComponent component) {
        JPanel row = new JPanel(new MigLayout("insets 0, hidemode 3"));
        row.setOpaque(false);
        JLabel jLabel = new JLabel(label + ":");
        jLabel.setLabelFor(component);
        row.add(jLabel);
        row.add(component);
        return row;
    }

    /**
     * The option buttons of the group in a panel with a title.
     */
    public static JPanel createTitledGroup(String title, EnumButtonGroup<?, ?> group) {
        JPanel panel = SwingLafUtils.createTitledPanel(title);
        panel.setLayout(new MigLayout("insets 0, hidemode 3"));
        group.addAllTo(panel);
        return panel;
    }

    /**
     * The option buttons of the group in a panel with a title, and the description below them.
     */
    public static JPanel createTitledGroup(String title, EnumButtonGroup<?, ?> group, String description) {
        JPanel panel = createTitledGroup(title, group);
        panel.add(SwingLafUtils.hint(new JLabel(SwingLafUtils.toHtml(description))), "newline, spanx");
        return panel;
    }

    /**
     * Adds the check box and its description as a hint below it, which follows its enabled state.
     */
    public static void addCheckBox(JComponent checkBox, Container panel, String description) {
        HelpText.addWithDescription(checkBox, panel, description);
    }

    /**
     * Adds the check box followed by a help icon with the help text.
     */
    public static void addCheckBoxWithHelp(JComponent checkBox, Container panel, String helpText) {
        HelpText.addWithHelp(checkBox, panel, helpText);
    }

    /**
     * Adds the label followed by a help icon with the help text.
     */
    public static void addLabeledPanel(JLabel label, Container panel, String helpText) {
        HelpText.addWithHelp(label, null, panel, helpText);
    }

    /**
     * Adds the component with the layout constraints and the notice as a hint below it.
     */
    public static void addWithNotice(JComponent component, String constraints, Container panel, String notice) {
        panel.add(component, constraints);
        panel.add(new HelpLabel(notice, component), "newline, spanx");
    }

    public static JSpinner createSpinner(int columns, int minimum, String name) {
        return HelpText.createSpinner(columns, minimum, name);
    }

    public static JSpinner createIntSpinner(int columns, String name) {
        return HelpText.createNumberSpinner(columns, name);
    }
}
