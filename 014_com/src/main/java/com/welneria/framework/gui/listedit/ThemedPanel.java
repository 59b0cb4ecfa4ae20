package com.welneria.framework.gui.listedit;

import com.welneria.framework.gui.RadioButtonGroup;
import com.welneria.framework.gui.SwingLafUtils;
import com.jidesoft.combobox.AbstractComboBox;

import java.awt.Color;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JTextField;
import javax.swing.UIManager;
import javax.swing.border.TitledBorder;

/**
 *
 * Component used by list manager that adds the ability to promote a common style to its child components.
 * May also be used independent of ListCellPanel.
 *
 */
public class ThemedPanel extends JPanel
{
	/**
	 * Skinned components which require styling.
	 */
	private Set<JComponent> components = new HashSet<>();

	/**
	 * Titled borders that require styling.
	 */
	private Set<TitledBorder> borders = new HashSet<>();

	/**
	 * Jide combo boxes that require styling.
	 */
	private Set<AbstractComboBox> comboBoxes = new HashSet<>();

	/**
	 * Styles components registered with this panel.
	 */
	public void applyStyle()
	{
		// Only components styled while the skin was enabled are in this set, so a later change of
		// look and feel re-applies their foreground without touching components that never opted
		// in.
		for (final JComponent component : components)
		{
			if (component != null)
				styleComponent(component);
		}

		for (final TitledBorder border : borders)
		{
			styleBorder(border);
		}

		for (final AbstractComboBox box : comboBoxes)
		{
			styleJideComboBox(box);
		}
	}

	/**
	 * Includes the given component in styling pass and returns it.
	 */
	public <C extends JComponent> C styleComponent(final C component)
	{
		// When the look and feel is not skinned, the component is returned unchanged and is not
		// registered, so applyStyle will never restyle it.
		if (isStyled() && isSkinEnabled())
		{
			component.setOpaque(false);
			component.setForeground(getStyleSource().getForeground());
			// A set, so calling this again from applyStyle re-adds an element already present and
			// the pass stays idempotent.
			components.add(component);
		}

		return component;
	}

	/**
	 * Styles check box background and foreground colors.
	 */
	public JCheckBox styleCheckBox(final JCheckBox jb)
	{
		return styleWithColor(jb);
	}

	/**
	 * Styles radio button background and foreground colors.
	 */
	public JRadioButton styleRadioButton(final JRadioButton jb)
	{
		return styleWithColor(jb);
	}

	/**
	 * Styles background and foreground colors.
	 */
	private <T extends JComponent> T styleWithColor(final T jb)
	{
		styleComponent(jb);

		// The foreground binding is added even when the skin is disabled, unlike the opacity and
		// color set in styleComponent.
		if (isStyled())
			SwingLafUtils.bindForeground(jb, getStyleSource());

		return jb;
	}

	public JButton styleButton(final JButton button)
	{
		if (isStyled() && isSkinEnabled())
		{
			button.setOpaque(false);
		}
		return button;
	}

	/**
	 * Styles the radio buttons of the group.
	 */
	public void styleRadioGroup(final RadioButtonGroup<?> group)
	{
		for (final JRadioButton jb: group.getButtons2())
		{
			styleRadioButton(jb);
		}
	}

	/**
	 * Returns the text field; no styling is applied.
	 */
	public JTextField styleTextField(final JTextField tf)
	{
		return tf;
	}

	/**
	 * Returns the combo box; no styling is applied.
	 */
	public JComboBox styleComboBox(final JComboBox cb)
	{
		return cb;
	}

	/**
	 * Styles border title color.
	 */
	public TitledBorder styleBorder(final TitledBorder border)
	{
		// Borders are only tracked while the skin is enabled; otherwise the title color is left as
		// the look and feel sets it.
		if (isStyled() && isSkinEnabled())
		{
			border.setTitleColor(getStyleSource().getForeground());
			borders.add(border);
		}
		return border;
	}

	/**
	 * Helper method to style combo boxes which are binded to the TextField UI colors.
	 */
	public AbstractComboBox styleJideComboBox(final AbstractComboBox cb)
	{
		// Unlike the other style methods, this does not check isSkinEnabled, so Jide combo boxes
		// are styled and registered under any look and feel.
		if (isStyled())
		{
			// Applies the foreground color from 'TextField.foreground' to this combo box.
			cb.setForeground(new Color((UIManager.getColor("TextField.foreground")).getRGB()));

			// On Aqua, the backgrounds are taken from the style source.
			if(SwingLafUtils.isAquaLaf())
			{
				// Both the disabled and the normal background follow the style source, so the box
				// blends in whether it is enabled or not.
				cb.setDisabledBackground(getStyleSource().getBackground());
				cb.setBackground(getStyleSource().getBackground());
			}

			comboBoxes.add(cb);
		}
		return cb;
	}

	/**
	 * Subclasses may return false to turn off all styling; every style method then returns its
	 * argument untouched.
	 */
	protected boolean isStyled()
	{
		return true;
	}

	/**
	 * The colors come from this panel by default; a ListCellPanel sets its own background and
	 * foreground to the table's selection colors.
	 */
	protected JComponent getStyleSource()
	{
		return this;
	}

	private boolean isSkinEnabled()
	{
		return SwingLafUtils.isStyledLaf();
	}

}
