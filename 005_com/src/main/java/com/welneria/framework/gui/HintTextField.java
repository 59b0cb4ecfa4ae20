/*
 * Single-line text field with a hint label, built on the JIDE labeled text field, that can wrap a
 * caller-supplied text field instead of creating its own. The constructor stores that field, then
 * initializes and installs the hint label. Background painting, preferred height and focus state
 * are handed to TextFieldStyler and ThemeColors.
 */
package com.welneria.framework.gui;

import com.jidesoft.swing.JideSwingUtilities;
import com.jidesoft.swing.LabeledTextField;
import com.jidesoft.swing.OverlayableUtils;

import java.awt.Dimension;
import java.awt.Graphics;
import java.util.Collection;
import java.util.Collections;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JTextField;

public class HintTextField extends LabeledTextField implements HelpLabel.HelpLabelHost
{
	/**
	 * Guards initComponent so it does work only after the constructor has stored _textField; any
	 * earlier call is ignored.
	 */
	private boolean componentReady;
	
	public HintTextField()
	{
		this(null);
	}
	public HintTextField(String hintText)
	{
		this(hintText, null);
	}
	public HintTextField(String hintText, JTextField textField)
	{
		super();
		// Set before initComponent runs, because createTextField returns this field whenever it is
		// non-null.
		_textField = textField;
		
		componentReady = true;
		setHintText(hintText);
		initComponent();
		
		TextFieldStyler.installHintLabel(this, _hintLabel);
	}
	
	@Override
	protected void initComponent()
	{
		if (componentReady)
		{
			super.initComponent();
			_textField.setBackground(ThemeColors.textFieldBackground);
		}
	}
	@Override
	protected JLabel createLabel()
	{
		return null;
	}
	@Override
	protected JTextField createTextField()
	{
		// A new field is made transparent and repaints its overlay on every repaint; a supplied
		// field is returned unchanged.
		if (_textField == null)
		{
			//  Repaint the overlay together with the text field
			JTextField textField = new JTextField()
			{
				public void repaint(long tm, int x, int y, int width, int height)
				{
					super.repaint(tm, x, y, width, height);
					OverlayableUtils.repaintOverlayable(this);
				}
			};
			JideSwingUtilities.setComponentTransparent(textField);
			return textField;
		}
		else
		{
			return _textField;
		}
	}

	@Override
	public Collection<JComponent> getHelpComponents()
	{
		return Collections.singleton((JComponent)getTextField());
	}
	public Dimension getPreferredSize()
	{
		Dimension size = super.getPreferredSize();
		// Width comes from the superclass; height is fixed to the theme's text field height.
		size.height = ThemeColors.textFieldHeight;
		return size;
	}
	@Override
	protected void paintComponent(Graphics g)
	{
		TextFieldStyler.paintBackground(g, this);
		super.paintComponent(g);
	}
	public boolean hasFocus()
	{
		return TextFieldStyler.hasFocus(this);
	}	
	
}
