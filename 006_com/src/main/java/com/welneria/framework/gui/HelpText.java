package com.welneria.framework.gui;

import java.awt.Component;
import java.awt.Container;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.SpinnerNumberModel;

import net.miginfocom.swing.MigLayout;

/**
 * Lays out settings with their help texts: a setting is added to its panel and followed by a
 * help icon whose tool tip is the help text, or by the help text itself as a hint below it.
 * Also builds the rows of the settings pages: a label with a row of option buttons, and spinners.
 */
public class HelpText {

    /**
     * The start of a help text that is HTML.
     */
    public static final String PREFIX = "<html>";

    private final Container panel;
    private final JComponent help;

    private HelpText(Container panel, JComponent help) {
        this.panel = panel;
        this.help = help;
    }

    // ---- settings with help

    /**
     * Adds the component with the layout constraints, followed by a help icon with the help text.
     */
    public static HelpText addWithHelp(Component component, String constraints, Container panel, String helpText) {
        if (constraints == null) {
            panel.add(component);
        } else {
            panel.add(component, constraints + ", split 2");
        }
        JLabel help = createHelpIcon(helpText, component);
        panel.add(help);
        return new HelpText(panel, help);
    }

    public static HelpText addWithHelp(Component component, Container panel, String helpText) {
        return addWithHelp(component, "newline", panel, helpText);
    }

    public static HelpText addWithHelpConstraints(Component component, String constraints, Container panel, String helpText) {
        return addWithHelp(component, constraints, panel, helpText);
    }

    public static HelpText add(Component component, String constraints, Container panel, String helpText) {
        return addWithHelp(component, constraints, panel, helpText);
    }

    public static HelpText addRowWithHelp(Component component, Container panel, String helpText) {
        return addWithHelp(component, "newline, spanx", panel, helpText);
    }

    /**
     * Adds a help icon for a component that is already in the panel.
     */
    public static HelpText attachHelp(Component component, Container panel, String helpText) {
        JLabel help = createHelpIcon(helpText, component);
        panel.add(help);
        return new HelpText(panel, help);
    }

    /**
     * Adds the component and, below it, the help text as a hint that follows its enabled state.
     */
    public static HelpText addWithDescription(JComponent component, Container panel, String helpText) {
        panel.add(component, "newline, spanx");
        HelpLabel help = new HelpLabel(helpText, component);
        panel.add(help, "newline, spanx, gapleft " + SwingUtils.CHECK_BOX_WIDTH);
        return new HelpText(panel, help);
    }

    private static JLabel createHelpIcon(String helpText, Component component) {
        JLabel help = new JLabel(CommonIcons.helpSmallIcon);
        help.setToolTipText(SwingLafUtils.toHtml(helpText));
        if (component instanceof JComponent) {
            SwingLafUtils.linkVisibility(help, component);
        }
        return help;
    }

    /**
     * Links the label to the components it describes: it is enabled while the first one is.
     */
    public HelpText labelFor(JLabel label, JComponent... components) {
        if (components.length > 0) {
            label.setLabelFor(components[0]);
            SwingLafUtils.bindEnabled(label, components[0]);
        }
        return this;
    }

    /**
     * The help follows the enabled state of the components.
     */
    public HelpText linkTo(JComponent... components) {
        for (JComponent component : components) {
            SwingLafUtils.bindEnabled(help, component);
        }
        return this;
    }

    public Container getPanel() {
        return panel;
    }

    // ---- rows of option buttons

    /**
     * A row with the label in front of the option buttons.
     */
    public static JPanel createLabeledRow(String label, SegmentedSelector<?> selector) {
        JPanel row = new JPanel(new MigLayout("insets 0, hidemode 3"));
        row.setOpaque(false);
        row.add(new JLabel(label + ":"));
        selector.addTo(row);
        return row;
    }

    public static JPanel createLabeledRow(String label, SegmentedSelector<?> selector, String helpText) {
        JPanel row = createLabeledRow(label, selector);
        row.add(createHelpIcon(helpText, row));
        return row;
    }

    public static JPanel labeled(String label, SegmentedSelector<?> selector) {
        return createLabeledRow(label, selector);
    }

    /**
     * The option buttons in a panel with a title.
     */
    public static JPanel titled(String title, SegmentedSelector<?> selector) {
        JPanel panel = SwingLafUtils.createTitledPanel(title);
        panel.setLayout(new MigLayout("insets 0, hidemode 3"));
        selector.addTo(panel);
        return panel;
    }

    // ---- spinners

    /**
     * A spinner for positive whole numbers, as wide as the given number of digits.
     */
    public static JSpinner createNumberSpinner(int columns, String name) {
        return createSpinner(columns, 1, name);
    }

    public static JSpinner createCountSpinner(int columns, String name) {
        return createSpinner(columns, 1, name);
    }

    public static JSpinner createSpinner(int columns, int minimum, String name) {
        JSpinner spinner = new JSpinner(new SpinnerNumberModel(minimum, minimum, Integer.MAX_VALUE, 1));
        spinner.setName(name);
        JComponent editor = spinner.getEditor();
        if (editor instanceof JSpinner.DefaultEditor) {
            ((JSpinner.DefaultEditor)editor).getTextField().setColumns(columns);
        }
        return spinner;
    }
}
