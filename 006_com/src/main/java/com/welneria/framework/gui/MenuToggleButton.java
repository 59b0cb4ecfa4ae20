package com.welneria.framework.gui;

import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JMenu;
import javax.swing.JToggleButton;
import javax.swing.SwingConstants;

/**
 * Wrapper for a JMenu that will show the popup when the button is pushed.
 * When the popup is closed, including by clicking on the button again,
 * the button is unpressed.
 */
@SuppressWarnings("serial")
public class MenuToggleButton extends JToggleButton
{
	private static final Icon menuIcon = IconLoader.loadIcon("menu_12.png");
	JMenu menu;

	long lastHiddenTime;
	long pressDuration;

	public MenuToggleButton(JMenu menu)
	{
		super();
		this.menu = menu;
		setText(menu.getText());
		setIcon(menuIcon);
		setHorizontalTextPosition(SwingConstants.LEFT);

		// The size is fixed at construction; later changes to text or icon won't resize the
		// button.
		Dimension d = getPreferredSize();
		setMinimumSize(d);
		setMaximumSize(d);
		setFocusable(false);

		addMouseListener(new PressTimeListener(this));
		addActionListener(new ToggleActionListener(this));
		
		menu.getPopupMenu().addPopupMenuListener(new PopupCloseListener2(this));
	}

	public void setEnabled(boolean b)
	{
		super.setEnabled(b);
		// The menu is enabled together with the button.
		menu.setEnabled(b);
	}

	public JMenu getMenu()
	{
		return menu;
	}

}
