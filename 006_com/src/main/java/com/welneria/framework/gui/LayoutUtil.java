package com.welneria.framework.gui;

import java.awt.Container;

import javax.swing.BorderFactory;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.UIManager;

import net.miginfocom.swing.MigLayout;

/**
 * Layout helpers for MigLayout panels: components with an explaining help text below them,
 * titled boxes and label bindings.
 */
public class LayoutUtil {

	private LayoutUtil() {
	}

	/**
	 * Adds the component with the given constraints and, on the next row, the hint text that
	 * explains it; the hint follows the component's enabled state.
	 */
	public static void addWithHint(JComponent component, String constraints, Container container, String hint) {
		container.add(component, constraints);
		container.add(new HelpLabel(hint, component), "newline, spanx, growx");
	}

	/**
	 * Adds the component on a row of its own with the help text below it.
	 */
	public static void addWithHelp(JComponent component, JComponent panel, String helpText) {
		panel.add(component, "newline, spanx");
		panel.add(new HelpLabel(helpText, component), "newline, spanx, growx");
	}

	/**
	 * Adds the check box with the help text below it, indented to line up with the check box's
	 * text.
	 */
	public static void addCheckBoxWithHelp(JCheckBox checkBox, JComponent panel, String helpText) {
		panel.add(checkBox, "newline, spanx");
		panel.add(new HelpLabel(helpText, checkBox), "newline, spanx, growx, gapleft " + getCheckBoxIndent());
	}

	/**
	 * The distance in pixels from a check box's left edge to its text, for aligning other
	 * components with that text.
	 */
	public static int getCheckBoxIndent() {
		Icon icon = UIManager.getIcon("CheckBox.icon");
		int iconWidth = icon != null ? icon.getIconWidth() : 16;
		return iconWidth + new JCheckBox().getIconTextGap();
	}

	/**
	 * A panel with a titled border around the component.
	 */
	public static JComponent createTitledBox(String title, JComponent content) {
		JPanel box = new JPanel(new MigLayout("insets 0, fill"));
		box.setBorder(BorderFactory.createTitledBorder(title));
		box.add(content, "grow");
		return box;
	}

	/**
	 * Makes the label the label of the component, so its mnemonic focuses the component; returns
	 * the label.
	 */
	public static JLabel labelFor(JLabel label, JComponent component) {
		label.setLabelFor(component);
		return label;
	}
}
