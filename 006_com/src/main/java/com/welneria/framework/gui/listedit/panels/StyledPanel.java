/*
 * Base panel with helpers that restyle child components to match a target component, which is the
 * panel itself unless a subclass overrides getTargetComponent. On Windows, styled components
 * become transparent and take the target's foreground colour, and titled borders take it as their
 * title colour. Text fields and plain combo boxes pass through unchanged. Subclasses can turn
 * styling off by overriding isStyled.
 */
package com.welneria.framework.gui.listedit.panels;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingUtils;
import com.jidesoft.combobox.AbstractComboBox;

import java.awt.Color;
import java.awt.LayoutManager;
import java.util.Collection;

import javax.swing.BorderFactory;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 * Panel with builders that style components, titled borders and combo boxes to match
 * the target component.
 */
public class StyledPanel extends JPanel
{
	protected JComponent styleComponent(JComponent component)
	{
		if (isStyled() && SwingUtils.isWindows())
		{
			component.setOpaque(false);
			component.setForeground(getTargetComponent().getForeground());
		}
		return component;
	}

	protected TitledBorder styleBorder(TitledBorder border)
	{
		if (isStyled() && SwingUtils.isWindows())
		{
			border.setTitleColor(getTargetComponent().getForeground());
		}
		return border;
	}

	protected void styleRadioButtons(RadioButtonGroup radioButtons)
	{
		// Each button goes through styleComponent, so the Windows check applies to each one.
		Collection<JRadioButton> buttons = (Collection<JRadioButton>) radioButtons.getButtons();
		for (JRadioButton button : buttons)
		{
			styleComponent(button);
		}
	}

	protected JTextField styleTextField(JTextField field)
	{
		return field;
	}

	protected JComboBox styleComboBox(JComboBox box)
	{
		return box;
	}

	protected AbstractComboBox styleAbstractComboBox(AbstractComboBox box)
	{
		if (isStyled())
		{
			// Unlike the other helpers, this one does not check for Windows. Building a new Color
			// from the RGB value gives a plain Color rather than the look-and-feel's resource
			// instance, so a look-and-feel update does not replace it.
			box.setForeground(new Color(UIManager.getColor("TextField.foreground").getRGB()));
		}
		return box;
	}

	protected JPanel createTitledPanel(String title, LayoutManager layout)
	{
		JPanel panel = new JPanel();
		// The inner empty border of 3 pixels pads the content inside the titled frame.
		panel.setBorder(
			BorderFactory.createCompoundBorder(
				styleBorder(BorderFactory.createTitledBorder(title)),
				BorderFactory.createEmptyBorder(3, 3, 3, 3)));
		panel.setLayout(layout);
		// The new panel also goes through styleComponent, so on Windows it becomes transparent as
		// well.
		return (JPanel) styleComponent(panel);
	}

	protected boolean isStyled()
	{
		return true;
	}

	protected JComponent getTargetComponent()
	{
		return this;
	}
}
